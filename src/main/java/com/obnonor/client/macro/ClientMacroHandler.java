package com.obnonor.client.macro;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.McoArgumentParser;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.macro.FormatChoice;
import com.obnonor.macro.MacroHandler;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.xupdate.UpdateException;

import java.text.ParseException;

public class ClientMacroHandler extends MacroHandler {

  private Log _log = LogFactory.getLog("Macro");

  /**
   * Default constructor.
   *
   */
  public ClientMacroHandler() {
    super();
  }

  /**
   * Defines a macro and stores it in the session's macro container.
   *
   * @param name           The name of the macro.
   * @param xml            The formatted or unformatted text of the macro.
   * @param docRegistry    The document registry from which this method is called
   * @param choice         A value that can be used to force formatting behavior on or off
   */
  protected void defineMacro(String name, String xml, DocumentRegistry docRegistry,
                             FormatChoice choice) throws ObnonorException {
    // The registry must be a DocumentHandler whose session is a ClientSessionImpl, or the casts
    // here throw ClassCastException.
    ClientSessionImpl sessionImpl = getClientSession(docRegistry);
    MacroContainer container      = sessionImpl.getMacroContainer();
    Macro          macro          = null;

    // A null choice leaves formatting to the session parameter read by MacroImpl; otherwise the
    // choice forces formatting on or off.
    if (choice == null) {
      macro = container.createMacro(xml);
    } else {
      macro = container.createMacro(xml, (choice == FormatChoice.USE_FORMATTING));
    }

    // A macro defined under an existing name replaces the earlier one.
    container.putMacro(name, macro);
  }

  /**
   * Executes a formatted macro.  The macro must have been predefined with
   * <<cp defineMacro(String, String, DocumentRegistry, FormatChoice)>>
   *
   * @param name           The name of the macro.
   * @param args           The replacement parameters to be substituted in the macro.
   * @param docRegistry    The document registry from which this method is called
   * @param idSeed         The id seed passed on when parsing the macro content
   * @throws ObnonorException if the named macro is not defined or cannot be formatted.
   */
  protected void callMacro(String name, String[] args, DocumentRegistry docRegistry,
                           String idSeed) throws ObnonorException {
    ClientSessionImpl  sessionImpl = getClientSession(docRegistry);
    MacroContainer     container   = sessionImpl.getMacroContainer();
    // The cast requires every stored macro to be a MacroImpl, since only that class offers execute
    // with an id seed.
    MacroImpl          macro       = (MacroImpl) container.getMacro(name);

    if (macro == null) {
      throw new UpdateException("missingMacro", name);
    }

    McoArgumentParser parser = sessionImpl.getMcoArgumentParser();
    Object[]          resolvedArgs = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      // Each argument is resolved through the session's argument parser before formatting, so the
      // macro receives result objects rather than the raw strings.
      resolvedArgs[i] = parser.parseArgument(args[i], 0, null).getResultObject();

      if (_log.isDebug()) {
        _log.debug("Resolved macro argument: \"" + args[i] + "\" --> \"" + resolvedArgs[i] + "\"");
      }
    }

    try {
      macro.execute(resolvedArgs, idSeed);
    } catch (ParseException pe) {
      // A formatting failure is reported with the same "missingMacro" key as an undefined macro,
      // with the ParseException kept as the cause.
      throw new UpdateException("missingMacro", name, pe);
    }
  }

  private ClientSessionImpl getClientSession(DocumentRegistry registry) {
    return (ClientSessionImpl) ((DocumentHandler)registry).getClientSession();
  }

}
