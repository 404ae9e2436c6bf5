/*
 * Declares lookup of cookies by host name and storing of a single cookie.
 */
package com.obnonor.client.cookieservice;

import com.obnonor.client.netservice.impl.Cookie;

import java.util.List;

public interface CookieService {
    List getCookiesFor(String hostname);

    void addCookie(Cookie cookie);
}
