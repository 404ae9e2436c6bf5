package com.obnonor.client.printservice;

import com.obnonor.printing.DocumentFormat;
import com.obnonor.printing.UnsupportedDocumentFormatException;
import com.obnonor.xml.Element;

import java.awt.Image;

/**
 * Provides printing functionality and utility methods.
 */
public interface PrintService
{
	/**
	 * Print element by specified <code>elementId</code>.
	 * @param elementId element ID
	 */
    public void printElement(String elementId);

	/**
	 * Print the specified element.
	 * @param element the element to print.
	 */
	public void printElement(Element element);
	
	/**
	 * Resolves the format name to a document format and delegates to the format-based overload; an
	 * unknown name surfaces as UnsupportedDocumentFormatException.
	 */
	public void printElement(Element element, String format)
	throws UnsupportedDocumentFormatException;

	/**
	 * Renders the element on the server in the given format and opens the result in a browser
	 * window.
	 */
	public void printElement(Element element, DocumentFormat format);
	/**
	 * Print the specified image.
	 * @param image
	 */
	public void printImage(Image image);


	/**
	 * Print the screen.
	 */
	public void printScreen();

}
