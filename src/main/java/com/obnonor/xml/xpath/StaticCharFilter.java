package com.obnonor.xml.xpath;

/**
 * Accepts only one of a static set of chars.
 */
public class StaticCharFilter implements Filter
{
  private String _chars = null;
  public StaticCharFilter (final String chars) {
    _chars = chars;
  }

  public boolean accept (final String c)
  {
    // Accepts a char only if it occurs in the set; an empty string is contained in any string and
    // is accepted, which is what the filters receive at the ends of an expression.
    return (_chars.indexOf(c) >= 0);
  }

  public int getNumChars()
  {
    return 1;
  }
}
