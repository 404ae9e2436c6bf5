package com.obnonor.client.mco;

/**
 * Returned from McoArgumentParser.parseArgument to indicate where
 * the parser stopped, why, and what object if any
 * the parser assembled from the argument text.
 *
 */
public class ParseResult {

	/**
	 * parseStatus tells why parsing stopped at terminatingIndex: a closing paren, a comma, the end
	 * of input, or, with NO_INFORMATION, not stated.
	 */
	public static final int CLOSING_PAREN = 1;

	public static final int END_OF_STRING = 2;

	public static final int NO_INFORMATION = 0;

	public static final int COMMA_ENCOUNTERED = 3;

	private int _parseStatus = NO_INFORMATION;
  private int _terminatingIndex;
  private Object _resultObject;

  public ParseResult (Object o, int index, int status) {
    setResultObject (o);
    setTerminatingIndex (index);
			setParseStatus (status);
  }

  /**
   * Used for string and list results, where the caller sets the status once the delimiter is
   * known.
   */
  public ParseResult (Object o, int index) {
    setResultObject (o);
    setTerminatingIndex (index);
			setParseStatus (NO_INFORMATION);
  }

			public void setParseStatus (int i) { _parseStatus = i; }

			public int getParseStatus () { return _parseStatus; }

  public void setTerminatingIndex (int i) { _terminatingIndex = i; }
  public int getTerminatingIndex () { return _terminatingIndex; }

  /**
   * A null result marks an empty argument or a parse failure, depending on the status.
   */
  public void setResultObject (Object o) { _resultObject = o; }
  public Object getResultObject () { return _resultObject; }

}
