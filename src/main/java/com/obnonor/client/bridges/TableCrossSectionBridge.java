/*
 * Maps the style, selection, tooltip and popup attributes of a row or column element onto an
 * NTableCrossSection peer, and clears each setting again when its attribute is removed. init
 * creates the peer through a subclass hook and applies the initial attributes and children. Only
 * then does it register itself as handler for the peer, which is what lets TableBridge map rows
 * and columns back to element ids. unload calls super.unload first, then removes the listener and
 * that registration.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.treetable.NTableCrossSection;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.StylesheetAwareTagImpl;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TableCrossSectionBridge extends StylesheetAwareTagImpl implements XmlTokens, PropertyChangeListener
{
	protected NTableCrossSection getTableCrossSection()
	{
		return (NTableCrossSection)getPeer();
	}


	/**
	 * Stores the peer and subscribes this bridge to its property changes; unload removes the same
	 * listener.
	 */
	protected void setTableCrossSection(NTableCrossSection crossSection)
	{
		setPeer(crossSection);

		getTableCrossSection().add11PropertyChangeListener(this);
	}


	/**
	 * Must be overridden to create the peer, because init parses attributes right after this call
	 * and attributeSet dereferences the peer.
	 */
	protected void createTableCrossSection()
	{
		// subclasses should call setTableCrossSection with the created cross section
	}


	public void init()
	{
		createTableCrossSection();

		parseInitialAttributes(getElement());
		parseInitialChildren(getElement());

		// Registered after parsing, so getHandlerForPeer cannot find the peer while its initial
		// attributes are still being applied.
		getUiContentHandler().setHandlerForPeer(getTableCrossSection(), this);

		super.init();
	}


	public void unload()
	{
		super.unload();

		getTableCrossSection().remove11PropertyChangeListener(this);
		getUiContentHandler().removeHandlerForPeer(getTableCrossSection());
	}


	/**
	 * Receives the peer's property changes but takes no action on them.
	 */
	public void propertyChange(PropertyChangeEvent e) {
	}

	/**
	 * Attribute names are compared by reference against the XmlTokens constants; unmatched names
	 * fall through to super.
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();

		NTableCrossSection crossSection = getTableCrossSection();

		// font style flags: 1 = on, 0 = off
		if(attributeName == FOREGROUND) {
			crossSection.setForeground(AttributeConverter.toColor(attributeValue));
		} else if(attributeName == BACKGROUND) {
			crossSection.setBackgroundPattern(AttributeConverter.toPattern(attributeValue,getSession()));
		} else if(attributeName == FONT_NAME) {
			crossSection.setFontName(attributeValue);
		} else if(attributeName == FONT_SIZE) {
			crossSection.setFontSize(AttributeConverter.toInteger(attributeValue));
		} else if(attributeName == FONT_BOLD) {
			// Only an exact TRUE or FALSE changes the flag; any other value leaves the current
			// setting as it is.
			if(attributeValue.equals(TRUE))
				crossSection.setFontBold(1);
			else if(attributeValue.equals(FALSE))
				crossSection.setFontBold(0);
		} else if(attributeName == FONT_ITALIC) {
			if(attributeValue.equals(TRUE))
				crossSection.setFontItalic(1);
			else if(attributeValue.equals(FALSE))
				crossSection.setFontItalic(0);
		} else if(attributeName == FONT_UNDERLINE) {
			if(attributeValue.equals(TRUE))
				crossSection.setFontUnderline(1);
			else if(attributeValue.equals(FALSE))
				crossSection.setFontUnderline(0);
		} else if(attributeName == SELECTED) {
			crossSection.setSelected(AttributeConverter.toBoolean(attributeValue), true);
		} else if(attributeName == TOOLTIP) {
			// A value starting with "#", for example "#help", is resolved as a reference to an
			// NPopup shown as the tooltip; any other value, such as "Save", is shown as plain
			// tooltip text.
			if(attributeValue.startsWith("#")) {
				NPopup p = (NPopup)AttributeConverter.toComponent(attributeValue, getSession(), NPopup.class, "popup");
				crossSection.setTooltipPopup(p);
			} else {
				crossSection.setTooltipText(attributeValue);
			}
		} else if(attributeName == POPUP) {
			NPopup p = (NPopup)AttributeConverter.toComponent(attributeValue, getSession(), NPopup.class, "popup");
			crossSection.setContextPopup(p);
		} else {
			super.attributeSet(e);
		}
	}

	public void onAttributeRemoved(AttributeChangeEvent e) {
		String attributeName = e.getName();

		NTableCrossSection crossSection = getTableCrossSection();

		// -1 clears the font setting
		if(attributeName == FOREGROUND) {
			crossSection.setForeground(null);
		} else if(attributeName == BACKGROUND) {
			crossSection.setBackgroundPattern(null);
		} else if(attributeName == FONT_NAME) {
			crossSection.setFontName(null);
		} else if(attributeName == FONT_SIZE) {
			crossSection.setFontSize(-1);
		} else if(attributeName == FONT_BOLD) {
			crossSection.setFontBold(-1);
		} else if(attributeName == FONT_ITALIC) {
			crossSection.setFontItalic(-1);
		} else if(attributeName == FONT_UNDERLINE) {
			crossSection.setFontUnderline(-1);
		} else if(attributeName == SELECTED) {
			// Removal calls the single-argument setSelected, unlike attributeSet, which passes
			// true as a second argument.
			crossSection.setSelected(false);
		} else if(attributeName == TOOLTIP) {
			// Both forms are cleared, since the removed value could have set either text or a
			// popup.
			crossSection.setTooltipText(null);
			crossSection.setTooltipPopup(null);
		} else if(attributeName == POPUP) {
			crossSection.setContextPopup(null);
		} else {
			super.onAttributeRemoved(e);
		}
	}
}
