/*
 * Maps the attributes of a table cross-section element onto an NTableCrossSection peer: colours,
 * background patterns, font, text decoration, selection, tooltip and context popup. init calls the
 * createTableCrossSection hook, which does nothing here, so the peer must already have been set
 * through setTableCrossSection before the initial attributes and children are parsed into it. init
 * then registers this bridge as the handler for the peer, and unload reverses that registration
 * and the property listener. Removing an attribute resets the matching peer property to null, -1
 * or false.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.treetable.NTableCrossSection;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.StylesheetAwareTagImpl;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TableCrossSectionBridge extends StylesheetAwareTagImpl
                                     implements XalTokens, 
									 							 			PropertyChangeListener
{
	/**
	 * Holds the NPopup class, loaded on first use by tooltip or popup conversion and then reused
	 * by every instance.
	 */
	static Class npopupClass;

	protected NTableCrossSection getTableCrossSection()
	{
		return (NTableCrossSection)getPeer();
	}
	
	protected void setTableCrossSection(NTableCrossSection tableCrossSection)
	{
		setPeer(tableCrossSection);
		// The listener added here is removed again in unload.
		getTableCrossSection().add11PropertyChangeListener(this);
	}

	protected void createTableCrossSection()
	{
		return;
	}

	public void init()
	{
		// The order matters: attributes and children write into the peer, so the peer must exist
		// first, and the handler is registered only after it is fully configured.
		createTableCrossSection();
		parseInitialAttributes(getElement());
		parseInitialChildren(getElement());
		getUiContentHandler().setHandlerForPeer(getTableCrossSection(), this);
		super.init();
	}

	public void unload()
	{
		super.unload();
		getTableCrossSection().remove11PropertyChangeListener(this);
		getUiContentHandler().removeHandlerForPeer(getTableCrossSection());
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	public void attributeSet(AttributeChangeEvent evt)
		throws AttributeConversionException
	{
		String name = evt.getName();
		String val = evt.getNewValue();
		NTableCrossSection tableCrossSection =
			getTableCrossSection();
		// foreground
		if (name == FOREGROUND)
			tableCrossSection.setForeground(
				XalAttributeConverter.toColor(val));
		// background
		else if (name == BACKGROUND)
			tableCrossSection.setBackgroundPattern(
				loadPattern(val));
		// highlight-background
		else if (name == HIGHLIGHT_BACKGROUND)
			tableCrossSection.setBackgroundHighlightPattern(
				AttributeConverter.toPattern(val, getSession()));
		// highlight-foreground
		else if (name == HIGHLIGHT_FOREGROUND)
			tableCrossSection.setForegroundHighlightColor(
				XalAttributeConverter.toColor(val));
		else if (name == FONT_NAME)
			tableCrossSection.setFontName(val);
		// font-size
		else if (name == FONT_SIZE)
		{
			// relative units: 1 = em, 2 = ex, 3 = percent
			if (val.endsWith("em"))
			{
				// For the "em" and "ex" cases the two-character suffix is stripped, so "1.5em"
				// yields 1.5 with unit 1, while "%" values go whole to toPercentageMeasure; any
				// other value is treated as an absolute size.
				float relSize =
					AttributeConverter.toFloat(
					val.substring(0, val.length() - 2));
				tableCrossSection.setRelativeFontSize(relSize, 
					1);
			}
			else if (val.endsWith("ex"))
			{
				float relSize =
					AttributeConverter.toFloat(
					val.substring(0, val.length() - 2));
				tableCrossSection.setRelativeFontSize(relSize, 
					2);
			}
			else if (val.endsWith("%"))
			{
				float relSize = XalAttributeConverter.toPercentageMeasure(val);
				tableCrossSection.setRelativeFontSize(relSize,
					3);
			}
			else
				tableCrossSection.setFontSize(
					XalAttributeConverter.toFontMeasure(val));
		}
		// font-weight
		else if (name == FONT_WEIGHT)
			tableCrossSection.setFontBold(
				AttributeConverter.toIntFromEnum(val,
				PanelBridge.FONT_WEIGHT_NAMES, PanelBridge.FONT_WEIGHT_VALUES));
		// font-style
		else if (name == FONT_STYLE)
			tableCrossSection.setFontItalic(
				AttributeConverter.toIntFromEnum(val,
				PanelBridge.FONT_STYLE_NAMES, PanelBridge.FONT_STYLE_VALUES));
		// text-decoration
		else if (name == TEXT_DECORATION)
			tableCrossSection.setTextDecoration(
				AttributeConverter.toIntFromEnum(val,
				PanelBridge.TEXT_DECORATION_NAMES, PanelBridge.TEXT_DECORATION_VALUES));
		else if (name == SELECTED)
			tableCrossSection.setSelected(
				AttributeConverter.toBoolean(val), true);
		else if (name == TOOLTIP)
		{
			// A value starting with "#", such as "#help", is resolved to an NPopup component; any
			// other value is shown as plain tooltip text.
			if (val.startsWith("#"))
				tableCrossSection.setTooltipPopup(
					(NPopup)AttributeConverter.toComponent(val, getSession(),
					npopupClass == null ?
					npopupClass = loadClass("com.obnonor.client.component.NPopup") :
					npopupClass, "popup"));
			else
				tableCrossSection.setTooltipText(val);
		}
		else if (name == POPUP)
			tableCrossSection.setContextPopup(
				(NPopup)AttributeConverter.toComponent(val, getSession(),
				npopupClass == null ?
				npopupClass = loadClass("com.obnonor.client.component.NPopup") :
				npopupClass, "popup"));
		else
			super.attributeSet(evt);
	}

	/**
	 * Background conversion goes through this protected method, so a subclass can replace it.
	 */
	protected Object loadPattern(String value) throws AttributeConversionException
	{
		// The session must be a ClientSessionImpl or the cast throws ClassCastException.
		ClientSessionImpl session = (ClientSessionImpl)getSession();
		return XalAttributeConverter.toBackgroundColor(value,session);
	}

	public void onAttributeRemoved(AttributeChangeEvent evt)
	{
		String name = evt.getName();
		NTableCrossSection tableCrossSection =
			getTableCrossSection();
		// foreground
		if (name == FOREGROUND)
			tableCrossSection.setForeground(null);
		// background
		else if (name == BACKGROUND)
			tableCrossSection.setBackgroundPattern(null);
		else if (name == FONT_NAME)
			tableCrossSection.setFontName(null);
		// font-size
		else if (name == FONT_SIZE)
			tableCrossSection.setFontSize(-1);
		// font-weight
		else if (name == FONT_WEIGHT)
			tableCrossSection.setFontBold(-1);
		// font-style
		else if (name == FONT_STYLE)
			tableCrossSection.setFontItalic(-1);
		// text-decoration
		else if (name == TEXT_DECORATION)
			tableCrossSection.setTextDecoration(-1);
		else if (name == SELECTED)
			tableCrossSection.setSelected(false, true);
		else if (name == TOOLTIP)
		{
			// Both tooltip forms are cleared, because the removed value may have set either one.
			tableCrossSection.setTooltipText(null);
			tableCrossSection.setTooltipPopup(null);
		}
		else if (name == POPUP)
			tableCrossSection.setContextPopup(null);
		else
			super.onAttributeRemoved(evt);
	}

	public String[] getUrlAttributeNames()
	{
		return XalTokens.IMG_TAG_NAMES;
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError, so callers face an Error rather than a
	 * checked exception.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
