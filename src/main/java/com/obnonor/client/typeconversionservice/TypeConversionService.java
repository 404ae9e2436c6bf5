package com.obnonor.client.typeconversionservice;

import com.obnonor.util.TypeConversionException;

import java.text.DateFormat;
import java.util.Date;

/**
 * The TypeConversionService provides functionality for converting objects
 * to a number of different types: String, Number, Boolean and Date.
 * The convert method provides a consistent pattern for making this conversion.
 */
public interface TypeConversionService
{
	/**
	 * Converts an object to a String.
	 * 
	 * @param objectToConvert	The object to convert to a string.
	 * @return	The converted string.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */
	String convertToString(Object objectToConvert) throws TypeConversionException;

	/**
	 * Converts an object to a number type.
	 * 
	 * @param objectToConvert	The object to convert to a Number.
	 * @return	The converted number.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */	
	Number convertToNumber(Object objectToConvert) throws TypeConversionException;

	/**
	 * Converts an object to a Boolean type. 
	 * 
	 * @param objectToConvert	The object to convert to a Boolean.
	 * @return	The converted boolean.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */	
	Boolean convertToBoolean(Object objectToConvert) throws TypeConversionException;

	/**
	 * Converts an object to a Date type.
	 * 
	 * @param objectToConvert	The object to convert to a Date.
	 * @return	The converted date.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */	
	Date convertToDate(Object objectToConvert) throws TypeConversionException;
	
	/**
	 * Converts an object to a Date type. 
	 * 
	 * @param objectToConvert	The object to convert to a Date.
	 * @param dateFormat The date format for use in conversion.
	 * @return	The converted date.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */	
	Date convertToDate(Object objectToConvert, DateFormat dateFormat) throws TypeConversionException;

	/**
	 * This is a generic method for converting an object to the given type.
	 * 
	 * @param objectToConvert The object to convert to the new type.
	 * @param convertType The class type to convert the object to.
	 * 
	 * @return The converted object.
	 * @throws TypeConversionException The exception thrown during object conversion
	 */
	Object convert(Object objectToConvert, Class convertType) throws TypeConversionException;
}
