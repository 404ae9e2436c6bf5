/*
 * Returns a CookieManager's non-expired cookies for a path and passes new cookies to it to save or
 * update; the manager must be set before either call, since it starts null.
 */
package com.obnonor.client.cookieservice.impl;

import com.obnonor.client.cookieservice.CookieService;
import com.obnonor.client.netservice.impl.Cookie;
import com.obnonor.client.netservice.impl.CookieManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class CookieServiceImpl implements CookieService {
    private CookieManager cookieManager = null;

    public List getCookiesFor(String path) {
        final Vector cookies = cookieManager.getCookiesFor(path);

        // Sized from the vector's capacity, which is never below its element count, so adding
        // never grows the list.
        final List validCookies = new ArrayList(cookies.capacity());
        for(Enumeration e = cookies.elements();e.hasMoreElements();) {
            final Cookie currCookie = (Cookie) e.nextElement();
            if (!currCookie.hasExpired())
            {
                validCookies.add(currCookie);
            }
        }
        return validCookies;
    }

    public void addCookie(Cookie cookie) {
        cookieManager.saveOrUpdateCookie(cookie);
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }
}
