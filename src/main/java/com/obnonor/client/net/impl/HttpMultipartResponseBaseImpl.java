/*
 * Adds to the single message an ordered list of sub-responses, read back by index in insertion
 * order.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpMultipartResponseInternal;
import com.obnonor.client.netservice.HttpResponse;

import java.util.Vector;

public class HttpMultipartResponseBaseImpl extends HttpMessageImpl implements HttpMultipartResponseInternal
{
	private Vector _parts = new Vector();
	
	public void addPart(HttpResponse response){
		_parts.addElement(response);
	}

	public int getPartCount(){
		return _parts.size();
	}
	
	/**
	 * An index outside 0 to getPartCount()-1 throws from Vector.elementAt.
	 */
	public HttpResponse getPart(int i){
		return (HttpResponse)_parts.elementAt(i);
	}
}
