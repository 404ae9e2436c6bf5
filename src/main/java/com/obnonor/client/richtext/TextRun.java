/*
 * Holds one styled piece of rich text and its markup tags as a node in a doubly linked list of
 * runs. The run's type is derived from its tag table, and that type decides how it serialises back
 * to markup in getFormattedText and how it is laid out in layoutRun. Layout walks the run's text
 * with the style's font metrics, wraps it at whitespace or hard newlines, and appends
 * TextLineRunInfo segments to a chain of TextLine objects, inserting new lines as needed. splitAt,
 * setupTextRun and updateStyle edit the run in place, keeping the neighbouring links and the link
 * type consistent.
 */
package com.obnonor.client.richtext;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class TextRun {
	private final int TYPE_UNDEFINED = 0;

	private final int TYPE_TEXT = 1;

	private final int TYPE_PARAGRAPH = 2;

	private final int TYPE_END_PARAGRAPH = 3;

	private final int TYPE_LINE_BREAK = 4;

	private final int TYPE_HORIZONTAL_RULE = 5;

	private final int TYPE_LINK = 6;

	private final int TYPE_IMAGE = 7;

	private final int TYPE_SINGLE_PARAGRAPH = 8;

	/**
	 * One of the TYPE_ constants: set from the tag table by setupType, or forced to TYPE_LINK by
	 * setupTextRun.
	 */
	int _type;

	String _text;

	TextStyle _textStyle;
	
	/**
	 * Maps each tag name to either a String, which is appended right after the tag name, or a
	 * nested Hashtable of attribute names to values.
	 */
	Hashtable _xmlTags;

	/**
	 * _prev and _next link runs into a doubly linked list; insertAfter and splitAt keep both
	 * directions in step.
	 */
	TextRun _prev;

	TextRun _next;

	String _command;

	String _tooltip;

	public TextRun() {
		_prev = null;
		_next = null;
		_text = null;
		_command = null;
		_tooltip = null;
		_textStyle = null;
		_type = TYPE_UNDEFINED;
	}
	
	public TextRun(String text) {
		this();
		
		_text = text;
	}

	/**
	 * The style is cloned and the tag table is deep-copied, so later edits to the caller's objects
	 * do not reach this run; ts and xmlTags must be non-null.
	 */
	public TextRun(Hashtable xmlTags, TextStyle ts, String text) {
		this(text);
		
		_textStyle = (TextStyle)ts.clone();		
		_xmlTags = copyHashtable(xmlTags);
		_type = setupType(xmlTags);
	}

	/**
	 * Keys are tested in a fixed priority order and the first match wins. For example, a table
	 * with both "p" and "link" yields TYPE_PARAGRAPH, and a table with none of the listed keys is
	 * plain text.
	 */
	protected int setupType(Hashtable xmlTags) {
		int type = TYPE_UNDEFINED;

		if( xmlTags.get("br") != null ) {
			type = TYPE_LINE_BREAK;
		}
		else if( xmlTags.get("p") != null ) {
			type = TYPE_PARAGRAPH;
		}
		else if( xmlTags.get("p/") != null ) {
			type = TYPE_SINGLE_PARAGRAPH;
		}
		else if( xmlTags.get("\\p") != null ) {
			type = TYPE_END_PARAGRAPH;
		}
		else if( xmlTags.get("img") != null ) {
			type = TYPE_IMAGE;
		}
		else if( xmlTags.get("hr") != null ) {
			type = TYPE_HORIZONTAL_RULE;
		}
		else if( xmlTags.get("link") != null ) {
			type = TYPE_LINK;
		}
		else {
			type = TYPE_TEXT;
		}

		return type;
	}

	/**
	 * Drops every reference, including both list links, but does not relink the neighbours. The
	 * caller must unlink the run first.
	 */
	public void cleanup() {
		_text = null;
		_textStyle = null;
		if( _xmlTags != null ) {
			_xmlTags.clear();
			_xmlTags = null;
		}
		_prev = null;
		_next = null;
	}

	public void setNext(TextRun tr) {
		_next = tr;
	}

	public TextRun getNext() {
		return _next;
	}

	public void setPrev(TextRun tr) {
		_prev = tr;
	}

	public TextRun getPrev() {
		return _prev;
	}

	public void setText(String strText) {
		_text = strText;
	}

	public String getText() {
		return getText(false);
	}
	
	/**
	 * The working text is the password-masked form that layout measures; the plain form is the
	 * stored string.
	 */
	public String getText(boolean bUseWorkingText) {
		String strReturn = null;
		if( bUseWorkingText ) {
			strReturn = getWorkingText();
		}
		else {
			strReturn = _text;
		}
		return strReturn;
	}

	public int getType() {
		return _type;
	}

	public boolean isImage() {
		return (_type == TYPE_IMAGE);
	}
	
	public boolean isLink() {
		return (_type == TYPE_LINK);
	}

	/**
	 * Rich output wraps the raw _text, not the masked working text, in markup.
	 */
	public String getDomText(boolean bRichText) {
		String strReturn = null;

		if( bRichText ) {
			strReturn = getFormattedText(_text);
		}
		else {
			strReturn = getPlainText();
		}
		
		return strReturn;
	}

	public String getPlainText() {
		return _text;
	}
	
	/**
	 * Structural types emit only their own tag and ignore workText. Image and undefined runs
	 * produce an empty string.
	 */
	public String getFormattedText(String workText) {
		StringBuffer sb = new StringBuffer();
		
		switch(_type) {
			case TYPE_LINE_BREAK: {
				sb.append("<br");
				String value = (String)_xmlTags.get("br");
				if( (value != null) && (value.length() > 0) ) {
					sb.append(value);
				}
				sb.append("/>");
				break;
			}
			case TYPE_PARAGRAPH: {
				sb.append("<p");
				String value = (String)_xmlTags.get("p");
				if( (value != null) && (value.length() > 0) ) {
					sb.append(value);
				}
				sb.append(">");
				break;
			}
			case TYPE_SINGLE_PARAGRAPH: {
				sb.append("<p");
				String value = (String)_xmlTags.get("p");
				if( (value != null) && (value.length() > 0) ) {
					sb.append(value);
				}
				sb.append("/>");
				break;
			}
			case TYPE_END_PARAGRAPH: {
				sb.append("</p>");
				break;
			}
			case TYPE_HORIZONTAL_RULE: {
				sb.append("<hr/>");
				break;
			}
			case TYPE_TEXT:
			case TYPE_LINK: {
				getDomTextFromText(sb, workText);
				break;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Start tags are written in the Hashtable's enumeration order, which is unspecified. Each tag
	 * is pushed on a stack so the closing tags come out in the exact reverse order and nest
	 * correctly. For example, a run with tag "b" and text "a\nx<y" becomes "<b>a<br/>x&lt;y</b>".
	 */
	protected void getDomTextFromText(StringBuffer sb, String workText) {
		// Start Tags (outer to inner)
		Stack tagStack = new Stack();
		Enumeration tags = _xmlTags.keys();
		if( tags != null && tags.hasMoreElements() ) {			
			String strTag = null;
			Object objValue = null;
			while( tags.hasMoreElements() ) {				
				strTag = (String)tags.nextElement();
				tagStack.push(strTag);
				sb.append("<");
				sb.append(strTag);
				
				objValue = _xmlTags.get(strTag);
				if( objValue instanceof String ) {
					String strValue = (String)objValue;
					// A String value equal to the tag name is treated as a bare marker and not
					// repeated after the tag name.
					if( strValue.length() > 0 && !strValue.equals(strTag) ) {
						sb.append(strValue);
					}
				}
				else if( objValue instanceof Hashtable ) {
					Hashtable htAttr = (Hashtable)objValue;
					Enumeration attrs = htAttr.keys();
					if( attrs != null && attrs.hasMoreElements() ) {
						String strAttribute = null;
						String strValue = null;
						while( attrs.hasMoreElements() ) {
							strAttribute = (String)attrs.nextElement();
							strValue = (String)htAttr.get(strAttribute);
							// Attributes with null or empty values are left out entirely.
							if( strValue != null && strValue.length() > 0 ) {
								sb.append(" ");
								sb.append(strAttribute);
								sb.append(" = \"");
								sb.append(strValue);
								sb.append("\"");
							}
						}
					}
				}
				
				sb.append(">");
			}
		}
		
		// Text (with line breaks)
		int length = 0;
		// Each newline is replaced by a <br/> element, and the text on each side of it is escaped
		// separately.
		int index = workText.indexOf('\n');
		while( index != -1 ) {
			sb.append(escapeText(workText.substring(0, index)));
			sb.append("<br/>");
			length = workText.length();
			if( index < length ) {
				workText = workText.substring(index + 1); // don't reuse newline char
				index = workText.indexOf('\n');
			}
			else {
				index = -1;
			}
		}
		sb.append(escapeText(workText));

		// End Tags (inner to outer)
		String strTag = null;
		int stackSize = tagStack.size();
		for( int i=0;i<stackSize;i++ ) {
			strTag = (String)tagStack.pop();
			if( strTag != null ) {
				sb.append("</");
				sb.append(strTag);
				sb.append(">");
			}
		}
	}
	
	/**
	 * Only &, < and > are replaced, so "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private String escapeText(String text) {
		StringBuffer out = new StringBuffer();
		for( int i=0;i<text.length();i++ ) {
			char c = text.charAt(i);
			if( c == '&' ) {
				out.append("&amp;");
			}
			else if( c == '<' ) {
				out.append("&lt;");
			}
			else if( c == '>' ) {
				out.append("&gt;");
			}
			else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * These five types each end the current TextLine. Text, link, image and undefined runs
	 * continue the line.
	 */
	public boolean forcesNewLine() {
		boolean bReturn = false;

		switch( _type ) {	
			case TYPE_PARAGRAPH:
			case TYPE_END_PARAGRAPH:
			case TYPE_SINGLE_PARAGRAPH:
			case TYPE_LINE_BREAK:
			case TYPE_HORIZONTAL_RULE: {
				bReturn = true;
				break;
			}
		}

		return bReturn;
	}

	/**
	 * A non-null command makes the run a link whatever type the tags gave. A null command still
	 * overwrites both fields but leaves the type alone.
	 */
	public void setupTextRun(String strCommand, String strTooltip) {
		_command = strCommand;
		_tooltip = strTooltip;
		if( _command != null ) {
			// Statically reset type to be link, even if previously
			// set (as run may be added to a link after being a plain text)
			_type = TYPE_LINK;
		}
	}

	public String getCommand() {
		return _command;
	}

	public String getTooltipText() {
		return _tooltip;
	}

	/**
	 * Splices tr between this run and its current successor. This run must already have a
	 * successor, because its setPrev is called without a null check.
	 */
	public void insertAfter(TextRun tr) {
		TextRun trNext = getNext();

		trNext.setPrev(tr);
		tr.setNext(trNext);
		tr.setPrev(this);
		setNext(tr);
	}

	public TextStyle getTextStyle() {
		return _textStyle;
	}
	
	protected Hashtable getAttributes() {
		return _xmlTags;
	}
	
	/**
	 * Returns a deep copy, unlike getAttributes, which hands out the live table.
	 */
	protected Hashtable getXmlTags() {
		return copyHashtable(_xmlTags);
	}
	
	/**
	 * Only nested Hashtable values are copied recursively; other values are shared with the
	 * source. A null source yields an empty table.
	 */
	protected Hashtable copyHashtable(Hashtable tableToCopy) {
		Hashtable htReturn  = new Hashtable();
		
		if( tableToCopy != null ) {
			Object key = null;
			Object value = null;
			Enumeration keysEnum = tableToCopy.keys();
			
			while( keysEnum.hasMoreElements() ) {
				key = keysEnum.nextElement();
				value = tableToCopy.get(key);
				if( value instanceof Hashtable ) {
					value = copyHashtable((Hashtable)value);
				}
				htReturn.put(key, value);
			}
			
			return htReturn;		
		}
		
		return htReturn;
	}

	public boolean canModifyText() {
		boolean bReturn = false;
		if( _type == TYPE_TEXT || _type == TYPE_LINK ) {
			bReturn = true;
		}
		return bReturn;
	}

	/**
	 * Two runs match when their tag tables are equal by Hashtable.equals, including nested
	 * attribute tables. If either table is null the result is false.
	 */
	public boolean compareRuns(TextRun textRun) {
		boolean bReturn = false;
		Hashtable compareTable = textRun.getAttributes();		
		if( compareTable != null && _xmlTags != null ) {
			bReturn = _xmlTags.equals(compareTable);
		}
		return bReturn;
	}

	/**
	 * Receives the line being filled and returns the line that the next run should continue on.
	 * Image and undefined runs return currTextLine unchanged.
	 */
	public TextLine layoutRun(int maxWidth, TextLine currTextLine, boolean bAutoWrap) {
		switch( _type ) {
			case TYPE_TEXT:
			case TYPE_LINK: {
				currTextLine = layoutTextRun(maxWidth, currTextLine, bAutoWrap);
				break;
			}
			case TYPE_PARAGRAPH:
			case TYPE_SINGLE_PARAGRAPH: {
				currTextLine = layoutParagraph(maxWidth, currTextLine);
				break;
			}
			case TYPE_END_PARAGRAPH: {
				currTextLine = layoutEndParagraph(maxWidth, currTextLine);
				break;
			}
			case TYPE_LINE_BREAK: {
				currTextLine = layoutLineBreak(maxWidth, currTextLine);
				break;
			}
			case TYPE_HORIZONTAL_RULE: {
				currTextLine = layoutHorizontalRule(maxWidth, currTextLine);
				break;
			}
		}
		return currTextLine;
	}
	
	/**
	 * Returns whether the caller should underline: always for links and horizontal rules,
	 * otherwise only when the style says so.
	 */
	public boolean setupGraphics(Graphics g) {
		boolean styleUnderline = isUnderline();

		// Don't set color and Font on last eol run (invalid)
		TextStyle currStyle = getTextStyle();
		if( currStyle != null ) {
			currStyle.setupGraphics(g);
			styleUnderline |= currStyle.isUnderline();
		}
		
		return styleUnderline;
	}
	
	public boolean isUnderline() {
		return ((_type == TYPE_HORIZONTAL_RULE) || (_type == TYPE_LINK));
	}
	
	public TextLine layoutImageRun(int maxWidth, TextLine currTextLine) {
		return currTextLine;
	}
	
	/**
	 * If the break is the only thing on its line, a zero-width marker run is added so the empty
	 * line still gets height from the font metrics. The index follows the previous line's last
	 * index, plus one when that index is above zero. The current line must have a previous line in
	 * that case.
	 */
	public TextLine layoutLineBreak(int maxWidth, TextLine currTextLine) {
		int numRunsOnLine = 0;
		numRunsOnLine = currTextLine.getNumberOfRuns();
		if( numRunsOnLine == 0 ) {
			// Create a zero-width run for metrics
			int lastIndex = currTextLine.getPrev().getLastIndex();
			if( lastIndex > 0 ) {
				lastIndex++;
			}
			FontMetrics fm = _textStyle.getFontMetrics();		
			TextLineRunInfo tlri = new TextLineRunInfo();
			tlri.setTextRun(this);					
			tlri.setStartIndex(lastIndex);
			tlri.setEndIndex(lastIndex);
			tlri.setStartRunIndex(0);
			tlri.setEndRunIndex(0);
			tlri.setWidth(0);
			tlri.setupFontMetrics(fm);
			tlri.setHasNewLine(true);
			currTextLine.addTextRun(tlri);
		}

		// Setup TextLine with new line break forced; return new TextLine
		TextLine newLine = new TextLine();
		currTextLine.insertAfter(newLine);
		
		return newLine;
	}
	
	/**
	 * The rule gets a line to itself. If the current line already holds runs, a fresh line is
	 * started, the full-width marker is placed on it, and another new line is returned for the
	 * content that follows.
	 */
	public TextLine layoutHorizontalRule(int maxWidth, TextLine currTextLine) {
		int lastIndex = 0;

		// Try to flush current TextLine if we aren't at the start...
		int numRunsOnLine = 0;
		numRunsOnLine = currTextLine.getNumberOfRuns();
		if( numRunsOnLine > 0 ) {
			// Create and insert new TextLine after current TextLine
			lastIndex = currTextLine.getLastIndex();
			TextLine newLine = new TextLine();
			currTextLine.insertAfter(newLine);
			currTextLine = newLine;
		}
		else {
			lastIndex = currTextLine.getPrev().getLastIndex();
		}
		
		if( lastIndex > 0 ) {
			lastIndex++;
		}		
		FontMetrics fm = _textStyle.getFontMetrics();		
		
		TextLineRunInfo tlri = new TextLineRunInfo();
		tlri.setTextRun(this);					
		tlri.setStartIndex(lastIndex);
		tlri.setEndIndex(lastIndex);
		tlri.setStartRunIndex(0);
		tlri.setEndRunIndex(0);
		tlri.setWidth(maxWidth);
		tlri.setupFontMetrics(fm);
		tlri.setHasNewLine(true);
		currTextLine.addTextRun(tlri);

		// Setup TextLine with new line break forced; return new TextLine
		TextLine newLine = new TextLine();
		currTextLine.insertAfter(newLine);
		
		return newLine;
	}
	
	/**
	 * This uses the same steps as the horizontal rule: a paragraph start is put on its own line as
	 * a full-width, zero-length marker, so the following text begins on a new line.
	 */
	public TextLine layoutParagraph(int maxWidth, TextLine currTextLine) {
		int lastIndex = 0;

		// Try to flush current TextLine if we aren't at the start...
		int numRunsOnLine = 0;
		numRunsOnLine = currTextLine.getNumberOfRuns();
		if( numRunsOnLine > 0 ) {
			// Create and insert new TextLine after current TextLine
			lastIndex = currTextLine.getLastIndex();
			TextLine newLine = new TextLine();
			currTextLine.insertAfter(newLine);
			currTextLine = newLine;
		}
		else {
			lastIndex = currTextLine.getPrev().getLastIndex();
		}
		
		if( lastIndex > 0 ) {
			lastIndex++;
		}		
		FontMetrics fm = _textStyle.getFontMetrics();		
		
		// Always create a run for metrics
		TextLineRunInfo tlri = new TextLineRunInfo();
		tlri.setTextRun(this);					
		tlri.setStartIndex(lastIndex);
		tlri.setEndIndex(lastIndex);
		tlri.setStartRunIndex(0);
		tlri.setEndRunIndex(0);
		tlri.setWidth(maxWidth);
		tlri.setupFontMetrics(fm);
		tlri.setHasNewLine(true);
		currTextLine.addTextRun(tlri);

		// Setup TextLine with new line break forced; return new TextLine
		TextLine newLine = new TextLine();
		currTextLine.insertAfter(newLine);
		
		return newLine;
	}
		
	/**
	 * Unlike the paragraph start, this always inserts a new line, even when the current one is
	 * empty. The result is one line that holds only the end marker, followed by a fresh line that
	 * is returned.
	 */
	public TextLine layoutEndParagraph(int maxWidth, TextLine currTextLine) {
		int lastIndex = 0;

		// Always try to flush current TextLine
		lastIndex = currTextLine.getLastIndex();
		if( lastIndex > 0 ) {
			lastIndex++;
		}

		// Create and insert new TextLine after current TextLine		
		TextLine newLine = new TextLine();
		currTextLine.insertAfter(newLine);
		currTextLine = newLine;
		
		// Create a run for metrics
		FontMetrics fm = _textStyle.getFontMetrics();		
		TextLineRunInfo tlri = new TextLineRunInfo();
		tlri.setTextRun(this);					
		tlri.setStartIndex(lastIndex);
		tlri.setEndIndex(lastIndex);
		tlri.setStartRunIndex(0);
		tlri.setEndRunIndex(0);
		tlri.setWidth(maxWidth);
		tlri.setupFontMetrics(fm);
		tlri.setHasNewLine(true);
		currTextLine.addTextRun(tlri);

		// Setup TextLine with new line break forced; return new TextLine
		newLine = new TextLine();
		currTextLine.insertAfter(newLine);
		
		return newLine;
	}
	
	/**
	 * For password styles every character becomes '*', so width is measured on the masked text;
	 * "abc" becomes "***". Empty text passes through unchanged. _textStyle must be non-null.
	 */
	protected String getWorkingText() {
		String text = _text;
		boolean isPassword = _textStyle.isPassword();
		if( isPassword ) {
			// Simulate password field
			int len = text.length();
			if( len > 0 ) {
				StringBuffer buf = new StringBuffer();
				for( int i=0;i<len;i++ ) {
					buf.append("*");
				}
				text = buf.toString();
				return text;
			}
		}
		return text;
	}
	
	/**
	 * length accumulates pixel width starting from the line's existing width, while count is the
	 * character position within this run. lastIndex is the absolute start index and lastRunIndex
	 * the run-relative start of the segment being built. Each segment closed inside the loop is
	 * added to its line, and the remainder after the loop becomes the final segment.
	 */
	public TextLine layoutTextRun(int maxWidth, TextLine currTextLine, boolean bAutoWrap) {
		int count = 0;
		int lastRunIndex = 0;
		int length = currTextLine.getWidth();
		int lastIndex = 0;

		int numRunsOnLine = 0;
		numRunsOnLine = currTextLine.getNumberOfRuns();
		if( numRunsOnLine > 0 ) {
			lastIndex = currTextLine.getLastIndex();
		}
		else {
			lastIndex = currTextLine.getPrev().getLastIndex();
		}
		
		// Increment in case we just had a paragraph and its zero-width marker
		if( getPrev().forcesNewLine() ) {
			lastIndex++;
		}

		int lastWhiteSpace = -1;
		int whiteSpaceWidth = 0;
		
		String strWorkingText = getWorkingText();
		FontMetrics fm = _textStyle.getFontMetrics();		
		if( strWorkingText != null && strWorkingText.length() > 0 ) {
			// Setup text / font run info...		
			StringCharacterIterator iter = new StringCharacterIterator(strWorkingText);
			int currCharWidth = 0;
			boolean inWhiteSpace = false;
			for(char c = iter.first();c != CharacterIterator.DONE;c = iter.next()) {
				currCharWidth = fm.charWidth(c);
				length += currCharWidth;
				count++;
				
				// TODO Some platforms don't add in widths of whitespace chars;
				// should we let them or pad them?
				if( Character.isWhitespace(c) ) {
					inWhiteSpace = true;
					lastWhiteSpace = count;
					whiteSpaceWidth = length;
				}
				else {
					inWhiteSpace = false;
				}
	
				// Evaluated as (bAutoWrap && length > maxWidth) || c == '\n', so a newline breaks
				// the line even when wrapping is off.
				if( bAutoWrap && length > maxWidth || c == '\n' ) {
					// Split text on white space
					TextLineRunInfo tlri = new TextLineRunInfo();
					tlri.setTextRun(this);	
					tlri.setupFontMetrics(fm);					
					tlri.setStartIndex(lastIndex);
					tlri.setStartRunIndex(lastRunIndex);
					
					if( c != '\n' ) {
						if( !inWhiteSpace ) {
							// Example: maxWidth 10, every character 2 pixels wide, text "ab cdef"
							// on an empty line starting at index 0. At 'e', length is 12 and the
							// last whitespace was count 3, so the segment ends at run index 3 with
							// width 6. length then becomes 6, lastIndex 4 and lastRunIndex 3, and
							// 'e' and later characters continue on the new line.
							if( lastWhiteSpace != -1 ) {
								int newRunIndex = lastWhiteSpace;
								int offset = newRunIndex - lastRunIndex;								
								int newIndex = lastIndex + offset;
								tlri.setEndIndex(newIndex);
								tlri.setEndRunIndex(newRunIndex);
								tlri.setWidth(whiteSpaceWidth - currTextLine.getWidth());
								length -= whiteSpaceWidth;
								lastIndex = newIndex + 1;
								lastRunIndex = lastWhiteSpace;
							}
							else {
								// If we aren't on a new line, create one
								// try again and insert on worst case (i.e. create huge word...)
								if( numRunsOnLine != 0 ) {
									numRunsOnLine = 0;
									lastIndex++;
									length -= currTextLine.getWidth(); 
									TextLine newLine = new TextLine();
									currTextLine.insertAfter(newLine);
									currTextLine = newLine;
									continue;
								}
								else {
									// Need more detail than simple jump to lastWhiteSpace
									// Assume prev char (-1) is on last line and 
									// set limits inclusively to get the current char
									int newRunIndex = count-1;
									int offset = newRunIndex - lastRunIndex;								
									int newIndex = lastIndex + offset;
									tlri.setEndIndex(newIndex);
									tlri.setEndRunIndex(newRunIndex);
									tlri.setWidth(length - currCharWidth - currTextLine.getWidth());
									length = currCharWidth;
									lastIndex = newIndex + 1;
									lastRunIndex = newRunIndex;					
								}
							}
						}
						else {
							// Assume prev char (-1) is on last line and 
							// set limits inclusively to get the current char
							int newRunIndex = count-1;
							int offset = newRunIndex - lastRunIndex;								
							int newIndex = lastIndex + offset;
							tlri.setEndIndex(newIndex);
							tlri.setEndRunIndex(newRunIndex);
							tlri.setWidth(length - currCharWidth - currTextLine.getWidth());
							length = currCharWidth;
							lastIndex = newIndex + 1;
							lastRunIndex = newRunIndex;					
						}
					}
					// Cheat by setting the end index one char back
					// for carriage return, and one extra so we don't
					// re-break on the newline char
					else {
						// Assume prev char (-1) is on last line and 
						// set limits inclusively to get the current char
						int newRunIndex = count-1;
						int offset = newRunIndex - lastRunIndex;								
						int newIndex = lastIndex + offset;
						tlri.setHasNewLine(true);
						tlri.setEndIndex(newIndex);
						tlri.setEndRunIndex(newRunIndex);
						int calcWidth = length - currCharWidth - currTextLine.getWidth();
						tlri.setWidth(calcWidth);
						length = 0;
						lastIndex = newIndex + 1;
						// lastRunIndex skips past the newline so the next segment does not begin
						// with it. length resets to 0 because the newline's own width is excluded
						// from both lines.
						lastRunIndex = count;					
					}
						
					currTextLine.addTextRun(tlri);
					
					// Reset white space info for next line
					lastWhiteSpace = -1;					
					whiteSpaceWidth = 0;
					
					// Setup new TextLine...
					numRunsOnLine = 0;
					TextLine newLine = new TextLine();
					currTextLine.insertAfter(newLine);
					currTextLine = newLine;
				}
			}
		}
		
		// Emits the text after the last break, or the whole run if there was no break. This
		// segment is zero-length when a newline was the final character.
		if( lastRunIndex <= count ) {
			int newRunIndex = count;
			int offset = newRunIndex - lastRunIndex;	
			int newIndex = lastIndex + offset;								
			
			// Set last run
			TextLineRunInfo tlri = new TextLineRunInfo();
			tlri.setTextRun(this);					
			tlri.setStartIndex(lastIndex);
			tlri.setStartRunIndex(lastRunIndex);
			tlri.setEndIndex(newIndex);
			tlri.setEndRunIndex(newRunIndex);
			
			tlri.setWidth(length - currTextLine.getWidth());
			
			tlri.setupFontMetrics(fm);

			currTextLine.addTextRun(tlri);
		}

		return currTextLine;
	}

	public void paint(Graphics g, int x, int y) {
	}

	/**
	 * Example: "hello" split at 2 leaves "he" here and inserts a new run "llo" right after it,
	 * with copied tags, a cloned style and the same command and tooltip. Nothing happens when the
	 * index equals the text length. The constructor re-derives the type from the tags, and
	 * setupTextRun turns the new run back into a link if there is a command.
	 */
	public void splitAt(int absoluteIndex) {
		String strText = "";
		
		// Remove right half of text into new run
		if( _text != null ) {	
			strText = _text.substring(absoluteIndex);
			if( strText != null && strText.length() > 0 ) {		
				_text = _text.substring(0, absoluteIndex);
				
				Hashtable xmlTags = getXmlTags();
				TextStyle tsClone = (TextStyle)_textStyle.clone();
				TextRun newRun = new TextRun(xmlTags, tsClone, strText);
				newRun.setupTextRun(_command, _tooltip);
				
				insertAfter(newRun);
			}
		}
	}
	
	/**
	 * The returned table, if any, supplies the new command under "onCommand" and the new tooltip
	 * under "tooltip". setupTextRun then applies them, which may turn this run into a link.
	 */
	public void updateStyle(String styleSpec) {
		// Work on a private copy of the style
		_textStyle = (TextStyle)_textStyle.clone();
		Hashtable commands = _textStyle.styleSpecToChangeSpecs(styleSpec, _xmlTags, _command, _tooltip);
		if( commands != null ) {
			String strCommand = (String)commands.get("onCommand");
			String strTooltip = (String)commands.get("tooltip");
			setupTextRun(strCommand, strTooltip);
		}
	}
}
