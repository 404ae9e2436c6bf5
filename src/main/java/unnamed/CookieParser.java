/*
 * Reads the Set-Cookie header of an HTTP response and turns each cookie in it into a Cookie held
 * by a SessionStore. parse finds the header, and parseHeader splits it into cookie strings. For
 * each one, storeNameValue, applyAttributes, resolveDomain and ensureTrailingSlash run in that
 * order over shared cursor fields and the path field, then saveTo hands the cookie to the store.
 * Because that state lives in the instance, one parser serves only one parse at a time.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;

import java.net.MalformedURLException;
import java.text.ParseException;

class CookieParser
{

    private HttpResponse response;

    private String requestUrl;

    private SessionStore cookieJar;

    private String uri;

    /**
     * Unparsed rest of the current cookie string. eqIndex and semiIndex hold the first '=' and ';'
     * in it, and semiIndex is set to its length when there is no ';'.
     */
    private String rest;

    /**
     * Scope URL built by resolveDomain and written to the cookie as its uri.
     */
    private String path;

    private String name;

    private String value;

    private int eqIndex;

    private int semiIndex;

    public CookieParser(HttpResponse response, SessionStore cookieJar, String requestUrl)
    {
        this.response = response;
        this.cookieJar = cookieJar;
        this.requestUrl = requestUrl;
    }

    public boolean parse()
    {
        uri = response.getUri();
        // The URI must be absolute, because resolveDomain cuts the cookie's scope out of it.
        if (!UrlUtils2.isAbsoluteUrl(uri)) {
            throw new IllegalArgumentException("response.getUri must return a fully qualified URL.");
        }

        // A response without header names yields false and leaves the store untouched.
        if (response.getHeaderNames() == null) {
            return false;
        }

        // Only the first header whose name matches set-cookie, ignoring case, is read.
        String header = findSetCookieHeader();
        if (header == null) {
            return false;
        }
        // a single header may carry several cookies
        return parseHeader(header);
    }

    private boolean parseHeader(String header)
    {
        // HttpHelper.splitString breaks the header into one string per cookie, and each is parsed
        // separately below.
        String[] headers = HttpHelper.splitString(header, "  ,  ", true);

        for (int q = 0; q < headers.length; q++) {
            rest = headers[q].trim();
            eqIndex = rest.indexOf('=');
            semiIndex = rest.indexOf(';');

            if (semiIndex < 0) {
                semiIndex = rest.length();
            }
            // Per-cookie state is reset so that nothing carries over from the previous cookie.
            path = null;

            name = null;
            value = null;
            Cookie cookie = new Cookie();
            storeNameValue(cookie);
            applyAttributes(cookie);

            // A blank or empty name stops the whole header and returns false. Cookies before it
            // are already saved, and those after it are never read.
            if (!hasName()) {
                return false;
            }
            resolveDomain(cookie);
            ensureTrailingSlash(cookie);
            saveTo(cookie);
        }
        return true;
    }

    /**
     * For 'id=42; Path=/app' the name is 'id' and the value '42'. advance then leaves rest as
     * 'Path=/app', with eqIndex 4 and semiIndex 9.
     */
    private void storeNameValue(Cookie cookie)
    {
        name = currentName();
        value = currentValue();
        cookie.setName(name);
        cookie.setValue(value);
        advance();
    }

    private void advance()
    {
        // When the segment ran to the end, rest becomes empty, so eqIndex is -1 and semiIndex 0,
        // which ends the attribute loop.
        if (semiIndex == rest.length()) {
            rest = "";
        }
        else {
            rest = rest.substring(semiIndex + 1);
        }
        rest = rest.trim();
        eqIndex = rest.indexOf('=');
        semiIndex = rest.indexOf(';');
        if (semiIndex < 0) {
            semiIndex = rest.length();
        }
    }

    private String currentName()
    {
        return rest.substring(0, eqIndex);
    }

    private String currentValue()
    {
        // An '=' directly before ';' or before the end gives an empty value, so 'a=;' yields ''.
        if (eqIndex + 1 == semiIndex) {
            return "";
        }
        return HttpHelper.stripQuotes(rest.substring(eqIndex + 1, semiIndex));
    }

    private void applyAttributes(Cookie cookie)
    {
        // A segment without '=' (e.g. a bare flag) is passed over, and a trailing one ends the
        // loop.
        while (eqIndex > 0 && semiIndex > 0) {
            if (eqIndex > semiIndex) {
                advance();
                continue;
            }

            // Only path, max-age and expires are applied; other attributes are read and passed
            // over.
            String attribute = currentName();
            String attributeValue = currentValue();
            if (isPathAttribute(attribute)) {
                setPath(attributeValue, cookie);
            }

            if (isMaxAgeAttribute(attribute)) {
                setMaxAge(attributeValue, cookie);
            }
            if (isExpiresAttribute(attribute)) {
                setExpires(attributeValue, cookie);
            }
            advance();
        }
    }

    private boolean isPathAttribute(String attribute)
    {
        return "path".equalsIgnoreCase(attribute);
    }

    private void setPath(String attributeValue, Cookie cookie)
    {
        cookie.setPath(attributeValue);
    }

    private boolean isMaxAgeAttribute(String attribute)
    {
        return "max-age".equalsIgnoreCase(attribute);
    }

    private void setMaxAge(String attributeValue, Cookie cookie)
    {
        // A non-numeric max-age throws NumberFormatException, which is not caught here and escapes
        // from parse.
        cookie.setMaxAge(Long.parseLong(attributeValue));
    }

    private boolean isExpiresAttribute(String attribute)
    {
        return "expires".equalsIgnoreCase(attribute);
    }

    private void setExpires(String attributeValue, Cookie cookie)
    {
        if (attributeValue != null && attributeValue.trim().length() > 0) {
            // A date that fails to parse is printed, and this attribute sets no expiry on the
            // cookie.
            try {
                cookie.setExpires(HttpFetcher.parseHttpDate(attributeValue));
            }
            catch (ParseException exception) {
                exception.printStackTrace();
            }
        }
    }

    private boolean hasName()
    {
        return name != null && name.trim().length() > 0;
    }

    private void resolveDomain(Cookie cookie)
    {
        String cookiePath = cookie.getPath();
        if (cookiePath != "") {
            int iUri = uri.indexOf(UrlUtils2.PROTOCOL_SEPARATOR) + 3;
            int i = uri.indexOf(cookiePath, iUri);
            if (i >= 0) {
                path = uri.substring(0, i + cookiePath.length());
            }
            else {
                try {
                    if (UrlUtils2.isAbsoluteUrl(uri)) {
                        path = UrlUtils2.getServerRoot(uri) + cookiePath;
                    }
                    else {
                        path = cookiePath;
                    }
                }
                catch (MalformedURLException exception) {
                    path = cookiePath;
                }
            }
        }
        else {
            String s;
            int queryPos = uri.indexOf('?');
            s = null;
            if (queryPos >= 0) {
                s = uri.substring(0, queryPos);
            }
            else {
                s = uri;
            }
            int iSlash = s.lastIndexOf('/');
            if (iSlash != -1) {
                path = s.substring(0, iSlash);
            }
            else {
                path = s;
            }

        }
        cookie.setUri(path);
    }

    private void ensureTrailingSlash(Cookie cookie)
    {
        if (path != null && !path.endsWith("/")) {
            path = path + "/";
            cookie.setUri(path);
        }
    }

    private void saveTo(Cookie cookie)
    {
        // With the store disabled the cookie is dropped, yet parse still returns true.
        if (cookieJar.isEnabled()) {
            cookieJar.addEntry(cookie);
        }
    }

    private String findSetCookieHeader()
    {
        String[] headers = response.getHeaderNames();
        for (int q = 0; q < headers.length; q++) {
            if ("set-cookie".equalsIgnoreCase(headers[q])) {
                return response.getHeader(headers[q]);
            }
        }
        return null;
    }
}
