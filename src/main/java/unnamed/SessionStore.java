package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 *  Contains the logic for keeping and accessing a Vector of cookies on the client side.
 *  <DL>
 *  <DT><B>Purpose:</B></DT><DD> The class serves as the implementation for a store for saving client cookies.
 *  Also provides with accessors for retrieving the cookie entries saved on it.</DD>
 *  </DL>
 */
public class SessionStore {

    //
    // A Vector containing all the current cookie entries for the session.
    //
    private Vector entries = new Vector();
    //
    // Whether or not the cookie store is enabled.
    //
    private boolean enabled = true;

    /**
     * Checks if the cookie store has a non-empty entries.
     * @return It a boolean value indicating if the cookie store has
     * a non-empty {@link #entries}.
     */
    public boolean hasEntries()
    {
        return !entries.isEmpty();
    }


    /**
     * @return Checks if the cookie store is currently enabled.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enables or disables the cookie store.
     * @param aFlag It the indicator for enabling/disabling the
     * cookie store.
     */
    public void setEnabled(boolean aFlag)
    {
        enabled = aFlag;
    }

    /**
     * Adds the given cookie {@link Cookie} to the store, or removes it from the
     * store when it has expired.
     * @param aEntry It the {@link Cookie} object containing information about the cookie entry.
     */
    public void addEntry(Cookie aEntry)
    {
        // An expired cookie passed here deletes any stored entry equal to it and is never stored
        // itself.
        if (aEntry.isExpired())
            removeEntry(aEntry);
        else
            insertEntry(aEntry);
    }

    /**
     * Determines if the CookieStore contains a cookie from the specified URI
     * with the specified cookie name
     * @param anUri It is the request URI.
     * @param aName It the cookie name that this request is trying to use.
     * @return It is the indication if the store contains the cookie.
     */
    public boolean containsEntry(String anUri, String aName)
    {
        // Relies on Cookie equality comparing only URI and name, so a probe without other fields
        // can match.
        Cookie local = new Cookie();
        local.setUri(anUri);
        local.setName(aName);
        return entries.contains(local);
    }

    /**
     * Builds the cookie text from the cookie entries that match the given URL,
     * without the trailing separator.
     * @param anUrl It the URL value for the request.
     * @return It returns the built text.
     */
    public String buildText(String anUrl)
    {
        Vector list = findEntries(anUrl);
        Enumeration keys = list.elements();
        StringBuffer result = new StringBuffer();
        while (keys.hasMoreElements()) {
            Cookie entry = (Cookie)keys.nextElement();
            entry.appendHeaderValue(result);
        }
        return trimSeparator(result.toString());
    }

    /**
     * Finds the cookies that match the given URL. Expired cookies are removed from the store.
     * @param anUrl It the URL from which the cookies should be matched.
     * @return It the {@link Vector} containing the matching cookies by {@link Cookie} objects.
     */
    public Vector findEntries(String anUrl)
    {
        Vector matches = new Vector();
        Vector expired = new Vector();
        Enumeration keys = entries.elements();
        while (keys.hasMoreElements()) {
            Cookie entry = (Cookie)keys.nextElement();
            if (entry.isExpired()) {
                expired.addElement(entry);
                continue;
            }
            if (entry.matchesUri(anUrl))
                matches.addElement(entry);
        }
        for (int i = 0; i < expired.size(); i++)
            removeEntry((Cookie)expired.elementAt(i));
        return matches;
    }

    /**
     * Remove the given cookie {@link Cookie} from the store.
     * @param aEntry It the {@link Cookie} object that is to be removed.
     */
    protected void removeEntry(Cookie aEntry)
    {
        entries.removeElement(aEntry);
    }

    /**
     * Insets the given cookie {@link Cookie} in the store.
     * @param aEntry It the {@link Cookie} object containing information about the cookie entry.
     */
    protected void insertEntry(Cookie aEntry)
    {
        // Replacing removes and re-appends, so an updated cookie moves to the end of the list.
        if (entries.contains(aEntry)) {
            entries.removeElement(aEntry);
        }
        entries.addElement(aEntry);
    }

    /**
     * Removes the text from the last "; " separator onwards, as appended when
     * building the {@link #buildText(java.lang.String)} string.
     * @param aValue It is the built value string.
     * @return It is the formated string
     */
    private String trimSeparator(String aValue)
    {
        // Cuts from the last "; " onward, e.g. "a=1; b=2; " becomes "a=1; b=2"; if a cookie value
        // itself contains "; ", that text is cut too.
        int col = aValue.lastIndexOf("; ");
        if (col >= 0)
            return aValue.substring(0, col);
        else
            return aValue;
    }

}  // end of class SessionStore
