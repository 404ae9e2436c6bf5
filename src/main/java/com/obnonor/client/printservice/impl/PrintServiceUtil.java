/*
 * Holds the print helpers shared across the client: a static stack of captured images and the
 * preprocessing that turns an element into a print-ready copy. getPreprocessedElement deep-clones
 * an element, then walks the original and the clone side by side. Along the way it writes
 * on-screen bounds onto the clone, rewrites colour attributes as #rrggbb, puts table rows in their
 * displayed order and wraps bare row text in cells. The original is only read; all changes land on
 * the clone.
 */
package com.obnonor.client.printservice.impl;

import com.obnonor.client.ClientSession;
import com.obnonor.client.Sorter;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

// FIXME: Prevent instantiation.
public class PrintServiceUtil
{
	/**
	 * Shared by all sessions and threads; the synchronized methods below guard it, and entries
	 * stay until cleanup removes them one at a time from the end.
	 */
	public static Vector s_imageVector = new Vector();

	public static synchronized Element getPreprocessedElement(ClientSession session, Element el)
	{
		Element clone = el.deepClone(true);
		// The original is passed as well as the clone because bounds and visual row order come
		// from the display service, which knows the live elements, not the copy.
		clientPreprocess(session, el, clone);
		return clone;
	}

	// TODO: Must limit the content of this vector otherwise will overflow.
	public synchronized static void addElement(Image img)
	{
		s_imageVector.addElement(img);
	}

	public synchronized static Image getCapturedImage()
	{
		if (s_imageVector.size() > 0)
		{
			// The most recently added image, so callers see the latest capture.
			return (Image) s_imageVector.lastElement();
		}
		return null;
	}

	public synchronized static Image getCapturedImage(int index)
	{
		if (s_imageVector.size() > index && index >= 0)
		{
			return (Image) s_imageVector.elementAt(index);
		}
		return null;
	}

	public synchronized static void cleanup()
	{
		if (s_imageVector.size() > 0)
		{
			// Drops only the newest image, pairing with one addElement call.
			s_imageVector.removeElementAt(s_imageVector.size() - 1);
		}
	}

	public static Element getElementByName(Element element, String name)
	{
		// Searches direct children only and returns the first whose local name matches; null
		// children are skipped, and no match gives null.
		Vector children = element.getChildren();
		for (int i = 0; i < children.size(); i++)
		{
			Element child = (Element) children.elementAt(i);
			if (child == null)
				continue;

			if (name.equals(child.getLocalName()))
			{
				return child;
			}
		}
		return null;
	}

	/**
	 * The rootPane element of the session's "nxml" document.
	 */
	public static Element getRootElement(ClientSession session)
	{
		return getElementByName(session.getDocumentRegistry().findDocument("nxml").getRootElement(), "rootPane");
	}

	public static Element getElement(ClientSession session, String id)
	{
		return session.getDocumentRegistry().findDocument("nxml").getElementById(id);
	}

	// ****************************************************************
	// Private helper methods
	// ****************************************************************


	private static void clientPreprocess(ClientSession session, Element original, Element clone)
	{
		insertAttributes(session, original, clone);
		convertColorAttributes(clone);

		String elementName = original.getLocalName();
		Vector clonedRowsNewOrder = null;
		if (elementName.equals("table"))
		{
			// Rows of the clone are reordered here, so the returned vector is needed to find which
			// clone child matches each original child.
			clonedRowsNewOrder = convertTable(session, original, clone);
		}

		for (int i = 0; i < original.getChildCount(); i++)
		{
			Object child = original.getChildAt(i);
			Object cloneChild = null;
			if (elementName.equals("table") && clonedRowsNewOrder != null)
			{
				// The vector maps original child i to the clone position it was moved to.
				cloneChild = clone.getChildAt(((Integer) clonedRowsNewOrder.elementAt(i)).intValue());
			}
			else
			{
				cloneChild = clone.getChildAt(i);
			}

			if (child instanceof Element)
			{
				clientPreprocess(session, (Element) child,
					(Element) cloneChild);
			}
			else if ((child instanceof java.lang.String) &&
			         original.getLocalName().equals("row"))
			{
				// Bare text directly inside a row is replaced, at the same index, by a new "cell"
				// element holding that text.
				clone.removeChild((String) cloneChild);
				Element e = ParserFactory.getParser()
				             .createEmptyDocument().createElement("cell");
				e.appendChild((String) cloneChild);
				clone.insertChildAt(i, e);
			}
		}
	}

	private static Vector convertTable(ClientSession session, Element original, Element clone)
	{
		int childCount = clone.getChildCount();
		int rowStartIndex = -1;

		Vector clonedRowsNewOrder = new Vector();

		final int elementColumn = 1;
		final int indexColumn = 0;
		Object[][] indexToCloneElement = null;

		for (int i = 0; i < childCount; i++)
		{
			// Every child of a table is cast to Element, so a text child here would throw
			// ClassCastException.
			Element child = (Element) original.getChildAt(i);
			if (child.getLocalName().equals("row"))
			{
				if (rowStartIndex == -1)
				{
					rowStartIndex = i;
				}
				if (indexToCloneElement == null)
				{
					// Sized once at the first row, with one slot for each child from there to the
					// end.
					indexToCloneElement = new Object[childCount-rowStartIndex][2];
				}
				int visualIndex = session.getDisplayService().getVisualRowIndex(child);
				// Example: a non-row child at 0 then rows with visual indices 2, 0, 1 gives the
				// mapping 0, 3, 1, 2.
				clonedRowsNewOrder.addElement(new Integer(visualIndex+rowStartIndex));
				indexToCloneElement[i-rowStartIndex][indexColumn] = new Integer(visualIndex);
				// Removing at rowStartIndex each time takes the next remaining row, since earlier
				// rows have already been pulled out of the clone.
				indexToCloneElement[i-rowStartIndex][elementColumn] = (Element) clone.removeChildAt(rowStartIndex);
			}
			else
			{
				clonedRowsNewOrder.addElement(new Integer(i));
			}
		}

		if (indexToCloneElement != null)
		{
			Sorter.quickSort(indexToCloneElement, true);
			for (int i = rowStartIndex; i < childCount; i++)
			{
				// The sorted rows are put back from rowStartIndex onward, one per slot.
				clone.insertChildAt(i, (Element) indexToCloneElement[i-rowStartIndex][elementColumn]);
			}
			return clonedRowsNewOrder;
		}
		else
		{
			return clonedRowsNewOrder;
		}

	}

	private static void insertAttributes(ClientSession session, Element original, Element clone)
	{
		// Rows, cells, list items and headers have no bounds based on the clients
		// implementation:
		if (original.getLocalName().equals("row") ||
		    original.getLocalName().equals("cell") ||
		    original.getLocalName().equals("listItem") ||
		    original.getLocalName().equals("header"))
		{
			// These elements get neither bounds nor any other attribute from this method.
			return;
		}

		// For all other visual elements it is safe to set their
		// width, height and bounding area in the returned clone element:
		DisplayService displayService = session.getDisplayService();
		Rectangle r = null;
		if (original.getLocalName().equals("column") ||
		    original.getLocalName().equals("lockedColumn"))
		{
			// Columns' widths are defined by their header's width:
			if (original.getChildCount() > 0)
			{
				Element child = (Element) original.getChildAt(0);
				if (child.getLocalName().equals("header"))
				{
					// A column takes the bounds of its header, and only when the header is its
					// first child; otherwise r stays null and no bounds are written.
					r = displayService.getBounds(child);
				}
			}
		}
		else
		{
			r = displayService.getBounds(original);
		}
		if (r != null)
		{
			clone.setAttribute("width", String.valueOf(r.width) + "pt");
			clone.setAttribute("height", String.valueOf(r.height) + "pt");
			clone.setAttribute("x", String.valueOf(r.x) + "pt");
			clone.setAttribute("y", String.valueOf(r.y) + "pt");
		}

		if (original.getLocalName().equals("table"))
		{
			AbstractTagImpl handler =
				session.getUiContentHandler().getHandlerForElement(original);
			if (handler != null && handler.getPeer() instanceof NTreeTable)
			{
				NTreeTable table = (NTreeTable) handler.getPeer();
				Dimension viewSize = table.getViewport().getView().getSize();
				// For a tree table the width and height are overwritten with the size of the whole
				// scrolled view rather than the visible bounds.
				clone.setAttribute("width", String.valueOf(viewSize.width) + "pt");
				clone.setAttribute("height", String.valueOf(viewSize.height) + "pt");
			}
		}

	}

	private static void convertColorAttributes(Element clone)
	{
		Enumeration attributeNames = clone.getAttributeNames();
		while (attributeNames.hasMoreElements())
		{
			String attrName = (String) attributeNames.nextElement();
			// Matches any attribute whose name contains "color" in any case, such as "bgColor" or
			// "COLOR".
			if (attrName.toLowerCase().indexOf("color") != -1)
			{
				String convertedValue = convertColorAttribute(clone.getAttribute(attrName));
				clone.setAttribute(attrName, convertedValue);
			}
		}
	}

	private static String convertColorAttribute(String value)
	{
		String convertedColorValue = value;
		try
		{
			Color c = AttributeConverter.toColor(value);
			if (c != null)
			{
				// The alpha byte is masked off and six hex digits are kept: ff336699 gives
				// "#336699", whatever the alpha.
				String rgb = Integer.toHexString((c.getRGB() & 0xffffff) | 0x1000000).substring(1);
				convertedColorValue = new StringBuffer().append("#").append(rgb).toString();
			}
			else if (value.indexOf("gradient") != -1)
			{
				// substring(2) drops the two hex digits of the opaque alpha byte, leaving six RGB
				// digits after "#".
				convertedColorValue = new StringBuffer().append("#").append(Integer.toHexString(Color.lightGray.getRGB()).substring(2)).toString();
			}
		}
		catch (AttributeConversionException e)
		{
		}
		// A value that is neither a colour nor a gradient, or that fails conversion, is returned
		// unchanged.
		return convertedColorValue;
	}
}
