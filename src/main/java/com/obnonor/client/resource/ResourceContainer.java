/*
 * Lookup of string resources by id, with the locale given either as a Locale or as a string to
 * parse.
 */
package com.obnonor.client.resource;

import com.obnonor.client.tags.AttributeConversionException;

import java.util.Locale;

public interface ResourceContainer
{
    StringResource getResource(String resourceId);
    void setLocale(Locale locale);
    void setLocale(String locale) throws AttributeConversionException;

}//interface ResourceContainer
