package com.obnonor.client.richtext;

import com.obnonor.client.component.NRichLabel;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputContext;
import java.awt.im.InputMethodHighlight;
import java.awt.im.InputMethodRequests;
import java.lang.reflect.Field;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Class encapsulates the background tasks required to
 * run the input method support. When a rich
 * text labels set themselves up as the input focus
 * control, this class will attach as an InputMethod
 * requester to the input method editor which responds
 * to specific IME requests to obtain committed text,
 * caret position etc...
 */
public class ImeManager
	implements InputMethodRequests,InputMethodListener
{
	/**
	 * associateComponent sets these two together; both are null when no rich text control has
	 * focus.
	 */
	private RichTextControl _rtControl;
	private NRichLabel _component;

	/**
    * The attached root component is used to establish the IME
    * connection on application startup.
    */
	private Component _rootComponent;

	/**
	 * The listener stays on the root component until unregister() is called.
	 */
	public ImeManager(Component rootComponent)
	{
		_rootComponent = rootComponent;
		_rootComponent.addInputMethodListener(this);
	}

	public void unregister()
	{
		_rootComponent.removeInputMethodListener(this);
	}
	
	public void endComposition(NRichLabel l)
	{
		InputContext ic = l.getInputContext();
		if (ic != null) {
			ic.endComposition();
		}
	}

	/**
	 * A call back to verify that if the IME requests information on
	 * the coordinate attributes such as to put the inline edit box
	 * in the right place... then it returns the right information.
	 * 
	 * @param rtControl a rich text control instance that is about to get focus
	 * @param on true is rich text control gained focus, false if lost
	 * 
	 */
	public void associateComponent(RichTextControl rtControl,boolean on)
	{
		// Clearing first means losing focus, or a null control, leaves both references null.
		_component = null;
		if (!on) {
			_rtControl = null;
			return;
		}
		_rtControl = rtControl;
		if (_rtControl != null) {
			_component = _rtControl._container;
		}

		InputContext icon;
		// The locale and subsets are applied to the root component's input context, not to the
		// label's.
		if (null != _component && null != _rtControl && null != (icon = _rootComponent.getInputContext())) {
			Locale locale = _component.getInputLocale();
			if (null != locale) {
				icon.selectInputMethod(locale);
			}
			Character.Subset[] sets = (Character.Subset[]) _component.getInputCharsets();
			if (sets != null) {
				// An empty set means that there is no subset protection at all
				if (sets.length == 0) {
					sets = null;
				}
				icon.setCharacterSubsets(sets);
			}
		}
	}

	/**
	 * The input is comma-separated field names, e.g. "KANJI,BASIC_LATIN" gives two subsets.
	 * Unknown names, empty segments and names with spaces are dropped silently. Null input gives
	 * an empty array.
	 */
	public static Character.Subset[] parseInputCharsets(String input)
	{
		Vector v = new Vector(4);
		while (input != null) {
			String sub = input;
			int iof = input.indexOf(',');
			if (iof < 0) {
				input = null;
			}
			else {
				sub = input.substring(0, iof);
				input = input.substring(iof+1);
			}
			Field field = null;
			try {
				// InputSubset is searched first, so a name found there is never looked up in
				// UnicodeBlock.
				field = (inputSubsetClass == null ? (inputSubsetClass = classForName("java.awt.im.InputSubset")) : inputSubsetClass).getField(sub);
			}
			catch (Exception e) {
				// no error
			}
			if (field == null) {
				try {
					field = (unicodeBlockClass == null ? (unicodeBlockClass = classForName("java.lang.Character$UnicodeBlock")) : unicodeBlockClass).getField(sub);
				}
				catch (Exception e) {
					// no error
				}
			}
			if (field != null) {
				try {
					// The fields are static, so get(null) reads them without an instance.
					v.addElement(field.get(null));
				}
				catch (Exception e) {
					// no error
				}
			}
		}
		int size = v.size();
		Character.Subset[] ret = new Character.Subset[size];
		for (int i = 0; i < size; i++) {
			ret[i] = (Character.Subset) v.elementAt(i);
		}
		return ret;
	}

	/**
	 * localeName must not be null. "" gives the default locale. "ja_JP" splits into "ja" and "JP",
	 * and "en_US_x" gives country "US_x". A leading "_" is not split.
	 */
	public static Locale parseInputLocale(String localeName)
	{
		if (localeName.length() == 0) {
			return Locale.getDefault();
		}
		// Split a name in the form language_country
		int iof = localeName.indexOf('_');
		String country = "";
		if (iof > 0) {
			country = localeName.substring(iof+1);
			localeName = localeName.substring(0, iof);
		}
		try {
			return new Locale(localeName, country);
		}
		catch (Exception e) {
			// A null result makes associateComponent skip locale selection.
			return null;
		}
	}
	
	static Class inputSubsetClass;
	static Class unicodeBlockClass;

	private static AttributedCharacterIterator stringToCharIter(String text)
	{
		AttributedString as = new AttributedString(text);
		return as.getIterator();
	}

	/**
    * Called back to move the caret to the current position that the IME
    * has request. This may be at any position for any reasons

    * @param evt
    *             an InputMethodEvent that has caret and committed text info.
    */
	public void inputMethodTextChanged(InputMethodEvent evt)
	{
		// Event text indices cover the committed prefix and the uncommitted tail together.
		int commitInd = evt.getCommittedCharacterCount();

		if (_rtControl == null || !_rtControl._focused) {
			return;
		}

		String all = "";
		int endSel = -1;
		int begSel = -1;
		AttributedCharacterIterator ci = evt.getText();
		if (ci != null) {
			char[] cs = new char[ci.getEndIndex() - ci.getBeginIndex()];
			int i = 0;
			for (char c = ci.first(); c != CharacterIterator.DONE; c = ci.next()) {
				InputMethodHighlight highlight = (InputMethodHighlight) ci.getAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT);
				if (highlight != null && highlight.isSelected()) {
					// begSel is the first selected-highlight index. endSel is the first
					// non-selected index after it, e.g. a highlight pattern of n n S S n gives
					// begSel 2 and endSel 4.
					if (begSel < 0) {
						begSel = i;
					}
				}
				else {
					if (endSel < begSel) {
						endSel = i;
					}
				}
				cs[i++] = c;
			}
			all = new String(cs);
		}

		// commitInd must not exceed the text length.
		String uncommitted = all.substring(commitInd);

		// Insert the committed part of the text
		if (commitInd > 0) {
			_rtControl.insertCommittedText(all.substring(0, commitInd));
		}

		// Show the uncommitted part, or drop any left over
		if (uncommitted.length() > 0) {
			_rtControl.setUncommittedText(uncommitted);
			int curs = uncommitted.length();
			TextHitInfo caret = evt.getCaret();
			int iof;
			// This shifts both indices so they are relative to the uncommitted text, e.g. with
			// commitInd 2, begSel 3 and endSel 5 become 1 and 3.
			endSel -= commitInd;
			begSel -= commitInd;
			// A selection that runs to the end of the text has no endSel, so it ends at the
			// uncommitted length.
			if (begSel >= 0 && endSel < 0) {
				endSel = curs;
			}
			if (begSel >= 0 && endSel > begSel) {
				if (endSel != curs) {
					_rtControl.setUncommittedCursor(endSel);
				}
				_rtControl.endUncommittedSelection(begSel);
			}
			else if (caret != null && (iof = caret.getInsertionIndex()) != curs) {
				_rtControl.setUncommittedCursor(iof);
			}
		}
		else {
			// Nothing is left uncommitted, so any composition still shown is cleared.
			_rtControl.removeUncommitted(false);
		}

		_component.repaint();
	}

    /**
     * This callback just aliases to the inputMethodTextChanged
     * method call for processing.
     *
     * @param   evt
     *             an InputMethodEvent that has caret and committed text info.
     */
	public void caretPositionChanged(InputMethodEvent evt)
	{
		inputMethodTextChanged(evt);
	}

	/**
    * rich text cell editor can not send back location info at this time.
    * Unless some help is required, it would seem a much better place
    * to implement an editor plugin that uses java composer components per
    * cell
    *
    * returns null.
    */
	public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes)
	{
		return null;
	}

	/**
    * Returns the committed text of the focused rich text component
    * between the given indices.
    */
	public AttributedCharacterIterator getCommittedText(int beginIndex,int endIndex,AttributedCharacterIterator.Attribute[] attributes)
	{
		if (_rtControl == null) {
			return null;
		}
		return stringToCharIter(_rtControl.getFromTo(beginIndex,endIndex));
	}

	/**
    * returns the committed text count for the focused rich text component
    */
	public int getCommittedTextLength()
	{
		if (_rtControl == null) {
			return 0;
		}
		// Passing -1, -1 to getFromTo asks for the text whose length is reported here.
		return _rtControl.getFromTo(-1,-1).length();
	}

	/**
    * returns 0 index
    */
	public int getInsertPositionOffset()
	{
		return 0;
	}

	/**
    * rich text cell editor can not send back location info at this time.
    * Unless some help is required, it would seem a much better place
    * to implement an editor plugin that uses java composer components per
    * cell
    *
    * returns null
    */
	public TextHitInfo getLocationOffset(int x,int y)
	{
		return null;
	}

	/**
    * The input context will get applied to the rich text label, as a
    * result we need to forward on selection requests to the rich text
    * label for processing.
    *
    * @return   iterator over the currently selected text
    */
	public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes)
	{
		if (_rtControl == null) {
			return null;
		}
		return stringToCharIter(_rtControl.getSelectedText());
	}

	/**
    * Returns the screen area of the IME cursor in the label that is
    * currently in edit mode.
    * Used by the IME to position the candidate window properly.
    *
    * @return   bounding rectangle for the current edit session.
    */
	public Rectangle getTextLocation(TextHitInfo offset)
	{
		if (_rtControl == null) {
			return null;
		}

		int uncommittedOffset = -1;
		if (offset != null) {
			uncommittedOffset = offset.getInsertionIndex();
		}
		
		// -1 is passed when the IME gives no offset. The area is then moved from component to
		// screen coordinates.
		Rectangle rect = _rtControl.getImeCursorArea(uncommittedOffset);
		Point location = _component.getLocationOnScreen();
		rect.translate(location.x, location.y);

		return rect;
	}

	static Class classForName(String name)
	{
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
