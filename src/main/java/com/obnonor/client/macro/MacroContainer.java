package com.obnonor.client.macro;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;
import com.obnonor.macro.FormatChoice;

/**
 * Container for nxml macros.
 *
 */
public class MacroContainer extends Container {

    /**
    * Constructs a macro container.
    *
    * @param instance The client session associated with the macro container.
    */
    public MacroContainer(ClientSession instance) {
        super(instance);
    }

    /**
    * Returns a macro from the macro container.
    *
    * @param macroName The macro name.
    * @return The requested macro.
    */
    public Macro getMacro(String macroName) {
        // Returns null when no macro has this name; the cast fails if something other than a Macro
        // was stored under it.
        return (Macro)get(macroName);
    }

    /**
     * Puts a macro into this container's set of macros.
     *
     * @param macroName         The macro's name.
     * @param macro             The macro.
     */
    public void putMacro(String macroName, Macro macro) {
        put(macroName, macro);
    }

    /**
     * Creates a macro. Whether the {@link java.text.MessageFormat} class
     * is applied to the macro text is decided by a session parameter, with
     * support for formatted parameters and backwards compatibility with
     * pre-version 4.2 parameters.
     *
     * @param macroPattern The macro pattern text.
     * @return The macro.
     */
    public Macro createMacro(String macroPattern){
        // Passing a null choice defers the formatting decision to the session's compatibility
        // parameter.
        return new MacroImpl(macroPattern, getSession(), null);
    }

    /**
     * Creates a macro. The {@link java.text.MessageFormat} class
     * may be applied to the macro text, with support for formatted
     * parameters and backwards compatibility with pre-version 4.2 parameters.
     *
     * @param macroPattern      The macro pattern text.
     * @param formatOnExecution indicates whether the macro should be formatted and that
     *                          backwards compatibility to pre-4.2 style parameters should
     *                          be supported.
     * @return The macro.
     */
    public Macro createMacro(String macroPattern, boolean formatOnExecution){
      // The boolean is mapped to an explicit choice so the session parameter is not consulted for
      // this macro.
      return new MacroImpl(macroPattern, getSession(),
                           (formatOnExecution ? FormatChoice.USE_FORMATTING : FormatChoice.NO_FORMATTING));
    }
}
