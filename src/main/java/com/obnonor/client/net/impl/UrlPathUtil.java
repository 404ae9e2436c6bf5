package com.obnonor.client.net.impl;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is a utility class to assist in create server paths, contextpaths, and
 * object paths from URL.
 */
public class UrlPathUtil
{
	public final static String HTTP_PROTOCOL = "http://".intern();
	public final static String CLASSPATH_PROTOCOL = "classpath://".intern();
	public final static String HTTP_SECURE_PROTOCOL = "https://".intern();
	public final static String PROTOCOL_TOKEN = "://".intern();

	public UrlPathUtil()
	{
	}
	
	/**
	 * Get the protocol for a given url string. 
	 * @throws MalformedURLException
	 */
	public static String getProtocol(String url) throws MalformedURLException
	{
		URL u = new URL(url);
		String protocol = u.getProtocol();       
		return protocol + PROTOCOL_TOKEN;
	}
	
	/**
	 * Returns true if the given url is a well formatted url (must contain a protocol).
	 * E.g., it will return false for
	 * 		"my/path/"
	 * It will return true for
	 * 		"http://myhost.example/"
	 * 		If this function is called with null or a value of 0 length, it returns false.
	 */
	public static boolean isFullyFormattedUrl(String url)
	{
		if ( (url == null) || (url.trim().length() == 0) ){
			return false;
		}
		
		String localUrl = url.trim().toLowerCase();
	
		// http and https take a fast path; any other scheme needs a non-empty, letters-only name
		// before "://".
		if ((localUrl.startsWith(HTTP_PROTOCOL) || (localUrl.startsWith(HTTP_SECURE_PROTOCOL) ))){
			return true;
		}
		
		String protocol_identifier = "://";
		int protocol_identifier_index = localUrl.indexOf(protocol_identifier);
		// An index of 0, as in "://x", means an empty scheme name, which is rejected.
		if(protocol_identifier_index > 0){
			return isAlpha(localUrl.substring(0, protocol_identifier_index));
		}else{
			return false;
		}  
	}
	
	/**
	 * Local helper to check a string has only alphabet
	 */
	private static boolean isAlpha(String text)
	{
		if (text == null){
			return false;
		}
		int sz = text.length();
		for (int i = 0; i < sz; i++) {
			if (!Character.isLetter(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the object url of the full url.
	 * E.g., getPageUrl("http://myhost.example/myapp/test.jsp") returns "/myapp/test.jsp".
	 * Also getPageUrl("classpath:///test.jsp") returns "/test.jsp".
	 * The url format of 'classpath:///' WILL NOT be resolved as an URL. This is a limitation.
	 * @param url the url 
	 */
	public static  String getPageUrl(String url) throws MalformedURLException
	{
		if(url.toLowerCase().startsWith(CLASSPATH_PROTOCOL)){
			return url.substring(CLASSPATH_PROTOCOL.length() - 1);
		}else{
			URL u = new URL(url);
			String file = u.getFile();
			if (! file.startsWith("/")) file = "/" + file;
			if (u.getRef() == null){
				return file;
			}else{
				return file + "#" + u.getRef();
			}
		}
	  }

	/**
	 * Constructs a server and contextpath. If contextpath is null,
	 * we'll use the root contextpath to construct it.
	 * 
	 * @param server represents a server name
	 * @param context represents application context path
	 * @return server and contextpath
	 */
	public static String constructServerContext(String server, String context)
	{
		if (server == null){
			throw new IllegalArgumentException ("null server value");
		}
	
		String localServer = server;
		String localContext = null;
		
		// A blank context leaves localContext null, and concat then returns the server unchanged.
		// The "/" assigned to context is not used afterwards.
		if ( (context == null) || (context.trim().length() == 0) ){
			context = "/";
		}
		else{
			localContext = context.trim();
		}
		
		String serverContext = concat(localServer, localContext);
		if (! serverContext.endsWith("/"))
			serverContext += "/";
		return serverContext;
	}
	
	/**
	 * Concat two path; path1 as the base path and path2 as the 
	 * extension path. path1 is always treated as a folder.
	 * 
	 * concat ("/a/", "b/");
	 * returns
	 * 		"/a/b/"
	 * concat ("/", "b/");
	 * returns
	 * 		"/b/"
	 * concat ("http://host.example/app/", "/");
	 * returns
	 * 		"http://host.example/app/";
	 * concat ("myfolder/", "/ferries.jpg");
	 * returns
	 * 		"myfolder/ferries.jpg"
	 * concat ("http://host.example/myfolder", "ferries.jpg");
	 * returns
	 * 		"http://host.example/myfolder/ferries.jpg"
	 */
	public static String concat(String path1, String path2)
	{
		// When either argument is null the other comes back untrimmed, and null when both are
		// null.
		if (path1 == null  ) return path2;
		if (path2 == null) return path1;
		String localPath1 = path1.trim();
		String localPath2 = path2.trim();
		
		// A slash is added to path1 and one leading slash dropped from path2, so exactly one
		// separator remains: "a" plus "/b" gives "a/b".
		if (! localPath1.endsWith("/")){
			localPath1 += "/";
		}
		
		if (localPath2.startsWith("/")){
			return localPath1 + localPath2.substring(1);
		}
		else{
			return localPath1 + localPath2;
		}
	}
	
	/**
	 * Resolve path2 against path1. If path2 starts with "/" it is
	 * returned as it is; otherwise it is appended to path1, which is
	 * treated as a folder.
	 * 
	 * resolvePageUrl ("http://host.example/app/", "ferries.jpg");
	 * returns
	 * 		"http://host.example/app/ferries.jpg";
	 * resolvePageUrl ("myfolder/", "/ferries.jpg");
	 * returns
	 * 		"/ferries.jpg"
	 */
	public static String resolvePageUrl(String path1, String path2)
	{
		if ( (path1 == null) ){
			return path2;
		}
		if ( (path2 == null) ){
			return path1;
		}
		
		String localPath1 = path1.trim();
		String localPath2 = path2.trim();
		
		// An absolute path2 discards path1 entirely, unlike concat.
		if (localPath2.startsWith("/")){
			return localPath2;
		}
	
		if (! localPath1.endsWith("/")){
			localPath1 += "/";
		}
		
		return localPath1 + localPath2;
	}
	
	/**
	 * Get the server name portion of a URL
	 * @param url the url
	 * @return the server name portion of URL
	 */
	public static String getServerUrl(String url) throws MalformedURLException
	{
		if (url == null) throw new IllegalArgumentException("null input");
		String server = null;
		
		// Classpath urls have no host, so the server part is just the protocol prefix itself.
		if(url.toLowerCase().startsWith(CLASSPATH_PROTOCOL)){
			server = CLASSPATH_PROTOCOL;
		}else{
			URL u = new URL(url); 
			server = getProtocol(url) + u.getHost();
			// The port appears only when the url names one; the default port of a scheme is not
			// added.
			if (u.getPort() != -1){ server += ":" + u.getPort();}
		}
		
		return server;
	}

	/**
     * Get the base url.
     * 
     * @param url 
     *      An url in "file://", "http://" or "classpath://" format. 
     * @param newContextPath
     *      The context path. If null or empty, the base url is computed
     *      from the url alone. Otherwise the base url is the server plus
     *      this context path, unless the url already lies under that path,
     *      in which case the url's own directory is used.
     * 
     * Example: 
     * 		getBaseUrl("http://host.example/app/main.jsp", "app");
     *      returns
     *      	"http://host.example/app/";
	 * @throws MalformedURLException 
     */
	public static String getBaseUrl(String url, String newContextPath) throws MalformedURLException 
	{
		if (newContextPath == null || newContextPath.length() == 0){
			return getBaseUrl(url);
		}
		else{
			String server = getServerUrl(url);

			// ensure this newContextPath paramter is in a correct format.
			
			if (!newContextPath.startsWith("/") && !server.endsWith("/")){
				server = server + "/";
			}
			
			String localContextPath = newContextPath;
			if (!localContextPath.endsWith("/")){
				localContextPath += "/";
			}
			
			String baseUrl = server + localContextPath;
			
			if(url.trim().toLowerCase().startsWith(baseUrl.toLowerCase())){
				// The url already lies under the context path (other than the root):
				// use the url's own directory instead.
				if(!newContextPath.equals("/")){
					baseUrl = getBaseUrl(url);
				}
			}
			
			return baseUrl;
		}
	}

	public static String getBaseUrl(String url) 
	{
		if (url == null) throw new IllegalArgumentException("null input");
		String localUrl = url.trim();
		
		int protocolTokenIndex = localUrl.indexOf(PROTOCOL_TOKEN);
		if (protocolTokenIndex < 0){
			throw new IllegalArgumentException ("incomplete url: " + url);
		}
		
		// look for last forwards slash in the path only [i.e. ignore any query params that might contain forwards slashes]
		int lastSlash = localUrl.substring(protocolTokenIndex + PROTOCOL_TOKEN.length()).lastIndexOf('/');
		int questionMark = localUrl.substring(protocolTokenIndex + PROTOCOL_TOKEN.length()).indexOf('?');
		if (questionMark >= 0 && lastSlash > questionMark) {
			lastSlash = localUrl.substring(protocolTokenIndex + PROTOCOL_TOKEN.length(), protocolTokenIndex + PROTOCOL_TOKEN.length() + questionMark).lastIndexOf('/');
		}
		
		if (lastSlash >= 0) {
			return localUrl.substring(0, protocolTokenIndex + PROTOCOL_TOKEN.length() + lastSlash + 1);
		}

		// Handle urls without any slash after the protocol, like this: 
		// 	"http://host.example"
		// A classpath url collapses to the classpath root.
		if(localUrl.startsWith(CLASSPATH_PROTOCOL)){
			localUrl = CLASSPATH_PROTOCOL;
		}
		
		if(!localUrl.endsWith("/")){
			localUrl += "/";
		}
		
		return localUrl;
	}

	
	/**
	 * Merge serverpath, contextpath, and path. The base url of path1
	 * (computed with getBaseUrl(path1, contextPath)) is concatenated
	 * with path2.
	 * 
	 * mergeServerPath("http://host.example/a", "b/c.jsp", "/a1/b/");
	 * returns
	 * 	 "http://host.example/a1/b/b/c.jsp"
	 * 
	 * mergeServerPath("http://host.example/a/", "b/c.jsp", "/a/b");
	 * returns
	 * 	"http://host.example/a/b/b/c.jsp"
	 * 
	 * mergeServerPath("http://host.example/a", "b/c.jsp", "/a");
	 * returns
	 * 	"http://host.example/a/b/c.jsp"
	 */
	public static String mergeServerPath(String path1, String path2, String contextPath) throws MalformedURLException
	{
		if ( (path1 == null) || (path2 == null) ){
			throw new IllegalArgumentException ("null input for mergeServerPath");
		}

		String localPath1 = path1.trim();
		String localPath2 = path2.trim();
		
		// path2 is added to the base directory, not to path1 itself, so a file name at the end of
		// path1 is dropped.
		String baseUrl = getBaseUrl(localPath1, contextPath);	
		return concat(baseUrl, localPath2);
	}
	
	/**
	 * Simpler version of mergeServerPath(path1, path2, contextPath) with contextPath == null
	 */
	public static String mergeServerPath(String path1, String path2) throws MalformedURLException 
	{
		return mergeServerPath(path1, path2, null);
	}

	/**
	 * Get relative url for full path
	 * 
	 * 1. getRelativePageUrl("http://host.example/bin/xhtml/init.jsp",
	 *                       "http://host.example/bin/xhtml/"))
	 *    returns
	 *       init.jsp
	 *    
	 * 2. getRelativePageUrl("http://host.example/bin/xhtml/testcase/testPass.lzx",
     *                       "http://host.example/bin/xhtml/"))
     * returns
     *    testcase/testPass.lzx
     *    
	 * 3. getRelativePageUrl("http://host.example/bin/xhtml/", 
	 *                       "http://host.example/bin/xhtml/")
     * returns
     *    ""
	 */
	public static String getRelativePageUrl(String fullUrl, String serverContext)
	{
		if ( (fullUrl == null) || (fullUrl.trim().length() == 0) ){
			return null;
		}
		
		String localFullUrl = fullUrl.trim();
		
		
		if (serverContext == null) {
			
			// Without a context the first path segment is treated as the application context and
			// stripped.
			System.out.println("getRelativePageUrl has null 'serverContext' input. Fall to default impl.");
	
			return getWithoutDefaultServerAppContext(fullUrl);
		}
		
		String localServerContext = serverContext.trim();
		
		
		// Values shorter than 2 characters, and those already ending in "/", are used as they are;
		// all others get a trailing slash so the match stops at a segment boundary.
		if ( (localServerContext.length() < 2) || (localServerContext.endsWith("/")) ) {
			
		}
		else {
			localServerContext += "/";
		}
		
		// look for 'serverContext' part first.
		if (localFullUrl.toLowerCase().equals(localServerContext.toLowerCase())){
			return ""; 
		}
		
		String tempFullUrl = localFullUrl.toLowerCase() + "/";
		if (tempFullUrl.equals(localServerContext.toLowerCase())){
			return "";
		}
		
		
		// The context may match anywhere in the url, not just at the start, and matching ignores
		// case. When nothing matches, the untrimmed input is returned.
		int serverContextIndex = localFullUrl.toLowerCase().indexOf(localServerContext.toLowerCase());
		
		if (serverContextIndex >= 0){
			return localFullUrl.substring(serverContextIndex + localServerContext.length());
		}
		else{
			return fullUrl;
		}
	}

	/**
	 * Returns the part of the url after the first path segment.
	 */	
	private static String getWithoutDefaultServerAppContext(String url) {
		int protocolSlash = url.indexOf(PROTOCOL_TOKEN);
		if (protocolSlash < 0) {
			throw new IllegalArgumentException(
					url + "needs to start with " +
					HTTP_PROTOCOL + " or " + HTTP_SECURE_PROTOCOL);
		}
		int firstSlash =
			url.indexOf("/", protocolSlash + PROTOCOL_TOKEN.length());
		if (firstSlash < 0) {
			return "";
		} else {
			int secondSlash = url.indexOf("/", firstSlash + 1);
			if (secondSlash < 0) {
				return url.substring(firstSlash + 1);
			} else {
				return url.substring(secondSlash + 1);
			}
		}	
	}

	/**
	 * Create a 'fully qualified url' based on the following four input
	 * params. An objectname that is already fully formatted is returned
	 * as it is. For a classpath baseUrl the context path is ignored.
	 * 
	 * @param baseUrl the serverpath of the url.  
	 * @param contextPath the contextpath of the url.
	 * @param objectname the object path.
	 * @param keepContextPath resolve the object path relative to the context path
	 * @throws MalformedURLException
	 * 
	 * E.g.,
	 * 
     * createFullyQualifiedUrl("http://a",
     *           contextPath = "/b",
     *           objectPath = "/c",
     *           keepContextPath = false )
	 *    returns
	 * 	   http://a/c
     */
	public static String createFullyQualifiedUrl(
			String baseUrl,
			String contextPath,
			String objectname,
			boolean keepContextPath
			)
			throws MalformedURLException
	{
		if (objectname == null){
			throw new MalformedURLException("Object url is null.");
		} 
		
		if (isFullyFormattedUrl(objectname)){
			return objectname;
		} 
		
		if (baseUrl == null){
			throw new MalformedURLException("Base url is null.");
		}
		
		// special case ClassPath url 
		if(baseUrl.startsWith(CLASSPATH_PROTOCOL)) {
			// A classpath base has no context, so resolution always works from the base url's own
			// directory.
			contextPath = null;
			keepContextPath = false;
		}

		String servername = getServerUrl(baseUrl);
		String currentBasePath = null;

		currentBasePath = getBaseUrl(baseUrl, contextPath);
		String currentPath = getPageUrl(currentBasePath);
		String currentRelativePath = getRelativePageUrl(currentBasePath, constructServerContext(servername, contextPath));
	
		// Current object is contextPath/objectPath
		if (currentRelativePath.equals("")){
			currentRelativePath = "/";
		}
		else{
			// Drops the trailing slash of the relative directory and adds a leading one, so "sub/"
			// becomes "/sub".
			currentRelativePath = "/" + currentRelativePath.substring(0, currentRelativePath.length() - 1);
		}

		// strip the trailing slash, except for the root path "/"
		if ( (currentPath.length() >= 2)  && (currentPath.endsWith("/")) ) {
			currentPath = currentPath.substring(0, currentPath.length() - 1);
		}
			
		
		try {
			String resolvedPath = "";
			
			// With a non-root base, keepContextPath resolves the object under server plus context.
			// Otherwise it resolves against the page directory, where an object starting with "/"
			// is taken from the server root.
			if (keepContextPath && (!currentPath.equals("/"))) {
				resolvedPath = resolvePath(currentRelativePath,  objectname);
				return constructUrl(servername, (contextPath == null) ? "/" : contextPath, resolvedPath);
			}
			else {
				resolvedPath = resolvePath(currentPath,  objectname);
				return concat(servername, resolvedPath);
			}
			
		}
		catch (MalformedURLException e){
			// The original exception is replaced, so only the object name shows in the message.
			throw new MalformedURLException("Can't resolve url from: " + objectname);
		}
	}
	
	
	/**
	 * Resolve path with respect to this current path. This method assume
	 * input current path is a relative path.
	 * 
	 * It helps to resolve a path to a new path based on its current path.
	 * Some examples are:
	 * 
	 * 		resolvePath("/foo/", "faa/");
	 * returns
	 * 		"/foo/faa/"
	 * 
	 * 		resolvePath("/", "faa/");
	 * returns
	 * 		"/faa/"
	 * 
	 * 		resolvePath("", "faa/");
	 * returns
	 * 		"/faa/"
	 * 
	 * 		resolvePath("/", "/faa/");
	 * returns
	 * 		"/faa/"
	 * 
	 * @param currentPath the current path, it must be relative path (this method assume input current path is
	 * a relative path)
	 * @param pathExt
	 * @throws MalformedURLException
	 */
	private static String resolvePath(String currentPath, String pathExt) throws MalformedURLException 
	{
		return resolvePageUrl(currentPath, pathExt);
	}
	
	public static String constructUrl (String serverUrl, String appUrl, String objectUrl) {
		if (serverUrl == null || appUrl == null || objectUrl == null){
			throw new IllegalArgumentException ();
		}
		return concat (concat(serverUrl, appUrl), objectUrl);
	}
	
	/**
	 * get context URL from url param, provide "" if no context
	 * @param url
	 */
	public static String getContextUrl(String url) {
		// getBaseUrl can throw IllegalArgumentException before getServerUrl runs. A malformed url
		// is printed and then reported as IllegalArgumentException.
		String base = getBaseUrl(url);
		String server = null;
		try {
			server = getServerUrl(url);
		}
		catch (MalformedURLException e) {e.printStackTrace();}
		
		if (server != null) {
			base = base.substring(server.length());
			if (base.length() > 1) { 	// make sure not "/"
				if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
			}				
			return base;
		}
		else throw new IllegalArgumentException("bad input url: " + url);
	}
}
