package com.obnonor.client.resolver;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.McoException;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.EscapeSyntaxParser;
import com.obnonor.util.TypeConversionException;
import com.obnonor.util.TypeUtils;
import com.obnonor.xml.Element;

/**
 * Class that encapsulates access to resolver functionality. Provides methods to
 * check the need for resolution, as well as convenience routing for resolving
 * attributes and text nodes.
 *
 */
public final class ResolutionHandler
{
   /***
    * Flag indicating whether or not to resolve XML attributes
    * or text nodes that are about to be used.
    */
   private static boolean s_resolve = true;


	/**
    * Parser used to un-escape resolver-related escape sequences.
     *
    * Note: This parser can be made static because its job is global.
    */
   private static EscapeSyntaxParser s_resolverArgumentParser
      = new EscapeSyntaxParser(new char[] {'\\','{','}'},new char[] {'\\','{','}'});


   /***************************** Instance Management *****************************/


   /**
    * The owning connection.
    */
   private ClientSession _session;

   
   /**
    * Controls whether or not the entire resolution syntax is ignored,
    * for compatibility with the pre-4.2 resolution syntax.
    */
   private boolean _ignoreAllResolutionSyntax = false;


   /**
    * The compatibility mode is read once here and stays fixed for the life of this handler. Only
    * the exact, case-sensitive string "true" turns it on.
    */
   public ResolutionHandler(ClientSession s)
   {
      _session = s;

      // Calling equals on the literal means a missing parameter simply leaves resolution syntax
      // enabled.
      if ( "true".equals(s.getParameter("ensurePreFourDotTwoResolutionSyntaxCompatibility")) ) {
         _ignoreAllResolutionSyntax = true;
      }
   }

   /**
    * Sets the default resolution behavior.
    * <p>
    * NOTE: This setting should never really be modified. However, the ability
    * to create a connection with resolution turned off for whatever reason
    * might be very useful in dealing with the resolver as a whole ;-).
    *
    * @param   resolve
    *             flag indicating resolver behavior (TRUE means ON).
    */
   public static void setResolve(boolean resolve)
   {
      // This is static, so it changes behaviour for every handler in the JVM. It is read on each
      // resolve call rather than captured at construction.
      s_resolve = resolve;
   }






   /****************************** Helper Functions *******************************/



   /**
    * Helper routine that answers the question: "Should this string be resolved?"
    * Basically, checks for resolver escape pattern, which indicates that
    * initiating a resolution would be appropriate.
    *
    * @param   text
    *             string to be evaluated.
    */
   public boolean needsResolving(String text) {
      // A null value never resolves. The resolve methods then hand null back unchanged.
      if ( text == null )
         return false;

      // Trap older version case.
      if ( _ignoreAllResolutionSyntax ) {
         return false;
      }

      // Only a value wrapped entirely in braces qualifies: "{a}b" and "x{a}" are left as they are.
      // Any match is at least two characters long, so the later substring(1, length-1) is always
      // valid. "{}" passes and yields an empty argument.
      if (text.startsWith("{") && text.endsWith("}")) {
         return true;
      }
      else {
         return false;
      }
   }



   /**
    * Un-escaping routine for resolverArguments.
    * <p>
    * Routine simply calls the resolver-specifc EscapeSyntaxParser utility on the
    * specified string argument. EscapeSyntaxParser knows how to anneal arbitrary
    * escaped strings into Java strings.
    *
    * @param text
    *             string to be un-escaped.
    * @return    anealed Java string.
    *
    * @exception   EscapeSyntaxException
    *                annealing exception.
    */
   public String unescapeString(String text) throws EscapeSyntaxException
   {
      // Trap older version case.
      if ( _ignoreAllResolutionSyntax ) {
         // In compatibility mode, escaping and unescaping are both identity operations.
         return text;
      }

      // One parser is shared by all handlers. Backslash and both braces are the characters it
      // escapes and unescapes.
      return s_resolverArgumentParser.parse(text);
   }

   /**
    * Escaping routine for resolverArguments.
    * <p>
    * Simply calls the resolver-specfic EscapeSyntaxParser utility on the
    * specific Java string, so that it can be safely used as resolver or MCO
    * argument later.
    *
    * @param text
    *           Java string to be escaped.
    * @return   escaped resolver string.
    */
   public String escapeString(String text)
   {
      // Trap older version case.
      if ( _ignoreAllResolutionSyntax ) {
         return text;
      }

      return s_resolverArgumentParser.escape(text);
   }



   /****************** The Interface Proper... *********************/


   /**
    * Provides external interface for resolving an XML attribute.
    *
    * @param   e
    *             element which will be used as event source.
    * @param   attributeName
    *             attribute to be resolved.
    * @param   attrValue
    *             contents of the attribute as found in the XML.
    * @return  resolved value.
    *
    * @throws  ResolverException
    */
   public String resolveAttribute(Element e, String attributeName, String attrValue) throws ResolverException
   {
      // needsResolving is tested first, so the brace-stripping substring below only ever sees a
      // value of length two or more. With s_resolve off, the raw text is returned with its braces.
      if (needsResolving(attrValue) && s_resolve)
      {
         // Chop off the resolver delimiters.
         String structiredArg = attrValue.substring(1,attrValue.length()-1);

         // Prepare the resolution context. NOTE that we really don't need to know
         // the attribute name that will receive the resolved value, but since we can
         // set the resolutionInfo, we may as well do it ;-).
         ResolutionInfo info = ResolutionInfo.createWholeAttributeReplacement(e,attributeName);
         // The event carries the ResolutionInfo under "resolverInfo", so the resolver can locate
         // the attribute to replace.
         ClientEvent evt = new ClientEvent(e);
         evt.setAttribute("resolverInfo",info);

         // A null result becomes "". Conversion, MCO and escape-syntax failures are all reported
         // as COULD_NOT_RESOLVE, carrying the original braced value.
         try {
            // Call the resolver routine.
            Object obj = _session.getEventHandler().resolveMcoArgument(structiredArg,e,evt);

            // Resolver doesn't specify nulls
            if ( obj == null )
               return "";

            // Treatment for types besides Strings
            return TypeUtils.convertToString(obj);
         }
         catch (TypeConversionException tpe) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,attrValue,tpe);
         }
         catch (McoException exception) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,attrValue,exception);
         }
         catch (EscapeSyntaxException parserException) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,attrValue,parserException);
         }
      }
      else {
         // The value is returned untouched here, including null.
         return attrValue;
      }
   }

   /**
    * Provides external interface for resolving an XML text node.
    *
    * @param   e
    *             parent element which will be used as event source.
    * @param   entireNodeValue
    *             node contents as found in the XML.
    * @param   textNodeIndex
    *             index of the text node within its parent.
    * @return  resolved value.
    *
    * @throws  ResolverException
    */
   public String resolveTextNode(Element e, String entireNodeValue, int textNodeIndex)
   throws ResolverException {
      // This follows the same rules as resolveAttribute: braces are stripped only when the whole
      // value is wrapped, and only while s_resolve is on.
      if (needsResolving(entireNodeValue) && s_resolve) {
         String structiredArg = entireNodeValue.substring(1,entireNodeValue.length()-1);

         // Prepare resolution context. Utilize the WHOLE_TEXT_NODE support.
         ResolutionInfo info = ResolutionInfo.createWholeTextNodeReplacement(e,entireNodeValue,textNodeIndex);
         // The ResolutionInfo records the full braced node text and its child index, so the node
         // can be found again for replacement.
         ClientEvent evt = new ClientEvent(e);
         evt.setAttribute("resolverInfo",info);

         try {
            // Call resolver routine.
            Object obj = _session.getEventHandler().resolveMcoArgument(structiredArg,e,evt);

            // Resolver doesn't specify nulls
            if ( obj == null )
               return "";

            // Treat non-Strings
            return TypeUtils.convertToString(obj);
         }
         catch (TypeConversionException tpe) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,entireNodeValue,tpe);
         }
         catch (McoException exception) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,entireNodeValue,exception);
         }
         catch (EscapeSyntaxException parserException) {
            throw new ResolverException(ResolverException.COULD_NOT_RESOLVE,entireNodeValue,parserException);
         }
      }
      else {
         // Unresolved text, including null, is passed back as given.
         return entireNodeValue;
      }
   }
}
