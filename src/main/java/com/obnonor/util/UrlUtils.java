/*
 * Wraps URLEncoder and URLDecoder with UTF-8 fixed, so a space encodes as '+' and a '+' decodes
 * back to a space.
 */
package com.obnonor.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding (application/x-www-form-urlencoded, UTF-8) of names and values.
 */
public class UrlUtils
{
    public static String encode( String s )
    {
        return URLEncoder.encode( s, StandardCharsets.UTF_8 );
    }

    public static String decode( String s )
    {
        return URLDecoder.decode( s, StandardCharsets.UTF_8 );
    }
}
