/*
 * Resolves attribute values and text that are wholly wrapped in braces by passing the inner
 * expression to the session's event handler, and escapes or unescapes strings with a shared
 * parser. needsResolving gates both resolve methods, which also return the value untouched while
 * the class-wide resolveEnabled flag is off. A session parameter can make an instance treat all
 * brace syntax as plain text. Each resolve call records its source in a ResolutionInfo attached to
 * a ClientEvent, turns a null result into an empty string, and rewraps any failure as
 * ResolverException.
 */
package com.obnonor.client.resolver;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.mco.McoException;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.EscapeSyntaxParser;
import com.obnonor.util.TypeConversionException;
import com.obnonor.util.TypeUtils;
import com.obnonor.xml.Element;

public final class ResolutionHandler {

   /**
    * Static, so setResolve switches resolution on or off for every handler at once, not per
    * session.
    */
   private static boolean resolveEnabled = true;

   /**
    * One parser instance is shared by all handlers; it is built with backslash and both braces in
    * each of its two arrays.
    */
   private static EscapeSyntaxParser argumentParser =
         new EscapeSyntaxParser(new char[]{'\\', '{', '}'}, new char[]{'\\', '{', '}'});

   private ClientSession _session;
   /**
    * Set once in the constructor when the session parameter equals exactly "true"; then
    * needsResolving, unescapeString and escapeString all pass values through unchanged.
    */
   private boolean _ignoreAllResolutionSyntax = false;

   public ResolutionHandler(ClientSession session) {
      _session = session;
      if ("true".equals(session.getParameter("ensurePreFourDotTwoResolutionSyntaxCompatibility"))) {
         _ignoreAllResolutionSyntax = true;
      }
   }

   public static void setResolve(boolean resolve) {
      resolveEnabled = resolve;
   }

   public boolean needsResolving(String value) {

      if (value == null) {
         return false;
      }
      if (_ignoreAllResolutionSyntax) {
         return false;
      }

      // Only a value that both starts with "{" and ends with "}" qualifies, such as "{x}" or "{}";
      // a lone "{" fails because one character cannot be both, so a match always has length two or
      // more.
      if (value.startsWith("{") && value.endsWith("}")) {
         return true;
      }
      return false;
   }

   public String unescapeString(String value)
         throws EscapeSyntaxException {

      if (_ignoreAllResolutionSyntax) {
         return value;
      }
      return argumentParser.parse(value);
   }

   public String escapeString(String value) {

      if (_ignoreAllResolutionSyntax) {
         return value;
      }
      return argumentParser.escape(value);
   }

   public String resolveAttribute(Element element, String attributeName, String attributeValue)
         throws ResolverException {

      if (!needsResolving(attributeValue) || !resolveEnabled) {
         return attributeValue;
      }

      // Strip the outer braces: "{user.name}" gives "user.name", and "{}" gives the empty
      // expression.
      String expr = attributeValue.substring(1, attributeValue.length() - 1);
      ResolutionInfo resolverInfo = ResolutionInfo.createWholeAttributeReplacement(element, attributeName);
      ClientEvent event = new ClientEvent(element);
      event.setAttribute("resolverInfo", resolverInfo);

      try {
         Object val = _session.getEventHandler().resolveMcoArgument(expr, element, event);
         // A null result is returned as the empty string rather than as "null".
         if (val == null) {
            return "";
         } else {
            return TypeUtils.convertToString(val);
         }
      } catch (TypeConversionException e) {
         // All three failure kinds carry the original braced value, not the stripped expression,
         // as the message parameter.
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, attributeValue, e);
      } catch (McoException e) {
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, attributeValue, e);
      } catch (EscapeSyntaxException e) {
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, attributeValue, e);
      }
   }

   public String resolveTextNode(Element element, String textValue, int nodeIndex)
         throws ResolverException {

      if (!needsResolving(textValue) || !resolveEnabled) {
         return textValue;
      }

      String expr = textValue.substring(1, textValue.length() - 1);
      // Unlike the attribute case, the info records the raw braced text and the node index.
      ResolutionInfo resolverInfo = ResolutionInfo.createWholeTextNodeReplacement(element, textValue, nodeIndex);
      ClientEvent event = new ClientEvent(element);
      event.setAttribute("resolverInfo", resolverInfo);

      try {
         Object val = _session.getEventHandler().resolveMcoArgument(expr, element, event);
         if (val == null) {
            return "";
         } else {
            return TypeUtils.convertToString(val);
         }
      } catch (TypeConversionException e) {
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, textValue, e);
      } catch (McoException e) {
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, textValue, e);
      } catch (EscapeSyntaxException e) {
         throw new ResolverException(ResolverException.COULD_NOT_RESOLVE, textValue, e);
      }
   }
}
