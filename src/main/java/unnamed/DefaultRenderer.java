package unnamed;

import com.obnonor.client.netservice.HttpRequest;

import java.io.InputStream;
import java.io.OutputStream;

/**
Implementation of the HttpRequest interface that keeps its headers
in a property table and its content in a byte buffer.
*/
public class DefaultRenderer implements HttpRequest, HttpResponseBuilder
{
	private PropertyTable headers = new PropertyTable();
	private ResizableByteBuffer body;
	/**
	 * Stays -1 until setStatusCode is called.
	 */
	private int responseCode=-1;
	private String uri = null;
	private long lastModified = -1;
	private String requestMethod = null;

        public DefaultRenderer()
        {
		body = ResizableByteBuffer.create();
        }

	public int getResponseCode()
        {
                return responseCode;
        }
	
	public void setStatusCode(int responseCode)
	{
		this.responseCode=responseCode;
	}

	public String getHeader(String key)
        {
                return headers.getString(key);
        }

        public void setHeader(String key, String value)
        {
                headers.putStyle(key,value,false);
        }

        public void addHeader(String key, String value)
        {
                headers.putStyle(key,value,true);
        }

        public void appendHeader(String key, String value)
        {
                headers.putList(key,value,true);
        }

	public byte[] getContent()
        {
                return body.toByteArray();
        }

        public void setContent(byte[] payload)
        {
                body.setContent(payload);
        }

	public String getUri()
        {
                return uri;
        }

        public void setUri(String uri)
        {
                this.uri=uri;
        }

	public String[] getHeaderNames()
        {
                return headers.keyArray();
        }
	
	/**
	Returns an output stream that writes into the content buffer.
	*/
	public OutputStream openOutput()
	{
		return body.openOutputStream();
	}

	/**
	Returns an input stream that reads from the content buffer.
	**/
	public InputStream getInputStream()
	{
		return body.openInputStream();
	}

	/**
	@return -1 indicates that this field was not set,
	otherwise the last modification time.
	*/
	public long getLastModified()
	{
		return lastModified;
	}

	/**
	Set the last modified time
	@param millis time
	*/
	public void setContentLength(long millis)
	{
		// The argument is stored as the last-modified time and returned by getLastModified, with
		// -1 meaning unset.
		this.lastModified=millis;
	}

	/**
	Creates a new HttpRequest carrying this request's method, uri,
	content and headers.
	*/
	public Object clone()
	{
		HttpRequest out_request = ComponentFactory.createRequest();
		
		// With no method set, the new request keeps whatever method it starts with.
		if (this.requestMethod != null)
		{
			out_request.setRequestMethod(this.requestMethod);
		}
		out_request.setUri(this.uri);	
		// The copy gets the buffer's bytes from toByteArray.
		out_request.setContent(this.body.toByteArray());
		String [] headers = this.getHeaderNames();
		
		for (int i = 0; 
				headers != null && i < headers.length; i++)
		{
			// One getHeader string per name is copied onto the new request through setHeader.
			out_request.setHeader(headers[i], this.getHeader(headers[i]));
		}	
		return out_request;
	}
	
	public void setRequestMethod(String type)
	{
		// Stored in upper case, so "post" becomes "POST". Any other value, null included, throws
		// and keeps the previous method.
		if ("POST".equalsIgnoreCase(type))
		{
			this.requestMethod = "POST";
		}
		else if ("GET".equalsIgnoreCase(type))
		{
			this.requestMethod = "GET";
		}
		else
		{
			throw new IllegalArgumentException("Invalid request method: " 
				+ type + ". Valid options are GET or POST.");
		}
	}
	
	public String getRequestMethod()
	{
		return this.requestMethod;
	}
	
	/**
	Removes every header whose name matches the given one, ignoring case.
	*/
	public void setContentType(String contentType)
	{
		// A null or blank name leaves the headers untouched.
		if (contentType == null || contentType.trim().length() == 0)
		{
			return; // ignore			
		}
		else
		{
			// Names are snapshotted before removing, so removals do not disturb the loop. Matching
			// ignores case, so "content-type" also removes "Content-Type".
			String [] headers = this.getHeaderNames();
			contentType = contentType.trim();
			
			if (headers != null && headers.length > 0)
			{
				for (int i = 0; i < headers.length; i++)
				{
					if (contentType.equalsIgnoreCase(headers[i]))
					{
						this.headers.remove(headers[i]);
					}
				}
			}	
		}
	}

}
