package com.obnonor.client.net.impl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps header names to their string values; names are case-sensitive Hashtable keys.
 */
public class HeaderCollection
	extends Hashtable
{
	/**
	 * Any headers that have multiple values, inserted into the header
	 * collection via the setResponseHeader(...) method, are concatenated into
	 * one single string containing all of the values.  A comma padded with two
	 * spaces on each side is chosen as the separator, given the low probability
	 * it will occur naturally within a header value.
	 */
	public static final String RESPONSE_HEADER_SEPARATOR = "  ,  ";

	public void setHeader(String name, String value, boolean append){
		// Request headers join repeated values with a semicolon.
		setHeader(name, value, append, ";");
	}

	public void setResponseHeader(String name, String value, boolean append){
		setHeader(name, value, append, RESPONSE_HEADER_SEPARATOR);
	}

	private void setHeader(String name, String value, boolean append, String separator){
		// Null or empty names are ignored silently.
		if (name == null || name.length() <= 0){
			return;
		}

		// Setting an empty or null value without append removes the header.
		if ((value == null || value.length() <= 0) && !append){
			// remove
			remove(name);
		}else{
			String existingValue = getHeader(name);
			// Appending to a header that is not yet present simply stores the value, so no leading
			// separator appears.
			if (existingValue != null && append){
				String newValue = new StringBuffer().append(existingValue).append(separator).toString();
				newValue = new StringBuffer().append(newValue).append(value).toString();
				put(name, newValue);
			}else{
				// A null value in append mode reaches put, and Hashtable throws
				// NullPointerException for null values.
				put(name, value);
			}
		}
	}

	public String getHeader(String name){
		Object o = get(name);
		if (o != null){
			return o.toString();
		}else{
			return null;
		}
	}

	public String[] getHeaderNames(){
		// Returns null rather than an empty array when there are no headers.
		if (size() == 0){
			return null;
		}

		String[] names = new String[size()];
		int i = 0;
		for (Enumeration keys = keys(); keys.hasMoreElements(); i++){
			names[i] = (String)keys.nextElement();
		}

		return names;
	}
}
