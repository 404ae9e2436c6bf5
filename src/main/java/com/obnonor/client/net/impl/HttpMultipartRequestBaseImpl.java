/*
 * Adds to the single message an ordered list of sub-requests, kept in insertion order with index 0
 * first.
 */
package com.obnonor.client.net.impl;

import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.netservice.HttpRequest;

import java.util.Vector;

public class HttpMultipartRequestBaseImpl extends HttpMessageImpl implements HttpMultipartRequest
{
	private Vector _parts = new Vector();

	public HttpMultipartRequestBaseImpl(){
		super();
	}
	
	public void addPart(HttpRequest request){
		_parts.addElement(request);
	}
	
	public int getPartCount(){
		return _parts.size();
	}
	
	/**
	 * An index outside 0 to getPartCount()-1 makes Vector throw ArrayIndexOutOfBoundsException.
	 */
	public HttpRequest getPart(int i){
		return (HttpRequest)_parts.elementAt(i);
	}
}
