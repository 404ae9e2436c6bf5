package com.obnonor.server.servlet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Cookie helpers for servlet requests.
 */
public class CookieUtils
{
    /**
     * Returns the value of the request's cookie with the given name, or null when it has none.
     */
    public static String getCookieValue(HttpServletRequest request, String name)
    {
        // getCookies returns null, not an empty array, when the request has no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // Names are compared case-sensitively; with duplicate names, the first in the
                // array wins.
                if (cookies[i].getName().equals(name)) {
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }
}
