package com.obnonor.client.richtext;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Vector;

/**
 * This class is one line of a RichTextControl. Lines are kept in a
 * doubly-linked list.
 */
public class TextLine {
    
    int _width = 0;
    int _height = 0;
    int _alignOffset = 0;
	Vector _textRunInfos;
	TextLine _next = null;
	TextLine _prev = null;

    /**
     * The default constructor of TextLine.
     */
    public TextLine() {
        _textRunInfos = new Vector();
	}

    /**
     * Clears the run infos of this line and unlinks it from its
     * neighbours in the doubly-linked list.
     */
    public void cleanup() {
    	// After cleanup, _textRunInfos is null. Every method except getNumberOfRuns and cleanup
    	// would then throw.
    	if (_textRunInfos != null) {
    		_textRunInfos.removeAllElements();
    		_textRunInfos = null;
    	}

    	_prev = null;
    	_next = null;
    	
    }

    /**
     * Returns the TextLine that precedes this one in the previous-and-next-linked
     * list of TextLines.
     *
     * @return The TextLine that immediately precedes this one; or null if this
     *         is the first line in the list.
     */
    public TextLine getPrev() {
    	return _prev;
    }

    /**
     * Sets the previous TextLine in this list.
     *
     * @param tl The new TextLine value that immediately precedes this one.
     */
    public void setPrev(TextLine tl) {
    	_prev = tl;
    }

    /**
     * Returns the TextLine that follows this one in the previous-and-next-linked
     * list of TextLines.
     *
     * @return The TextLine that immediately follows this one; or null if this
     *         is the last line in the list.
     */
    public TextLine getNext() {
    	return _next;
    }

    /**
     * Sets the next TextLine in this list.
     *
     * @param tl The new TextLine value that immediately follows this one.
     */
    public void setNext(TextLine tl) {
    	_next = tl;
    }

    /**
     * Inserts a new TextLine <i>after</i> this one in the doubly-linked
     * list.
     *
     * @param tl The TextLine to be inserted after this one.
     */
    public void insertAfter(TextLine tl) {
    	// The old successor must be relinked before this line's _next is overwritten, or it would
    	// be lost.
    	TextLine tlNext = getNext();
    	if (tlNext != null) {
    		tlNext.setPrev(tl);
    	}

    	tl.setNext(tlNext);
    	tl.setPrev(this);
    	
    	// A line that was already in a list must be unlinked first. This method does not remove it
    	// from its old neighbours.
    	setNext(tl);

    }

    /**
     * Returns the combined widths of the TextLineRunInfos in _textRunInfos.
     *
     * @return An int representation of the combined widths of the TextLineRunInfos in
     *         the _textRunInfos Vector.
     */
    public int getWidth() {
        return _width;
    }

    /**
     * Returns the <i>max</i> height of the TextLineRunInfos in the class'
     * Vector _textRunInfos.
     *
     * @return An int representation of the maximum height of a TextLineRunInfo
     *         instance in the _textRunInfos Vector.
     */
	  public int getHeight() {
    		return _height;
    }

    /**
     * Returns the line height, or 0 if the line holds no indexes.
     *
     * @return The height of the line's bounds.
     */
    public int getBoundsHeight() {
		int retHeight = 0;
		int lineCount = getLineCount();
		// A line with runs that cover no indexes reports a height of 0.
		if (lineCount > 0) {
    		retHeight = _height;
		}
		
		return retHeight;
    }

    /**
     * Returns the number of TextLineRunInfo elements in the private member
     * _textRunInfos.
     *
     * @return An int representing the number of TextLineRunInfo objects in
     *         _textRunInfos.
     */
    public int getNumberOfRuns() {
        
        int numRuns = 0;
        
        if (_textRunInfos != null) {
        	numRuns = _textRunInfos.size();
        }
        
        return numRuns;
        
    }

    /**
     * Returns the horizontal alignment offset of the starting text of the line.
     *
     * @return The int value in pixels of the horizontal starting position of the
     *         first text in a line, as it should be placed depending on the
     *         horizontal alignment.
     */
    public int getAlignOffset() {
        
        return _alignOffset;
        
    }

    /**
     * Adds a TextLineRunInfo (information about a TextRun, the container of a
     * piece of text or an image) to the _textRunInfos Vector.
     *
     * @param info The TextLineRunInfo being added to the Vector.
     */
    public void addTextRun(TextLineRunInfo info) {

    	// Insert the TextLineRunInfo into the Vector.
        _textRunInfos.addElement(info);
        
        // Update the height (if applicable) and width.
        int infoHeight = info.getHeight();
        // Height is the tallest run added so far. It only grows, since nothing here takes runs
        // away.
        if (infoHeight > _height) {
        	_height = infoHeight;
        }
        
        // Width is the running sum of the run widths. It relies on runs being added in order, left
        // to right.
        _width += info.getWidth();        
        
    }

    /**
     * Returns the TextRun (the container of a piece of text or an image) in
     * a member TextLineRunInfo of this class' Vector of TextLineRunInfos
     * _textRunInfos at the specified index of the vector.
     *
     * @param runInfoIndex The index of the member TextLineRunInfo to return
     *               the TextRun object from.
     * @return The TextRun requested from the Vector of TextLineRunInfos, or
     *         null if the index is out of range.
     */
    public TextRun getTextRun(int runInfoIndex) {
        
        TextRun trReturn = null;
        
        if (runInfoIndex >= 0 && runInfoIndex < _textRunInfos.size()) {
        
        	TextLineRunInfo runInfo = (TextLineRunInfo)_textRunInfos.elementAt(runInfoIndex);
        	if (runInfo != null) {
        		trReturn = runInfo.getTextRun();
        	}  	
        }
        
        return trReturn;
        
    }

    /**
     * Returns the sum of the index counts of all the TextLineRunInfos in
     * the Vector _textRunInfos.
     *
     * @return The total index count of the runs in this line.
     */
    public int getLineCount() {
        
        int currRunCount = 0;
        int count = 0;
        
        TextLineRunInfo currRunInfo = null;
        // For each TextLineRunInfo stored in _textRunInfos...
        int numRuns = _textRunInfos.size();
        for (int i=0; i<numRuns; i++) {
            // ... get the TextLineRunInfo.
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // Get the index count of the run info.
            currRunCount = currRunInfo.getIndexCount();
            
            // Update the total count.
            count += currRunCount;
            
        }
        
        return count;
        
    }

    /**
     * Returns a TextSelectInfo for the last position in this line.
     *
     * @return TextSelectInfo object for the last position in the line.
     */
    public TextSelectInfo getLastSelection() {
        
        int yPos = calcYPos();
        return getLastSelection(yPos);
        
    }

    /**
     * Returns a TextSelectInfo for the last position in this line pinned
     * to a specific Y position.
     *
     * @param yPos The Y position (inclusive) of the line.
     */
    public TextSelectInfo getLastSelection(int yPos) {
        
        int numRuns = _textRunInfos.size();
        int width = 0;
        
        TextLineRunInfo currRunInfo = null;
        int selectIndex = 0;
        
        // For each TextLineRunInfo in _textRunInfos...
        for (int i=0; i<numRuns; i++) {
            
            // ... get that TextLineRunInfo...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // ... add its width to the line's width...
            width += currRunInfo.getWidth();
            
            // ... and, if this is the last TextLineRunInfo, save its end index.
            if (i == numRuns-1) {
                selectIndex = currRunInfo.getEndIndex();                
            }
        }
        
        // The returned x is the full line width plus the alignment offset, which is the caret
        // position after the last character.
        width += _alignOffset;
        
        // Return the TextSelectInfo object.
        return new TextSelectInfo(this, numRuns-1, selectIndex, 
            width, yPos);
        
    }

    /**
     * Returns the TextLineRunInfo at the given index in the Vector of TextLineRunInfos.
     *
     * @return A TextLineRunInfo representing the run of text at the given index of the
     *         Vector _textRunInfos, or null if the index is out of range.
     */
    public TextLineRunInfo getTextRunInfo(int runInfoIndex) {
        
        TextLineRunInfo retInfo = null;
        int numRunInfos = _textRunInfos.size();
        
        if (runInfoIndex >= 0 && runInfoIndex < numRunInfos) {
            retInfo = (TextLineRunInfo)_textRunInfos.elementAt(runInfoIndex);
        }
        
        return retInfo;
        
    }

    /**
     * Returns the maximum descent value of the TextLineRunInfos. The
     * descent of a TextLineRunInfo is the part of the font's size that's
     * below the baseline of the text.
     *
     * @return The int value representing the maximum descent value of the
     *         TextLineRunInfo objects stored in _textRunInfos.
     */
    public int getMaxDescent() {
        
        int retDecent = 0;
        int decent = 0;
        
        // For each TextLineRunInfo stored in _textRunInfos...
        int numRuns = _textRunInfos.size();
        TextLineRunInfo currRunInfo = null;
        for (int i=0; i<numRuns; i++) {
            // ... get the respective TextLineRunInfo...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            // ... get the descent value for the run-text...
            decent = currRunInfo.getDescent();
            
            // ... and compare it to the value returned.
            retDecent = Math.max(retDecent, decent);
        }
            
        return retDecent;
        
    }

    /**
     * Returns a TextSelectInfo for the first position in this line.
     *
     * @return A TextSelectInfo object for the first position of the line.
     */
    public TextSelectInfo getFirstSelection() {
        
        int yPos = calcYPos();
        return getFirstSelection(yPos);
        
    }

    /**
     * Returns a TextSelectInfo for the first position in this line pinned
     * to a specific Y position.
     *
     * @return A TextSelectInfo object for the first position of the line, or
     *         null if the line has no runs.
     * @param yPos The Y position (inclusive) of the line.
     */
    public TextSelectInfo getFirstSelection(int yPos) {
        
        TextSelectInfo tsReturn = null;
        
        // Get the first TextLineRunInfo from Vector _textRunInfos.
        int size = _textRunInfos.size();
        if (size > 0) {
            
	        TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(0);
	        // Get the index of the character represented by the TextLineRunInfo.
	        if (currRunInfo != null) {
	        	int selectIndex = currRunInfo.getStartIndex();
	        	// Create a new TextSelectInfo object with the information obtained from
	        	// the TextLineRunInfo.
	        	tsReturn = new TextSelectInfo(this, 0, selectIndex, 
	            	_alignOffset, yPos);
	        }
        }
        
        return tsReturn;
        
    }

    /**
     * Returns whether the TextSelectInfo represents the first text selection
     * of the line; i.e., the very beginning of the line.
     *
     * @param selectInfo The current text selection.
     * @return Whether the TextSelectInfo represents the first text selection
     *         of the line; i.e., the very beginning of the line.
     */
    public boolean isLineStart(TextSelectInfo selectInfo) {
        
        boolean bReturn = false;
        
        // Get the TextRunInfo that the TextSelectInfo represents.
        int _runIndex = selectInfo.getRunInfoIndex();
        // Only a selection in the first run can be at the line start. The element lookup assumes
        // the line has at least one run.
        if (_runIndex == 0) {
            TextLineRunInfo _runInfo = (TextLineRunInfo)
                _textRunInfos.elementAt(_runIndex);
            // Get the actual text index of the first text in the beginning of the line.
            int curTextIndex = _runInfo.getStartIndex();
            
            // Check and see if the TextLineRunInfo's text index equals the index of the
            // current text selection.
            int _textIndex = selectInfo.getTextIndex();
            if (_textIndex == curTextIndex) {
                bReturn = true;
            }
        }
        
        return bReturn;
        
    }

    /**
     * Returns whether the TextSelectInfo represents the last text selection
     * of the line; i.e., the very end of the line.
     *
     * @param selectInfo The current text selection.
     * @return Whether the TextSelectInfo represents the very end of the text line.
     */
    public boolean isLineEnd(TextSelectInfo selectInfo) {
        
        boolean bReturn = false;
        
        // Get the TextRunInfo that the TextSelectInfo represents.
        int _runIndex = selectInfo.getRunInfoIndex();
        int numRunInfos = _textRunInfos.size();
        
        // On a line with no runs this compares against -1. A selection with run index -1 would
        // then throw on the element lookup.
        if (_runIndex == numRunInfos-1) {
            TextLineRunInfo _runInfo = (TextLineRunInfo)
                _textRunInfos.elementAt(_runIndex);
            // Get the actual text index of the last text in the end of the line.
            int curTextIndex = _runInfo.getEndIndex();
            
            // Check and see if the TextLineRunInfo's text index equals the index of the
            // current text selection.
            int _textIndex = selectInfo.getTextIndex();
            if (_textIndex == curTextIndex) {
                bReturn = true;
            }
        }
        
        return bReturn;
        
    }

    /**
     * Calculates an <u>absolute run index</u> that represents a particular
     * character in the text line, counted across all TextLineRunInfos.
     *
     * @param runIndex The TextLineRunInfo index of the character to be located in
     *                 this TextLine object.
     * @param textRunIndex The run index of the character within its TextRun.
     * @return An integer representation (across all the TextLineRunInfos in the
     *         TextLine) of an absolute index of a particular character.
     */
    public int calcAbsoluteRunIndex(int runIndex, int textRunIndex) {
        
        int absoluteIndex = 0;
        
        // For every TextLineRunInfo from 0 to runIndex...
        TextLineRunInfo currRunInfo = null;
        // Only run index counts are summed here. calcSelectIndex does the same with text index
        // counts.
        for (int i=0; i<runIndex; i++) {
            
            // ... get the TextLineRunInfo...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
           // ... and add its run index count...
            absoluteIndex += currRunInfo.getRunIndexCount();
        }
        
        // ... and finally, add the offset of the index within runIndex itself.
        if (runIndex >= 0) {
        	currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
        	// textRunIndex is offset by the run's starting run index, so only the part within this
        	// run is added.
        	absoluteIndex += textRunIndex - currRunInfo.getStartRunIndex();
        }
        
        return absoluteIndex;
        
    }

    /**
     * Calculates the index of the next (or previous) word boundary starting
     * from the given position. Image runs return the start index unchanged.
     *
     * @param backwards Whether or not the calculation runs backwards or
     *                  forwards.
     * @param absStartIndex The absolute index within this TextLine object
     *                      to start from.
     * @param runIndex The TextLineRunInfo index where the absStartIndex parameter
     *                 is located.
     * @param runTextIndex The index of the character in the current
     *                     TextLineRunInfo.
     * @return An integer representation of the <u>absolute</u> index of
     *         a particular character within <i>this</i> TextLine object.
     */
    public int calcNextWord(boolean backwards, int absStartIndex, int runIndex, 
        int runTextIndex) {
        
        int returnIndex = absStartIndex;
        
        // Get the TextLineRunInfo...
        TextLineRunInfo currRunInfo = (TextLineRunInfo)
            _textRunInfos.elementAt(runIndex);
        // ... and from that, the TextRun that the TextLineRunInfo represents.
	    TextRun textRun = currRunInfo.getTextRun();
	    // Use a word-break object over the line's runs to find the word boundary.
	    if (!textRun.isImage()) {
		    // The word-break search gets the whole run list, so it can cross run boundaries from
		    // runIndex onward.
		    TextLineWordBreak wordBreak = new TextLineWordBreak(_textRunInfos);
		    if (wordBreak != null) {
		        returnIndex = wordBreak.calcNextWord(backwards, 
		            absStartIndex, runIndex, runTextIndex);
		    }
	    }
        
        return returnIndex;
        
    }

    /**
     * Returns the end index of the last member TextLineRunInfo.
     *
     * @return Largest index value within _textRunInfos
     */
    public int getLastIndex() {
        
        int retIndex = 0;
        
        int numRuns = _textRunInfos.size();
        if (numRuns > 0) {
            TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(
                numRuns-1);
            retIndex = currRunInfo.getEndIndex();
        }
            
        return retIndex;
    
    }

    /**
     * Returns the index of the first character represented in the first member
     * TextLineRunInfo.
     *
     * @return Smallest index value within _textRunInfos
     */
    public int getFirstIndex() {
        
        int retIndex = 0;
        
        int numRuns = _textRunInfos.size();
        if (numRuns > 0) {
            TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(0);
            if (currRunInfo != null) {
                retIndex = currRunInfo.getStartIndex();
            }
        }
            
        return retIndex;
    
    }

    /**
     * Finds the text index for a run index, counting run indexes from
     * startCount at the beginning of this line.
     *
     * @return The text index matching the run index, or -1 if it isn't
     *         in this line.
     * @param index The run index of the current selection.
     * @param startCount The run index at the start of this line.
     */
    public int findSelectionByRunIndex(int index, int startCount) {
        
        int retIndex = -1;
        TextLineRunInfo currRunInfo = null;
        
        int currLoc = startCount;
        
        int currCount = 0;
        int numRuns = _textRunInfos.size(); 
        for (int i=0; i<numRuns; i++) {
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            currCount = currRunInfo.getRunIndexCount();
            
            // The test uses <=, so an index at a run's end matches this run rather than the next
            // one.
            if (index <= currLoc + currCount) {
                // ... then that's the text we're after, so get the start text.
                retIndex = currRunInfo.getStartIndex() + (index - currLoc);
                break;
            }
            
            currLoc += currCount;
            
        }
        
        return retIndex;
        
    }

    /**
     * Returns the total number of run indexes represented in the _textRunInfos
     * Vector.
     *
     * @return Sum of the run index counts of the class's _textRunInfos
     *         member variable.
     */
    public int getRunIndexCount() {
        
        int currRunCount = 0;
        int count = 0;
        
        TextLineRunInfo currRunInfo = null;
        // For each TextLineRunInfo stored in _textRunInfos...
        int numRuns = _textRunInfos.size();
        for (int i=0; i<numRuns; i++) {
            // ... get the TextLineRunInfo.
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // Get its run index count.
            currRunCount = currRunInfo.getRunIndexCount();
            
            // Update the total count.
            count += currRunCount;
            
        }
        
        return count;

    }

    /**
     * Locates the particular character selection in the textLine.
     *
     * @param index The index of the selection, counted from startCount.
     * @param startCount The index of the first character in this TextLine
     *                   object.
     * @param yPos The Y position of the line.
     * @param shiftLeft Whether an index at the end of a run belongs to that
     *                  run rather than the next one.
     * @return Returns the selected TextSelectInfo object, or null if the
     *         index isn't in this line.
     */
    public TextSelectInfo findSelectionByIndex(int index, int startCount, 
        int yPos, boolean shiftLeft) {
        
        TextSelectInfo tsReturn = null;
        
        TextLineRunInfo currRunInfo = null;
        
        int startIndex = 0;
        int endIndex = 0;
        
        int currLoc = startCount;
        
        int currCount = 0;
        int numRuns = _textRunInfos.size();
        int width = 0;
        {
            
        int tempCount = 0;
        
        // For all the TextRunInfos in the line...
        for (int i=0; i<numRuns; i++) {
            // ... get the TextRunInfos...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
	        
	        // ... get the number of characters in the TextRunInfo object...
	        startIndex = currRunInfo.getStartIndex();
	        endIndex = currRunInfo.getEndIndex();
	        // Characters are counted as end minus start, so endIndex is exclusive here.
	        currCount = endIndex - startIndex;
	        
	        // ... and if the character being selected is less than the number
	        // of characters in the TextRunInfos so far, combined, then this
	        // TextRunInfo has to contain the character being selected.
	        tempCount = currLoc + currCount;
	        // Normally an index equal to the run's end falls into the next run. With shiftLeft it
	        // stays in this run, so the caret is placed at the end of this run instead of at the
	        // start of the next.
	        if (index < tempCount || 
	            (shiftLeft && index == tempCount)) {
	            // This TextRunInfo "contains" the character being selected.
	            int selectIndex = startIndex + (index - currLoc);	
	            // ... (calculate the actual text width of the character)...
	        	width += currRunInfo.getStartStringWidth(selectIndex) + 
	        	    _alignOffset;
	        	// ... create a new TextSelectInfo that has this character selected...
	            tsReturn = new TextSelectInfo(this, i, selectIndex, 
	                width , yPos);
	            break;
	        } else {
		        // It isn't in this TextRunInfo -- move on to the next one.
		        currLoc += currCount;
	        
            	// The widths of the runs already passed add up to the caret x, and the alignment
            	// offset is added once at the hit.
            	width += currRunInfo.getWidth();
	        }
        }
        }
        
        // Return the result.
        return tsReturn;
        
    }

    /**
     * Finds out where in the line of text the given point is. This method is
     * called when a user clicks on a position in the line.
     *
     * @param x The mouse's x location.
     * @param y The mouse's y location.
     * @return A TextSelectInfo object that has information about where in the
     *         line the mouse is located, or null if it's past the line's end.
     */
    public TextSelectInfo findSelection(int x, int y) {

        TextSelectInfo tsReturn = null;
        int width = 0;
        int currWidth = 0;
        TextLineRunInfo currRunInfo = null;
        
        // Shift left by the alignment offset.
        x -= _alignOffset;

        int numRuns = _textRunInfos.size();
        for (int i=0; i<numRuns; i++) {
            
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            currWidth = currRunInfo.getWidth();
            
            width +=  currWidth;

            // Check whether the point falls within this run info.
            if (x <= width) {
                
            	// startX is the left edge of this run, relative to the line's start.
            	int startX = width - currWidth;
            	
                // Get the selection at the point that the user clicked...
                tsReturn = getSelectedIndex(x, y, startX, i, currRunInfo);
                
                // ... and exit the loop.
                break;
            }
        }

        return tsReturn;

    }

    /**
     * Returns the selected index of the given x position in the
     * given TextLineRunInfo. 
     *
     * @param x The x position of the selection being sought.
     * @param y The y position of the selection being sought.
     * @param startX The x starting point of the run info.
     * @param runInfoIndex The TextLineRunInfo index.
     * @param currRunInfo The current TextLineRunInfo object.
     * @return A TextSelectInfo object that holds the selection information.
     */
    protected TextSelectInfo getSelectedIndex(int x, int y, int startX, 
        int runInfoIndex, TextLineRunInfo currRunInfo) {
            
        int count = 0;
            
        int selectedIndex = -1;
            
        // getStartX() lets subclasses move the whole line. The comparisons below use this absolute
        // x.
        int width = startX + getStartX();
                    
        // A click at or before the run's left edge selects the run's start index, and the
        // character loop is skipped.
        if (x > width) {
            // Get the TextRun.
            TextRun textRun = currRunInfo.getTextRun();
            // Decide whether the TextRun represents an image or text.
            if (textRun.isImage()) {
                // Get the start index.
                selectedIndex = currRunInfo.getStartIndex();
                // Get the image width - we'll split the width in two.
                int halfWidth = currRunInfo.getWidth();
                // Rounds half the image width to the nearest pixel. A width of 7 gives 3.5 + 0.5 =
                // 4. The comparison below adds the run's start, so the half width is measured
                // from the image's start.
                halfWidth = (int)((double)halfWidth / 2.0 + 0.5);
                // Select after the image if the point is past its half width.
                if (x > width + halfWidth) {
                    // A click past the half mark places the caret after the image, one index
                    // beyond its start.
                    selectedIndex++;
                }
            } else {
                // Get the text for the run info.
                String text = currRunInfo.getText();
                if (text.length() > 0) {
                    // It's text -- get the font metrics.
                    FontMetrics fm = currRunInfo.getTextStyle().getFontMetrics();
                    StringCharacterIterator iter = new StringCharacterIterator(text);
                    
                    int currCharWidth = 0;
                    int halfWidth = 0;
                    
                    for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next()) {
                        // Get the width of the character.
                    	currCharWidth = fm.charWidth(c);
                        // Get the half width of the char.
                        halfWidth = (int) (((double) currCharWidth) / 2.0 + 0.5);
                        // Increment this first -- if we don't do it this way then
                        // we won't get a zero index if the user clicks to the left
                        // of the first character.
                        ++count;
                        // This shifts the character's midpoint to its absolute x. A click left of
                        // that midpoint selects the position before the character.
                        halfWidth += width;
                        if (halfWidth > x) {
                            // It's a match, so set the selected index.
                            int startIndex = currRunInfo.getStartIndex();
                            // The count was incremented before the test, so count - 1 is the
                            // number of whole characters already passed. A click on the left half
                            // of the first character gives the run's start index.
                            selectedIndex = startIndex + count - 1;
                            // A hit on the first character of a later run is reported against the
                            // previous run. The caret at a run boundary then belongs to the run on
                            // its left.
                            if (count == 1 && runInfoIndex > 0) {
                                --runInfoIndex;
                            }
        
                            break;
                        }
                        width += currCharWidth;
                    }
                }

                // The click lies past the midpoint of every character, or the text is empty, so
                // the caret goes after the last counted character.
                if (selectedIndex == -1) {
                    // If we get here that means we have to put the cursor at the end.
                    int startIndex = currRunInfo.getStartIndex();
                    
                    // When the text is empty, count stays 0 and this gives the run's start index.
                    selectedIndex = startIndex + count;
                }
            }
        } else {
            // The point is at or before the start of the run.
            selectedIndex = currRunInfo.getStartIndex();
        }
        
        // The returned x includes the alignment offset. findSelection subtracted that offset from
        // the click before comparing.
        width += _alignOffset;

        return new TextSelectInfo(this, runInfoIndex, selectedIndex, width, y);

    }

    /**
     * Returns the starting x position of this line. Subclasses may
     * override it.
     *
     * @return The starting x position of the TextLine.
     */
    protected int getStartX() {
        
        return 0;
        
    }

    /**
     * Gets the text width between the start and end text indices.
     *
     * @return The pixel width of the text if it were read in from the
     *         starting index of the starting run to the ending index
     *         of the ending run.
     * @param startRunIndex The run index of the TextLineRunInfo
     *                      containing the text index of startTextIndex.
     * @param startTextIndex The integer value of the starting
     *                       text of the TextLineRunInfo indexed
     *                       by startRunIndex.
     * @param endRunIndex The run index of the TextLineRunInfo
     *                    containing the text index of EndTextIndex.
     * @param endTextIndex The integer value of the ending
     *                       text of the TextLineRunInfo indexed
     *                       by endRunIndex.
     */
    public int getTextWidth(int startRunIndex, int startTextIndex, 
        int endRunIndex, int endTextIndex) {
        
        int width = 0;        
        
        TextLineRunInfo currRunInfo = null;
        int runStartIndex;
        
        // Across runs this sums the tail of the start run, the full middle runs, and the head of
        // the end run. Within one run, the text indexes are rebased to the run's start before the
        // substring is taken.
        if (startRunIndex != endRunIndex) {
            // Not on the same run. Get the text from the starting run.
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(startRunIndex);
            width += currRunInfo.getEndStringWidth(startTextIndex);
            
            // For each run that is in the full range, add its width.
            if (startRunIndex + 1 < endRunIndex) {
                for (int i=startRunIndex+1; i<endRunIndex; i++) {
                    currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
                    width += currRunInfo.getWidth();
                }
            }
            
            // Get the width of the last piece of text.
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(endRunIndex);
            width += currRunInfo.getStartStringWidth(endTextIndex);
            
        } else { 
            // On the same run.
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(startRunIndex);
            // Get the start index.
            runStartIndex = currRunInfo.getStartIndex();
            // Subtract the start index from the start text index and end text index.
            startTextIndex -= runStartIndex;
            // Both indexes must lie within this run and be in order, or the substring call throws.
            endTextIndex -= runStartIndex;
            // Get the text.
            String strText = currRunInfo.getText();
            // Pare it down to the start and end parts.
            strText = strText.substring(startTextIndex, endTextIndex);
            // Calculate the width.
            width = currRunInfo.calcStringWidth(strText);
            
        }
        
        // Return the result.
        return width;
        
    }

    /**
     * Gets the width from the start of the line up to the given text index
     * in the given run: the widths of all runs before runIndex plus the
     * start string width within the run.
     *
     * @param runIndex The index of the TextLineRunInfo to be searched.
     * @param textIndex The text index in the TextLineRunInfo.
     * @return The text width from the start of the line to the text index.
     */
    public int getStartTextWidth(int runIndex, int textIndex) {
        
        int width = 0;
        
        TextLineRunInfo currRunInfo = null;
        
        // Add the widths of all the runs before runIndex.
        if (runIndex > 0) {
            
            for (int i=0; i<runIndex; i++) {
                // Get the TextLineRunInfo at Vector location i.
                currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
                // Add its width.
                width += currRunInfo.getWidth();
            }
        }
        
        currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
        width += currRunInfo.getStartStringWidth(textIndex);
        
        return width;
                
    }

    /**
     * Gets the width from the given text index in the given run to the end
     * of the line: the end string width within the run plus the widths of
     * all runs after runIndex.
     *
     * @param runIndex The index of the TextLineRunInfo to be searched.
     * @param textIndex The text index in the TextLineRunInfo.
     * @return The text width from the text index to the end of the line.
     */
    public int getEndTextWidth(int runIndex, int textIndex) {
        
        TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
        int width = currRunInfo.getEndStringWidth(textIndex);
          // The inner loop repeats the same bound, so the outer test only skips an empty loop.
          if (runIndex + 1 < _textRunInfos.size()) {
            for (int i=runIndex+1; i<_textRunInfos.size(); i++) {
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
                width += currRunInfo.getWidth();
                    }
            return width;
        }
          return width;
        
    }

    /**
     * Calculates the index within this line of the character identified
     * by a TextLineRunInfo index and a text index.
     *
     * @param runIndex The index of the TextLineRunInfo representing the
     *                 character to be located.
     * @param textIndex The index of the character in the TextLineRunInfo.
     * @return The index of the character counted from the start of the line.
     */
    public int calcSelectIndex(int runIndex, int textIndex) {
        
        int currCount = 0;
        
        TextLineRunInfo currRunInfo = null;
        
        // For every run from 0 to runIndex...
        for (int i=0; i<runIndex; i++) {
            
            // ... get the respective TextLineRunInfo...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            // ... increment the count by the index count of the
            // TextLineRunInfo...
            currCount += currRunInfo.getIndexCount();
            
        }
        // ... and finally, add the index of the character within runIndex itself.
        if (runIndex >= 0) {
	        currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
	            // For runs 0..runIndex-1 with index counts 3 and 4, and a textIndex 2 past the
	            // run's start, the result is 3 + 4 + 2 = 9.
	            currCount += textIndex - currRunInfo.getStartIndex();
        }
        
        return currCount;
        
    }

    /**
     * Calculates the y position for the next line.
     *
     * @return The y position for the next line.
     */
    public int calcYPos() {
        
        int yPos = 0;
        
        // Starting with this line, go back through all of the
        // lines in the list and add their heights.
        TextLine currLine = this;
        // This line's own height is included, so the value is the bottom of this line, measured
        // from the top of the first line in the list.
        while (currLine != null) {
            yPos += currLine.getHeight();
            currLine = currLine.getPrev();
        }
        
        // Return that value.
        return yPos;
        
    }

    /**
     * Gets the rectangle of the cursor defined by 
     * selectInfo.
     *
     * @param xOffset The x offset added to the selection's x position.
     * @param lineHeight The y position of the bottom of the line.
     * @param selectInfo The current text selection information.
     * @return A rectangle of the cursor location, or null if the selection
     *         has no run.
     */
    public Rectangle getCursorRect(int xOffset, int lineHeight, 
        TextSelectInfo selectInfo) {

        Rectangle r = null;
        
        int runIndex = selectInfo.getRunInfoIndex();
        // A run index of -1, such as from an empty line's last selection, gives null instead of a
        // rectangle.
        if (runIndex >= 0) {
            TextLineRunInfo runInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
            int runHeight = runInfo.getHeight();
            int x = selectInfo.getX() + xOffset;
            // The cursor is as tall as its own run, and its bottom is aligned to the line's
            // bottom.
            int y = lineHeight - runHeight;
  
            r = new Rectangle(x, y, 1, runHeight);
        }
        
        return r;

    }

    /**
     * Calculates the x position of the selection within this line.
     *
     * @param selectInfo The text selection info
     * @param lineWidth The width of the line
     * @return The x position of the new cursor location.
     */
    public int calcSelectX(TextSelectInfo selectInfo, int lineWidth) {
        
        int x = 0;
        int totalWidth = 0;
        int currWidth = 0;
        
        TextLineRunInfo runInfo = null;
        
        // For every TextRunInfo from 0 to the run index represented
        // by the selection index, add its width.
        int runIndex = selectInfo.getRunInfoIndex();
        for (int i=0; i<runIndex; i++) {
            // Get the TextRunInfo...
            runInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            // ... get its width...
            currWidth = runInfo.getWidth();
            // ... and update the total width.
            totalWidth += currWidth;
        }
        
        // Get the TextRunInfo that holds the selection.
        runInfo = (TextLineRunInfo)_textRunInfos.elementAt(runIndex);
        
        // Get the font metrics of the run's style.
        FontMetrics fm = runInfo.getTextStyle().getFontMetrics();
        // Pare the text run's text down to the selection point.
        String strText = runInfo.getStartText(selectInfo.getTextIndex());
        // Calculate the width of the selection point.
        totalWidth += fm.stringWidth(strText);
        return totalWidth;
        
    }

    /**
     * Sets the _alignOffset instance variable of this TextLine object that
     * decides where the line starts. Its value is 0 for the default
     * left alignment.
     *
     * @param width The width of the surface of the RichTextControl.
     */
    public void setupTextAlign(int width) {
        
        // Gets the horizontal alignment of the TextStyle and uses it
        // to decide how far to move the line to the right.
        int hAlign = getHorizontalAlign();
        
        // The values 2 and 1 are the style's alignment codes for right and center. Any other value
        // gives left alignment.
        switch (hAlign) {
        
            // Right alignment.
            case RichTextControl.ALIGN_END:    
                int currWidth = getWidth();
                // Right alignment leaves width minus line width at the left. A line wider than the
                // surface gets a negative offset.
                _alignOffset = width - currWidth;
                break;
            
            // Center alignment.
            case RichTextControl.ALIGN_MID:                
                currWidth = getWidth();
                // Integer division happens before the conversion to double, so each half is
                // already truncated. For width 101 and a line width of 40, this gives 50 - 20 =
                // 30.
                double d1 = width / 2;
                double d2 = currWidth / 2;
                _alignOffset = (int)(d1 - d2 + 0.5);
                break;
            
            default:
                _alignOffset = 0;
                break;
        
        }
        
    }
    
    /**
     * Gets the horizontal alignment of the TextStyle of the first run
     * in this line. Used by setupTextAlign().
     *
     * @return hAlign The horizontal alignment of the line's first
     *                TextStyle, or 0 if there is none.
     */
    protected int getHorizontalAlign() {
        
        int hAlign = 0;
        
        int size = _textRunInfos.size();
        if (size > 0) {
            
            // Alignment is taken from the first run only, so later runs with different styles do
            // not change it.
            TextLineRunInfo runInfo = (TextLineRunInfo)_textRunInfos.elementAt(0);
            
            TextStyle textStyle = runInfo.getTextStyle();
            if (textStyle != null) {
                hAlign = textStyle.getHorizontalAlign();
            }
        }
        
        return hAlign;

    }
    
    /**
     * Gets the horizontal alignment offset, that is, the x position to the
     * left of the text.
     *
     * @return The length in pixels to the left margin.
     */
    protected int getHorizontalAlignmentOffset() {
        
        return _alignOffset;
        
    }

    /**
     * Paints a row of text.
     *
     * @param g The instance's graphics object.
     * @param richText The instance's RichTextControl object.
     * @param x The x position of the row.
     * @param y The y position of the row.
     * @param bSelect Whether the row is highlighted / selected.
     */
    public void paint(Graphics g, RichTextControl richText, int lineWidth, 
        int x, int y, boolean bSelect) {
        
        int numRuns = _textRunInfos.size();
        
        TextStyle currStyle = null;
        TextLineRunInfo currRunInfo = null;
        
        int currY;
        
        x += _alignOffset;
        
        String strRunText = null;
        
        // For each run info...
        for (int i=0; i<numRuns; i++) {
            
            // Get the run info...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // Perform alternate drawing if it represents an image rather than text.
            TextRun textRun = currRunInfo.getTextRun();
	        if (textRun.isImage()) {
	            // It's an image. Get the y of its top.
	            currY = y - currRunInfo.getHeight();
	            // Paint it.
	            textRun.paint(g, x, currY);
	            
	        } else {
	            
	            // Get the baseline of the text.
	            currY = y - currRunInfo.getDescent();
	            
	            // Get the specific TextStyle for the run with its Font.
	            currStyle = currRunInfo.getTextStyle();
	            // Set the Font of the Graphics object.
	            g.setFont(currStyle.getFont());
	            // Draw the highlighted (selected) background.
	            if (bSelect) {
	                int currHeight = currRunInfo.getHeight();
	                // Adding the descent back to the baseline y returns to the row's bottom.
	                // Subtracting the height then gives the top of the highlight.
	                int tempY = currY - currHeight + currRunInfo.getDescent();
	                richText.setupSelectBackground(g, currStyle.getColor());
	                g.fillRect(x, tempY, currRunInfo.getWidth(), 
	                    currHeight);
	            }
	            // Set the important paint properties.
	            richText.setupForeground(g, currStyle.getColor(), bSelect);
	            
	            // Underline if either the style or the run asks for it.
	            boolean isUnderline = (currStyle.isUnderline() | 
	                currRunInfo.isUnderline());
	            
	            // Get the text string from the current TextLineRunInfo.
	            strRunText = currRunInfo.getText();
	
	            // Draw the text.
	            if (strRunText != null) {
	          	  g.drawString(strRunText, x, currY);
	            }
	            
	            if (isUnderline) {
	          	  int underLineWidth = currRunInfo.getWidth();
	          	  g.drawLine(x, currY+1, x+underLineWidth, currY+1);
	            }	            	          
	        }
	            
	        // x advances by the run's stored width, not the measured string width, so runs butt
	        // together exactly as laid out.
	        x += currRunInfo.getWidth();            
            
        }
        
    }

    /**
     * Paints a row of text whose selection state toggles at selectInfo.
     *
     * @param g The instance's graphics object.
     * @param richText The instance's RichTextControl object.
     * @param x The x position that is the left margin.
     * @param y The y position of the row.
     * @param startSelect Whether the row starts off selected.
     * @param selectInfo The point in the row where the selection state toggles.
     */
    public void paint(Graphics g, RichTextControl richText, int lineWidth, 
        int x, int y, boolean startSelect, TextSelectInfo selectInfo) {
        
        int numRuns = _textRunInfos.size();

        x += _alignOffset;

        TextStyle currStyle = null;
        TextLineRunInfo currRunInfo = null;        
        
        String strRunText = null;
        
        boolean selected = startSelect;
        
        {
            
        int runIndex = selectInfo.getRunInfoIndex();
        
        // For each run info...
        for (int i=0; i<numRuns; i++) {
            
            boolean isUnderline = false;
            
            // Get the run info...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // Perform alternate drawing if it represents an image rather than text.
            TextRun textRun = currRunInfo.getTextRun();
	        if (textRun.isImage()) {
	            // It's an image. Get the y of its top.
	            int currY = y - currRunInfo.getHeight();
	            // Paint it.
	            textRun.paint(g, x, currY);
	            
	        } else {
	            
	            // Get the baseline of the text.
	            int currY = y - currRunInfo.getDescent();
	            strRunText = currRunInfo.getText();
	            
	            // Get the specific TextStyle for the run with its Font.
	            currStyle = currRunInfo.getTextStyle();
	            isUnderline = currStyle.isUnderline();
	            // Set the Font of the Graphics object.
	            g.setFont(currStyle.getFont());
	            
	            // Only the run holding selectInfo toggles the state. Every later run inherits the
	            // returned value.
	            if (runIndex == i) {
	                // This is the current text run info. Paint its text index selection...
	                int selectionIndex = selectInfo.getTextIndex();
	                selected = paintSelectedRunInfo(g, x, currY, 
	                    selectionIndex, selected, richText, currRunInfo);
	            } else {
	            
		            Color styleColor = currStyle.getColor();
		            
		            // Draw the highlighted (selected) background.
		            if (selected) {
		                FontMetrics fm = g.getFontMetrics();
		                int tempX = x;
		                int currHeight = currRunInfo.getHeight();
		                // This uses the descent of the current Graphics font, which was just set
		                // to this run's font.
		                int tempY = currY - currHeight + fm.getDescent();
		                
		                richText.setupSelectBackground(g, styleColor);
		                g.fillRect(tempX, tempY, currRunInfo.getWidth(), 
		                    currHeight);
		            }
		            
		            // Set the important paint properties.
		            richText.setupForeground(g, styleColor, selected);
		            
		            // Draw the text.
		            g.drawString(strRunText, x, currY);
		            	            
	                if (isUnderline) {
	                  	  int underLineWidth = currRunInfo.getWidth();
	                  	  g.drawLine(x, currY+1, x + underLineWidth, currY+1);
	                }	          
	            }
	            
	        }	        
	            
	        x += currRunInfo.getWidth();
            
        }
        }
        
    }

    /**
     * Paints all of the TextLineRunInfos of this line, highlighting the text
     * between startInfo and endInfo.
     *
     * @param g The instance's graphics object.
     * @param richText The instance's RichTextControl object.
     * @param x The x position that is the left margin.
     * @param y The y position of this row.
     * @param startInfo One end of the selection.
     * @param endInfo The other end of the selection.
     */
    public void paint(Graphics g, RichTextControl richText, int lineWidth,
        int x, int y, TextSelectInfo startInfo, TextSelectInfo endInfo) {
        
        int startRunIndex = startInfo.getRunInfoIndex();
        int endRunIndex = endInfo.getRunInfoIndex();
        
        int startTextIndex = startInfo.getTextIndex();
        int endTextIndex = endInfo.getTextIndex();
        
        // Equal endpoints mean an empty selection, so the line is painted plain.
        if (startRunIndex == endRunIndex &&
            startTextIndex == endTextIndex) {
            // Nope -- no selection.
            paint(g, richText, lineWidth, x, y, false);
            return;
        }
        
        x += _alignOffset;
        
        // The endpoints are put in document order, so the start run is never after the end run.
        if (endRunIndex < startRunIndex ||
            startRunIndex == endRunIndex && endTextIndex < startTextIndex) {
            
            // Swap them.
            int temp = startRunIndex;
            startRunIndex = endRunIndex;
            endRunIndex = temp;
            
            temp = startTextIndex;
            startTextIndex = endTextIndex;
            endTextIndex = temp;
            
        }
        
        int numRuns = _textRunInfos.size();
        
        TextStyle currStyle = null;
        TextLineRunInfo currRunInfo = null;        
        
        String strRunText = null;
        
        boolean selected = false;
        
        // For each run info...
        for (int i=0; i<numRuns; i++) {
            
            // Get the run info...
            currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(i);
            
            // Perform alternate drawing if it represents an image rather than text.
            TextRun textRun = currRunInfo.getTextRun();
	        if (textRun.isImage()) {
	            // It's an image. Get the y of its top.
	            int currY = y - currRunInfo.getHeight();
	            // Paint it.
	            textRun.paint(g, x, currY);
	            
	        } else {
	            
	            // Get the baseline of the text.
	            int currY = y - currRunInfo.getDescent();
	            
	            boolean isUnderline = false;
	            
	            strRunText = currRunInfo.getText();
	            
	            // Get the specific TextStyle for the run with its Font.
	            currStyle = currRunInfo.getTextStyle();
	            // Set the Font of the Graphics object.
	            g.setFont(currStyle.getFont());
	            
	            // Set the important paint properties.
	            richText.setupForeground(g, currStyle.getColor(), selected);
	            
	            isUnderline = (currStyle.isUnderline() | currRunInfo.isUnderline());
	            
	            // When both ends fall in one run, the two-index form highlights the range. The
	            // selection state outside that run stays false.
	            if (i == startRunIndex && i == endRunIndex) {
	                
	                // The selection starts and ends in this run. Paint its <u>two</u>
	                // text index selections...
	                paintSelectedRunInfo(g, x, currY, startTextIndex, 
	                    endTextIndex, richText, currRunInfo);
                } else if (i == startRunIndex) {
                	
                    // This is the starting text run info. Paint its text index 
                    selected = paintSelectedRunInfo(g, x, currY, startTextIndex, selected, 
                        richText, currRunInfo);
                    
                } else if (endRunIndex == i) {
                    // This is the end text run info. Paint its text index selection...
                    selected = paintSelectedRunInfo(g, x, currY, 
                        endTextIndex, selected, richText, currRunInfo);
                    	                	
                } else {
                    
	            
		            Color styleColor = currStyle.getColor();
		            
		            // Draw the highlighted (selected) background.
		            if (selected) {
		                FontMetrics fm = g.getFontMetrics();
		                int tempX = x;
		                int currHeight = currRunInfo.getHeight();
		                int tempY = currY - currHeight + fm.getDescent();
		                richText.setupSelectBackground(g, styleColor);
		                g.fillRect(tempX, tempY, currRunInfo.getWidth(), 
		                    currHeight);
		            }
		            
		            // Set the important paint properties.
		            richText.setupForeground(g, styleColor, selected);
		            
		            // Draw the text.
		            g.drawString(strRunText, x, currY);
		            	            
	                if (isUnderline) {
	                  	  int underLineWidth = currRunInfo.getWidth();
	                  	  g.drawLine(x, currY+1, x + underLineWidth, currY+1);
	                }
	            
	        }                
            }
                            
            x += currRunInfo.getWidth();                
            
        }
        
    }

    /**
     * Paints selected text from a startIndex (inclusive) to an endIndex
     * (exclusive).
     *
     * @param g The instance's graphics object.
     * @param x The x position that is the left margin.
     * @param y The y position.
     * @param startIndex The beginning point of the selection to paint.
     * @param endIndex The end point (_not_ to be highlighted) of the selection to paint.
     * @param richText The instance's RichTextControl object.
     * @param currRunInfo The current TextLineRunInfo object.
     */
    protected void paintSelectedRunInfo(Graphics g, int x, int y, int startIndex, 
        int endIndex, RichTextControl richText, TextLineRunInfo currRunInfo) {
        
        FontMetrics fm = g.getFontMetrics();
        
        TextStyle currStyle = currRunInfo.getTextStyle();
        
        int runStartIndex = currRunInfo.getStartIndex();
        
        startIndex -= runStartIndex;
        endIndex -= runStartIndex;
        
        // Get the run's text.
        String strRunText = currRunInfo.getText();

        // Pare the selected text down.
        String strStart = strRunText.substring(0, startIndex);
        String strSelected = strRunText.substring(startIndex, endIndex);
        
        // Get the width of the selected text.
        int selectWidth = fm.stringWidth(strSelected);
        int textWidth = fm.stringWidth(strRunText);

        // Get the width of the text preceding the selection.
        int startWidth = fm.stringWidth(strStart);
        
        // Underline if either the style or the run asks for it.
        boolean isUnderline = (currStyle.isUnderline() | currRunInfo.isUnderline());
        
        
        // Paint the whole run's text unselected first.
        Color styleColor = currStyle.getColor();
        // The whole run is drawn unselected first. The selected slice is then drawn over it with
        // its background.
        richText.setupForeground(g, styleColor, false);
        // Draw the text.
        g.drawString(strRunText, x, y);
        if (isUnderline) {
          	  g.drawLine(x, y+1, x+textWidth, y+1);
        }
        
        // Paint the selection over it.
        int tempX = x + startWidth;
        
        int currHeight = currRunInfo.getHeight();
        // Both endpoints are rebased to the run's start. They must satisfy 0 <= start <= end <=
        // text length, or substring throws.
        int tempY = y - currHeight + fm.getDescent();
        // Fill the selection background.
        richText.setupSelectBackground(g, currStyle.getColor());
        g.fillRect(tempX, tempY, selectWidth, currHeight);
        
        richText.setupForeground(g, styleColor, true);
        // Draw the selected text.
        g.drawString(strSelected, tempX, y);
        if (isUnderline) {
          	  g.drawLine(tempX, y+1, tempX+selectWidth, y+1);
        }
                
    }

    /**
     * Paints a run split at selectionIndex, toggling the selection state
     * at that point.
     *
     * @param g The instance's graphics object.
     * @param x The x position that is the left margin.
     * @param y The y position.
     * @param selectionIndex The text index where the selection state toggles.
     * @param selected Whether the text before selectionIndex is selected.
     * @param richText The instance's RichTextControl object.
     * @param currRunInfo The current TextLineRunInfo object.
     * @return Whether the text after selectionIndex is selected.
     */
    protected boolean paintSelectedRunInfo(Graphics g, int x, int y, 
        int selectionIndex, boolean selected, RichTextControl richText, 
        TextLineRunInfo currRunInfo) {

        FontMetrics fm = g.getFontMetrics();
        
        TextStyle currStyle = currRunInfo.getTextStyle();
        
        String strRunText = currRunInfo.getText();
        
        // Underline if either the style or the run asks for it.
        boolean isUnderline = (currStyle.isUnderline() | currRunInfo.isUnderline());
        
        // Pare it down to the first part.
        int index = selectionIndex - currRunInfo.getStartIndex();
        // The index is relative to the run's start text index. A selectionIndex outside the run
        // makes substring throw.
        String firstPart = strRunText.substring(0, index);
        int firstWidth = fm.stringWidth(firstPart);
        
        // Pare it down to the last part.
        String secondPart = strRunText.substring(index);
        int secondWidth = fm.stringWidth(secondPart);
        
        {
        int tempX = x;
        
        int currHeight = currRunInfo.getHeight();
        int tempY = y - currHeight + fm.getDescent();
        
        if (selected) {
            richText.setupSelectBackground(g, currStyle.getColor());
            g.fillRect(tempX, tempY, firstWidth, currHeight);
        }

        richText.setupForeground(g, currStyle.getColor(), selected);
        
        g.drawString(firstPart, tempX, y);
        if (isUnderline) {
          	  g.drawLine(tempX, y+1, tempX+firstWidth, y+1);
        }
        }
        
        {
        int tempX = x + firstWidth;
        
        // Toggle the selected value.
        selected = !selected;
        
        int currHeight = currRunInfo.getHeight();
        int tempY = y - currHeight + fm.getDescent();
        
        if (selected) {
            richText.setupSelectBackground(g, currStyle.getColor());
            g.fillRect(tempX, tempY, secondWidth, currHeight);
        }
        
        richText.setupForeground(g, currStyle.getColor(), selected);
        
        g.drawString(secondPart, tempX, y);
        if (isUnderline) {
          	  g.drawLine(tempX, y+1, tempX+secondWidth, y+1);
        }
        
        }
        
        return selected;
        
    }

    /**
     * Draws the uncommitted marking from the given text index to the end
     * of the line.
     *
     * @param g The instance's graphics object.
     * @param y The y position.
     * @param runIndex The current TextLineRunInfo index.
     * @param textIndex The current text index for the TextRun in the
     *                  TextLineRunInfo.
     */
    public void drawUncommittedStart(Graphics g, int y, int runIndex, 
        int textIndex) {
        
        int runInfosSize = _textRunInfos.size();
        
        // Draw each run from runIndex to the end of the line.
        for (int i=runIndex; i<runInfosSize; i++) {
            // Only the first run is partial. The runs after it are marked in full.
            if (i == runIndex) {
                // If this is the first run, perform special drawing...
                drawUncommitedRunInfo(g, y, true, i, textIndex);
            } else {
                // ... otherwise draw the whole run.
	            drawUncommittedRunInfo(g, y, i);
            }            
        }
        
    }
    

    /**
     * Draws the uncommitted marking from the start of the line up to the
     * given text index.
     *
     * @param g The instance's graphics object.
     * @param y The y position.
     * @param runIndex The ending TextLineRunInfo index.
     * @param textIndex The current text index for the TextRun in the
     *                  TextLineRunInfo.
     */
    public void drawUncommittedEnd(Graphics g, int y, int runIndex, 
        int textIndex) {
        
        // Draw each run before runIndex.
        for (int i=0; i<runIndex; i++) {
            drawUncommittedRunInfo(g, y, i);            
        }
        
        // The run at runIndex is marked from its left edge up to textIndex.
        drawUncommitedRunInfo(g, y, false, runIndex, textIndex);
        
    }
    
    /**
     * Paints this line's underline. Used for uncommitted selections of text.
     *
     * @param g The instance's graphics object.
     * @param y The y position.
     */
    public void drawUncommitted(Graphics g, int y) {
        
        int runInfosSize = _textRunInfos.size();
        
        // Draw the uncommitted lines on each run.
        for (int i=0; i<runInfosSize; i++) {
            drawUncommittedRunInfo(g, y, i);
        }
        
    }

    /**
     * Draws a line segment selected in the line.
     *
     * @param g The instance's graphics object.
     * @param x The x position that is the left margin.
     * @param y The y position.
     * @param startRunIndex The starting TextLineRunInfo index.
     * @param startTextIndex The current text index for the TextRun in the
     *                       TextLineRunInfo.
     * @param endRunIndex The ending TextLineRunInfo index.
     * @param endTextIndex The text index for the TextRun in the
     *                  TextLineRunInfo.
     */
    public void drawUncommitted(Graphics g, int x, int y, int startRunIndex, 
        int startTextIndex, int endRunIndex, int endTextIndex) {
        
        if (startRunIndex != endRunIndex) {
            
            // Draw the start text.
	        drawUncommitedRunInfo(g, y, true, startRunIndex, startTextIndex);
	        
	        // Draw each run between startRunIndex and endRunIndex, both
	        // <i>exclusive</i>.
	        if (startRunIndex + 1 < endRunIndex) {
	            for (int i=startRunIndex + 1; i<endRunIndex; i++) {	            
	                drawUncommittedRunInfo(g, y, i);                        
	            }
	        }
	        
	        drawUncommitedRunInfo(g, y, false, endRunIndex, endTextIndex);
            
        } else {
            
            // Only one run info is being represented.
            drawUncommittedRunInfo(g, x, y, startRunIndex, startTextIndex, 
                endTextIndex);
            
        }
        
    }
    
    /**
     * Draws the uncommitted marking for the starting or ending run.
     *
     * @param g The instance's graphics object.
     * @param y The y position.
     * @param bStartDrawing Whether the marking runs from textIndex onwards
     *                      rather than up to textIndex.
     * @param runIndex The run index of the run info being drawn.
     * @param textIndex The text index of the run being drawn.
     */
    protected void drawUncommitedRunInfo(Graphics g, int y, boolean bStartDrawing,
        int runIndex, int textIndex) {
        
        TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(
            runIndex);
        
        int x = getRunStartX(runIndex);
        int width = currRunInfo.getStartStringWidth(textIndex);
        
        // In start mode, the marking begins at textIndex and runs to the line's end through
        // getEndTextWidth. Otherwise it runs from the run's start up to textIndex.
        if (bStartDrawing) {
            // Start at the width of the string up to textIndex.
            x += width;
            // Get the new width from textIndex up to the end of the line.
            width = getEndTextWidth(runIndex, textIndex);
        }
        
        drawUncommittedLine(g, x, y, x + width);
        
    }

    /**
     * Draws one piece of the underlined text from the start text index
     * (inclusive) to the end text index (exclusive) in the starting
     * run index.
     *
     * @param g The instance's graphics object.
     * @param x The x position.
     * @param y The y position.
     * @param runIndex The start run index of the run info being drawn.
     * @param startTextIndex The start text index of the run being drawn.
     * @param endTextIndex The end text index of the run being drawn.
     */
    protected void drawUncommittedRunInfo(Graphics g, int x, int y, int runIndex,
        int startTextIndex, int endTextIndex) {
        
        TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(
            runIndex);
            
        int runStartIndex = currRunInfo.getStartIndex();
        
        startTextIndex -= runStartIndex;
        endTextIndex -= runStartIndex;
        
        // Get the run's text.
        String strText = currRunInfo.getText();

        // Pare the selected text down.
        strText = strText.substring(startTextIndex, endTextIndex);
        
        // Get the width of the selected text.
        int width = currRunInfo.calcStringWidth(strText);
        
        drawUncommittedLine(g, x, y, x + width);
        
    }

    /**
     * Draws the uncommitted marking over a whole run.
     *
     * @param g The instance's graphics object.
     * @param y The y position.
     * @param runIndex The run index of the run info being drawn.
     */
    protected void drawUncommittedRunInfo(Graphics g, int y, int runIndex) {

        TextLineRunInfo currRunInfo = (TextLineRunInfo)_textRunInfos.elementAt(
            runIndex);
        
        // Each whole-run marking starts at the run's offset in the line.
        int x = getRunStartX(runIndex);
        int width = currRunInfo.getWidth();
        
        drawUncommittedLine(g, x, y, x + width);
        
    }

    /**
     * Returns the combined widths of the runs before runIndex.
     *
     * @param runIndex The run index of the run info.
     * @return The x offset of the run within the line.
     */
    private int getRunStartX(int runIndex) {
        int x = 0;
        for (int i=0; i<runIndex; i++) {
            x += ((TextLineRunInfo)_textRunInfos.elementAt(i)).getWidth();
        }
        return x;
    }

    /**
     * Draws a dotted line from the specified x to the specified end x
     * at the y specified.
     *
     * @param g The instance's graphics object.
     * @param x The x position.
     * @param y The y position.
     * @param width The x position where the line ends.
     */
    protected void drawUncommittedLine(Graphics g, int x, int y, int width) {
        
        // Decrement y so that we draw just under the text...
        --y;
        
        // ... now draw every other pixel.
        while (x < width) {
             // Each pass draws a one-pixel segment at the pre-incremented x, then steps x once
             // more, so every other pixel is lit. For x=0 and width=4 it draws pixels 1 and 3. The
             // loop ends at the first x not less than width.
             g.drawLine(++x, y, x++, y);
        }
        
    }
    
}
