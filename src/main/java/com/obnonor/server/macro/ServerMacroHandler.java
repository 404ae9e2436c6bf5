/*
 * Stores macro patterns and later expands them into the XML document. defineMacro wraps the
 * pattern and its format choice in a ServerSideMacro and stores it in the registry under the given
 * name. callMacro looks that entry up and, if formatting is on, runs the pattern through
 * MessageFormat with the call's arguments. It then hands the resulting XML to the extended parser
 * for processing into the same registry. The DocumentRegistry passed to both methods must also
 * implement MacroRegistry, or the casts throw ClassCastException.
 */
package com.obnonor.server.macro;

import com.obnonor.common.util.Configuration;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.macro.FormatChoice;
import com.obnonor.macro.MacroHandler;
import com.obnonor.util.FormatUtils;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.xupdate.UpdateException;

import java.text.MessageFormat;

/**
 * @see com.obnonor.macro.MacroHandler
 */
public class ServerMacroHandler extends MacroHandler {
    /**
     * Read once at class load. The flag defaults to false, so formatting is on unless the pre-4.2
     * compatibility setting is true.
     */
    private static final boolean DEFAULT_USE_MESSAGE_FORMAT = !Configuration.getBoolean("/client-app/ensure-pre-4-dot-2-macro-compatibility", "client.xml", false);
    private static final Log s_log = LogFactory.getLog("ServerMacroHandler");

    protected void defineMacro(String pName, String pPattern, DocumentRegistry pDocRegistry, FormatChoice pIsFormatApplied) throws ObnonorException {
        ((MacroRegistry)pDocRegistry).defineMacro(pName, new ServerSideMacro(pPattern, pIsFormatApplied));
    }

    protected void callMacro(String pPatternName, String[] pArgs, DocumentRegistry pDocRegistry, String pIdSeed) throws ObnonorException {
        if (s_log.isDebug()) {
            s_log.debug(new StringBuffer().append("Calling macro \"").append(pPatternName).append("\"").toString());
        }
        MacroRegistry registry = (MacroRegistry)pDocRegistry;
        // The cast assumes every entry was stored by defineMacro above; any other object under
        // this name throws ClassCastException.
        ServerSideMacro macro = (ServerSideMacro)registry.getMacro(pPatternName);
        if (macro == null) {
            // An unknown name fails the whole call before any parsing happens.
            throw new UpdateException("missingMacro", pPatternName);
        }
        String xml = macro.getPattern();
        // MessageFormat syntax applies to the whole pattern: {0} takes the first converted
        // argument, and a single quote starts quoted text, so apostrophes in the XML change the
        // output.
        if (macro.isFormatApplied()) {
            String orig = xml;
            MessageFormat format = new MessageFormat(xml);
            xml = format.format(FormatUtils.convertToFormatAgressively(format, pArgs));
            // The three debug lines show the arguments, the raw pattern and the formatted result,
            // for example ["a", "b"].
            if (s_log.isDebug()) {
                StringBuffer buff = new StringBuffer("[");
                for (int i = 0; i < pArgs.length; i++) {
                    buff.append("\"").append(pArgs[i]).append("\"");
                    if (i + 1 < pArgs.length) {
                        buff.append(", ");
                    }
                }
                buff.append("]");
                s_log.debug(new StringBuffer().append("Formatting macro \"").append(pPatternName).append("\" with args: ").append(buff.toString()).toString());
                s_log.debug(new StringBuffer().append("Macro \"").append(pPatternName).append("\" pre-formatting:\n").append(orig).toString());
                s_log.debug(new StringBuffer().append("Macro \"").append(pPatternName).append("\" post-formatting:\n").append(xml).toString());
            }
        }
        ((ExtendedParser)ParserFactory.getParser()).parseXmlWithProcessing(xml, pDocRegistry, pIdSeed);
    }

    /**
     * Holds one macro's pattern and whether MessageFormat is applied to it; neither field changes
     * after construction.
     */
    private static final class ServerSideMacro {
        private boolean _isFormatApplied = DEFAULT_USE_MESSAGE_FORMAT;
        private String _pattern = null;

        public ServerSideMacro(String pPattern, FormatChoice pFormatChoice) {
            _pattern = pPattern;
            // A null choice keeps the configured default; any non-null value other than
            // USE_FORMATTING turns formatting off.
            if (pFormatChoice != null) {
                _isFormatApplied = pFormatChoice == FormatChoice.USE_FORMATTING;
            }
        }
        public String getPattern() {
            return _pattern;
        }
        public boolean isFormatApplied() {
            return _isFormatApplied;
        }
    }
}
