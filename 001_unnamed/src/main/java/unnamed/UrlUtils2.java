package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils2 {
    public static final String HTTP_PREFIX = "http://".intern();
    public static final String CLASSPATH_PREFIX = "classpath://".intern();
    public static final String HTTPS_PREFIX = "https://".intern();
    public static final String PROTOCOL_SEPARATOR = "://".intern();

    public static String getProtocolPrefix(String url) throws MalformedURLException {
        String encoded = new URL(url).getProtocol();
        String result = new StringBuffer().append(encoded).append(PROTOCOL_SEPARATOR).toString();
        return result;
    }

    public static boolean isAbsoluteUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            return false;
        }

        String value = url.trim().toLowerCase();
        if (value.startsWith(HTTP_PREFIX) || value.startsWith(HTTPS_PREFIX)) {
            return true;
        }

        int index = value.indexOf(PROTOCOL_SEPARATOR);
        if (index <= 0) {
            return false;
        } else {
            String protocol = value.substring(0, index);
            return isLetters(protocol);
        }
    }

    /**
     * Character.isLetter accepts any Unicode letter. An empty string passes, but isAbsoluteUrl
     * never sends one, because it requires the separator at index 1 or later.
     */
    private static boolean isLetters(String str) {
        if (str == null) {
            return false;
        }

        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (!Character.isLetter(ch)) {
                return false;
            }
        }

        return true;
    }

    public static String getResourcePath(String url) throws MalformedURLException {
        String lowerUrl = url.toLowerCase();
        if (lowerUrl.startsWith(CLASSPATH_PREFIX)) {
            String result = url.substring(CLASSPATH_PREFIX.length() - 1);
            return result;
        } else {
            URL url1 = new URL(url);
            String file = url1.getFile();
            // The empty branch leaves a path that already starts with "/" as it is.
            if (file.startsWith("/")) {
            } else {
                file = new StringBuffer().append("/").append(file).toString();
            }

            if (url1.getRef() == null) {
                return file;
            } else {
                return new StringBuffer().append(file).append("#").append(url1.getRef()).toString();
            }
        }
    }

    public static String buildContextRoot(String serverRoot, String contextRoot) {
        if (serverRoot == null) {
            throw new IllegalArgumentException("null server value");
        }


        String s = serverRoot;
        String rootc = null;
        if (contextRoot != null && contextRoot.trim().length() != 0) {
            rootc = contextRoot.trim();
        }

        s = joinPaths(s, rootc);
        if (!s.endsWith("/")) {
            s = new StringBuffer().append(s).append("/").toString();
        }

        return s;
    }

    /**
     * Trims both parts and joins them with exactly one slash: ("a", "/b") and ("a/", "b") both
     * give "a/b". A leading slash on the second part is dropped, not treated as absolute.
     */
    public static String joinPaths(String path1, String path2) {
        if (path1 == null) {
            return path2;
        } else if (path2 == null) {
            return path1;
        } else {
            path1 = path1.trim();
            path2 = path2.trim();
            if (!path1.endsWith("/")) {
                path1 = new StringBuffer().append(path1).append("/").toString();
            }

            if (path2.startsWith("/")) {
                return new StringBuffer().append(path1).append(path2.substring(1)).toString();
            } else {
                return new StringBuffer().append(path1).append(path2).toString();
            }
        }
    }

    /**
     * Unlike joinPaths, a relative path that starts with "/" wins and is returned alone: ("/a",
     * "/x") gives "/x", while ("/a", "x") gives "/a/x".
     */
    public static String joinRelativePath(String basePath, String relativePath) {
        if (basePath == null) {
            return relativePath;
        } else if (relativePath == null) {
            return basePath;
        } else {
            basePath = basePath.trim();
            relativePath = relativePath.trim();
            if (relativePath.startsWith("/")) {
                return relativePath;
            }

            if (!basePath.endsWith("/")) {
                basePath = new StringBuffer().append(basePath).append("/").toString();
            }

            return new StringBuffer().append(basePath).append(relativePath).toString();
        }
    }

    public static String getServerRoot(String url) throws MalformedURLException {
        if (url == null) {
            throw new IllegalArgumentException("null input");
        }

        String result = null;
        if (url.toLowerCase().startsWith(CLASSPATH_PREFIX)) {
            result = CLASSPATH_PREFIX;
        } else {
            URL urlCreated = new URL(url);
            result = new StringBuffer().append(getProtocolPrefix(url)).append(urlCreated.getHost()).toString();
            if (urlCreated.getPort() != -1) {
                result = new StringBuffer().append(result).append(":").append(urlCreated.getPort()).toString();
            }
        }

        return result;
    }

    public static String getContextPath(String url, String context) throws MalformedURLException {
        if (context == null || context.length() == 0) {
            return getParentDirectory(url);
        }

        String serverRoot = getServerRoot(url);
        if (!context.startsWith("/") && !serverRoot.endsWith("/")) {
            serverRoot = new StringBuffer().append(serverRoot).append("/").toString();
        }

        String contextTrim = context;
        if (!contextTrim.endsWith("/")) {
            contextTrim = new StringBuffer().append(contextTrim).append("/").toString();
        }

        String result = new StringBuffer().append(serverRoot).append(contextTrim).toString();
        // The comparison ignores case, and ignores blanks around the URL.
        if ((url.trim().toLowerCase()).startsWith(result.toLowerCase()) && (!context.equals("/"))) {
            result = getParentDirectory(url);
            return result;
        } else {
            return result;
        }
    }

    public static String getParentDirectory(String url) {
        if (url == null) {
            throw new IllegalArgumentException("null input");
        }

        String original = url;
        url = url.trim();
        int index = url.indexOf(PROTOCOL_SEPARATOR);
        if (index < 0) {
            throw new IllegalArgumentException(new StringBuffer().append("incomplete url: ").append(original).toString());
        }

        int lastSlashIndex = url.substring(index + PROTOCOL_SEPARATOR.length()).lastIndexOf('/');
        int questionIndex = url.substring(index + PROTOCOL_SEPARATOR.length()).indexOf('?');
        if (questionIndex >= 0 && lastSlashIndex > questionIndex) {
            lastSlashIndex = url.substring(index + PROTOCOL_SEPARATOR.length(), index + PROTOCOL_SEPARATOR.length() + questionIndex).lastIndexOf('/');
        }

        if (lastSlashIndex >= 0) {
            String result = url.substring(0, index + PROTOCOL_SEPARATOR.length() + lastSlashIndex + 1);
            return result;
        } else {
            String trimUrl = url;
            // A classpath URL with no path slash collapses to the bare prefix, which already ends
            // in "/".
            if (url.startsWith(CLASSPATH_PREFIX)) {
                trimUrl = CLASSPATH_PREFIX;
            }

            if (!trimUrl.endsWith("/")) {
                trimUrl = new StringBuffer().append(trimUrl).append("/").toString();
            }

            return trimUrl;
        }
    }

    /**
     * return relative url (path past the server context) given current server context.
     * A null or blank page url gives null; a null server context falls back to the
     * path past the server part of the page url.
     *
     * @param pageUrl
     * @param serverContext
     * @return the part of the page url past the server context
     */
    public static String getRelativePageUrl(String pageUrl, String serverContext) {
        if (pageUrl == null || pageUrl.trim().length() == 0) {
            return null;
        }

        String original = pageUrl;
        pageUrl = pageUrl.trim();
        if (serverContext == null) {
            String msg = "getRelativePageUrl has null 'serverContext' input. Fall to default impl.";
            System.out.println(msg);
            return getPathAfterServer(original);
        }

        serverContext = serverContext.trim();
        // One-character contexts such as "/" get no added slash.
        if (serverContext.length() >= 2) {
            if (!serverContext.endsWith("/")) {
                serverContext = new StringBuffer().append(serverContext).append("/").toString();
            }
        }
        // the page url may equal the server context without its trailing "/"
        String p1 = new StringBuffer().append(pageUrl.toLowerCase()).append("/").toString();
        String p2 = serverContext.toLowerCase();
        if (p1.equals(p2)) {
            return "";
        }

        if (pageUrl.toLowerCase().equals(serverContext.toLowerCase())) {
            return "";
        }

        int last = pageUrl.toLowerCase().indexOf(serverContext.toLowerCase());
        if (last >= 0) {
            return pageUrl.substring(last + serverContext.length());
        }

        return original;
    }


    private static String getPathAfterServer(String url) {
        int index = url.indexOf(PROTOCOL_SEPARATOR);
        if (index >= 0) {
            index = url.indexOf("/", index + PROTOCOL_SEPARATOR.length());
            if (index >= 0) {
                int last = url.indexOf("/", index + 1);
                if (last >= 0) {
                    return url.substring(last + 1);
                } else {
                    return url.substring(index + 1);
                }
            } else {
                return "";
            }
        } else {
            // all url's have to start with either HTTP_PREFIX or HTTPS_PREFIX
            throw new IllegalArgumentException(new StringBuffer().append(url).append("needs to start with ").append(HTTP_PREFIX).append(" or ").append(HTTPS_PREFIX).toString());
        }
    }

    public static String resolveUrl(String baseUrl, String serverContext, String url, boolean relativeToPage) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("Object url is null.");
        }
        if (isAbsoluteUrl(url)) {
            return url;
        }

        if (baseUrl == null) {
            throw new MalformedURLException("Base url is null.");
        }

        if (baseUrl.startsWith(CLASSPATH_PREFIX)) {
            serverContext = null;
            relativeToPage = false;
        }

        // the url is resolved against the page's resource path, or, when relative to
        // the page, against the server root plus the server context
        String resourcePath = null;
        String relativePageUrl = null;
        String path = null;
        String serverRoot = getServerRoot(baseUrl);
        String contextRoot = null;
        String pageUrl = getContextPath(baseUrl, serverContext);
        resourcePath = getResourcePath(pageUrl);
        contextRoot = buildContextRoot(serverRoot, serverContext);
        relativePageUrl = getRelativePageUrl(pageUrl, contextRoot);

        if (relativePageUrl.equals("")) {
            path = "/";
        } else {
            // Drops the last character of the relative page URL, the trailing slash that
            // getParentDirectory leaves, so "sub/" becomes "/sub".
            path = new StringBuffer().append("/").append(relativePageUrl.substring(0, relativePageUrl.length() - 1)).toString();
        }

        // A root path "/" keeps its slash; longer paths lose a trailing one before joining.
        if (resourcePath.length() >= 2) {
            if (resourcePath.endsWith("/")) {
                resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
            }
        }

        String target = "";
        // A page at the server root always resolves against the resource path, even when
        // relativeToPage is set.
        if (relativeToPage == false || resourcePath.equals("/")) {
            target = joinPaths(serverRoot, appendPath(resourcePath, url));
        } else {
            target = joinThreePaths(serverRoot, serverContext == null ? "" : serverContext, appendPath(path, url));
        }

        return target;
    }

    private static String appendPath(String resourcePath, String url) {
        String value = joinRelativePath(resourcePath, url);
        return value;
    }

    /**
     * Any null part throws IllegalArgumentException; an empty middle part still puts one slash
     * after the root.
     */
    public static String joinThreePaths(String serverRoot, String relativeToServerPath, String relativeToPagePath) {
        if (serverRoot == null || relativeToServerPath == null || relativeToPagePath == null) {
            throw new IllegalArgumentException();
        } else {
            String value = joinPaths(serverRoot, relativeToServerPath);
            return joinPaths(value, relativeToPagePath);
        }
    }


}
