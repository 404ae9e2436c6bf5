/*
 * Base request service that takes the server URL, context path, loading mode and browser opening
 * from a NetServiceInfo, builds fully qualified URLs through UrlPathUtil, and leaves HTTP
 * transport and session creation to subclasses. loadImage normalizes a location and looks it up in
 * an LRU cache. On a miss it returns an Image at once, backed by an AsynchronousImageProducer that
 * gets its pixels when the asynchronous download finishes. An ImageSizeListener updates the cached
 * entry's size once the dimensions are known. An ImageRequestListener passes the downloaded bytes
 * to the producer, or removes the cache entry when the request fails.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.AsynchronousImageProducer;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.CacheEntryListener;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.LeastRecentlyUsedCache;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.RequestService;
import com.obnonor.session.SessionConfig;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public abstract class AbstractRequestServiceImpl implements RequestService, RequestServiceInternal {

	private NetServiceInfo         _netServiceInfo;
	/**
	 * Set after a SecurityException in loadImageFromNonHostServer; from then on that method
	 * returns null without trying.
	 */
	private boolean                _gotPermError = false;
	/**
	 * Built with new String so the == test in createSession matches only this object, not a caller
	 * string with the same text.
	 */
	private static String          NO_START_PAGE = new String("No start page");
	
	/**
	 * Keyed by the normalized location; built with a limit of 20 * 1024 * 1024 = 20,971,520 units,
	 * and entry sizes are estimated in ImageSizeListener as width * height * 3.
	 */
	LeastRecentlyUsedCache _imageCache = new LeastRecentlyUsedCache(20L * 1024 * 1024);
	/**
	 * Each ImageSizeListener is both key and value, so this works as a set of observers still
	 * waiting for size, completion or failure.
	 */
	Hashtable _sizeListeners = new Hashtable();
	
	public AbstractRequestServiceImpl(NetServiceInfo netServiceInfo) {
		this._netServiceInfo = netServiceInfo;
	}

	public URL getServerUrl() {
		return this._netServiceInfo.getServerUrl();
	}

	public void openBrowser(String location) throws MalformedURLException {
		// The default target is the context path with each '/' replaced by 'x', so "/app" becomes
		// "xapp".
		openBrowser(location, this._netServiceInfo.getContextPath().replace('/','x'));
	}
	
	public void openBrowser(String location, String target) throws MalformedURLException {
		this._netServiceInfo.openBrowser(location, target);
	}
	
	public void openBrowser(String location, String target, int x, int y, int height, int width) {
	    this._netServiceInfo.openBrowser(location, target, x, y, height, width);
	}

	public HttpRequest createHttpRequest(String url) {
		HttpRequest request = HttpFactory.newRequestInstance();
		// Each request built here starts with an application/octet-stream Content-Type header.
		request.setHeader("Content-Type", "application/octet-stream");
		request.setUri(url);
		return request;
	}
	
	public URL createFullyQualifiedUrl(String location) throws MalformedURLException {
		// With no server URL configured, null goes to UrlPathUtil as the server part; both
		// branches always prepend the context path.
		if (this._netServiceInfo.getServerUrl() == null) {
			return createFullyQualifiedUrl(
					null, this._netServiceInfo.getContextPath(), location, true); 
			
		} else {
			return createFullyQualifiedUrl(
					this._netServiceInfo.getServerUrl().toString(), 
					this._netServiceInfo.getContextPath(), location, true); 
		}
	}

	public URL createFullyQualifiedUrl(String serverUrl, String location) throws MalformedURLException {
		return createFullyQualifiedUrl(serverUrl, this._netServiceInfo.getContextPath(), location, true);
	}

	public URL createFullyQualifiedUrl(
			String serverUrl, String rootContext, String location, boolean prependContextPath) 
	throws MalformedURLException {
		// Parsing the built string into a URL throws MalformedURLException if it is not a valid
		// URL.
		return new URL(createFullyQualifiedUrlAsString(serverUrl, rootContext, location, prependContextPath));
	}
	
	public String createFullyQualifiedUrlAsString(String location) throws MalformedURLException {
		if (this._netServiceInfo.getServerUrl() == null) {
			return createFullyQualifiedUrlAsString(
					null, this._netServiceInfo.getContextPath(), location, true); 
			
		} else {
			return createFullyQualifiedUrlAsString(
					this._netServiceInfo.getServerUrl().toString(), 
					this._netServiceInfo.getContextPath(), location, true); 
		}
	}
	
	public String createFullyQualifiedUrlAsString(String serverUrl, String location) throws MalformedURLException {
		return createFullyQualifiedUrlAsString(serverUrl, this._netServiceInfo.getContextPath(), location, true);
	}

	public String createFullyQualifiedUrlAsString(
			String serverUrl, String rootContext, String location, boolean prependContextPath) 
	throws MalformedURLException {
		return UrlPathUtil.createFullyQualifiedUrl(serverUrl, rootContext, location, prependContextPath);
	}
	
	/**
	 * Returns an Image right away; its pixels arrive later through the producer.
	 */
	protected final Image loadImageAsynchonously(String location) {
		AsynchronousImageProducer p = new AsynchronousImageProducer();
		Image image = Toolkit.getDefaultToolkit().createImage(p);
		ImageSizeListener listener = new ImageSizeListener(location);
		// The zero-size placeholder means a repeat loadImage call for the same location gets this
		// Image from the cache and starts no second download.
		_imageCache.put(location, image, 0L); // initially put 0 sized entry in the cache
		_sizeListeners.put(listener, listener);
		// Asking for the width with an observer makes AWT report later dimension and status
		// changes to imageUpdate.
		image.getWidth(listener); // registers the listener for size updates
		retrieveAsynchronously(location, new ImageRequestListener(p, location, listener));
		return image;
	}
	
	public Image loadImage(String location) {
	    // Null, empty or whitespace-only locations give null.
	    if (location == null || location.trim().equals("")) return null;
	    boolean isClasspath = location.startsWith("classpath://");
        try {
            if (!isClasspath) {
                // loading mode 1 loads images from the classpath
                if (this._netServiceInfo.getLoadingMode() == 1) {
                    isClasspath = true;
                    location = "classpath://" + location;
                } else {
                    // Otherwise the location is resolved against the server URL and context path,
                    // so the cache key is always the full URL.
                    location = createFullyQualifiedUrl(location).toString();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        // The lookup happens after normalization, so keys match the form stored by
        // loadImageAsynchonously.
        Image i = (Image)_imageCache.get(location);
        if (i != null) return i;
        
        
	    if (isClasspath) {
	        return loadImageAsynchonously(location);
	    } else  {
	        if (getServerUrl() != null 
	                && location.toLowerCase().startsWith(
	                (getServerUrl().getProtocol() + "://" + getServerUrl().getHost()).toLowerCase())) {
	            return loadImageAsynchonously(location);
	        } else {
	            // Images from other hosts bypass the cache and the asynchronous request path.
	            return loadImageFromNonHostServer(location);
	        }
	    }
	}
	
	/**
	 * Loads an image from a server other than the host server.  If a SecurityException
	 * is thrown when retrieving the image, the gotPermError flag is set so that later
	 * calls return null right away.
	 */
	protected Image loadImageFromNonHostServer(String location) {   
	    // Only fully formatted URLs are tried; anything else returns null.
	    if (! _gotPermError && UrlPathUtil.isFullyFormattedUrl(location)) {
	        try {
                URL match = new URL(location);
                // Toolkit.getImage returns an Image that loads lazily; it is not stored in
                // _imageCache.
                return Toolkit.getDefaultToolkit().getImage(match);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            } catch (SecurityException e) {
                System.err.println(e.getMessage());
                // No return here, so execution falls through to return null.
                _gotPermError = true;
            }
	    }
	    return null;
	}
	
	public NetServiceInfo getNetServiceInfo() {
	    return _netServiceInfo;
	}

	public void setImageCacheListener(CacheEntryListener l) {
 	    _imageCache.setImageCacheListener(l);
	}

	public abstract void getXIncludeAsynchronously(
			String url, String handlerName, NetServiceListener listener);

    public void createSessionWithoutStartPage(NetServiceListener listener, SessionIdSetter sessionIdSetter) throws NetServiceException {
        createSession(NO_START_PAGE, listener, sessionIdSetter);
    }
    
    /**
     * A null start page fails with "netServiceNoStartPage"; only the NO_START_PAGE object itself
     * becomes null for createSessionImpl.
     */
    public final void createSession(String startPage, NetServiceListener listener, SessionIdSetter sessionIdSetter) throws NetServiceException {
        if (startPage == null) {
            throw new NetServiceException("netServiceNoStartPage", new String[] {});
        }
        createSessionImpl(startPage == NO_START_PAGE ? null : startPage, listener, sessionIdSetter);
    }
    
	protected abstract void createSessionImpl(String startPage, NetServiceListener listener, SessionIdSetter sessionIdSetter);  

	/**
	 * When the request is not for processing, its method is always replaced with one guessed by
	 * HttpEngineUtil. When it is for processing, an existing method is kept and a missing one
	 * becomes POST. IllegalArgumentException is rethrown as "netServiceUrlError" with the request
	 * URI.
	 */
	protected static void updateRequestMethod(HttpRequest request, boolean isForProcessing) 
	throws NetServiceException {
		try {
			if (! isForProcessing) {
				request.setRequestMethod(HttpEngineUtil.s_guessRequestMethod(request));
			} else if (request.getRequestMethod() == null) {
				request.setRequestMethod("POST");
			}
		} catch (IllegalArgumentException e) {
			throw new NetServiceException("netServiceUrlError", 
					new String[] {request.getUri()}, e, null);
		}
	}
	
	public abstract void retrieveAsynchronously(HttpRequest request, 
			NetServiceListener listener);

	public abstract HttpResponse retrieve(HttpRequest request) 
	throws NetServiceException;

	public abstract void retrieveAsynchronously(String url, NetServiceListener listener);

	public abstract HttpResponse retrieve(String url) throws NetServiceException;

	public abstract void retrieveAndProcessAsynchronously(
			HttpRequest request, NetServiceListener listener);

	public abstract HttpResponse retrieveAndProcess(HttpRequest request) 
	throws NetServiceException;

	public abstract void retrieveAndProcessAsynchronously(String url, 
			NetServiceListener listener);

	public abstract HttpResponse retrieveAndProcess(String url) 
	throws NetServiceException;

	public abstract void configAvailable(SessionConfig config);
	
	private class ImageSizeListener implements ImageObserver {
        String _src;
        /**
         * -1 means AWT has not reported this dimension yet.
         */
        private int _width = -1;
        private int _height = -1;

        private ImageSizeListener(String src) {
            _src = src;
        }
          
        
        public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        	if ((infoflags & ImageObserver.HEIGHT) > 0) _height = height;
        	if ((infoflags & ImageObserver.WIDTH) > 0) _width = width;
        	// Width and height can arrive in separate calls; the size is recorded only once both
        	// are non-negative.
        	if (((infoflags & ImageObserver.HEIGHT) > 0 || (infoflags & ImageObserver.WIDTH) > 0)	
        			&& _width >= 0 && _height >= 0) { 
	        	// For example, a 100 x 50 image is recorded as 100 * 50 * 3 = 15,000.
	        	long size = _width * _height * 3;
	        	_imageCache.updateSize(_src, size);
	        	// Removed from the set here, yet it keeps returning true until ALLBITS, ERROR or
	        	// ABORT arrives.
	        	_sizeListeners.remove(this);
        	}
            if ((infoflags & ImageObserver.ALLBITS) > 0) {
            	_sizeListeners.remove(this);
                // Returning false tells AWT this observer needs no more updates.
                return false;
            } else if ((infoflags & (ImageObserver.ERROR | ImageObserver.ABORT)) > 0) {
            	// Removing the failed image lets a later loadImage call for the same location
            	// start a new download.
            	_imageCache.remove(_src);
            	_sizeListeners.remove(this);
                return false;
            }
            return true;
        }
	}
	
	
    /**
     * Holds one finished result so it can be delivered to a listener later from a Runnable. A null
     * exception selects requestCompleted; otherwise requestFailed is called.
     */
    public static class NetServiceListenerTask implements Runnable {
        private NetServiceListener _listener = null;
        private String _message = null;
        private HttpResponse _response = null;
        private NetServiceException _exception = null;
        
        public NetServiceListenerTask(NetServiceListener listener, String message, HttpResponse response) {
            _listener = listener;
            _message = message;
            _response = response;
        }
        
        public NetServiceListenerTask(NetServiceListener listener, String message, NetServiceException exception) {
            _listener = listener;
            _message = message;
            _exception = exception;
        }
        
        public void run() {
            // The response constructor leaves _exception null, so the success callback runs even
            // if the response itself is null.
            if (_exception == null) {
                _listener.requestCompleted(_message, _response);
            } else {
                _listener.requestFailed(_message, _exception);
            }
        }

    }
	
	private class ImageRequestListener implements NetServiceListener {

	    private AsynchronousImageProducer _producer;
	    private String _src;
	    private ImageSizeListener _sizeListener;
	    
	    /**
	     * Used alone, this constructor leaves _src and _sizeListener null, so requestFailed skips
	     * cache and listener cleanup.
	     */
	    private ImageRequestListener(AsynchronousImageProducer reference) {
	        _producer = reference;
	    }
	    
	    private ImageRequestListener(AsynchronousImageProducer reference, String src, ImageSizeListener sizeListener) {
	        this(reference);
	        _src = src;
	        _sizeListener = sizeListener;
	    }
	    
        public void requestCompleted(String message, HttpResponse response) {
            // A null response or empty content gives the producer no backing image, and the cache
            // entry stays in place.
            if (response != null) {
                byte bits[] = response.getContent();
                if (bits != null && bits.length > 0) {
                    Image referenced = Toolkit.getDefaultToolkit().createImage(bits);
                    // Gives the decoded image to the producer behind the Image that
                    // loadImageAsynchonously returned.
                    _producer.setBackingImage(referenced);
                }
            }
        }

        public void requestFailed(String message, NetServiceException exception) {
            exception.printStackTrace();
            // Removes the placeholder and the pending observer so neither lingers after a failed
            // download.
            if (_src != null) _imageCache.remove(_src);
            if (_sizeListener != null) _sizeListeners.remove(_sizeListener);
        }
	    
	}

}
