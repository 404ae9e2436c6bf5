/*
 * Contract for a stored macro: a pattern, a flag saying whether formatting applies, and execution
 * or formatting with optional argument values.
 */
package com.obnonor.client.macro;

import com.obnonor.xml.ParserException;

public interface Macro {
    public void setMacroPattern(String macroPattern);
    public String getMacroPattern();

    public boolean isFormatApplied();
    public void setIsFormatApplied(boolean isApplied);

    public void execute() throws ParserException;
    public void execute(Object[] values) throws ParserException;
    public String format(Object[] values);
}
