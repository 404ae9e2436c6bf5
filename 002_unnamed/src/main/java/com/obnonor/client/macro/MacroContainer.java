package com.obnonor.client.macro;

import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.Container;

import unnamed.MacroFlags;
import unnamed.SessionMacro;

/**
 * Container holding the macros of a client session.
 */
public class MacroContainer extends Container {
	
	public MacroContainer(ClientSession clientSession)
	{
		super(clientSession);
	}
	
	public Macro getMacro(String name) {
		return (Macro)get(name);
	}
	
	public void putMacro(String name, Macro macro)	{
        put(name, macro);
	}

	/**
	 * Creates a macro for the given pattern.
	 * 
	 * @param  macroPattern  The macro pattern
	 * @return               The macro instance
	 */
	public Macro createMacro(String macroPattern) {
		// Passes null flags, unlike the two-argument overload, which always passes one of the two
		// flags.
		return new SessionMacro(macroPattern, getSession(), null);
	}

    public Macro createMacro(String macroPattern, boolean isFormatApplied) {
        return new SessionMacro(macroPattern, getSession(),
                isFormatApplied ? MacroFlags.FORMAT_APPLIED : MacroFlags.FORMAT_NOT_APPLIED);
    }
}
