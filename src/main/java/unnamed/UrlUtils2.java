package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils2 {

    public static final String HTTP_PREFIX = "http://".intern();
    public static final String CLASSPATH_PREFIX = "classpath://".intern();

    public static final String HTTPS_PREFIX = "https://".intern();

    public static final String PROTOCOL_SEPARATOR = "://".intern();



    public static String protocolOf (String url) throws MalformedURLException {
	URL  u = new  URL(url);
	return u.getProtocol()+PROTOCOL_SEPARATOR;
    }

    public static boolean isAbsoluteUrl(String url) {
	if (url == null || url.trim().length() == 0) return false;
	String s = url.trim().toLowerCase();
	if (s.startsWith(HTTP_PREFIX)) {
	    return true;
	}
	else if (s.startsWith(HTTPS_PREFIX)) {
	    return true;
	}
	else {
	    int p = s.indexOf(PROTOCOL_SEPARATOR);
	    // p > 0 rejects a leading "://" whose scheme would be empty.
	    if (p > 0) {
		return isAlphabetic(s.substring(0,p));
	    }
	    return false;
	}
    }

    private static boolean isAlphabetic(String s) {
	if (s == null) return false;

	for (int i = 0; i < s.length(); i++) {
	    if (!Character.isLetter(s.charAt(i))) {
		return false;
	    }
	}

	return true;
    }

    /**
     * Converts a url to a resource path.
     * @param urlStr
     * @return pathInResources (begins with leading '/')
     * @throws MalformedURLException
     */
    public static String toResourcePath(String urlStr) throws MalformedURLException {
	if (urlStr.toLowerCase().startsWith(CLASSPATH_PREFIX)) {
	    return urlStr.substring(CLASSPATH_PREFIX.length() -1);
	}
	// For other schemes the result is the file part (path plus query) and the "#ref", always
	// starting with '/'.
	URL url = new   URL(urlStr);
	StringBuffer buf = new StringBuffer();
	if (!url.getFile().startsWith("/")) {
	    buf.append("/");
	}
	buf.append(url.getFile());
	if (url.getRef() != null) {
	    buf.append("#").append(url.getRef());
	}
	return buf.toString();
    }

    public static String buildServerContext(String server, String context) {
	if (server == null)  throw new IllegalArgumentException ("null server value");
	String s = server;
	// an empty context leaves the server value as is
	String c = null;
	if (context != null && context.trim().length() != 0) {
	    c = context.trim();
	}
	s = concatPaths(s, c);
	if (!s.endsWith("/")) {
	    s = s +"/";
	}
	return s;
    }


    /**
     * Concatinates two strings as paths, ensuring that there is only one slash in the resulting String
     */
    public static String concatPaths(String s1, String s2) {
	if (s1 == null) return s2;
	if (s2 == null) return s1;

	String s = s1.trim();
	String ss  = s2.trim();


	if (!s.endsWith("/")) {
	    s = s +"/";
	}

	if (ss.startsWith("/")) {
	    s = s + ss.substring(1);
	}
	else {
	    s = s + ss;
	}
	return s;
    }



    /**
     * Concatinates two strings as paths, ensuring that there is only one slash in the resulting String. Unlike concatPaths, combinePaths will replace s1 with s2	 if s2 begins with a '/'
     */
    public static String combinePaths(String s1, String s2) {
	if (s1 == null) return s2;
	if (s2 == null) return s1;

	String s = s1.trim();
	String ss  = s2.trim();

	if (ss.startsWith("/"))  return ss;

	if (!s.endsWith("/")) {
	    s = s +"/";
	}
	return s + ss;
    }


    public static String getServerRoot (String url) throws MalformedURLException {
	if (url == null) throw new IllegalArgumentException("null input");

	String s = null;

	if (url.toLowerCase().startsWith(CLASSPATH_PREFIX)) {
	    s = CLASSPATH_PREFIX;
	}
	else {
	    URL u = new   URL(url);
	    s = protocolOf(url)+u.getHost();
	    if (u.getPort() != -1) {
		s = s+":"+u.getPort();
	    }
	}

	return s;
    }

    public static String getContextRoot (String url, String context) throws MalformedURLException {

	// no context: return the base url
	if (context == null || context.length() == 0) {
	    return getBaseUrl(url);
	}
	// w/ a context
	String s = getServerRoot(url);
	if (!context.startsWith("/") && !s.endsWith("/")) {
	    s = s + "/";
	}
	String c = context;
	if (!c.endsWith("/")) {
	    c = c +"/";
	}

	s = s +c;

	// If the URL already lies under server+context, its own directory is deeper and is used
	// instead. A context of "/" is excluded because every URL would match it.
	if (url.trim().toLowerCase().startsWith(s.toLowerCase()) && !context.equals("/")) {
	    s = getBaseUrl(url);
	}

	return s;
    }

    public static String getBaseUrl (String url)  {
	if (url == null) throw new IllegalArgumentException("null input");
	String s = url.trim();
	int p = s.indexOf(PROTOCOL_SEPARATOR);
	if (p<0) {
	    throw new IllegalArgumentException("incomplete url: "+url);
	}
	int slash = s.substring(p+PROTOCOL_SEPARATOR.length()).lastIndexOf("/");
	// Is there a query part ?
	int i =  s.substring(p+PROTOCOL_SEPARATOR.length()).indexOf("?");
	 // slash > i means the last slash came from the query, so the search is redone on the part
	 // before '?'.
	 if (i >=0 &&  slash > i) {
	     // check if there is a "/" before the "?"
	     slash = s.substring(p+PROTOCOL_SEPARATOR.length(), p+PROTOCOL_SEPARATOR.length() +i).lastIndexOf("/");
	 }
	if (slash >= 0) {
	    return s.substring(0, p+PROTOCOL_SEPARATOR.length() +slash +1);
	}
	else {
	    if (s.startsWith(CLASSPATH_PREFIX)) {
		s = CLASSPATH_PREFIX;
	    }
	    if (!s.endsWith("/")) {
		s = s +"/";
	    }
	    return s;
	}
    }


    //  w/ url: http://host.example:8080/sf5/dlr/cgi-bin/abc/def
    //  if serverContext is "/dlr/cgi-bin/" or "/dlr/cgi-bin" the result is:  	abc/def

    public static String getRelativePagePath (String url, String serverContext) {
	if (url == null || url.trim().length() == 0) return null;

	String s = url.trim();

	if (serverContext == null) {

	    System.out.println ("getRelativePageUrl has null 'serverContext' input. Fall to default impl.");
	    return getPathAfterHost(url);
	}

	String sc = serverContext.trim();
	
	// A lone "/" is not extended, so it still matches the first slash it finds.
	if (sc.length() >= 2 && !sc.endsWith("/")) {
	    sc =sc +"/";
	}
	if (s.toLowerCase().equals(sc.toLowerCase()))  return "";
	// w/ url: http://host.example:8080/sf5/dlr/cgi-bin
	if (((s.toLowerCase())+"/").equals(sc.toLowerCase())) return  "";

	// The first case-insensitive occurrence anywhere in the URL is used, not only a prefix.
	int n = s.toLowerCase().indexOf(sc.toLowerCase());

	if (n >= 0 ) {
	    return s.substring(n + sc.length());
	}

	// With no match, the untrimmed input comes back unchanged.
	return url;
    }


    private static String getPathAfterHost(String path) {
	if (path.indexOf(PROTOCOL_SEPARATOR)>=0) {
	    int n = path.indexOf("/",+path.indexOf(PROTOCOL_SEPARATOR)+ PROTOCOL_SEPARATOR.length());
	    if (n >=0) {
		int m = path.indexOf("/",n+1);
		if (m >=0) {
		    return path.substring(m+1);
		}
		else {
		    return path.substring(n+1);
		}
	    }
	    else {
		return "";
	    }
	}
	else {
	    throw new IllegalArgumentException(path+ "needs to start with "+HTTP_PREFIX +" or " +HTTPS_PREFIX);
	}
    }

    /**
       If url is absolute, return it as is, otherwise merge it with server and context info
    */
    public static String resolveUrl(String baseUrl, String baseContext, String url, boolean isStaticContentStructure) throws MalformedURLException {

	if (url == null) {
	    throw new MalformedURLException("Object url is null.");
	}

	// absolute url
	if (isAbsoluteUrl(url))  {
	    return url;
	}
	if (baseUrl == null) {
	    throw new MalformedURLException("Base url is null.");
	}



	// Classpath bases have no server context, so they always take the plain-directory branch
	// below.
	if (baseUrl.startsWith(CLASSPATH_PREFIX)) {
	    baseContext = null;
	    isStaticContentStructure = false;
	}

	// get protocol, host and port info
	String serverRoot = UrlUtils2.getServerRoot(baseUrl);

	String contextRoot = UrlUtils2.getContextRoot (baseUrl, baseContext);


	String bPath = UrlUtils2.toResourcePath(contextRoot);

	String resPath = UrlUtils2.getRelativePagePath(contextRoot, UrlUtils2.buildServerContext(serverRoot, baseContext));

	// Check which "dir" this page "url" is supposed to be resolved against

	String pPath = null;
	// contextRoot always ends with '/', so a non-empty resPath does too. Cutting the last char
	// turns "a/b/" into "/a/b".
	if (resPath.equals("")) {
	    pPath = "/";
	}
	else {
	    pPath = "/"+resPath.substring(0, resPath.length()-1);
	}

	// Trims the trailing slash so combinePaths does not make "//". A bare "/" is kept.
	if (bPath.length() >=2 && bPath.endsWith("/")) {
	    bPath = bPath.substring(0, bPath.length()-1);
	}



	// merge with base context. ie.
	//"http://host.example/dlr/" merged with "a/d"
	String s = "";
	// Static layout resolves against the page directory under server+context. Otherwise it
	// resolves against the base URL's own path.
	if (isStaticContentStructure && !bPath.equals("/")) {
	    s = joinSegments(pPath, url);		

	    s = concatThreePaths(serverRoot, baseContext == null ? "" : baseContext, s);		
	}
	else {
	    s = joinSegments(bPath, url);		
	    s = concatPaths(serverRoot, s);		
	}
	return s;
    }

    private static String joinSegments (String base, String url) {
	return combinePaths(base, url);
    }

    /**
     * All three parts are required, unlike concatPaths, which lets null through.
     */
    public static String concatThreePaths(String path1, String path2, String path3) {
	if (path1 == null || path2 == null || path3 == null) throw new IllegalArgumentException ();
	return concatPaths(concatPaths (path1, path2), path3);
    }

}
