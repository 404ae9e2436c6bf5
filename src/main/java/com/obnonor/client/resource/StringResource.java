/*
 * Text resource that substitutes arguments into itself when it is formatted.
 */
package com.obnonor.client.resource;

public interface StringResource
{

	String format(Object[] formatArgs);

}//interface StringResource
