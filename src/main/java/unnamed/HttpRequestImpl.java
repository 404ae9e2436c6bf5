package unnamed;

import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.xml.Document;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class HttpRequestImpl implements HttpRequest, c {
    
    
    private re headers = new re();
    private nf content; 
    private int responseCode = -1;
    private String uri = null;
    private long lastModified = -1;
    private String requestMethod = null;
    
    public HttpRequestImpl() {
        this.content = nf.bdd();
    }
    
    public void setHeaders(re headers) {
        this.headers = headers;
    }
    
    public int getResponseCode() {
        return responseCode;
    }
    
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    
    public String getHeader(String key) {
        return (String)headers.qpd(key);
    }
    
    /**
     * setHeader and addHeader differ only in the boolean passed to mpd; appendHeader calls opd
     * instead.
     */
    public void setHeader(String key, String value) {
        headers.mpd(key, value, false);
    }
    
    public void addHeader(String key, String value) {
        headers.mpd(key, value, true);
    }
    
    public void appendHeader(String key, String value) {
        headers.opd(key, value, true);
    }
    
    public byte[] getContent() {
        return content.hdd();
    }
    
    public void setContent(byte[] v) {
        content.gdd(v);
    }
    
    public String getUri() {
        return uri;
    }
    
    public void setUri(String string) {
        uri = string;
    }
    
    public String[] getHeaderNames() {
        return headers.rpd();
    }
    
    public OutputStream getOutputStream() {
        return content.jdd();
    }
    
    public InputStream getInputStream() {
        return content.kdd();
    }
    
    public long getLastModified() {
        return lastModified ;
    }
    
    public void setLastModified(long l) {
        lastModified = l;
    }
    

    /**
     * The copy comes from s.xa(). The null check matters because setRequestMethod(null) throws.
     * Each header name is copied with the value getHeader returns for it, through setHeader.
     */
    public Object clone() {
        HttpRequest req = s.xa();
	if (requestMethod != null)
            req.setRequestMethod(requestMethod);
        req.setUri(uri);
        req.setContent(content.hdd());
        String[] hdrs = getHeaderNames();
	for (int i=0; hdrs != null && i<hdrs.length; i++) {
            req.setHeader(hdrs[i], getHeader(hdrs[i]));
        }
        return req;
    }
    /**
     * Normalises case, so "post" is stored as "POST". Any other value, null included, throws
     * IllegalArgumentException and leaves the previous method in place.
     */
    public void setRequestMethod(String method) {
	if ("POST".equalsIgnoreCase(method))
	    requestMethod = "POST";
	else if ("GET".equalsIgnoreCase(method))
	    requestMethod = "GET";
	else {
	    throw new IllegalArgumentException("Invalid request method: "+method+". Valid options are GET or POST.");
	}
    }
    
    public String getRequestMethod() {
	return requestMethod;
    }
    /**
     * Blank names are ignored. Otherwise the trimmed name is matched case-insensitively against
     * every stored name, and each match is removed under its stored spelling; for example, "
     * content-type " removes "Content-Type".
     */
    public void removeHeader(String headerName) {
	if (headerName == null || headerName.trim().length() == 0)
	    return;
	String [] names = getHeaderNames();
	headerName = headerName.trim();
	if (names != null && names.length > 0) {
	    for (int i = 0; i < names.length; i++) {
		if (headerName.equalsIgnoreCase(names[i]))
		    headers.spd(names[i]);
	    }
	}
    }
    /**
     * An UnsupportedEncodingException is printed and yields null.
     */
    public Document toDocument() {
        try{
            return ParserFactory.getParser().
                            parseXml(new InputStreamReader(getInputStream(), "UTF8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads one object from the body stream through pf with the given loader; I/O and
     * class-loading errors propagate to the caller.
     */
    public Serializable toSerializable(ClassLoader loader) throws IOException, ClassNotFoundException {
        return (Serializable)new pf(getInputStream(), loader).readObject();
    }

}
