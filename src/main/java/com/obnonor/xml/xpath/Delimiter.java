package com.obnonor.xml.xpath;

/**
 * Abstraction of a logical 'string' portion of an XPath.
 * This is not thread safe.
 */
public class Delimiter {
  /**
   * Filter for the characters preceding the delimiter
   */
  private Filter _precedingFilter = null;

  /**
   * Filter for the characters following the delimiter
   */
  private Filter _followingFilter = null;

  /**
   * What is used to delimit
   */
  private String _delimiter = null;


  /**
   * Construct a delimiter with a string that delimits, with no preceeding or
   * following information
   *
   * @param delmimiter the string this class will look for in a valid XPath expression
   */
  public Delimiter (String delmimiter) {
    this(delmimiter, (Filter) null);
  }

  public Delimiter (String delmimiter, String precedingFilter) {
    // The precedingFilter string is ignored; this behaves like the single-argument constructor.
    this(delmimiter, (Filter) null);
  }

  public Delimiter (String delimiter, Filter precedingFilter) {
    this(delimiter, precedingFilter, null);
  }

  /**
   * Constructs a new Delimiter with a delimiters and preceeding and following contexts
   * that is important.
   *
   * @param delimiter the delimiter pattern
   * @param precedingFilter is filter for the allowed characters preceeding the string, null if exactly not filter is allowed (meaning delimiter is first)
   * @param followingFilter is filter for the allowed characters that could follow the string, null if exactly not filter is allowed (meaning delimiter is last)
   */
  public Delimiter (final String delimiter, final Filter precedingFilter, final Filter followingFilter) {
    _precedingFilter = precedingFilter;
    _followingFilter = followingFilter;
    _delimiter = delimiter;
  }

  /**
   * Returns the pattern matched in the string, if it meets all the other criteria
   * mandated in the XPath, of having correct before and after characters
   *
   * @param xpath the expression to search
   * @param pos   position in the expression at which to match
   * @return either null, if not found or a pattern that did match.
   */
  public String getMatching (final String xpath, final int pos) {
    return getMatching(xpath, _delimiter, pos);
  }

  /**
   * Retrieves the delimiter pattern.
   *
   * @return The delimiter pattern.
   */
  public String getDelimiterPattern() {
    return _delimiter;
  }

  public String getMatching (final String xpath, final String pattern, final int pos) {
    int l = 0;
    // Counts matching characters; a full match needs l to reach the pattern length without running
    // past the end of xpath.
    while (l < pattern.length() && pos + l < xpath.length() && xpath.charAt(pos + l) == pattern.charAt(l))
      l++;

    if ( l == pattern.length() && isPrecedingAccepted(xpath, pos) && isFollowingAccepted(xpath, pos, pattern.length()))
      return pattern;

    return null;
  }

  public String toString ()
  {
    return "Delimiter: preceedingFilter=" + _precedingFilter + "  followingFilter=" + _followingFilter + "  delimiter="+_delimiter;
  }

  private boolean isPrecedingAccepted (final String xpath, final int pos) {
    if (_precedingFilter == null)
      return true;
    // Clamped at 0, so near the start the filter sees fewer characters, and an empty string when
    // pos is 0.
    int beginIndex = Math.max(pos - _precedingFilter.getNumChars(), 0);
    return _precedingFilter.accept(xpath.substring(beginIndex, pos));
  }

  private boolean isFollowingAccepted (final String xpath, final int pos, final int l) {
    if (_followingFilter == null)
      return true;
    int start = pos + l;
    int available = xpath.length() - start;
    // Near the end the filter sees fewer than getNumChars characters, possibly an empty string.
    int end = start + Math.min(available, _followingFilter.getNumChars());
    return _followingFilter.accept(xpath.substring(start, end));
  }
}
