/*
 * Holds one laid-out run of an HtmlNode's text: its positions in the overall text from origin to
 * limit, the matching slice of the node's own text starting at selectionStart, and its font
 * metrics. Text helpers turn an overall position into an index into the node's text by adding its
 * distance from origin to selectionStart, and width helpers measure the resulting pieces with the
 * node style's metrics.
 */
package unnamed;

import java.awt.FontMetrics;

/**
 * A laid-out piece of a node's text, with its selection range, width and font metrics.
 */
public class LayoutFragment {
	int ascent = 0;
	int descent = 0;
	int leading;
	int fixedWidth = 0;
	int lineHeight = 0;
	/**
	 * Origin and limit stay at -1 until set, so getSpan is 0 until then.
	 */
	int origin = -1;
	int limit = -1;
	int selectionStart = -1;
	int selectionEnd = -1;
	HtmlNode model = null;

	/**
	 * When true, getSelectionLength counts the end index as part of the range.
	 */
	boolean inclusiveEnd;

	public LayoutFragment() {
		super();
	}
	public void setModel(HtmlNode n) {
		this.model = n;
	}
	public HtmlNode getModel() {
		return this.model;
	}
	public String getSelectedText() {
		String txt = getDisplayText();
		if (txt != null) {
			// Both selection bounds must lie within the display text, or substring throws.
			txt = txt.substring(selectionStart, selectionEnd);
		}
		return txt;
	}
	public String getTextBefore(int targetPos) {
		String txt = getDisplayText();
		if (txt != null) {
			// E.g. origin 10, selectionStart 3, targetPos 12: span 2, off 5, so the text is
			// characters 3 to 4.
			int span = targetPos - origin;
			int off = selectionStart + span;
			txt = txt.substring(selectionStart, off);
		}
		return txt;
	}
	public String getTextAfter(int targetPos) {
		String txt = getDisplayText();
		if (txt != null) {
			int span = targetPos - origin;
			// Same mapping as getTextBefore, but runs to the end of the node's text rather than to
			// selectionEnd.
			txt = txt.substring(selectionStart + span);
		}
		return txt;
	}
	protected boolean isMaskEnabled() {
		boolean masked = false;
		TextStyle fonty = this.getFontHolder();
		if (fonty != null) {
			// A missing model or style leaves masking off.
			masked = fonty.isWrap();
		}
		return masked;
	}
	protected String getDisplayText() {
		String txt = model.getText();
		if (isMaskEnabled()) {
			int siz = txt.length();
			// Each character becomes '*', keeping the length so offsets still match; empty text is
			// returned unchanged.
			if (siz > 0) {
				StringBuffer masked = new StringBuffer();
				for (int h = 0; h < siz; h++) {
					masked.append('*');
				}
				txt = masked.toString();
			}
		}
		return txt;
	}
	/**
	 * @param selectionStart
	 */
	public void setSelectionStart(int selectionStart) {
		this.selectionStart = selectionStart;
	}
	public int getSelectionStart() {
		return this.selectionStart;
	}
	/**
	 * @param selectionEnd
	 */
	public void setSelectionEnd(int selectionEnd) {
		this.selectionEnd = selectionEnd;
	}
	/**
	 * @param startIndex
	 */
	public void setOrigin(int startIndex) {
		this.origin = startIndex;
	}
	public int getOrigin() {
		return this.origin;
	}
	/**
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getLimit() {
		return this.limit;
	}
	public int getSpan() {
		return limit - origin;
	}
	/**
	 * text length
	 */
	public int getSelectionLength() {
		// E.g. start 2, end 5 gives 3, or 4 with inclusiveEnd.
		int sp = this.selectionEnd - selectionStart;
		if(inclusiveEnd) sp++;
		return sp;
	}
	/**
	 * @param b
	 */
	public void setInclusiveEnd(boolean b) {inclusiveEnd = b;}
	/**
	 * @param fixedWidth The fixedWidth to set.
	 */
	public void setFixedWidth(int fixedWidth) {
		this.fixedWidth = fixedWidth;
	}
	/**
	 * @return  Returns the fixedWidth.
	 */
	public int getFixedWidth() {
		return fixedWidth;
	}
	/**
	 * @return  Returns the descent.
	 */
	public int getDescent() {
		return descent;
	}
	/**
	 * @param lineHeight The lineHeight to set.
	 */
	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}
	/**
	 * @return  Returns the lineHeight.
	 */
	public int getLineHeight() {
		return lineHeight;
	}
	public boolean isModelActive() {
		boolean active = false;
		if(model != null) {
			active = model.needsBox();
		}
		return active;
	}
	public boolean isHidden() {
		boolean hidden = false;
		if(model != null) {
			hidden = model.isImage();
		}
		return hidden;
	}
	public int getWidthBefore(int targetPos) {
		int wi = 0;
		// Images have no width before a position; after one they take fixedWidth.
		if(!model.isImage()) {
			wi = measureWidth(getTextBefore(targetPos));
		}
		return wi;
	}
	public int getWidthAfter(int targetPos) {
		int wi = 0;
		if(!model.isImage()) {
			wi = measureWidth(getTextAfter(targetPos));
		} else
			wi = fixedWidth;
		return wi;
	}
	public int measureWidth(String s) {
		int wi = 0;
		// Null or empty text measures 0 without reaching the style, so it needs no style then.
		if (s != null && s.length() > 0) {
			wi = getFontHolder().getFontMetrics2().stringWidth(s);
		}
		return wi;
	}
	public void setFontMetrics(FontMetrics fm) {
		ascent = fm.getAscent();
		descent = fm.getDescent();
		leading = fm.getLeading();
		// Overwrites any lineHeight set earlier with the metrics' full height.
		lineHeight = fm.getHeight();
	}
	public TextStyle getFontHolder() {
		TextStyle font = null;
		if (model != null) {
			font = model.getStyle();
		}
		return font;
	}
}
