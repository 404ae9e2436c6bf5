/*
 * Records one location in a Line model (line index, absolute character index, length and tag).
 * getCaretX and applySelection turn it into an offset within the line by subtracting the start
 * offset from that line's LineInfo.
 */
package unnamed;

public class TextPosition {
    Line model;
    int lineIndex;
    int charIndex;
    int length;
    int tag;

    public TextPosition(Line model, int aLineIndex, int aCharIndex, int length, int tag) {
        this.model = model;
        lineIndex = aLineIndex;
        charIndex = aCharIndex;
        this.length = length;
        this.tag = tag;
    }

    /**
     * Null when no model is set.
     */
    public Segment getLine() {
        Segment line = null;
        if (model != null) {
            line = model.getSegment(lineIndex);
        }
        return line;
    }

    public Line getModel() {
        return model;
    }

    public int getLineIndex() {
        return lineIndex;
    }

    public int getCharIndex() {
        return charIndex;
    }

    public int getLength() {
        return length;
    }

    public int getTag() {
        return tag;
    }

    /**
     * The in-line character offset is added straight to the line's start X. Example: start X 10,
     * start offset 40, char index 43 gives 13.
     */
    public int getCaretX() {
        LineInfo info = getModel().getLineInfo(getLineIndex());
        int charIndex = getCharIndex() - info.getStartOffset();
        return info.getStartX() + charIndex;
    }

    /**
     * Placeholder lines leave the field untouched; otherwise the field shows the text at
     * charIndex, with a collapsed selection, a caret, at the in-line offset.
     */
    public void applySelection(InlineEditor field) {
        LineInfo info = model.getLineInfo(lineIndex);
        if (info.isPlaceholder()) {
            return;
        }
        String text = info.getTextAt(charIndex);
        int aCharIndex = charIndex - info.getStartOffset();
        field.setText(text);
        field.setSelectionStart(aCharIndex);
        field.setSelectionEnd(aCharIndex);
    }
}
