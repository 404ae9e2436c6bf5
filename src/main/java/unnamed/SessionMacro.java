package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.macro.Macro;
import com.obnonor.util.FormatUtils;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.StringReader;
import java.text.MessageFormat;
import java.text.ParseException;
import com.obnonor.macro.FormatChoice;

/**
 *
 * This class provides a simple implementation of the <code>Macro</code> interface.
 * It uses the <code>MessageFormat</code> class to insert the passed in parameters.
 *
 * <p>Use this class as follows:
 * <ul>
 *   <li>
 *   Create an instance of this class giving a pattern and the client session
 *   the macro is executed in.
 *   <li>Call the method <code>execute(Object[])</code> for every time you need the
 *   macro to be executed. You can submit a new set of objects on each execution.
 *   When format is applied, the pattern is formatted with the objects of that
 *   array before the result is handed to the session.
 *</ul>
 *
 * @see Macro
 * @see MessageFormat
 */
public class SessionMacro implements Macro {

   private String pattern = null;
   private ClientSessionImpl session = null;
   private Log log = LogFactory.getLog("Macro");
   private boolean formatApplied = true;

   /**
    * Creates a new instance of this class with a pattern that will be used
    * by the <code>format</code> method to create new macro text.
    * When no flag is given, the session parameter
    * <code>ensurePreFourDotTwoMacroCompatibility</code> decides whether
    * format is applied.
    * @param pattern The pattern to use when format is applied to the arguments
    */
   public SessionMacro(String pattern, ClientSession session,
                       FormatChoice shouldFormatIfNull) {
      // The null check here runs before the session is stored, so a null pattern fails before any
      // session parameter is read.
      setMacroPattern(pattern);
      this.session = (ClientSessionImpl) session;
      // An explicit flag wins; only a null flag falls back to the session parameter.
      if (shouldFormatIfNull != null) {
         formatApplied = (shouldFormatIfNull == FormatChoice.USE_FORMATTING);
      } else {
         String sense =
               this.session.getParameter("ensurePreFourDotTwoMacroCompatibility");
         // Format is applied unless the parameter is exactly "true"; a missing value or any other
         // text, such as "TRUE", keeps formatting on.
         formatApplied = (sense == null || !"true".equals(sense));
      }
   }

   /**
    * Set the pattern to use when calling <code>format</code>
    * @param pattern The pattern to use with <code>format</code>
    * @throws NullPointerException When pattern is <code>null</code>
    */
   public void setMacroPattern(String pattern) {
      if (pattern == null) {
         throw new NullPointerException(ResourceDictionary.getMessage(
               "nullMacrotText", SessionMacro.class));
      }
      this.pattern = pattern;
   }

   /**
    * Get the pattern currently used when calling <code>format</code>
    * @return The current pattern used
    */
   public String getMacroPattern() {
      return pattern;
   }

   public boolean isFormatApplied() {
      return formatApplied;
   }

   public void setIsFormatApplied(boolean value) {
      formatApplied = value;
   }

   /**
    * This method is equivalent to <code>execute(new Object[0])</code>,
    * but with the ParseException handled.
    * @throws ParserException Thrown when an error occurs during XML parsing
    */
   public void execute() throws ParserException {
      try {
         // lets the ParseException handler compile
         if (false) {
            throw (ParseException) null;
         }
         // An empty array means every placeholder in the pattern has no argument to fill it.
         execute(new String[0]);
      } catch (ParseException ex) {
         log.exception(ex);
      }
   }

   /**
    * <p>Main API method called to format the target and execute it's macro in the session.
    *
    * @param arguments The objects to be used as arguments for formatting the macro.
    * @throws ParserException Thrown when an error occurs during XML parsing
    */
   public void execute(Object[] arguments) throws ParserException {
      executeWithSession(arguments, null);
   }

   /**
    * Format the macro pattern with the objects in the arguments parameter.
     *
     * @param arguments The arguments to use to format this object.
     * @return String The String formatted with the pattern.
     */
    public String format(Object[] arguments) {
       // A new MessageFormat is built on every call, so a pattern changed through setMacroPattern
       // takes effect on the next format.
       MessageFormat format = new MessageFormat(pattern);
       return format.format(FormatUtils.convertToFormatAgressively(format,
             arguments));
    }

    /**
     * Same as <code>execute(Object[] arguments)</code>,
     * but this one allows you to specify a document reference that is
     * passed on to the session together with the macro text.
     * @param arguments The object array containing the objects for formatting this macro
     * @param document The document reference passed to the session
     * @throws ParserException Thrown when an error occurs during XML parsing
     */
    public void executeWithSession(Object[] arguments, String document)
      throws ParserException {
       // With formatting off the raw pattern is sent as is, placeholders and quotes included.
       String macroText = pattern;
       if (formatApplied) {
          macroText = format(arguments);
          if (log.isDebug()) {
             StringBuffer args = new StringBuffer("[");
             // Only reached when formatting is on; a null arguments array would fail here once
             // debug logging is enabled.
             for (int arg = 0; arg < arguments.length; arg++) {
                args.append("\"").append(String.valueOf(arguments[arg]))
                    .append("\"");
                if ((arg + 1) < arguments.length) {
                   args.append(", ");
                }
             }
             args.append("]");
             log.debug("Formatting macro with " + arguments.length + " args: " +
                          args.toString());
             log.debug("Macro pre-formatting:\n" + pattern);
             log.debug("Macro post-formatting:\n" + macroText);
          }
       } else {
          if (log.isDebug()) {
             log.debug("The macro will not be formatted:\n" + macroText);
          }
       }
       // delegate to session to interpret the macro
       session.parseContent(new StringReader(macroText), false, document);
    }

}
