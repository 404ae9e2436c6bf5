/*
 * Wraps a MessageFormat pattern that the constructor compiles once.
 */
package com.obnonor.client.resource;

import java.text.MessageFormat;

public class StringResourceImpl implements StringResource
{
    private MessageFormat _format;

	public StringResourceImpl(String value)
	{
	    _format = new MessageFormat(value);

	}//constructor


	public String format(Object[] formatArgs)
	{
		return _format.format(formatArgs);
	}


	public String toString()
	{
		// With no arguments, placeholders stay literal: "Hi {0}" prints as "Hi {0}".
		return _format.format(new String[0]);
	}//toString

}//class StringResourceImpl
