/*
 * Describes one piece of a laid-out line that comes from a single text run, holding its font
 * metrics, its pixel width and two index pairs: absolute positions across all lines and positions
 * inside the run's own text. The text getters slice the run's text between the run indexes,
 * masking it with asterisks when the run's style is a password. They translate an absolute index
 * into a run index by its offset from the start index. The width getters measure those slices with
 * the style's font metrics, and image runs skip measuring.
 */
package com.obnonor.client.richtext;

import java.awt.FontMetrics;
import java.awt.Graphics;

public class TextLineRunInfo {

    int _ascent;
    int _descent;
    int _leading;
    int _width;
    int _height;

    /**
     * Start and end are absolute positions across all lines, while the run indexes point into the
     * run's text; all four stay -1 until set.
     */
    int _startIndex;
    int _endIndex;
    int _startRunIndex;
    int _endRunIndex;

    TextRun _textRun;
    boolean _hasNewLine;



    public TextLineRunInfo() {
        _textRun = null;
        _ascent = 0;
        _descent = 0;
        _width = 0;
        _height = 0;
        _startIndex = -1;
        _endIndex = -1;
        _startRunIndex = -1;
        _endRunIndex = -1;
    }

    public void setTextRun(TextRun tr) {
        _textRun = tr;
    }

    public TextRun getTextRun() {
        return _textRun;
    }

    public String getText() {
        String text = getTextFromRun();
        if (null != text) {
            text = text.substring(_startRunIndex, _endRunIndex);
        }
        return text;
    }

    /**
     * Returns the part of this piece before an absolute index; for example, with start index 10,
     * start run index 4 and index 13, the offset is 3 and the result is run text from 4 to 7.
     */
    public String getStartText(int index) {
        String text = getTextFromRun();
        if (null != text) {
            // the index parameter is the absolute index within all lines.
            // convert the absolute index to an index within the run text.
            int offset = index - _startIndex;
            index = _startRunIndex + offset;
            text = text.substring(_startRunIndex, index);
        }
        return text;
    }
    
    /**
     * Uses the same mapping as getStartText but returns the text from the mapped index up to the
     * end run index, the part after the given position.
     */
    public String getEndText(int index) {
        String text = getTextFromRun();
        if (null != text) {
            // the index parameter is the absolute index within all lines.
            // convert the absolute index to an index within the run text.
            int offset = index - _startIndex;
            index = _startRunIndex + offset;
            text = text.substring(index, _endRunIndex);
        }
        return text;
    }

    protected boolean isPassword() {
        boolean bPassword = false;
        TextStyle textStyle = getTextStyle();
        if (null != textStyle) {
            bPassword = textStyle.isPassword();
        }
        return bPassword;
    }

    /**
     * Needs a run to be set, since the run is used without a null check; the mask has the same
     * length as the text, so run indexes still line up with it.
     */
    protected String getTextFromRun() {
        String text = _textRun.getText();
        boolean isPassword = isPassword();
        if (isPassword) {
            int len = text.length();
            if (len > 0) {
                // mask every character of a password run
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    buf.append("*");
                }
                text = buf.toString();
            }
        }
        return text;
    }

    public void setStartRunIndex(int startIndex) {
        _startRunIndex = startIndex;
    }

    public int getStartRunIndex() {
        return _startRunIndex;
    }

    public void setEndRunIndex(int endIndex) {
        _endRunIndex = endIndex;
    }

    public int getEndRunIndex() {
        return _endRunIndex;
    }

    public void setStartIndex(int startIndex) {
        _startIndex = startIndex;
    }

    public int getStartIndex() {
        return _startIndex;
    }

    public void setEndIndex(int endIndex) {
        _endIndex = endIndex;
    }

    public int getEndIndex() {
        return _endIndex;
    }

    public int getIndexCount() {
        return (_endIndex - _startIndex);
    }
    /**
     * A trailing newline counts as one more index; run indexes 2 to 5 give 3, or 4 when the piece
     * ends in a newline.
     */
    public int getRunIndexCount() {
        int retCount = (_endRunIndex - _startRunIndex);
        if (_hasNewLine) {
            retCount++;
        }
        return retCount;
    }

    public void setHasNewLine(boolean newLine) {
        _hasNewLine = newLine;
    }

    public boolean hasNewLine() {
        return _hasNewLine;
    }

    public void setWidth(int width) {
        _width = width;
    }

    public int getWidth() {
        return _width;
    }

    public void setAscent(int ascent) {
        _ascent = ascent;
    }

    public int getAscent() {
        return _ascent;
    }

    public void setDescent(int descent) {
        _descent = descent;
    }

    public int getDescent() {
        return _descent;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public int getHeight() {
        return _height;
    }

    public boolean isUnderline() {
        boolean bReturn = false;
        if (null != _textRun) {
            bReturn = _textRun.isUnderline();
        }
        return bReturn;
    }

    public boolean isImage() {
        boolean bReturn = false;
        if (null != _textRun) {
            bReturn = _textRun.isImage();
        }
        return bReturn;
    }

    /**
     * An image run has no characters to measure, so no width lies before an index inside it.
     */
    public int getStartStringWidth(int index) {
        int width = 0;
        if (!_textRun.isImage()) {
            String strText = getStartText(index);
            width = calcStringWidth(strText);
        }
        return width;
    }

    /**
     * For an image the whole stored width counts as lying after the index, so the image acts as
     * one unit.
     */
    public int getEndStringWidth(int index) {
        int width = 0;
        if (!_textRun.isImage()) {
            String strText = getEndText(index);
            width = calcStringWidth(strText);
        } else {
            width = _width;
        }
        return width;
    }

    /**
     * Empty or null text gives 0 without asking for font metrics; other text needs a style.
     */
    public int calcStringWidth(String text) {
        int width = 0;
        if ((null != text) && (text.length() > 0)) {
            FontMetrics fm = getTextStyle().getFontMetrics();
            width = fm.stringWidth(text);
        }
        return width;
    }

    /**
     * Takes only the vertical metrics; the width is set on its own through setWidth.
     */
    public void setupFontMetrics(FontMetrics fm) {
        _ascent = fm.getAscent();
        _descent = fm.getDescent();
        _leading = fm.getLeading();
        _height = fm.getHeight();
    }

    public TextStyle getTextStyle() {
        TextStyle tsReturn = null;
        if (null != _textRun) {
            tsReturn = _textRun.getTextStyle();
        }
        return tsReturn;
    }

    /**
     * Passes the graphics context to the run and returns whatever the run reports.
     */
    public boolean setupGraphics(Graphics g) {
        return _textRun.setupGraphics(g);
    }


}
