/*
 * Records a text position as a line, an entry index into that line's run info, a character index
 * within the line and pixel coordinates. Its methods use the run-info entry to turn the line index
 * into an index within the run. They can also load an IME proxy with that entry's text and a
 * collapsed caret.
 */
package com.obnonor.client.richtext;

public class TextSelectInfo {
    TextLine _textLine;
    int      _runInfoIndex;
    int      _textIndex;
    int      _xPos;
    int      _yPos;

    public TextSelectInfo(TextLine tl, int runInfoIndex, int textIndex, int xPos, int yPos) {
        _textLine = tl;
        _runInfoIndex = runInfoIndex;
        _textIndex = textIndex;
        _xPos = xPos;
        _yPos = yPos;
    }

    public TextRun getTextRun() {
        TextRun trReturn = null;
        // With no line there is no run, so the result is null.
        if(_textLine != null) {
            trReturn = _textLine.getTextRun(_runInfoIndex);
        }
        return trReturn;
    }

    public TextLine getTextLine() {
        return _textLine;
    }

    public int getRunInfoIndex() {
        return _runInfoIndex;
    }

    public int getTextIndex() {
        return _textIndex;
    }

    public int getX() {
        return _xPos;
    }

    public int getY() {
        return _yPos;
    }

    //-----------------------------------------------------------
    //
    // getRunTextIndex
    //
    // finds the the currently selected character index in the run
    //
    //-----------------------------------------------------------
    public int getRunTextIndex() {
        TextLine tl = getTextLine();
        TextLineRunInfo tlri = tl.getTextRunInfo(getRunInfoIndex());
        int index = getTextIndex();
        // Moves from line-relative to run-relative. For example, line index 12 in an entry that
        // starts at line index 10 and run index 3 gives 3 + 2 = 5.
        int offset = index - tlri.getStartIndex();
        index = tlri.getStartRunIndex() + offset;
        return index;
    }

    //-----------------------------------------------------------
    //
    //  toProxy
    //
    //-----------------------------------------------------------
    public void toProxy(TextFieldForIme proxy){
        TextLineRunInfo tlri = _textLine.getTextRunInfo(_runInfoIndex);
        // Image entries leave the proxy unchanged.
        if(tlri.isImage() == false){
            String text = tlri.getStartText(_textIndex);
            // The same offset as in getRunTextIndex; setting start and end equal places a caret
            // with no selected text.
            int textIndex = _textIndex - tlri.getStartIndex();

            proxy.setText(text);
            proxy.setSelectionStart(textIndex);
            proxy.setSelectionEnd(textIndex);
        }
    }
}
