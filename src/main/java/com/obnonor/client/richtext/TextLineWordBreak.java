package com.obnonor.client.richtext;

import java.util.Vector;

public class TextLineWordBreak {

    Vector _textRunInfos;

    // Forward branching
    private final int STATE_FORWARD_INIT = 0;
    private final int STATE_FORWARD_WHITESPACE = 1;
    private final int STATE_FORWARD_ALPHANUMERIC = 2;
    private final int STATE_FORWARD_SYMBOL = 3;

    // Backward branching
    private final int STATE_BACKWARD_INIT = 4;
    private final int STATE_BACKWARD_WHITESPACE = 5;
    private final int STATE_BACKWARD_ALPHANUMERIC = 6;
    private final int STATE_BACKWARD_SYMBOL = 7;

    // Done
    private final int STATE_DONE = 8;

    public TextLineWordBreak(Vector textRunInfos) {
        _textRunInfos = textRunInfos;
    }

    /**
     * Returns the absolute line index of the next word break. startTextIndex is an absolute index
     * within the run at startRunIndex, and runs are read in their order in _textRunInfos.
     */
    public int calcNextWord(boolean dirBackward, int absStartIndex, int startRunIndex, int startTextIndex) {

        // the absolute position in the line to set as
        // the new index
        int index = absStartIndex;

        // the run / text location index
        int currRunIndex = startRunIndex;

        // Grab the run info and the line of text
        TextLineRunInfo currRunInfo = (TextLineRunInfo) _textRunInfos.elementAt(currRunIndex);

        // Get the 'used' text from the run.
        String currText = currRunInfo.getText();

        // Set direction multiplier.
        int dx = -1;

        // Set limits and initial state (branching): backward or forward
        int runIndexLimit = 0;
        // Going backward, the limit is the start of the run and the run index must stay at 0 or
        // above; going forward, the limit is the end of the run and the run count.
        int textIndexLimit = currRunInfo.getStartIndex();
        int nState = STATE_BACKWARD_INIT;
        if (!dirBackward) {
            dx = 1;
            nState = STATE_FORWARD_INIT;

            runIndexLimit = _textRunInfos.size();
            textIndexLimit = currRunInfo.getEndIndex();
        }

        // Loop until we determine the next word break
        boolean bDone = false;
        int currStartIndex = currRunInfo.getStartIndex();
        int currTextIndex = startTextIndex;
        // 0xffff is not a Unicode character, so it marks that no character has been read yet.
        char currChar = (char)0xffff;

        while (!bDone) {
            // Determine the direction through the text (backward or forward)
            if (dirBackward) {
                // Check for end of line (backward).
                if (currTextIndex > textIndexLimit) {
                    // Going backward, the index is moved before the read, so the character just
                    // left of the caret is checked.
                    currTextIndex += dx;
                    // Text from getText starts at the run's start index, so subtracting
                    // currStartIndex gives the offset into that text.
                    currChar = currText.charAt(currTextIndex - currStartIndex);
                    nState = isWordBreakChar(currChar, nState);
                } else {
                    nState = STATE_DONE;
                }

                if (nState == STATE_DONE) {
                    bDone = true;
                } else {
                    // decrement the line index
                    index += dx;

                    // Check to see if we need to move to the previous run.
                    if (currTextIndex <= textIndexLimit) {
                        // decrement the run position.
                        currRunIndex += dx;
                        if (currRunIndex >= runIndexLimit) {
                            currRunInfo = (TextLineRunInfo) _textRunInfos.elementAt(currRunIndex);

                            // Resolve the new boundaries
                            currText = currRunInfo.getText();
                            currTextIndex = currRunInfo.getEndIndex();
                            textIndexLimit = currRunInfo.getStartIndex();
                            currStartIndex = currRunInfo.getStartIndex();
                        } else {
                            // reached the first run. do not need to continue
                            bDone = true;
                        }
                    }
                }
            } else {
                // Check for end of line (forward).
                if (currTextIndex >= textIndexLimit) {
                    // Break if we are at the end of the runs.
                    currRunIndex += dx;
                    if (currRunIndex < runIndexLimit) {
                        // Move the point to the next run
                        currRunInfo = (TextLineRunInfo) _textRunInfos.elementAt(currRunIndex);
                        
                        // Resolve the new boundaries
                        currText = currRunInfo.getText();
                        currTextIndex = currRunInfo.getStartIndex();
                        textIndexLimit = currRunInfo.getEndIndex();
                        currStartIndex = currRunInfo.getStartIndex();
                    } else {
                        // end of line
                        bDone = true;
                    }
                }
                
                // Going forward, the character at the caret is read first and the index only moves
                // if no break is found; so for "ab cd" from 0 the result is 3, the start of the
                // next word.
                if (!bDone) {
                    // Get char at the location.
                    currChar = currText.charAt(currTextIndex - currStartIndex);
                    nState = isWordBreakChar(currChar, nState);

                    if (nState == STATE_DONE) {
                        bDone = true;
                    } else {
                        // increment the line index
                        index += dx;
                        currTextIndex += dx;
                    }
                }
            }

        }

        return index;
    }


    /**
     * Forward: a word is skipped together with the whitespace after it, and the scan stops at the
     * next change of class. Backward: whitespace is skipped first, then one run of letters and
     * digits or one run of symbols, and the scan stops before anything else.
     */
    protected int isWordBreakChar(char currChar, int nState) {
        int retState = nState;
        // STATE_DONE is not handled and comes back unchanged; the caller stops as soon as it sees
        // it.
        switch (nState) {
            case STATE_FORWARD_INIT:
                if (Character.isWhitespace(currChar)) {
                    retState = STATE_FORWARD_WHITESPACE;
                } else if (Character.isLetterOrDigit(currChar)) {
                    retState = STATE_FORWARD_ALPHANUMERIC;
                } else {
                    retState = STATE_FORWARD_SYMBOL;
                }
                break;
            case STATE_FORWARD_WHITESPACE:
                // From whitespace, a letter, digit or symbol all end the move, so the caret lands
                // on the first character of the next word.
                if (!Character.isWhitespace(currChar)) {
                    retState = STATE_DONE;
                }
                break;
            case STATE_FORWARD_ALPHANUMERIC:
                if (Character.isWhitespace(currChar)) {
                    retState = STATE_FORWARD_WHITESPACE;
                } else if (!Character.isLetterOrDigit(currChar)) {
                    retState = STATE_DONE;
                }
                break;
            case STATE_FORWARD_SYMBOL:
                if (Character.isWhitespace(currChar)) {
                    retState = STATE_FORWARD_WHITESPACE;
                } else if (Character.isLetterOrDigit(currChar)) {
                    retState = STATE_DONE;
                }
                break;
            case STATE_BACKWARD_INIT:
                if (Character.isWhitespace(currChar)) {
                    retState = STATE_BACKWARD_WHITESPACE;
                } else if (Character.isLetterOrDigit(currChar)) {
                    retState = STATE_BACKWARD_ALPHANUMERIC;
                } else {
                    retState = STATE_BACKWARD_SYMBOL;
                }
                break;
            case STATE_BACKWARD_WHITESPACE:
                if (!Character.isWhitespace(currChar)) {
                    if (Character.isLetterOrDigit(currChar)) {
                        retState = STATE_BACKWARD_ALPHANUMERIC;
                    } else {
                        retState = STATE_BACKWARD_SYMBOL;
                    }
                }
                break;
            case STATE_BACKWARD_ALPHANUMERIC:
                if (!Character.isLetterOrDigit(currChar)) {
                    retState = STATE_DONE;
                }
                break;
            case STATE_BACKWARD_SYMBOL:
                if (Character.isLetterOrDigit(currChar) || Character.isWhitespace(currChar)) {
                    retState = STATE_DONE;
                }
                break;
        }

        return retState;
    }

}
