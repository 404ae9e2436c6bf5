/*
 * Name-keyed store of macro objects, reached by casting a document registry.
 */
package com.obnonor.server.macro;

public interface MacroRegistry {
    public void defineMacro(String pName, Object pMacro);
    public Object getMacro(String pName);
}
