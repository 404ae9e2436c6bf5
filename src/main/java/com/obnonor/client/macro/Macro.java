package com.obnonor.client.macro;

import com.obnonor.xml.ParserException;

import java.text.ParseException;

/**
 * This interface specifies the operations that must be implemented by a macro.
 *
 */
public interface Macro {

    /**
     * Sets the macro pattern.
     *
     * @param macroPattern the new pattern
     */
    public void setMacroPattern(String macroPattern);

    /**
     * Returns the pattern text for this macro.
     *
     * @return     The Macro's pattern text
     */
    public String getMacroPattern();

    /**
     * Returns TRUE if this macro applies the {@link java.text.MessageFormat} class
     * to its pattern text and supports parameters, as well as backwards compatibility
     * to pre-4.2 style parameters.
     *
     * @return <b>true</b> if the pattern text of this macro should be formatted and
     *         support parameters, in addition to backwards compatibility to pre-version 4.2
     *         style parameters
     */
    public boolean isFormatApplied();

    /**
     * Sets whether this macro should apply the {@link java.text.MessageFormat} class
     * to its pattern text and support parameters, as well as backwards compatibility
     * to pre-4.2 style parameters.
     * Note: This method can be used to override any formatting style specified in
     * Macros.xml or overrides any backwards compatibility parameter that may have been
     * specified at the session level.
     *
     * @param applyFormat <b>true</b> if the pattern text of this macro should be formatted and
     *         support parameters, in addition to backwards compatibility to pre-version 4.2
     *         style parameters
     */
    public void setIsFormatApplied(boolean applyFormat);

    /**
     * Executes this macro, using the current session as the context for parsing.
     */
    public void execute() throws ParserException;

    /**
     * Executes this macro with the specified array to replace the placeholders
     * in the macro text.  The current session is used as the context for parsing.
     *
     * @param parms         The parameter values.
     * @throws ParseException if the parameters cannot be formatted
     */
    public void execute(Object[] parms) throws ParserException, ParseException;

    /**
     * Formats <code>parms</code> with this macro's pattern.
     *
     * @param parms the parameter values
     * @return the formatted result
     * @throws ParseException if the parms do not match with the macro format pattern
     */
    String format(Object[] parms) throws ParseException;
}
