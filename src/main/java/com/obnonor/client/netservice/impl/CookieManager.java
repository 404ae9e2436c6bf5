package com.obnonor.client.netservice.impl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The CookieManager tracks the list of cookies cached by the xVM client.
 */
public class CookieManager {

    // -------------------------------------------------
    // Private Members
    // -------------------------------------------------
    /**
     * Stores all cookies, regardless of URI.
     */
    private Vector _cookies;
    /**
     * Set to true by the constructor. The manager only stores this flag; it does not check it.
     */
    private boolean _shouldHandleCookies;

    // -------------------------------------------------
    // Constructor
    // -------------------------------------------------
    /**
     * Creates an instance of the CookieManager.
     * 
     */
    public CookieManager() {

        super();

        _cookies = new Vector();
        _shouldHandleCookies = true;
    }

    // -------------------------------------------------
    // Public
    // -------------------------------------------------
    /**
     * Returns true if this Cookie Manager contains cookies, and false
     * otherwise.
     * 
     * @return true/false
     */
    public boolean hasCookies() {
        return !_cookies.isEmpty();
    }

    /**
     * Returns true if this Cookie Manager should handle cookies, and false
     * otherwise.
     * 
     * @return _shouldHandleCookies
     */
    public boolean shouldHandleCookies() {
        return _shouldHandleCookies;
    }

    /**
     * Sets the State of the _shouldHandleCookies flag.
     * 
     * @param shouldHandleCookies
     *            the state to set
     */
    public void setShouldHandleCookies(boolean shouldHandleCookies) {
        _shouldHandleCookies = shouldHandleCookies;
    }

    /**
     * Saves or updates the cookie in the Cookie Manager.
     * 
     * @param cookie
     *            the cookie instance to check and store
     */
    public void saveOrUpdateCookie(Cookie cookie) {
        // An expired cookie removes any stored cookie with the same URI and name, which lets a
        // server delete a cookie.
        if (cookie.hasExpired()) {
            removeCookie(cookie);
        } else {
            updateCookie(cookie);
        }

    }

    /**
     * Returns true if the cookie for the URI is already in the cookies list.
     * 
     * @param uri
     *            the URI for which the check is to be performed
     * @param cookieName
     *            the name of the cookie to check for
     */
    public boolean isExistingCookie(String uri, String cookieName) {
        // A throwaway cookie works as a lookup key because equals compares only URI and name.
        Cookie newCookie = new Cookie();
        newCookie.setUri(uri);
        newCookie.setName(cookieName);
        if (_cookies.contains(newCookie)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Empties the cookies cache.
     */
    public void removeAllCookies() {
        _cookies.removeAllElements();
    }

    /**
     * Returns string to be used as the cookie header for the HTTP request.
     * 
     * @param uri
     *            to be used for this request
     * @return the cookie header string to be used, blank string if no cookies
     *         for that URI
     */
    public String createCookieHeader(String uri) {
        Vector cookieList = getCookiesFor(uri);
        Enumeration cookieEnum = cookieList.elements();
        StringBuffer header = new StringBuffer();

        while (cookieEnum.hasMoreElements()) {
            Cookie cookie = (Cookie) cookieEnum.nextElement();
            cookie.appendCookieString(header);

        }

        // Cookies come out in storage order, which is the order they were last saved.
        return removeLastSemiColonSpace(header.toString());
    }

    /**
     * Returns the list of Cookie objects that belong to the URI and which
     * have not expired. Expired cookies are removed.
     * 
     * @param uri
     *            the URI to test against
     * @return the list of valid Cookies
     */
    public Vector getCookiesFor(String uri) {
        Enumeration enumeration;
        Cookie cookie;
        Vector validCookies = new Vector();
        Vector expiredCookies = new Vector();
        // check for expired cookies and remove them
        for (enumeration = _cookies.elements(); enumeration.hasMoreElements();) {
            cookie = (Cookie) enumeration.nextElement();
            if (cookie.hasExpired()) {
            	expiredCookies.addElement(cookie);
            } else {
                if (cookie.belongsTo(uri)) {
                    validCookies.addElement(cookie);
                }
            }
        }
        for (int i = 0; i < expiredCookies.size(); i++) {
        	removeCookie((Cookie)expiredCookies.elementAt(i));
        }
        return validCookies;

    }
    
    protected void removeCookie(Cookie c) {
        if (_cookies.contains(c)) {
            _cookies.removeElement(c);
        }
    }

    /**
     * Removing first and then adding keeps one cookie per URI and name and moves the updated one
     * to the end.
     */
    protected void updateCookie(Cookie cookie) {
    	if(_cookies.contains(cookie)) {
            _cookies.removeElement(cookie);
    	}
        _cookies.addElement(cookie);
    }

    // -------------------------------------------------
    // Private
    // -------------------------------------------------
    private String removeLastSemiColonSpace(String header) {
        // Only the trailing separator is removed. "a=1; b=2; " becomes "a=1; b=2", and an empty
        // header stays empty.
        int i = header.lastIndexOf("; ");
        if (i >= 0) {
            return header.substring(0, i);
        } else {
            return header;
        }
    }

}
