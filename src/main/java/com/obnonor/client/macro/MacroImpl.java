package com.obnonor.client.macro;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.macro.FormatChoice;
import com.obnonor.util.FormatUtils;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.StringReader;
import java.text.MessageFormat;
import java.text.ParseException;

/**
 * Implements a generic macro.
 *
 */
public class MacroImpl implements Macro {

  private String           _macroPattern              = null;
  private ClientSessionImpl _session                   = null;
  private Log              _log                        = LogFactory.getLog("Macro");
  /**
   * True means the pattern is run through MessageFormat before parsing; false parses the pattern
   * text as written.
   */
  private boolean          _useMessageFormatAndSupportParameters = true;

  /**
   * Constructs a macro implementation based on the specified format pattern and
   * whether directives associated with auto-formatting parameters should be
   * supported.
   *
   * @param macroPattern      The pattern text of this macro.
   * @param session           The client session associated with this macro.
   * @param choice            if <b>null</b>, the session parameter
   *                          "ensurePreFourDotTwoMacroCompatibility" is looked up to
   *                          determine whether format should not be applied.
   *                          Otherwise, if <b>USE_FORMATTING</b>, use {@link java.text.MessageFormat}
   *                          class to format the macro, otherwise if <b>NO_FORMATTING</b>, do
   *                          not format the macro with the {@link java.text.MessageFormat} class.
   */
  public MacroImpl(String macroPattern, ClientSession session, FormatChoice choice) {
    setMacroPattern(macroPattern);
    // The session must be a ClientSessionImpl, because execution parses content through it.
    _session = (ClientSessionImpl)session;

    if (choice == null) {
      // Only the exact value "true" turns formatting off; a missing parameter or any other value
      // keeps it on.
      String dontUseMessageFormat = _session.getParameter("ensurePreFourDotTwoMacroCompatibility");
       _useMessageFormatAndSupportParameters = ((dontUseMessageFormat == null) || (!"true".equals(dontUseMessageFormat)));
    } else {
      _useMessageFormatAndSupportParameters = (choice == FormatChoice.USE_FORMATTING);
    }
  }

  /**
   * Set this macro's pattern.
   *
   * @param macroPattern The NXML text of the macro.
   */
  public void setMacroPattern(String macroPattern) {
    // A null pattern is rejected here, so later formatting and parsing always have text.
    if (macroPattern == null) {
      throw new NullPointerException(ResourceDictionary.getMessage("nullMacrotText", MacroImpl.class));
    } else {
      _macroPattern = macroPattern;
    }
  }

  /**
   * Returns the pattern text for this macro.
   *
   * @return     The Macro's pattern text
   */
  public String getMacroPattern() {
    return _macroPattern;
  }

  /**
   * Returns TRUE if this macro applies the {@link java.text.MessageFormat} class
   * to its pattern text and supports parameters, as well as backwards compatibility
   * to pre-4.2 style parameters.
   *
   * @return <b>true</b> if the pattern text of this macro should be formatted and
   *         support parameters, in addition to backwards compatibility to pre-version 4.2
   *         style parameters
   */
  public boolean isFormatApplied() {
    return _useMessageFormatAndSupportParameters;
  }

  /**
   * Sets whether this macro should apply the {@link java.text.MessageFormat} class
   * to its pattern text and support parameters, as well as backwards compatibility
   * to pre-4.2 style parameters.
   *
   * @param applyFormat <b>true</b> if the pattern text of this macro should be formatted and
   *         support parameters, in addition to backwards compatibility to pre-version 4.2
   *         style parameters
   */
  public void setIsFormatApplied(boolean applyFormat) {
    _useMessageFormatAndSupportParameters = applyFormat;
  }

  /**
   * Executes the macro without arguments.
   */
  public void execute() throws ParserException {
    try {
      // Runs with no arguments; a formatting failure is logged rather than thrown.
      execute(new String[] {});
    } catch (ParseException pe) {
      _log.exception(pe);
    }
  }

  /**
   * Executes the macro invocation that is associated with this macro instance.
   *
   * @throws ParseException if the arguments cannot be formatted
   * @throws ParserException if parsing failed
   */
  public void execute(Object[] args) throws ParserException, ParseException {
    execute(args, null);
  }

  /**
   * Formats this macro's pattern with the given parameters.
   *
   * @param parms the parameter values
   * @return the formatted result
   * @throws ParseException if the parms do not match with the macro format pattern
   */
  public String format(Object[] parms) throws ParseException {
    MessageFormat format = new MessageFormat(_macroPattern);
    // Arguments are first converted to suit the pattern's formats; a mismatch surfaces as
    // ParseException.
    return format.format(FormatUtils.convertToFormatAgressively(format, parms));
  }

  public void execute(Object[] args, String idSeed) throws ParserException, ParseException {
    String xml = _macroPattern;

    // With formatting on, MessageFormat quoting rules apply, so literal braces and apostrophes in
    // the pattern must be escaped.
    if (_useMessageFormatAndSupportParameters) {
      xml = format(args);

      if (_log.isDebug()) {
        StringBuffer buff = new StringBuffer("[");

        for (int i = 0; i < args.length; i++) {
          buff.append("\"").append(String.valueOf(args[i])).append("\"");

          if ((i + 1) < args.length) {
            buff.append(", ");
          }
        }
        buff.append("]");

        _log.debug("Formatting macro with " + args.length + " args: " + buff.toString());
        _log.debug("Macro pre-formatting:\n" + _macroPattern);
        _log.debug("Macro post-formatting:\n" + xml);
      }
    }
    else {
      if (_log.isDebug()) {
        _log.debug("The macro will not be formatted:\n" + xml);
      }
    }

    // The formatted or raw text is parsed into the session; the id seed is passed through and may
    // be null.
    _session.parseContent(new StringReader(xml), false, idSeed);
  }
}
