package com.obnonor.xml.xpath;

/**
 * Filter interface for identifying aspects of a string for how it should
 * be parsed for xpath expressions
 */
public interface Filter
{
  /**
   * tells whether the String passed in is accepted by this filter
   * @param s the string to check
   * @return true if s is accepted by this filter
   */
  public boolean accept (String s);

  /**
   * Tells how many characters this filter processes.
   * @return number of characters
   */
  public int getNumChars();
}
