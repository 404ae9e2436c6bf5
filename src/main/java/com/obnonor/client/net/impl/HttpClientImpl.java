/*
 * Wraps HTTP requests for callers: each request builds a new HttpConnectorImpl from this client's
 * cookie manager, user agent and one ReadLocks object shared by every connector of the client.
 * Static helpers format and parse HTTP date strings in GMT, each taking a lock on the shared
 * SimpleDateFormat it uses, because SimpleDateFormat is not thread-safe.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.CookieManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpClientImpl implements HttpClient
{
    public HttpClientImpl(CookieManager cookieManager, String userAgent)
    {
        setCookieManager(cookieManager, userAgent);
    }

    /**
     * Only connectors created after this call see the new values; a connector already running
     * keeps the ones it was built with.
     */
    public void setCookieManager(CookieManager cookieManager, String userAgent)
    {
        _cookieManager = cookieManager;
        _userAgent = userAgent;
    }

    public CookieManager getCookieManager()
    {
        return _cookieManager;
    }

    public HttpResponse get(HttpRequest request) throws NetServiceException
    {
        // A fresh connector per call, but _urlReadLocks is always the same instance, so concurrent
        // requests through this client share it.
        return new HttpConnectorImpl(_cookieManager, _userAgent, _urlReadLocks).get(request);
    }

    public void get(HttpRequest request, MultipartResponseListener listener) throws NetServiceException
    {
        new HttpConnectorImpl(_cookieManager, _userAgent, _urlReadLocks).get(request, listener);
    }


    public void openStreamingMultipartConnection(HttpRequest request, MultipartResponseListener listener)
        throws NetServiceException
    {
        new HttpConnectorImpl(_cookieManager, _userAgent, _urlReadLocks).
            openStreamingMultipartConnection(request, listener);
    }

    /***
     * s_FormatIfModifiedSince
     * 
     * @param ifModifiedSince
     *            of type long
     * @return String THREAD SAFE
     */

    public static String s_FormatIfModifiedSince(long ifModifiedSince)
    {
        String sFormattedDate = "";
        synchronized (s_DateFormat)
        {
            sFormattedDate = s_DateFormat.format(new Date(ifModifiedSince));
        }
        // The pattern has no zone field, so the suffix is added by hand; for example 0 gives "Thu,
        // 01 Jan 1970 00:00:00 GMT".
        sFormattedDate += " GMT";
        return sFormattedDate;
    }

    /***
     * s_GetDateIfModifiedSinceFormat
     * 
     * @param sIfModifiedSince
     *            of type String
     * @return Date THREAD SAFE
     */

    public static Date s_GetDateIfModifiedSinceFormat(String sIfModifiedSince) throws ParseException
    {
        try
        {
            // Text from "GMT" on is cut off because the patterns carry no zone and the formats
            // already read times as GMT; "Thu, 01-Jan-1970 00:00:00 GMT" parses with the dashed
            // format.
            int gmtIndex = sIfModifiedSince.indexOf("GMT");
            synchronized (s_DateExpiresFormat1)
            {
                if (gmtIndex == -1)
                {
                    return s_DateExpiresFormat1.parse(sIfModifiedSince);
                }
                return s_DateExpiresFormat1.parse(sIfModifiedSince.substring(0, gmtIndex).trim());
            }

        }
        catch (ParseException pe)
        {
            // Falls back to the space-separated form; if it fails too, its ParseException reaches
            // the caller, and null input throws NullPointerException from indexOf.
            int gmtIndex = sIfModifiedSince.indexOf("GMT");
            synchronized (s_DateExpiresFormat2)
            {
                if (gmtIndex == -1) return s_DateExpiresFormat2.parse(sIfModifiedSince);

                return s_DateExpiresFormat2.parse(sIfModifiedSince.substring(0, gmtIndex).trim());
            }
        }
    }

    private CookieManager _cookieManager;
    private String _userAgent;

    private final ReadLocks _urlReadLocks = new ReadLocks();

    private static SimpleDateFormat s_DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

    private static SimpleDateFormat s_DateExpiresFormat1 =
        new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US);

    private static SimpleDateFormat s_DateExpiresFormat2 =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

    /**
     * Setting GMT on all three formats makes formatting and parsing independent of the host's
     * default zone.
     */
    static
    {
        s_DateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        s_DateExpiresFormat1.setTimeZone(TimeZone.getTimeZone("GMT"));
        s_DateExpiresFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
