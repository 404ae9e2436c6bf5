/*
 * Stores and runs session macros for the macro tag handler. defineMacro builds a macro from an
 * expression and registers it under an id in the session's macro container. invokeMacro looks that
 * id up, turns each argument string into a value with the session's argument parser, and executes
 * the macro with those values. Both methods reach the session by casting the registry to a
 * DocumentHandler, so a macro must be defined before it can be invoked.
 */
package com.obnonor.client.macro;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.McoArgumentParser;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.xupdate.UpdateException;

import java.text.ParseException;

import unnamed.MacroFlags;
import unnamed.MacroTagHandler;
import unnamed.SessionMacro;

public class ClientMacroHandler extends MacroTagHandler {
    /**
     * {@inheritDoc}
     */
    protected void defineMacro(String id, String expression, DocumentRegistry registry, MacroFlags flags)
    {
        ClientSessionImpl session = resolveSession(registry);
        MacroContainer mc = session.getMacroContainer();

        Macro macro;
        if (flags == null) {
            macro = mc.createMacro(expression);
        } else {
            // Any non-null flag other than FORMAT_APPLIED yields a macro with formatting not
            // applied, while a null flag uses the single-argument factory.
            macro = mc.createMacro(expression, flags == MacroFlags.FORMAT_APPLIED );
        }
        
        // Registering under an id that is already in use replaces the earlier macro.
        mc.putMacro(id, macro);
    }

    /**
     * {@inheritDoc}
     */
    protected void invokeMacro(String id, String[] arguments, DocumentRegistry registry, String policy)
        throws McoException, EscapeSyntaxException, ParserException, UpdateException
    {
        ClientSessionImpl session = resolveSession(registry);

        SessionMacro m = (SessionMacro)session.getMacroContainer().getMacro(id);
        if (m == null) {
            throw new UpdateException("missingMacro", id);
        }

        McoArgumentParser argumentParser = session.getArgumentParser();
        Object[] params = new Object[arguments.length];
        for (int i=0;i < arguments.length;i++) {
            // Each argument is parsed on its own from index 0 with no sender, so literals, element
            // references and nested calls resolve, but "this" has no sender element to fall back
            // on.
            params[i] = argumentParser.parseArgument(arguments[i], 0, null).getValue();
            if (logger.isDebug()) {
                logger.debug("Resolved macro argument: \"" + arguments[i] + "\" --> \"" + params[i] + "\"");
            }
        }
        
        try {
            m.executeWithSession(params, policy);
        } catch (ParseException e) {
            // A ParseException from execution surfaces under the same UpdateException key used for
            // an unknown id, carrying the id and the cause.
            throw new UpdateException("missingMacro", id, e);
        }
    }
    
    private ClientSessionImpl resolveSession(DocumentRegistry registry)
    {
        // The registry is assumed to be a DocumentHandler, which
        // provides the client session.
        
        return (ClientSessionImpl) ((DocumentHandler) registry).getClientSession();
    }
    
    private Log logger = LogFactory.getLog("Macro");
}
