/*
 * Keeps an editable rich-text buffer for a TextWidget as a doubly linked list of styled HtmlNode
 * runs between the head and tail sentinels. That list is wrapped into a second list of TextLine
 * rows, which runs from rowHead through getPrev links to rowTail. relayoutToWidth parses the
 * stored text into nodes, layoutRows wraps the nodes into rows and paintContent draws the rows.
 * Keyboard, mouse and marked-text input move the anchor and caret positions and edit the nodes
 * through deleteRange and insertTextAtPosition; after an edit, rows are rebuilt so that offsets
 * found by walking the rows match the nodes again. Text and selection state are mirrored into two
 * seven-slot attribute arrays, differences are reported to the host as property changes, and most
 * edits push an EditRecord onto an undo stack, all guarded by one lock object.
 */
package unnamed;

import com.obnonor.client.bl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.util.PlatformInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

public class TextEditor
{
    private static final String MAX_INT_TEXT = String.valueOf(999999999);
    /**
     * Widget this editor serves; it supplies insets, bounds, fonts, colors, repainting and the
     * text, property and command event callbacks used throughout.
     */
    TextWidget host = null;
    protected boolean multiLine = true;
    boolean clipboardDisabled = false;
    /**
     * Starts at -1 and is read in isEnabled through AttributeConverter.toBooleanFromTriStateInt
     * with false as the default; resetState puts it back to -1.
     */
    private int enabledState = -1;
    /**
     * Same tri-state form as enabledState, but isFallbackEnabled uses isEnabled as its default,
     * and layout passes that result to every node.
     */
    private int fallbackState = -1;
    /**
     * Cleared by relayoutToWidth when the text is added as plain text, which makes isEnabled
     * return false until resetState sets it again.
     */
    private boolean hasState = true;
    /**
     * Changed only through setActive; while true, Delete, Backspace and Control with Z, Y, X or V
     * pass isNavigationKey, and replaceSelection accepts input.
     */
    private boolean active;
    public TextInputField inputField = null;
    /**
     * Bounds of the marked text inserted by setMarkedText; null when no text is marked, and the
     * same object as markEnd when the marked text is empty.
     */
    private TextPosition markStart;
    private TextPosition markEnd;
    private boolean focused = false;
    private int textStyle = 0;
    private int alignment = 0;
    boolean dirtyFlag = false;
    boolean modifiedFlag = false;
    /**
     * Set by the first commitMarkedText after marks begin, so that commit is recorded as edit type
     * 7 and later ones as type 6; clearMarks resets it.
     */
    private boolean replaceMode = false;
    /**
     * Guards node and row changes; callers that also notify the host do so after leaving the lock.
     */
    private Object lock = new Object();
    public boolean editing = false;
    private boolean selectionChanged = false;
    Graphics cachedGraphics = null;
    private int scratchU = 0;
    private int scratchW = 0;
    /**
     * Width last passed to paintContent; positionInputField uses it for the input field width when
     * the host has a scroller.
     */
    int viewWidth;
    private int scratchY = 0;
    private int scratchZ = 0;
    /**
     * Pixel shift of all rows for vertical alignment, set by computeVerticalOffset and added to
     * the paint y and content top.
     */
    private int verticalOffset = 0;
    /**
     * Horizontal scroll in pixels, changed only by scrollTo in single-line mode and reset to 0 by
     * setText.
     */
    private int horizontalOffset = 0;
    /**
     * X coordinate remembered when an up or down move lands on a row too short for it, so the next
     * vertical move tries that column again; other moves reset it to 0.
     */
    int stickyColumn = 0;
    boolean idle = false;
    /**
     * Last known source text, which may be markup; relayoutToWidth parses it into nodes, and
     * syncText rebuilds it from the nodes.
     */
    private String text = "";
    /**
     * Incremented by each edit; beginEditing copies it into savedEditCount, and endEditing treats
     * a larger editCount as modified text.
     */
    private int editCount = 0;
    private int savedEditCount = 0;
    /**
     * Counts caret moves not yet reported to the host; storeAttributes and notifyCaretChanged
     * reset it to 0.
     */
    private int pendingCaretMoves = 0;
    private String pendingCommand = null;
    /**
     * 999999999 means no limit; any other value makes truncateToMax shorten inserted text so the
     * node text stays within it.
     */
    int maxLength = 999999999;
    /**
     * Sentinels of the node list; real nodes are linked from head.getNext() to tail through
     * getNext, and neither sentinel holds text.
     */
    HtmlNode head;
    HtmlNode tail;
    /**
     * Sentinels of the row list, linked the other way round: the first row is rowHead.getPrev(),
     * rows advance through getPrev toward rowTail, and rowTail.getNext() is the last row.
     */
    TextLine rowHead;
    TextLine rowTail;
    /**
     * Selection ends as positions inside current rows; anchor equal to caret means a collapsed
     * selection, and layoutRows rebuilds both from their offsets.
     */
    TextPosition anchor;
    TextPosition caret;
    boolean caretVisible;
    /**
     * When true, paintContent draws through paintRowsWithSelection, which needs both anchor and
     * caret to be non-null.
     */
    boolean selectionDirty;
    /**
     * Cached caret rectangle; every caret move sets it to null so the next paint of the caret row
     * recomputes it.
     */
    Rectangle caretBounds;
    private Color backgroundColor = null;
    private Color foregroundColor = null;
    UndoStack undoStack = null;
    int lastLayoutWidth = 0;
    /**
     * Tooltip shown at the moment, or null; compared by reference in showTooltip.
     */
    String hoverText = null;
    /**
     * endEditing keeps a non-empty selection only when this is 1.
     */
    int selectionMode = 2;
    /**
     * Chooses the initial selection in initSelection: 1 the start, 2 the end, 3 all text, 4 (the
     * default) the stored selection attributes.
     */
    int startMode = 4;
    /**
     * Style, attributes and command captured for the next inserted text; insertTextAtPosition
     * consumes it and scrollToCaret drops it.
     */
    PendingInsert pendingInsert = null;
    /**
     * Names for the attribute slots, in order: text, cursor index, end-select index, selected
     * text, selected style, start text position and end-select text position. The two arrays below
     * use the same indexes.
     */
    public static final String[] ATTRIBUTE_NAMES = { PropertyNames.text2, PropertyNames.cursorIndex, PropertyNames.endSelectIndex, PropertyNames.selectedText, PropertyNames.selectedStyle, PropertyNames.startTextPosition, PropertyNames.endSelectTextPosition };
    /**
     * Values last reported to or set by the host; getIntAttr reads selection defaults from here,
     * and flushAttributes compares pendingAttrs against it.
     */
    private String[] currentAttrs = new String[7];
    /**
     * Values computed from the editor state by storeAttributes; slots that are null are never
     * reported. Slot 0 starts as empty text, so the first text comparison is against that.
     */
    private String[] pendingAttrs = { "", null, null, null, null, null, null };

    private Object getLock()
    {
        return lock;
    }

    /**
     * Links each sentinel pair to each other, so both lists start empty and getPosition returns
     * null until a layout has produced rows.
     */
    public TextEditor(final TextWidget widget)
    {
        this.host = widget;
        this.head = new HtmlNode("Head");
        this.tail = new HtmlNode("Tail");
        this.head.setNext(this.tail);
        this.tail.setPrevious(this.head);
        this.rowHead = new TextLine();
        this.rowTail = new TextLine();
        this.rowHead.setPrev(this.rowTail);
        this.rowTail.setNext(this.rowHead);
        this.anchor = null;
        this.caret = null;
        this.caretVisible = false;
        this.selectionDirty = false;
    }

    public boolean isActive()
    {
        return this.active;
    }

    private boolean isLive()
    {
        return this.focused || this.isActive();
    }

    private boolean isEditing()
    {
        return this.isLive() && this.editing;
    }

    /**
     * Returns true only when the change flips isEditing; for example, gaining focus while editing
     * is set and active is false returns true.
     */
    public boolean setFocused(final boolean focused)
    {
        final boolean wasEditing = this.isEditing();
        this.focused = focused;
        return wasEditing != this.isEditing();
    }

    /**
     * Repeating the current value does nothing. Activation creates an input field only when
     * PlatformInfo.isJvm11() holds; deactivation detaches any field and drops it.
     */
    public void setActive(final boolean active)
    {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (active) {
            if (PlatformInfo.isJvm11()) {
                this.inputField = new TextInputField(this, this.host);
            }
        }
        else {
            if (this.inputField != null) {
                this.inputField.detach();
            }
            this.inputField = null;
        }
    }

    /**
     * Returns whether the value changed; the new style reaches text only through
     * createDefaultStyle at the next parse or default-style reset.
     */
    public boolean setTextStyle(final int textStyle) {
        if (this.textStyle != textStyle) {
            this.textStyle = textStyle;
            return true;
        }
        return false;
    }

    /**
     * Alignment 1 centers and 2 bottom-aligns the rows in computeVerticalOffset; any other value
     * aligns them to the top.
     */
    public boolean setAlignment(final int alignment) {
        if (this.alignment != alignment) {
            this.alignment = alignment;
            this.onLayoutUpdated();
            return true;
        }
        return false;
    }

    public void setMultiLine(final boolean multiLine) {
        this.multiLine = multiLine;
    }

    public void setClipboardDisabled(final boolean clipboardDisabled) {
        this.clipboardDisabled = clipboardDisabled;
    }

    public void resetState() {
        this.enabledState = -1;
        this.hasState = true;
    }

    public void setEnabledState(final int enabledState) {
        this.enabledState = enabledState;
    }

    /**
     * Requires hasState as well, so after a plain-text fallback in relayoutToWidth this stays
     * false whatever enabledState holds.
     */
    public boolean isEnabled() {
        return this.hasState && AttributeConverter.toBooleanFromTriStateInt(this.enabledState, false);
    }

    public void setFallbackState(final int fallbackState) {
        this.fallbackState = fallbackState;
    }

    public boolean isFallbackEnabled() {
        return AttributeConverter.toBooleanFromTriStateInt(this.fallbackState, this.isEnabled());
    }

    /**
     * Stores the text into currentAttrs[0] even when unchanged, then returns early unless force is
     * set. Pending marked text is deleted from the nodes first, and the scroll offsets and both
     * edit counts are reset so the new text counts as unmodified. Nodes and rows are not rebuilt
     * here; relayout must run before the new text is shown or can be edited.
     */
    public void setText(String newText, final boolean force) {
        synchronized (this.getLock()) {
            if (newText == null) {
                newText = "";
            }
            this.currentAttrs[0] = newText;
            if (!force && newText.equals(this.text)) {
                return;
            }
            if (this.markStart != null && this.markStart != this.markEnd) {
                this.deleteRange(this.markStart, this.markEnd);
                this.markStart = null;
                this.markEnd = null;
            }
            this.text = newText;
            this.horizontalOffset = 0;
            this.savedEditCount = 0;
            this.editCount = 0;
            this.verticalOffset = 0;
        }
    }

    /**
     * Disabling while editing ends the editing session; a host that is not ready gets a full
     * reparse and relayout.
     */
    public void applyState(final boolean enabled) {
        if (this.editing && !enabled) {
            this.endEditing();
        }
        if (!this.host.isReady()) {
            this.relayout();
        }
    }

    /**
     * While the host is not ready and nodes exist, the text is rebuilt by concatenating each
     * node's getHtml output for the current enabled flag; otherwise the stored text is returned
     * unchanged.
     */
    private String buildText() {
        final String current = this.text;
        if (!this.host.isReady() && this.head.getNext() != this.tail) {
            final boolean enabled = this.isEnabled();
            final StringBuffer buffer = new StringBuffer();
            for (HtmlNode node = this.head.getNext(); node != this.tail; node = node.getNext()) {
                buffer.append(node.getHtml(enabled));
            }
            return buffer.toString();
        }
        return current;
    }

    public String getText() {
        synchronized (this.getLock()) {
            return this.syncText();
        }
    }

    private String syncText() {
        this.text = this.buildText();
        return this.text;
    }

    /**
     * With useDefault the passed color is replaced by the editor background, or the host
     * background when none is set; the chosen color always goes through host.getEffectiveColor.
     */
    protected void applyBackground(final Graphics graphics, Color color, final boolean useDefault) {
        if (useDefault) {
            if (this.backgroundColor != null) {
                color = this.backgroundColor;
            }
            else {
                color = this.host.getBackground();
            }
        }
        graphics.setColor(this.host.getEffectiveColor(color));
    }

    /**
     * The color argument is not consulted; the editor foreground is used, or the host foreground
     * when none is set.
     */
    protected void applyForeground(final Graphics graphics, final Color c) {
        final Color resolved = (this.foregroundColor != null) ? this.foregroundColor : this.host.getForeground();
        graphics.setColor(resolved);
    }

    private void repaintEditor() {
        this.host.repaint();
    }

    /**
     * While editing, moves anchor and caret together to the index under the lock and, when a
     * position exists, reports the attributes with force and scrolls to it. Otherwise the index
     * becomes the stored start attribute and the view scrolls to its position.
     */
    public void setSelectionStart(final int index) {
        if (this.editing) {
            boolean changed = false;
            if (index >= 0 && !this.host.isReady()) {
                synchronized (this.getLock()) {
                    changed = this.setAnchor(index);
                }
            }
            if (changed) {
                this.storeAttributes(false, true);
                this.scrollToCaret();
            }
        }
        else {
            this.currentAttrs[1] = String.valueOf(index);
            final TextPosition startPosition = this.getPosition(index);
            if (!this.host.isReady()) {
                if (startPosition != null) {
                    final int offset = this.getOffset(startPosition);
                    // getPositionAt clamps an index to the laid-out text, so an index past the end
                    // maps to a smaller offset; only such a corrected offset is pushed back to the
                    // host.
                    if (offset != index) {
                        this.pendingAttrs[1] = String.valueOf(offset);
                        this.storeAttributes(false, false);
                    }
                }
            }
            else if (this.currentAttrs[2] == null) {
                this.currentAttrs[2] = String.valueOf(index);
            }
            if (startPosition != null) {
                this.scrollTo(startPosition);
            }
        }
    }

    /**
     * Same split as setSelectionStart, but only the caret moves, so the anchor stays and the
     * selection may widen.
     */
    public void setSelectionEnd(final int index) {
        if (this.editing) {
            boolean changed = false;
            if (!this.host.isReady()) {
                synchronized (this.getLock()) {
                    changed = this.setCaret(index);
                }
            }
            if (changed) {
                this.storeAttributes(false, true);
                this.scrollToCaret();
            }
        }
        else {
            final TextPosition endPosition = this.getPosition(index);
            if (endPosition != null) {
                this.scrollTo(endPosition);
            }
            this.currentAttrs[2] = String.valueOf(index);
        }
    }

    /**
     * Collapses the selection at the index by pointing caret at the same position. When no rows
     * exist getPosition returns null, anchor becomes null, the caret is left as it was and false
     * is returned.
     */
    public boolean setAnchor(final int index) {
        boolean changed = false;
        this.anchor = this.getPosition(index);
        if (this.anchor != null) {
            this.caret = this.anchor;
            this.caretBounds = null;
            this.selectionDirty = true;
            this.caretVisible = true;
            this.selectionChanged = true;
            ++this.pendingCaretMoves;
            changed = true;
        }
        return changed;
    }

    /**
     * Moves only the caret, keeping the anchor; returns false and leaves the other flags alone
     * when no position exists.
     */
    public boolean setCaret(final int index) {
        boolean changed = false;
        this.caret = this.getPosition(index);
        if (this.caret != null) {
            this.caretBounds = null;
            this.selectionDirty = true;
            this.caretVisible = true;
            this.selectionChanged = true;
            ++this.pendingCaretMoves;
            changed = true;
        }
        return changed;
    }

    public void clearSelection() {
        this.selectionDirty = false;
        this.anchor = null;
        this.caret = null;
        this.caretVisible = false;
    }

    /**
     * Takes a character count, the same measure getRowOffset produces, rather than an offset, and
     * converts it with rowToOffset. Outside editing with a host that is not ready, both forms are
     * written to pendingAttrs, unset ends default to the start, the values are reported without
     * force and the offset is kept as current. A ready host only stores the count.
     */
    public void setSelectionStartChar(final int charIndex) {
        if (this.editing) {
            this.setSelectionStart(this.rowToOffset(charIndex));
        }
        else if (!this.host.isReady()) {
            final int offset = this.rowToOffset(charIndex);
            this.pendingAttrs[1] = String.valueOf(offset);
            if (this.pendingAttrs[2] == null) {
                this.pendingAttrs[2] = String.valueOf(offset);
            }
            this.pendingAttrs[5] = String.valueOf(charIndex);
            if (this.pendingAttrs[6] == null) {
                this.pendingAttrs[6] = String.valueOf(charIndex);
            }
            this.storeAttributes(false, false);
            this.currentAttrs[1] = String.valueOf(offset);
            if (this.currentAttrs[2] == null) {
                this.currentAttrs[2] = String.valueOf(offset);
            }
        }
        else {
            this.currentAttrs[5] = String.valueOf(charIndex);
            if (this.currentAttrs[6] == null) {
                this.currentAttrs[6] = String.valueOf(charIndex);
            }
        }
    }

    /**
     * Same three cases as setSelectionStartChar, but only the end slots are written and no start
     * defaults are involved.
     */
    public void setSelectionEndChar(final int charIndex) {
        if (this.editing) {
            this.setSelectionEnd(this.rowToOffset(charIndex));
        }
        else if (!this.host.isReady()) {
            final int offset = this.rowToOffset(charIndex);
            this.pendingAttrs[2] = String.valueOf(offset);
            this.pendingAttrs[6] = String.valueOf(charIndex);
            this.storeAttributes(false, false);
            this.currentAttrs[2] = String.valueOf(offset);
        }
        else {
            this.currentAttrs[6] = String.valueOf(charIndex);
        }
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Replaces the selection and leaves the pasted text selected (edit type 2); the host change
     * event is forced even when no listener is registered.
     */
    public void pasteText(final String pasted) {
        boolean changed;
        synchronized (this.getLock()) {
            changed = this.replaceSelection(pasted, true, 2);
            if (changed) {
                this.repaintEditor();
            }
        }
        if (changed) {
            this.notifyHostChange(true);
        }
    }

    /**
     * Applies a style string to the stored selection range from currentAttrs[1] and [2]. A
     * collapsed or missing range only prepares pendingInsert for the next insertion. Otherwise an
     * undo record of type 8 with the old markup is pushed, both ends are split so the range
     * becomes whole nodes, each node in it gets applyStyle, and equal neighbours are merged. The
     * style last reported in pendingAttrs[4] is ignored as a repeat.
     */
    public void setFormat(final String format) {
        if (format == null || format.length() < 1) {
            return;
        }
        if (format.equals(this.pendingAttrs[4])) {
            return;
        }
        int startIndex = this.getIntAttr(1, 0);
        // A stored start of -1 is treated as the beginning of the text.
        if (startIndex == -1) {
            startIndex = 0;
        }
        // Without a stored end, single-line editors style through to the end (the 999999999
        // sentinel), while multi-line ones see a collapsed range and only prepare the next
        // insertion.
        final int endIndex = this.getIntAttr(2, this.multiLine ? startIndex : 999999999);
        HtmlNode startNode = null;
        final TextPosition startPos = this.getPosition(startIndex);
        if (startPos != null) {
            startNode = startPos.getElement();
        }
        if (startIndex == endIndex || (startPos == null && this.text.length() == 0)) {
            // No range: remember the style for the next insertion
            String oldCommand = null;
            String oldTooltip = null;
            Hashtable attributes;
            FontStyle style;
            // The new style starts as a clone of the start node's style with a copy of its
            // attributes, command and tooltip, so the node itself is not changed; without a node a
            // default style and empty attributes are used.
            if (startNode != null) {
                oldCommand = startNode.getCommand();
                oldTooltip = startNode.getTooltip();
                attributes = startNode.copyAttributes();
                style = (FontStyle)startNode.getStyle().clone();
            }
            else {
                style = this.createDefaultStyle();
                attributes = new Hashtable();
            }
            final Hashtable resolved = style.parseStyleAttributes(format, attributes, oldCommand, oldTooltip);
            this.pendingInsert = new PendingInsert(style, attributes, resolved);
            return;
        }
        TextPosition endPos = null;
        // Both -1 and 999999999 mean the end of the last laid-out row; other values are looked up
        // as offsets.
        if (endIndex != -1 && endIndex != 999999999) {
            endPos = this.getPosition(endIndex);
        }
        else {
            final TextLine lastRow = this.rowTail.getNext();
            if (lastRow != null && lastRow != this.rowHead) {
                endPos = lastRow.getEndPosition();
            }
        }
        if (startPos == null && endPos == null) {
            return;
        }
        this.pendingAttrs[4] = format;
        final int startXPos = startPos.getXPosition();
        HtmlNode endNode = startNode;
        int endXPos = startXPos;
        if (endPos != startPos) {
            endNode = endPos.getElement();
            endXPos = endPos.getXPosition();
        }
        final EditRecord record = new EditRecord(this, 8);
        record.setOldStart(startIndex);
        record.setOldEnd(endIndex);
        record.setOldText(this.getSelectionMarkup());
        record.setNewText(format);
        record.setNewStart(startIndex);
        record.setNewEnd(endIndex);
        this.recordEdit(record);
        HtmlNode firstNode;
        // Splitting at both ends isolates the selected text into whole nodes. This branch picks
        // the first and last of them in list order, swapping the roles when the start index lies
        // after the end index, and adjusts for both ends lying in one node.
        if (startIndex > endIndex) {
            startNode.split(startXPos);
            endNode.split(endXPos);
            if (endNode == startNode) {
                startNode = endNode.getNext();
            }
            final HtmlNode afterEnd = endNode.getNext();
            endNode = startNode;
            firstNode = afterEnd;
        }
        else {
            endNode.split(endXPos);
            startNode.split(startXPos);
            if (endNode == startNode) {
                endNode = startNode.getNext();
            }
            firstNode = startNode.getNext();
        }
        final HtmlNode stop = endNode.getNext();
        for (HtmlNode node = firstNode; node != stop; node = node.getNext()) {
            node.applyStyle(format);
        }
        // Merging after styling undoes the extra splits wherever the new style matches the
        // neighbouring runs.
        this.coalesceNodes(firstNode, stop);
        ++this.editCount;
        this.relayoutToWidthFromHost();
        // Text is synced here because styling changes the markup even though the visible
        // characters stay the same.
        this.storeAttributes(true, false);
    }

    /**
     * Walks from first up to the node after last, merging each node into its predecessor when
     * their styles are equal, then tries merging that following node with its own successor. When
     * last is tail the walk stops at tail and the final merge is skipped.
     */
    protected void coalesceNodes(final HtmlNode first, HtmlNode last) {
        if (last != this.tail) {
            last = last.getNext();
        }
        // mergeNodes returns the surviving node, so taking its next continues correctly even after
        // a merge has unlinked the current node.
        for (HtmlNode node = first; node != last; node = this.mergeNodes(node.getPrevious(), node).getNext()) {}
        if (last != this.tail) {
            this.mergeNodes(last, last.getNext());
        }
    }

    /**
     * Merges only two real nodes with equal styles: right's text is appended to left and right is
     * unlinked and cleared, and left is returned. Otherwise right is returned unchanged. Example:
     * runs "ab" and "cd" with equal styles become one run "abcd".
     */
    protected HtmlNode mergeNodes(final HtmlNode left, final HtmlNode right) {
        HtmlNode result = right;
        if (left == this.head || right == this.tail || !left.getStyle().equals(right.getStyle())) {
            return result;
        }
        final StringBuffer buffer = new StringBuffer();
        buffer.append(left.getText());
        buffer.append(right.getText());
        left.setText(buffer.toString());
        final HtmlNode after = right.getNext();
        left.setNext(after);
        after.setPrevious(left);
        right.clear();
        result = left;
        return result;
    }

    public void setBackgroundColor(final Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(final Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * Null, empty or non-numeric text yields the default; for example, "12" gives 12 and "x" gives
     * defaultValue.
     */
    private int getIntAttr(final int index, final int defaultValue) {
        final String value = this.currentAttrs[index];
        if (value != null && value.length() > 0) {
            try {
                return Integer.parseInt(value);
            }
            catch (NumberFormatException ex) {}
        }
        return defaultValue;
    }

    /**
     * Syncs the text and forces the position slots into currentAttrs, which is why the typing and
     * deletion paths use it after a change.
     */
    public void updateAttributes() {
        this.storeAttributes(true, true);
    }

    /**
     * Recomputes pendingAttrs from anchor and caret under the lock, then reports differences
     * outside the lock. Slots 1 and 2 get offsets, slots 5 and 6 the character counts from
     * getRowOffset, slot 3 the selected markup and slot 4 the style name. Slot 0 is refreshed only
     * when syncTextNow is set.
     */
    public void storeAttributes(final boolean syncTextNow, final boolean force) {
        synchronized (this.getLock()) {
            int anchorOffset = -1;
            if (this.anchor != null) {
                // An offset of -1 is written as empty text, and slot 5 reuses the offset text when
                // the character count is -1.
                String value = "";
                final int anchorIndex = this.getOffset(this.anchor);
                if (anchorIndex != -1) {
                    value = String.valueOf(anchorIndex);
                }
                this.pendingAttrs[1] = value;
                final int anchorXPos = this.anchor.getXPosition();
                anchorOffset = this.getRowOffset(this.anchor, anchorXPos);
                if (anchorOffset != -1) {
                    value = String.valueOf(anchorOffset);
                }
                this.pendingAttrs[5] = value;
            }
            int caretOffset = -1;
            if (this.caret != null) {
                String value = "";
                final int caretIndex = this.getOffset(this.caret);
                if (caretIndex != -1) {
                    value = String.valueOf(caretIndex);
                }
                this.pendingAttrs[2] = value;
                final int caretXPos = this.caret.getXPosition();
                caretOffset = this.getRowOffset(this.caret, caretXPos);
                if (caretOffset != -1) {
                    value = String.valueOf(caretOffset);
                }
                this.pendingAttrs[6] = value;
            }
            if (syncTextNow) {
                this.pendingAttrs[0] = this.syncText();
            }
            // Selected text is filled only when both ends have a count and they differ; otherwise
            // it is reported as empty text.
            if (anchorOffset != caretOffset && anchorOffset != -1 && caretOffset != -1) {
                this.pendingAttrs[3] = this.getSelection(true);
            }
            else {
                this.pendingAttrs[3] = "";
            }
            this.pendingAttrs[4] = this.getCurrentStyleName();
            // Storing the attributes counts as reporting earlier caret moves.
            this.pendingCaretMoves = 0;
        }
        this.flushAttributes(syncTextNow, force);
    }

    /**
     * Uses the node at the earlier selection end, resolved with preferEnd set to false, and
     * serializes its style. Returns empty text when there is no anchor or the node has no style.
     */
    public String getCurrentStyleName() {
        String styleName = "";
        if (this.anchor != null) {
            TextPosition position = this.anchor;
            if (this.caret != null && this.anchor != this.caret) {
                final int anchorOffset = this.getOffset(this.anchor);
                final int caretOffset = this.getOffset(this.caret);
                if (caretOffset > anchorOffset) {
                    position = this.getPositionAt(anchorOffset, false);
                }
                else {
                    position = this.getPositionAt(caretOffset, false);
                }
            }
            final HtmlNode node = position.getElement();
            if (node != null) {
                final FontStyle nodeStyle = node.getStyle();
                if (nodeStyle != null) {
                    styleName = nodeStyle.serialize();
                }
            }
        }
        return styleName;
    }

    public void setSelectionMode(final int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setStartMode(final int startMode) {
        this.startMode = startMode;
    }

    /**
     * A null pending value never counts as changed, so slots not yet computed are never reported.
     */
    private boolean isAttrChanged(final int index) {
        final String value = this.pendingAttrs[index];
        return value != null && !value.equals(this.currentAttrs[index]);
    }

    /**
     * Does nothing unless the editor is focused or active. Changed slots are counted from 6 down
     * to firstIndex, so text in slot 0 is considered only when syncTextNow is set. They are then
     * reported as name/value pairs in ascending slot order in one host.firePropertyChanges call.
     */
    private final void flushAttributes(final boolean syncTextNow, final boolean force) {
        if (!this.isLive()) {
            return;
        }
        int styleChanged = 0;
        final int firstIndex = syncTextNow ? 0 : 1;
        int changedCount = 0;
        int i = 7;
        // After this loop i equals firstIndex - 1, and the ++i below brings it back to firstIndex
        // for the second pass.
        while (--i >= firstIndex) {
            if (this.isAttrChanged(i)) {
                ++changedCount;
            }
        }
        if (changedCount == 0) {
            return;
        }
        // name/value pairs of the changed attributes
        final String[] changes = new String[changedCount + changedCount];
        int changeIndex = 0;
        ++i;
        while (i < 7) {
            if (this.isAttrChanged(i)) {
                changes[changeIndex++] = TextEditor.ATTRIBUTE_NAMES[i];
                changes[changeIndex++] = this.pendingAttrs[i];
                boolean visible = false;
                // The cases fall through: slot 0 also sets styleChanged and visible, slots 3 and 4
                // set visible, and every slot reaches the copy step. Text, selected text and style
                // are therefore always copied into currentAttrs, while the four position slots are
                // copied only with force, so unforced position changes are reported again next
                // time.
                switch (i) {
                    case 0: {
                        styleChanged = 1;
                    }
                    case 3:
                    case 4: {
                        visible = true;
                    }
                    case 1:
                    case 2:
                    case 5:
                    case 6: {
                        if (force || visible) {
                            this.currentAttrs[i] = this.pendingAttrs[i];
                            break;
                        }
                        break;
                    }
                }
            }
            ++i;
        }
        this.host.firePropertyChanges(changes);
        // A changed text can change the preferred size, so the host is asked to check it.
        if (styleChanged != 0) {
            this.host.checkSizeChanged();
        }
    }

    /**
     * Orders the positions by offset, then takes the rest of the first node from its x position,
     * every node between, and the start of the last node up to its x position. Within one node it
     * takes the text between the two x positions. Example: nodes "hello" and "world", from at 3 in
     * the first and to at 2 in the second, give "lowo".
     */
    private String extractText(final TextPosition start, final TextPosition end, final boolean includeMarkup) {
        final StringBuffer buffer = new StringBuffer();
        TextPosition from = start;
        TextPosition to = end;
        if (this.getOffset(from) > this.getOffset(to)) {
            final TextPosition swap = from;
            from = to;
            to = swap;
        }
        final HtmlNode firstNode = from.getDocument().getRunContent(from.getLineIndex());
        final HtmlNode lastNode = to.getDocument().getRunContent(to.getLineIndex());
        final int fromXPos = from.getXPosition();
        final int toXPos = to.getXPosition();
        if (firstNode != lastNode) {
            final String firstText = firstNode.getDisplayText(includeMarkup);
            if (firstText != null) {
                buffer.append(firstText.substring(fromXPos));
            }
            for (HtmlNode node = firstNode.getNext(); node != this.tail && node != lastNode; node = node.getNext()) {
                final String nodeText = node.getDisplayText(includeMarkup);
                if (nodeText != null) {
                    buffer.append(nodeText);
                }
            }
            final String lastText = lastNode.getDisplayText(includeMarkup);
            if (lastText != null) {
                buffer.append(lastText.substring(0, toXPos));
            }
        }
        else {
            final String nodeText = firstNode.getDisplayText(includeMarkup);
            if (nodeText != null) {
                buffer.append(nodeText.substring(fromXPos, toXPos));
            }
        }
        return buffer.toString();
    }

    public String getSelectedText() {
        return this.getSelection(false);
    }

    /**
     * Both ends must be set; includeMarkup is passed to getDisplayText for each node.
     */
    String getSelection(final boolean includeMarkup) {
        synchronized (this.getLock()) {
            return this.extractText(this.anchor, this.caret, includeMarkup);
        }
    }

    /**
     * Returns false when there is no laid-out row, true otherwise.
     */
    public boolean selectAll() {
        TextLine row = null;
        final TextLine firstRow = this.rowHead.getPrev();
        if (firstRow != null && firstRow != this.rowTail) {
            row = firstRow;
        }
        if (row == null) {
            return false;
        }
        // The anchor goes to the start of the first row and the caret to the end of the last row;
        // with one row both come from that row.
        final int startOffset = this.getOffset(row.getStartPosition());
        final TextLine lastRow = this.rowTail.getNext();
        if (lastRow != null && lastRow != this.rowHead) {
            row = lastRow;
        }
        final int endOffset = this.getOffset(row.getEndPosition());
        this.setAnchor(startOffset);
        this.setCaret(endOffset);
        this.scrollToCaret();
        return true;
    }

    /**
     * Example: maxLength 10 with 8 characters present leaves 2, so "abcd" becomes "ab"; with 10 or
     * more present the result is empty text.
     */
    private String truncateToMax(final String value) {
        if (this.maxLength == 999999999) {
            return value;
        }
        final int currentLength = this.getTextLength();
        final int remaining = this.maxLength - currentLength;
        if (value.length() <= remaining) {
            return value;
        }
        if (remaining <= 0) {
            return "";
        }
        return value.substring(0, remaining);
    }

    /**
     * Sums getText lengths over all nodes, treating a null node or text as 0.
     */
    private int getTextLength() {
        int length = 0;
        for (HtmlNode node = this.head.getNext(); node != this.tail; node = node.getNext()) {
            if (node != null) {
                final String nodeText = node.getText();
                if (nodeText != null) {
                    length += nodeText.length();
                }
            }
        }
        return length;
    }

    protected int insertTextAt(final TextPosition position, final String value) {
        return this.insertTextAtPosition(position, value, true);
    }

    /**
     * With a pendingInsert, the value becomes a new node with the captured style, attributes,
     * command and tooltip, inserted after splitting the current node at the position, and
     * pendingInsert is then disposed. Otherwise the value is spliced into the existing node at its
     * x position and takes that node's style. Rows are rebuilt afterwards, and the character count
     * after the text is converted back to an offset.
     */
    protected int insertTextAtPosition(final TextPosition position, String value, final boolean truncate) {
        int resultOffset = -1;
        if (truncate) {
            value = this.truncateToMax(value);
        }
        final int offset = this.getOffset(position);
        if (value.length() == 0) {
            resultOffset = offset;
        }
        else {
            final HtmlNode node = position.getDocument().getRunContent(position.getLineIndex());
            if (node != null) {
                if (this.pendingInsert != null) {
                    final FontStyle pendingStyle = this.pendingInsert.getStyle();
                    final Hashtable pendingAttributes = this.pendingInsert.getAttributes();
                    final HtmlNode newNode = new HtmlNode(pendingAttributes, pendingStyle, value);
                    if (newNode != null) {
                        final Hashtable commands = this.pendingInsert.getCommands();
                        if (commands != null) {
                            newNode.setCommand((String)commands.get("onCommand"), (String)commands.get("tooltip"));
                        }
                    }
                    final int xPos = position.getXPosition();
                    node.split(xPos);
                    node.insertNode(newNode);
                    // Example: inserting "xy" at character count 4 gives count 6, so the caret can
                    // sit right after the new text.
                    resultOffset = this.getRowOffset(position, xPos) + value.length();
                    this.pendingInsert.dispose();
                    this.pendingInsert = null;
                }
                else {
                    final int xPos = position.getXPosition();
                    final String nodeText = node.getText();
                    final String afterText = nodeText.substring(xPos);
                    final StringBuffer buffer = new StringBuffer();
                    buffer.append(nodeText.substring(0, xPos));
                    buffer.append(value);
                    buffer.append(afterText);
                    node.setText(buffer.toString());
                    resultOffset = this.getRowOffset(position, xPos + value.length());
                }
            }
        }
        this.relayoutToWidthFromHost();
        return this.rowToOffset(resultOffset);
    }

    /**
     * Needs an active editor and a caret. A non-empty selection is deleted first, with its markup
     * kept for undo and its boundary style captured by findPendingInsert, and a single-character
     * edit (type 6) is recorded as type 7 then. The text is inserted where the deletion left the
     * position. With selectInserted the new text stays selected; otherwise the selection collapses
     * after it. editCount rises even when the insertion yields no offset.
     */
    private boolean replaceSelection(final String value, final boolean selectInserted, int editType) {
        if (!this.isActive() || this.caret == null) {
            return false;
        }
        boolean changed = false;
        final int anchorOffset = this.getOffset(this.anchor);
        int caretOffset = anchorOffset;
        String markup = null;
        TextPosition insertPos = this.anchor;
        if (this.anchor != this.caret) {
            caretOffset = this.getOffset(this.caret);
            markup = this.getSelectionMarkup();
            if (editType == 6) {
                editType = 7;
            }
            this.pendingInsert = this.findPendingInsert(anchorOffset, caretOffset, this.anchor, this.caret);
            insertPos = this.deleteRange(this.anchor, this.caret);
        }
        final EditRecord record = new EditRecord(this, editType);
        if (markup != null) {
            record.setOldText(markup);
        }
        if (this.pendingInsert != null) {
            record.setPendingInsert(this.pendingInsert);
        }
        record.setOldRange(anchorOffset, caretOffset);
        final int insertOffset = this.getOffset(insertPos);
        final int newOffset = this.insertTextAt(insertPos, value);
        if (newOffset != -1) {
            if (selectInserted) {
                this.setAnchor(insertOffset);
                this.setCaret(newOffset);
            }
            else {
                this.setAnchor(newOffset);
            }
            record.setNewRange(insertOffset, newOffset);
            record.setNewText(value);
            this.recordEdit(record);
            this.scrollToCaret();
            changed = true;
        }
        ++this.editCount;
        return changed;
    }

    /**
     * Uses the earlier of the two positions. When the run holding it starts exactly at
     * anchorOffset, the node found one offset further supplies a PendingInsert, so the replacement
     * text takes that node's style rather than the style of the node it would be spliced into.
     */
    protected PendingInsert findPendingInsert(final int anchorOffset, final int caretOffset, final TextPosition anchorPos, final TextPosition caretPos) {
        PendingInsert result = null;
        TextPosition edgePos;
        if (anchorOffset > caretOffset) {
            edgePos = caretPos;
        }
        else {
            edgePos = anchorPos;
        }
        final int edgeIndex = edgePos.getLineIndex();
        if (edgePos.getDocument().getRun(edgeIndex).getStartIndex() == anchorOffset) {
            final TextPosition nextPos = this.getPosition(anchorOffset + 1);
            final HtmlNode node = nextPos.getDocument().getRunContent(nextPos.getLineIndex());
            if (node != null) {
                result = new PendingInsert(node);
            }
        }
        return result;
    }

    /**
     * Returns true in every case. On a change the host refreshes, all attributes are synced and a
     * change event follows; without one, a caret event is sent only if moves are left unreported.
     */
    boolean typeText(final String value, final boolean selectInserted, final int editType) {
        boolean changed;
        synchronized (this.getLock()) {
            changed = this.replaceSelection(value, selectInserted, editType);
        }
        if (changed) {
            this.host.requestRefresh();
            this.updateAttributes();
            this.notifyHostChange(false);
        }
        else if (this.pendingCaretMoves > 0) {
            this.notifyCaretChanged();
        }
        return true;
    }

    /**
     * Unlike typeText, returns whether anything was deleted, so handleKeyPressed reports an
     * ignored key when nothing was removed.
     */
    private boolean deleteAdjacent(final boolean backward) {
        boolean deleted;
        synchronized (this.getLock()) {
            deleted = this.deleteOneChar(backward);
        }
        if (deleted) {
            this.updateAttributes();
            this.host.requestRefresh();
            this.notifyHostChange(false);
        }
        else if (this.pendingCaretMoves > 0) {
            this.notifyCaretChanged();
        }
        return deleted;
    }

    /**
     * Starts by deleting the selection, which is recorded as an edit, and returns if no anchor
     * remains. The anchor's caret rectangle is cached and copied to the input field. By default
     * the field covers the whole host plus one pixel. In multi-line mode it spans the anchor row
     * from 2 px above the caret top with 5 px added to the row height, shifted 3 px left and
     * viewWidth + 4 wide when the host scrolls.
     */
    void positionInputField() {
        this.deleteSelection();
        if (this.anchor == null) {
            return;
        }
        final TextLine anchorRow = this.anchor.getDocument();
        this.caretBounds = anchorRow.getCaretBounds(this.getHorizontalOrigin(), this.anchor.getY(), this.anchor);
        this.anchor.applyTo(this.inputField);
        int boundsX = 0;
        int boundsY = 0;
        int boundsWidth = this.host.getWidth() + 1;
        int boundsHeight = this.host.getHeight() + 1;
        if (this.multiLine && anchorRow != null) {
            boundsY = this.caretBounds.y - 2;
            boundsHeight = anchorRow.getHeight() + 5;
            if (this.host.hasScroller()) {
                boundsX -= 3;
                boundsWidth = this.viewWidth + 4;
            }
        }
        this.inputField.applyBounds(boundsX, boundsY, boundsWidth, boundsHeight);
        this.host.repaint();
    }

    /**
     * Only a commit that produced a change notifies the host and rebuilds rows and host layout;
     * without commit nothing happens.
     */
    void finishEdit(final boolean commit) {
        if (commit && this.commitInput()) {
            this.notifyHostChange(false);
            this.relayoutToWidthFromHost();
            this.host.relayout();
        }
    }

    /**
     * For a text node, the field text is cut at the anchor's character offset relative to the
     * start of its run and typed at the selection without keeping it selected. Example: run
     * starting at character 10 with the anchor at 13 inserts the field text from index 3 on. For
     * other nodes nothing is inserted and true is returned.
     */
    public boolean commitInput() {
        final String value = this.inputField.getText();
        boolean changed;
        if (this.anchor.getElement().isText()) {
            final int charOffset = this.anchor.getCharOffset();
            final int lineIndex = this.anchor.getLineIndex();
            changed = this.typeText(value.substring(charOffset - this.anchor.getDocument().getRun(lineIndex).getCharStart()), false, 2);
        }
        else {
            synchronized (this.getLock()) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Passes this editor and the flag to setSession, skipping the call when no handler is
     * available.
     */
    public void notifyListener(final boolean flag, final bl context) {
        final EditorEventHandler handler = context.qG();
        if (null != handler) {
            handler.setSession(this, flag);
        }
    }

    /**
     * With marks present, cancel collapses at the caret offset, while a commit keeps the mark
     * start offset and deletes the marked text. Either way the marks are dropped, rows rebuilt,
     * the selection collapsed there, reported with force and scrolled. replaceMode is cleared in
     * all cases.
     */
    void clearMarks(final boolean cancel) {
        if (this.markStart != null) {
            int restoredIndex;
            if (!cancel) {
                restoredIndex = this.getOffset(this.markStart);
                if (this.markStart != this.markEnd) {
                    this.deleteRange(this.markStart, this.markEnd);
                }
            }
            else {
                restoredIndex = this.getOffset(this.caret);
            }
            this.markStart = null;
            this.markEnd = null;
            this.relayoutToWidthFromHost();
            this.setAnchor(restoredIndex);
            this.storeAttributes(false, true);
            this.scrollToStart();
        }
        this.replaceMode = false;
    }

    /**
     * Replaces the marked text with value. On the first call a non-empty selection is deleted
     * under an undo record of type 3 and the mark starts where it was; an empty selection marks at
     * the caret. Later calls delete the previous marked text first. The value is inserted without
     * the length limit, markEnd follows it and the selection collapses there; no attributes are
     * reported.
     */
    void setMarkedText(final String value) {
        if (!this.isActive() || (this.anchor == null && this.caret == null)) {
            return;
        }
        if (this.markStart == null) {
            if (this.anchor != this.caret) {
                final int editType = 3;
                final String markup = this.getSelectionMarkup();
                final int anchorXPos = this.anchor.getXPosition();
                final int anchorRowOffset = this.getRowOffset(this.anchor, anchorXPos);
                final int caretXPos = this.caret.getXPosition();
                final int caretRowOffset = this.getRowOffset(this.caret, caretXPos);
                int minRowOffset = anchorRowOffset;
                if (caretRowOffset < anchorRowOffset) {
                    minRowOffset = caretRowOffset;
                }
                // Character counts are converted to offsets so the undo record uses the same
                // measure as the other records.
                final int anchorOffset = this.rowToOffset(anchorRowOffset);
                final int caretOffset = this.rowToOffset(caretRowOffset);
                final int minOffset = this.rowToOffset(minRowOffset);
                final EditRecord record = new EditRecord(this, editType);
                record.setOldRange(anchorOffset, caretOffset);
                record.setOldText(markup);
                record.setNewRange(minOffset, minOffset);
                this.recordEdit(record);
                this.markStart = this.deleteRange(this.anchor, this.caret);
            }
            else {
                this.markStart = this.caret;
            }
        }
        else if (this.markStart != this.markEnd) {
            this.deleteRange(this.markStart, this.markEnd);
        }
        final int newIndex = this.insertTextAtPosition(this.markStart, value, false);
        if (newIndex != -1) {
            this.markEnd = this.getPosition(newIndex);
            if (this.markEnd != null) {
                this.anchor = this.markEnd;
                this.caret = this.markEnd;
                this.caretBounds = null;
                this.selectionDirty = true;
                this.caretVisible = true;
                this.selectionChanged = true;
                this.host.requestRefresh();
                this.scrollToCaret();
            }
        }
    }

    /**
     * With marks, replaces the marked text with the committed value (here the length limit
     * applies) and moves both marks to just after it, so later marked text continues from there.
     * The first commit since marks began is recorded as edit type 7 and later ones as type 6.
     * Without marks this types the value with edit type 2. A caret event follows whenever moves
     * are pending, even after a change.
     */
    void commitMarkedText(final String value) {
        boolean changed = false;
        if (this.markStart != null) {
            int editType = 6;
            if (!this.replaceMode) {
                this.replaceMode = true;
                editType = 7;
            }
            if (this.markStart != this.markEnd) {
                this.deleteRange(this.markStart, this.markEnd);
            }
            final int startOffset = this.getOffset(this.markStart);
            final int newOffset = this.insertTextAt(this.markStart, value);
            if (newOffset != -1) {
                this.markStart = this.getPosition(newOffset);
                this.markEnd = this.markStart;
                if (this.markEnd != null) {
                    this.anchor = this.markEnd;
                    this.caret = this.markEnd;
                    this.caretBounds = null;
                    this.selectionDirty = true;
                    this.selectionChanged = true;
                    ++this.pendingCaretMoves;
                    changed = true;
                    final EditRecord record = new EditRecord(this, editType);
                    record.setOldRange(startOffset, startOffset);
                    record.setNewRange(startOffset, newOffset);
                    record.setNewText(value);
                    this.recordEdit(record);
                }
            }
        }
        else {
            changed = this.replaceSelection(value, false, 2);
        }
        if (changed) {
            this.host.requestRefresh();
            this.updateAttributes();
            this.notifyHostChange(false);
        }
        if (this.pendingCaretMoves > 0) {
            this.notifyCaretChanged();
        }
    }

    /**
     * Counts from the mark start offset and needs markStart to be set; for example, a mark at 12
     * and length 3 put the anchor at 15.
     */
    void moveAnchorBy(final int length) {
        synchronized (this.getLock()) {
            this.setAnchor(this.getOffset(this.markStart) + length);
        }
    }

    void moveCaretBy(final int length) {
        synchronized (this.getLock()) {
            this.setCaret(this.getOffset(this.markStart) + length);
        }
    }

    /**
     * Returns a 1x1 rectangle at (1,1) when nothing is marked. Otherwise the row comes from the
     * position length past the mark start, while the y coordinate and position passed to it are
     * the anchor's.
     */
    Rectangle getMarkBounds(final int length) {
        Rectangle bounds = new Rectangle(1, 1, 1, 1);
        if (this.markStart != null) {
            bounds = this.getPosition(this.getOffset(this.markStart) + length).getDocument().getCaretBounds(this.getHorizontalOrigin(), this.anchor.getY(), this.anchor);
        }
        return bounds;
    }

    /**
     * Concatenates node text until the end index is reached, then cuts the result at the end and
     * drops the first start characters. Example: nodes "abc" and "defg" with end 5 give "abcde",
     * and start 1 gives "bcde". -1 means 0 for start and the mark start offset for end.
     */
    String getTextRange(final int start, final int end) {
        int startIndex = start;
        int endIndex = end;
        final StringBuffer buffer = new StringBuffer();
        if (startIndex == -1) {
            startIndex = 0;
        }
        if (endIndex == -1) {
            endIndex = this.getOffset(this.markStart);
        }
        int accumulated = 0;
        for (HtmlNode node = this.head.getNext(); node != this.tail; node = node.getNext()) {
            final String nodeText = node.getText();
            if (nodeText != null) {
                buffer.append(nodeText);
                accumulated += nodeText.length();
                if (endIndex <= accumulated) {
                    buffer.setLength(endIndex);
                    break;
                }
            }
        }
        String result = buffer.toString();
        if (startIndex > 0) {
            result = result.substring(startIndex);
        }
        return result;
    }

    /**
     * Translates widget coordinates into content coordinates, resets stickyColumn and hit-tests. A
     * link node's command is dispatched even when the editor is neither focused nor active, but
     * only a focused or active editor changes its selection. keepAnchor moves just the caret and
     * sets a missing anchor to it; otherwise both collapse at the hit.
     */
    public boolean selectAt(final int x, final int y, final boolean extend, final boolean keepAnchor) {
        this.stickyColumn = 0;
        final TextPosition position = this.hitTest(x + this.getHorizontalShift(), y - this.getContentTop());
        if (position == null) {
            return false;
        }
        final HtmlNode node = position.getElement();
        final boolean live = this.isLive();
        boolean hasLink = false;
        if (node != null) {
            hasLink = node.isLink();
        }
        if (!live && !hasLink) {
            return false;
        }
        if (hasLink) {
            String command = null;
            if (node != null) {
                command = node.getCommand();
            }
            if (command != null) {
                this.dispatchCommand(command);
            }
        }
        if (!live) {
            return false;
        }
        if (keepAnchor) {
            this.caret = position;
            if (this.anchor == null) {
                this.anchor = this.caret;
            }
        }
        else {
            this.anchor = position;
            this.caret = this.anchor;
        }
        if (this.anchor != null && this.isActive()) {
            this.selectionDirty = true;
        }
        this.caretBounds = null;
        this.storeAttributes(false, true);
        return true;
    }

    /**
     * Shows the tooltip of the node under the pointer, or hides any tooltip when the node has
     * none; with no rows nothing changes. Always returns false.
     */
    public boolean handleMouseMove(final int x, final int y) {
        synchronized (this.getLock()) {
            final int adjustedX = x + this.getHorizontalShift();
            final int adjustedY = y - this.getContentTop();
            final TextPosition position = this.hitTest(adjustedX, adjustedY);
            if (position != null) {
                final HtmlNode node = position.getElement();
                String tooltip = null;
                if (node != null) {
                    tooltip = node.getTooltip();
                }
                if (tooltip != null) {
                    this.showTooltip(tooltip, adjustedX, adjustedY);
                }
                else {
                    this.hideTooltip();
                }
            }
        }
        return false;
    }

    public boolean handleMouseExit(final int x, final int y) {
        this.hideTooltip();
        return true;
    }

    /**
     * Moves the caret to the hit while the anchor stays. Dragging back onto the anchor collapses
     * the selection; when not active, highlighting is switched off and no attributes are reported.
     * Returns true once editing is live.
     */
    public boolean handleDrag(final int x, final int y) {
        if (!this.editing || !this.isLive()) {
            return false;
        }
        boolean changedFlag = true;
        synchronized (this.getLock()) {
            final int adjustedX = x + this.getHorizontalShift();
            final int adjustedY = y - this.getContentTop();
            final TextPosition position = this.hitTest(adjustedX, adjustedY);
            if (position != null) {
                if (this.getOffset(this.anchor) != this.getOffset(position)) {
                    this.caret = position;
                    this.selectionDirty = true;
                    this.caretBounds = null;
                    this.scrollToCaret();
                }
                else {
                    this.caret = this.anchor;
                    this.caretBounds = null;
                    if (!this.isActive()) {
                        changedFlag = false;
                        this.selectionDirty = false;
                    }
                    else {
                        this.selectionDirty = true;
                    }
                }
            }
        }
        if (changedFlag) {
            this.storeAttributes(false, true);
        }
        return true;
    }

    /**
     * Only a collapsed selection in an inactive editor is cleared and the caret blink stopped; a
     * non-empty selection survives the click.
     */
    public boolean handleClick(final int x, final int y) {
        if (!this.editing || !this.isLive()) {
            return false;
        }
        boolean handled = false;
        if (!this.isActive()) {
            int anchorOffset = -1;
            if (this.anchor != null) {
                anchorOffset = this.getOffset(this.anchor);
            }
            int caretOffset = -1;
            if (this.caret != null) {
                caretOffset = this.getOffset(this.caret);
            }
            if (anchorOffset == caretOffset) {
                this.clearSelection();
                this.updateCaretBlink(false);
                this.caretBounds = null;
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Two clicks select the word around the hit, using findWordBoundary in both directions from
     * its offset; three select its whole row. Other counts, or no hit, do nothing and return
     * false.
     */
    public boolean handleMultiClick(final int clicks, final int x, final int y) {
        if (!this.editing || !this.isLive()) {
            return false;
        }
        int startOffset = -1;
        int endOffset = -1;
        boolean handled = false;
        synchronized (this.getLock()) {
            final TextPosition position = this.hitTest(x + this.getHorizontalShift(), y - this.getContentTop());
            if (position != null) {
                switch (clicks) {
                    case 2: {
                        final int positionOffset = this.getOffset(position);
                        startOffset = this.findWordBoundary(position, positionOffset, true);
                        endOffset = this.findWordBoundary(position, positionOffset, false);
                        handled = true;
                        break;
                    }
                    case 3: {
                        final TextLine row = position.getDocument();
                        if (row != null) {
                            startOffset = this.getOffset(row.getStartPosition());
                            endOffset = this.getOffset(row.getEndPosition());
                            handled = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        if (handled) {
            this.setAnchor(startOffset);
            this.setCaret(endOffset);
            this.storeAttributes(false, true);
        }
        return handled;
    }

    /**
     * Rejects DEL, NUL, backspace and every control character below space except newline; the rest
     * is typed as a single-character edit of type 6.
     */
    public boolean typeChar(final char ch) {
        switch (ch) {
            case '\u007f':
            case '\0':
            case '\b': {
                return false;
            }
            default: {
                if (ch < ' ' && ch != '\n') {
                    return false;
                }
                return this.typeText(new String(new char[] { ch }), false, 6);
            }
        }
    }

    /**
     * The letters rely on KeyEvent letter codes equalling their uppercase ASCII values. When not
     * active the search starts at index 4 of "ZYXVAC", so only Control with A or C passes; for
     * example, Control+V passes only while active.
     */
    private boolean isNavigationKey(final int keyCode, final boolean controlDown) {
        final int[] navigationKeys = { KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_UP,
                KeyEvent.VK_HOME, KeyEvent.VK_END, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_ENTER };
        for (int index = 0; index < navigationKeys.length; ++index) {
            if (keyCode == navigationKeys[index]) {
                return true;
            }
        }
        if (this.isActive() && (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE)) {
            return true;
        }
        return controlDown && -1 < "ZYXVAC".indexOf(keyCode, this.isActive() ? 0 : 4);
    }

    /**
     * Works only while editing and focused or active. Escape is handled before the filter, and
     * keys rejected by isNavigationKey return false so the caller can handle them further.
     */
    public boolean handleKeyPressed(final KeyEvent event) {
        if (!this.isEditing()) {
            return false;
        }
        final int keyCode = event.getKeyCode();
        final boolean controlDown = event.isControlDown();
        final boolean shiftDown = event.isShiftDown();
        if (keyCode == KeyEvent.VK_ESCAPE) {
            return this.handleEscape();
        }
        if (!this.isNavigationKey(keyCode, controlDown)) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.VK_LEFT: {
                return this.moveHorizontal(shiftDown, controlDown, true);
            }
            case KeyEvent.VK_RIGHT: {
                return this.moveHorizontal(shiftDown, controlDown, false);
            }
            case KeyEvent.VK_UP: {
                return this.moveVertical(shiftDown, controlDown, true);
            }
            case KeyEvent.VK_DOWN: {
                return this.moveVertical(shiftDown, controlDown, false);
            }
            case KeyEvent.VK_PAGE_UP: {
                return this.pageMove(shiftDown, true);
            }
            case KeyEvent.VK_PAGE_DOWN: {
                return this.pageMove(shiftDown, false);
            }
            case KeyEvent.VK_HOME: {
                return this.moveToLineStart(shiftDown, controlDown);
            }
            case KeyEvent.VK_END: {
                return this.moveToLineEnd(shiftDown, controlDown);
            }
            case KeyEvent.VK_DELETE: {
                return this.deleteAdjacent(false);
            }
            case KeyEvent.VK_BACK_SPACE: {
                return this.deleteAdjacent(true);
            }
            case KeyEvent.VK_ENTER: {
                return this.handleEnter(event);
            }
            // The letter cases below are reached only with Control held, as isNavigationKey
            // requires.
            case KeyEvent.VK_A: {
                synchronized (this.getLock()) {
                    final boolean selected = this.selectAll();
                    if (selected) {
                        this.storeAttributes(false, true);
                    }
                    return selected;
                }
            }
            case KeyEvent.VK_V: {
                return this.pasteFromClipboard();
            }
            case KeyEvent.VK_C:
            case KeyEvent.VK_X: {
                return this.copyOrCut(keyCode != KeyEvent.VK_C);
            }
            case KeyEvent.VK_Y:
            case KeyEvent.VK_Z: {
                // keyCode != KeyEvent.VK_Y is true for Z, so Ctrl+Z undoes and Ctrl+Y redoes.
                return this.undoOrRedo(keyCode != KeyEvent.VK_Y);
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Sets editing even when it then returns false, so a later focus or activation makes isEditing
     * true without another call. Saves the edit count baseline, prepares the selection when
     * active, and focuses the input field.
     */
    public boolean beginEditing() {
        this.editing = true;
        if (!this.isLive()) {
            return false;
        }
        this.savedEditCount = this.editCount;
        if (this.isActive()) {
            this.stickyColumn = 0;
            this.initSelection();
        }
        if (this.inputField != null) {
            this.pendingCommand = null;
            this.inputField.requestFocus();
        }
        return true;
    }

    /**
     * Keeps an existing anchor. Otherwise startMode picks the range, the anchor is placed at the
     * start, and the caret goes to the end or to the anchor for an empty range. The result is
     * stored without force.
     */
    protected void initSelection() {
        int startOffset = -1;
        int endOffset = -1;
        if (this.anchor != null) {
            return;
        }
        switch (this.startMode) {
            case 1: {
                startOffset = 0;
                endOffset = 0;
                break;
            }
            case 2: {
                startOffset = 999999999;
                endOffset = 999999999;
                break;
            }
            case 3: {
                startOffset = 0;
                endOffset = 999999999;
                break;
            }
            case 4: {
                startOffset = this.getInitialStart();
                endOffset = this.getInitialEnd(startOffset);
                break;
            }
            default:
                break;
        }
        this.anchor = this.getPosition(startOffset);
        if (startOffset != endOffset) {
            // -1 and 999999999 both mean the end of the last row, so mode 3 selects from offset 0
            // to the end of the text.
            if (endOffset != -1 && endOffset != 999999999) {
                this.caret = this.getPosition(endOffset);
            }
            else {
                final TextLine lastRow = this.rowTail.getNext();
                if (lastRow != null && lastRow != this.rowHead) {
                    this.caret = lastRow.getEndPosition();
                }
            }
        }
        else {
            this.caret = this.anchor;
        }
        this.caretBounds = null;
        this.selectionDirty = true;
        this.selectionDirty = true;
        this.storeAttributes(false, false);
    }

    /**
     * Prefers the stored start offset, then the stored character count converted with rowToOffset,
     * then 0.
     */
    private int getInitialStart() {
        int offset = this.getIntAttr(1, -1);
        if (offset == -1) {
            final int rowOffset = this.getIntAttr(5, -1);
            if (rowOffset != -1) {
                offset = this.rowToOffset(rowOffset);
            }
            else {
                offset = 0;
            }
        }
        return offset;
    }

    /**
     * Same order for the end. Without either, multi-line editors collapse at the start and
     * single-line ones select to the end.
     */
    private int getInitialEnd(final int startOffset) {
        int endOffset = this.getIntAttr(2, -1);
        if (endOffset == -1) {
            final int rowOffset = this.getIntAttr(6, -1);
            if (rowOffset != -1) {
                endOffset = this.rowToOffset(rowOffset);
            }
            else {
                endOffset = (this.multiLine ? startOffset : 999999999);
            }
        }
        return endOffset;
    }

    /**
     * Commits marked text and reports the final state, firing text event 1 when edits happened
     * since beginEditing. It then drops the selection unless it is non-empty and selectionMode is
     * 1, and stops the caret blink.
     */
    public boolean endEditing() {
        if (!this.editing) {
            return false;
        }
        this.editing = false;
        this.commitPendingEdits();
        this.updateDirtyState();
        if (this.anchor == this.caret || this.selectionMode != 1) {
            this.clearSelection();
        }
        this.caretBounds = null;
        this.updateCaretBlink(false);
        return true;
    }

    /**
     * Re-inserts the marked text as ordinary text through insertTextAt, which applies the length
     * limit, records edit type 7 and clears the marks. When PlatformInfo.isJvm12Plus() holds,
     * endComposition is called on the context handler whether or not marks existed.
     */
    protected void commitPendingEdits() {
        boolean changed = false;
        if (this.markStart != null && this.markStart != this.markEnd) {
            final int editType = 7;
            final String markedText = this.extractText(this.markStart, this.markEnd, false);
            this.deleteRange(this.markStart, this.markEnd);
            final int startOffset = this.getOffset(this.markStart);
            final int newOffset = this.insertTextAt(this.markStart, markedText);
            if (newOffset != -1) {
                this.markStart = this.getPosition(newOffset);
                this.markEnd = this.markStart;
                if (this.markEnd != null) {
                    this.anchor = this.markEnd;
                    this.caret = this.markEnd;
                    this.caretBounds = null;
                    this.selectionDirty = true;
                    ++this.pendingCaretMoves;
                    changed = true;
                    this.markStart = null;
                    this.markEnd = null;
                    final EditRecord record = new EditRecord(this, editType);
                    record.setOldRange(startOffset, startOffset);
                    record.setNewRange(startOffset, newOffset);
                    record.setNewText(markedText);
                    this.recordEdit(record);
                }
            }
        }
        if (changed) {
            this.host.requestRefresh();
            this.updateAttributes();
            this.notifyHostChange(false);
            this.scrollToStart();
        }
        if (PlatformInfo.isJvm12Plus()) {
            final EditorEventHandler handler = this.host.getContext().qG();
            if (null != handler) {
                handler.endComposition(this.host);
            }
        }
    }

    /**
     * Selects everything, reports full attributes, fires text event 0 and clears pendingCommand;
     * handleEnter uses it in single-line mode.
     */
    private void submitAndReset() {
        synchronized (this.getLock()) {
            this.selectAll();
        }
        this.updateAttributes();
        this.host.fireTextEvent(0);
        this.pendingCommand = null;
    }

    /**
     * A changed edit count triggers a text sync, text event 1 and a size check; otherwise only
     * selection attributes are stored.
     */
    private void updateDirtyState() {
        if (this.savedEditCount < this.editCount) {
            this.storeAttributes(true, false);
            this.host.fireTextEvent(1);
            this.host.checkSizeChanged();
        }
        else {
            this.storeAttributes(false, false);
        }
    }

    /**
     * Fires text event 2 when forced or when the host has listeners for it. Unforced, the text
     * field is put back to its value before storeAttributes synced it, and editCount is bumped, so
     * updateDirtyState still sees a change when editing ends.
     */
    private void notifyHostChange(final boolean force) {
        if (force || this.host.hasListeners(2)) {
            final String savedText = this.text;
            this.storeAttributes(true, false);
            this.host.fireTextEvent(2);
            if (!force) {
                this.text = savedText;
                ++this.editCount;
            }
        }
    }

    /**
     * Attributes are refreshed only when someone listens for event 3, but the event is fired and
     * the pending move count cleared either way.
     */
    private void notifyCaretChanged() {
        if (this.host.hasListeners(3)) {
            this.storeAttributes(false, false);
        }
        this.host.fireTextEvent(3);
        this.pendingCaretMoves = 0;
    }

    /**
     * While active, commands are printed to standard output instead of being passed to the host.
     */
    void dispatchCommand(final String command) {
        if (this.isActive()) {
            System.out.println("editing disables dispatch=" + command);
        }
        else {
            this.host.fireCommand(command);
        }
    }

    /**
     * Compares by reference, so only a different String object replaces the tooltip; the old one
     * is hidden before the new one is shown at the pointer.
     */
    protected void showTooltip(final String tooltip, final int x, final int y) {
        if (this.hoverText != tooltip) {
            this.hoverText = tooltip;
            this.host.getMainService().hideTooltip();
            this.host.getMainService().showTooltip(new Point(x, y), this.host, tooltip);
        }
    }

    protected void hideTooltip() {
        if (this.hoverText != null) {
            this.hoverText = null;
            this.host.getMainService().hideTooltip();
        }
    }

    /**
     * Scrolling to offset 0 first and then to the caret shows the text start whenever the caret
     * fits in the same view.
     */
    private void scrollToStart() {
        this.scrollTo(this.getPosition(0));
        this.scrollToCaret();
    }

    /**
     * Every scroll to the caret drops pendingInsert, so a style prepared by setFormat applies only
     * if text is inserted before the caret moves.
     */
    private void scrollToCaret() {
        if (this.pendingInsert != null) {
            this.pendingInsert.dispose();
            this.pendingInsert = null;
        }
        this.scrollTo(this.caret);
    }

    /**
     * Multi-line editors ask the host to show the caret's vertical span; single-line editors
     * change horizontalOffset themselves and do nothing while the host has zero width or height.
     */
    private void scrollTo(final TextPosition position) {
        if (position == null) {
            return;
        }
        if (this.multiLine) {
            final Rectangle bounds = position.getDocument().getCaretBounds(this.getHorizontalOrigin(), position.getY(), position);
            final int top = bounds.y;
            final int bottom = bounds.y + bounds.height;
            this.host.ensureVisible(top, bottom);
        }
        else {
            final Rectangle hostBounds = this.host.getBounds();
            if (hostBounds.height == 0 || hostBounds.width == 0) {
                return;
            }
            final Insets insets = this.host.getInsets();
            final int rightEdge = hostBounds.width - insets.right;
            final TextLine row = position.getDocument();
            final int positionOffset = this.getOffset(position);
            final Rectangle caretRect = row.getCaretBounds(this.getHorizontalOrigin(), position.getY(), position);
            final int caretRight = caretRect.x + caretRect.width;
            if (caretRight > rightEdge) {
                this.horizontalOffset += caretRight - rightEdge;
                // Example: right edge 200 and caret right 230 add 30 px, and 30 more when over 5
                // offsets follow in the row. Scrolling left works the same way, with the extra 30
                // px once the offset is past 5.
                if (positionOffset + 5 < this.getOffset(row.getEndPosition())) {
                    this.horizontalOffset += 30;
                }
            }
            else if (caretRect.x < insets.left) {
                this.horizontalOffset -= insets.left - caretRect.x;
                if (positionOffset > 5) {
                    this.horizontalOffset -= 30;
                }
            }
        }
    }

    /**
     * Parses the text into nodes, then wraps them at the host's preferred width, using 2222 px
     * when the host reports -1.
     */
    public void relayout() {
        this.relayoutToWidth();
        int prefWidth = this.host.getPrefWidth();
        if (prefWidth == -1) {
            prefWidth = 2222;
        }
        this.layoutRows(prefWidth);
    }

    /**
     * Rebuilds the node list rather than the rows: all nodes are cleared and, when enabled, the
     * text is parsed as markup with the default style. If disabled or parsing fails, hasState is
     * cleared and the text is added as plain text, honouring multiLine. Rows stay stale until
     * layoutRows runs.
     */
    public void relayoutToWidth() {
        synchronized (this.getLock()) {
            this.reparseText();
            final HtmlTextParser parser = new HtmlTextParser(this);
            if (parser != null) {
                boolean parsed = false;
                final FontStyle style = this.createDefaultStyle();
                if (this.isEnabled()) {
                    parsed = parser.parseFragment(this.text, style, this.head);
                }
                if (!parsed) {
                    this.hasState = false;
                    parser.addPlainText(this.text, style, this.head, this.multiLine);
                }
            }
        }
    }

    public void requestRepaint() {
        if (this.host != null) {
            this.host.repaint();
        }
    }

    /**
     * Wraps at the host width minus left and right insets; for example, a width of 200 with 4 px
     * insets on each side gives 192.
     */
    public void relayoutToWidthFromHost() {
        final Insets insets = this.host.getInsets();
        this.layoutRows(this.host.getBounds().width - (insets.left + insets.right));
    }

    /**
     * Returns the current layout's size when width equals the last layout width. Otherwise it
     * wraps every node into a temporary row list, with a negative width meaning 2222, takes the
     * widest row and sums the row heights. Visible heights are used for PushButton hosts. The
     * editor's own rows and positions stay untouched.
     */
    public Dimension computePreferredSize(final int width) {
        if (width == this.lastLayoutWidth) {
            return this.getMinimumSize(width);
        }
        synchronized (this.getLock()) {
            final TextLine listHead = new TextLine();
            TextLine listTail = new TextLine();
            listHead.insertAfter(listTail);
            final boolean enabled = this.isFallbackEnabled();
            int layoutWidth;
            if (width < 0) {
                layoutWidth = 2222;
            }
            else {
                layoutWidth = width;
            }
            for (HtmlNode node = this.head.getNext(); node != this.tail; node = node.getNext()) {
                listTail = node.layout(layoutWidth, listTail, enabled);
            }
            final boolean fontScaled = this.isPanelHost();
            int totalHeight = 0;
            int maxWidth = 0;
            for (TextLine row = listHead.getPrev(); row != null; row = row.getPrev()) {
                if (row.getWidth() > maxWidth) {
                    maxWidth = row.getWidth();
                }
                if (fontScaled) {
                    totalHeight += row.getVisibleHeight();
                }
                else {
                    totalHeight += row.getHeight();
                }
            }
            return new Dimension(maxWidth, totalHeight);
        }
    }

    /**
     * Positions refer to the rows they were found in, so anchor, caret and mark offsets are saved,
     * all rows are discarded, every node is wrapped into new rows and the positions are rebuilt
     * from the offsets. A trailing row without runs is unlinked, vertical alignment is recomputed
     * and the width is remembered for computePreferredSize.
     */
    public void layoutRows(final int width) {
        synchronized (this.getLock()) {
            int anchorOffset = -1;
            int caretOffset = -1;
            int markStartOffset = -1;
            int markEndOffset = -1;
            if (this.anchor != null) {
                anchorOffset = this.getOffset(this.anchor);
            }
            if (this.caret != null) {
                caretOffset = this.getOffset(this.caret);
            }
            if (this.markStart != null) {
                markStartOffset = this.getOffset(this.markStart);
            }
            if (this.markEnd != null) {
                markEndOffset = this.getOffset(this.markEnd);
            }
            this.clearLayoutRows();
            TextLine row = new TextLine();
            this.rowHead.insertAfter(row);
            final boolean enabled = this.isFallbackEnabled();
            for (HtmlNode node = this.head.getNext(); node != this.tail; node = node.getNext()) {
                row = node.layout(width, row, enabled);
            }
            // drop a trailing empty row
            if (row.getRunCount() == 0) {
                final TextLine before = row.getNext();
                final TextLine after = row.getPrev();
                before.setPrev(after);
                after.setNext(before);
                row.release();
            }
            this.computeVerticalOffset();
            if (anchorOffset > -1) {
                // setAnchor also moves the caret, so the caret is restored separately only when it
                // was at a different offset.
                this.setAnchor(anchorOffset);
            }
            if (caretOffset > -1 && caretOffset != anchorOffset) {
                this.setCaret(caretOffset);
            }
            if (markStartOffset > -1) {
                this.markStart = this.getPosition(markStartOffset);
            }
            if (markEndOffset > -1) {
                this.markEnd = this.getPosition(markEndOffset);
            }
            this.lastLayoutWidth = width;
        }
    }

    /**
     * Only computed when host.isEmpty() returns true and the host has a positive width; every row
     * is aligned to the inner width. Example: 100 px available and 40 px of rows give 30 when
     * centered and 60 when bottom-aligned.
     */
    protected void computeVerticalOffset() {
        this.verticalOffset = 0;
        if (!this.host.isEmpty()) {
            return;
        }
        final Rectangle bounds = this.host.getBounds();
        final int boundsWidth = bounds.width;
        if (boundsWidth <= 0) {
            return;
        }
        int totalHeight = 0;
        final Insets insets = this.host.getInsets();
        final int rowWidth = boundsWidth - (insets.left + insets.right);
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            row.alignContent(rowWidth);
            totalHeight += row.getHeight();
        }
        final int availableHeight = bounds.height - insets.top - insets.bottom;
        switch (this.alignment) {
            case 1: {
                this.verticalOffset = (int)(availableHeight / 2 - totalHeight / 2.0);
                break;
            }
            case 2: {
                this.verticalOffset = availableHeight - totalHeight;
                break;
            }
            default: {
                this.verticalOffset = 0;
                break;
            }
        }
    }

    /**
     * Cuts the link before tail so the walk stops, clears every node and relinks head to tail,
     * leaving an empty node list.
     */
    public void reparseText() {
        this.tail.getPrevious().setNext(null);
        HtmlNode node;
        for (HtmlNode current = this.head.getNext(); current != null && current != this.tail; current = node) {
            node = current.getNext();
            current.clear();
        }
        this.head.setNext(this.tail);
        this.tail.setPrevious(this.head);
    }

    /**
     * Same pattern for rows: the last row's forward link is cut, every row is released and the
     * sentinels are relinked to each other.
     */
    public void clearLayoutRows() {
        this.rowTail.getNext().setPrev(null);
        TextLine nextRow;
        for (TextLine row = this.rowHead.getPrev(); row != null && row != this.rowTail; row = nextRow) {
            nextRow = row.getPrev();
            row.release();
        }
        this.rowHead.setPrev(this.rowTail);
        this.rowTail.setNext(this.rowHead);
    }

    private void onLayoutUpdated() {
    }

    public int getVerticalOffset() {
        return this.verticalOffset;
    }

    /**
     * Returns the first row's getOffset value; rowHead.getPrev() is never null after construction,
     * so the 0 default does not apply then.
     */
    public int getFirstRowHeight() {
        int height = 0;
        final TextLine firstRow = this.rowHead.getPrev();
        if (firstRow != null) {
            height = firstRow.getOffset();
        }
        return height;
    }

    /**
     * Content top in widget coordinates; subtracting it from a mouse y gives the y used by
     * hitTest.
     */
    int getContentTop() {
        return this.host.getInsets().top + this.verticalOffset;
    }

    /**
     * Added to a mouse x to get the content x; it is the negative of getHorizontalOrigin. Example:
     * left inset 4 and offset 10 give a shift of 6 and an origin of -6.
     */
    int getHorizontalShift() {
        final Insets insets = this.host.getInsets();
        return this.horizontalOffset - insets.left;
    }

    int getHorizontalOrigin() {
        return this.host.getInsets().left - this.horizontalOffset;
    }

    /**
     * Sizes the current rows the same way computePreferredSize sizes temporary ones, then applies
     * clampSize; the width argument is not consulted.
     */
    public Dimension getMinimumSize(final int width) {
        synchronized (this.getLock()) {
            int maxWidth = 0;
            int totalHeight = 0;
            final boolean fontScaled = this.isPanelHost();
            for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
                if (row.getWidth() > maxWidth) {
                    maxWidth = row.getWidth();
                }
                if (fontScaled) {
                    totalHeight += row.getVisibleHeight();
                }
                else {
                    totalHeight += row.getHeight();
                }
            }
            return this.clampSize(maxWidth, totalHeight);
        }
    }

    /**
     * PushButton hosts are measured with row visible heights instead of full heights.
     */
    private boolean isPanelHost() {
        return this.host instanceof PushButton;
    }

    /**
     * Every default style uses the host font, the editor textStyle and clipboardDisabled, so
     * changing those affects only nodes created or reset afterwards.
     */
    protected FontStyle createDefaultStyle() {
        return new FontStyle(this.host.getFontName(), this.host.computeFontStyle(), this.host.getFontSize(), null, this.textStyle, this.clipboardDisabled, null, null);
    }

    public FontMetrics measureFontMetrics() {
        return this.createDefaultStyle().getFontMetrics();
    }

    /**
     * Active editors and ItemTextField hosts are never smaller than 2 px wide and one font height
     * tall; for example, an empty active editor with a 15 px font measures 2 by 15.
     */
    private Dimension clampSize(final int width, final int height) {
        int dimWidth = width;
        int dimHeight = height;
        if (this.isActive() || this.host instanceof ItemTextField) {
            if (dimWidth < 2) {
                dimWidth = 2;
            }
            final int fontHeight = this.measureFontMetrics().getHeight();
            if (dimHeight < fontHeight) {
                dimHeight = fontHeight;
            }
        }
        return new Dimension(dimWidth, dimHeight);
    }

    /**
     * Returns null without painting for a 0x0 area. Rows are drawn shifted by both offsets; marked
     * text is painted on top from the unshifted origin, since paintMarkedRange applies the offsets
     * itself.
     */
    public Dimension paintContent(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (width == 0 && height == 0) {
            return null;
        }
        if (this.viewWidth != width) {
            this.viewWidth = width;
        }
        final int paintX = x - this.horizontalOffset;
        final int paintY = y + this.verticalOffset;
        if (this.selectionDirty) {
            this.paintRowsWithSelection(graphics, paintX, paintY, width);
        }
        else {
            this.paintRows(graphics, paintX, paintY, width);
        }
        if (this.markStart != null) {
            this.paintMarkedRange(graphics, x, y, width);
        }
        return new Dimension(width, height);
    }

    /**
     * startY advances by each row height before painting, so each row is drawn with the y of its
     * bottom edge; painting stops once past the host height.
     */
    protected void paintRows(final Graphics g, final int startX, int startY, final int availWidth) {
        final Dimension size = this.host.getSize();
        size.width = availWidth;
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            final int rowWidth = size.width;
            startY += row.getHeight();
            row.paint(g, this, rowWidth, startX, startY, false);
            if (startY > size.height) {
                break;
            }
        }
    }

    /**
     * Walks the rows in a phase machine: phase 0 paints plainly until the anchor or caret row.
     * Phase 2 draws that first selected row from its start position, phase 1 highlights whole rows
     * until the other row, and phase 3 draws that last row up to its end position. Phase 4 handles
     * a single-row selection, and phase 5 paints the rest plainly. A caret row reached first swaps
     * the start and end positions.
     */
    protected void paintRowsWithSelection(final Graphics g, final int startX, int startY, final int availWidth) {
        final Dimension size = this.host.getSize();
        size.width = availWidth;
        final TextLine anchorRow = this.anchor.getDocument();
        final TextLine caretRow = this.caret.getDocument();
        TextLine boundaryRow = null;
        final TextLine endRow = caretRow;
        TextPosition startPos = this.anchor;
        TextPosition endPos = this.caret;
        // 0: before selection, 1: inside, 2: first row, 3: last row, 4: single row, 5: after
        int phase = 0;
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            final int rowWidth = size.width;
            startY += row.getHeight();
            // The caret rectangle is computed lazily while painting the caret row, and blinking
            // starts then.
            if (this.editing && endRow == row && this.caretBounds == null) {
                this.caretBounds = endRow.getCaretBounds(this.getHorizontalOrigin(), startY, this.caret);
                this.updateCaretBlink(true);
            }
            switch (phase) {
                case 0: {
                    if (anchorRow != caretRow) {
                        if (anchorRow == row) {
                            boundaryRow = caretRow;
                            phase = 2;
                            break;
                        }
                        if (caretRow == row) {
                            boundaryRow = anchorRow;
                            startPos = this.caret;
                            endPos = this.anchor;
                            phase = 2;
                        }
                        break;
                    }
                    if (anchorRow == row) {
                        phase = 4;
                    }
                    break;
                }
                case 1: {
                    if (row == boundaryRow) {
                        phase = 3;
                    }
                    break;
                }
                default:
                    break;
            }
            switch (phase) {
                case 0:
                case 5: {
                    row.paint(g, this, rowWidth, startX, startY, false);
                    break;
                }
                case 1: {
                    row.paint(g, this, rowWidth, startX, startY, true);
                    break;
                }
                case 2: {
                    row.paintWithCaret(g, this, rowWidth, startX, startY, false, startPos);
                    phase = 1;
                    break;
                }
                case 3: {
                    row.paintWithCaret(g, this, rowWidth, startX, startY, true, endPos);
                    phase = 5;
                    break;
                }
                case 4: {
                    row.paintSelection(g, this, rowWidth, startX, startY, startPos, endPos);
                    phase = 5;
                    break;
                }
                default:
                    break;
            }
            if (startY > size.height) {
                break;
            }
        }
        // A collapsed caret is filled in XOR mode against the host background so it inverts what
        // lies under it; with a selection it is filled in the current color.
        if (this.caretVisible && this.caretBounds != null) {
            boolean xorMode = false;
            if (this.anchor == this.caret) {
                xorMode = true;
                g.setXORMode(this.host.getBackground());
            }
            g.fillRect(this.caretBounds.x, this.caretBounds.y, this.caretBounds.width, this.caretBounds.height);
            if (xorMode) {
                g.setPaintMode();
            }
        }
    }

    /**
     * Across rows, the first row is drawn from the mark start, the rows between in full and the
     * end row up to the mark end; within one row only the range between the two character
     * positions is drawn.
     */
    protected void paintMarkedRange(final Graphics g, final int x, final int y, final int width) {
        this.host.getSize().width = width;
        final int startX = this.markStart.getX() + x - this.horizontalOffset;
        int startY = this.markStart.getY() + y + this.verticalOffset;
        final int startLineIndex = this.markStart.getLineIndex();
        final int startCharOffset = this.markStart.getCharOffset();
        final int endLineIndex = this.markEnd.getLineIndex();
        final int endCharOffset = this.markEnd.getCharOffset();
        final TextLine startRow = this.markStart.getDocument();
        final TextLine endRow = this.markEnd.getDocument();
        if (startRow != endRow) {
            startRow.paintFromRun(g, startY, startLineIndex, startCharOffset);
            for (TextLine row = startRow.getPrev(); row != endRow; row = row.getPrev()) {
                startY += row.getHeight();
                row.paintAllRuns(g, startY);
            }
            endRow.paintToRun(g, startY + endRow.getHeight(), endLineIndex, endCharOffset);
            return;
        }
        startRow.paintRange(g, startX, startY, startLineIndex, startCharOffset, endLineIndex, endCharOffset);
    }

    /**
     * Switches the blink timer kept by CursorUpdateMco for this editor, which calls cursorUpdate.
     */
    public void updateCaretBlink(final boolean active) {
        CursorUpdateMco.getInstance(this).setActive(active);
    }

    /**
     * Each call flips caret visibility and repaints only the caret rectangle, with 5 px added to
     * its height.
     */
    public void cursorUpdate() {
        if (this.caretVisible) {
            this.caretVisible = false;
        }
        else {
            this.caretVisible = true;
        }
        if (this.caretBounds != null) {
            this.host.repaint(this.caretBounds.x, this.caretBounds.y, this.caretBounds.width, this.caretBounds.height + 5);
        }
    }

    /**
     * Converts a character count, as produced by getRowOffset, to an offset: rows are skipped by
     * their total advance, and the row holding the count returns the index. Example: rows
     * advancing 5 and 4 and count 7 reach row two with base 5. Negative counts are clamped to 0
     * and counts past the end give the last run end.
     */
    protected int rowToOffset(final int targetRow) {
        int resultOffset = -1;
        int accumulated = 0;
        int row = targetRow;
        TextLine lastRow = null;
        if (row < 0) {
            row = 0;
        }
        for (TextLine listEntry = this.rowHead.getPrev(); listEntry != this.rowTail; listEntry = listEntry.getPrev()) {
            lastRow = listEntry;
            final int rowEnd = accumulated + listEntry.getTotalAdvance();
            if (row <= rowEnd) {
                resultOffset = lastRow.getCharIndexAt(row, accumulated);
                break;
            }
            accumulated = rowEnd;
        }
        if (resultOffset == -1) {
            if (row >= 0) {
                resultOffset = lastRow.getLastRunEnd();
            }
            else {
                resultOffset = lastRow.getFirstRunStart();
            }
        }
        return resultOffset;
    }

    protected TextPosition getPosition(final int index) {
        return this.getPositionAt(index, true);
    }

    /**
     * Offsets count each row's getLeadingSum plus one. Example: leading sums 5 and 3 give the
     * first row offsets 0 to 5 and the second 6 to 9, so offset 8 is looked up in row two with
     * runStart 6. Negative offsets are clamped to 0, offsets past the end give the end of the last
     * row, and no rows give null.
     */
    protected TextPosition getPositionAt(final int targetIndex, final boolean preferEnd) {
        TextPosition result = null;
        int runStart = 0;
        int accumulatedHeight = 0;
        int index = targetIndex;
        TextLine lastRow = null;
        if (index < 0) {
            index = 0;
        }
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            lastRow = row;
            accumulatedHeight += row.getHeight();
            final int rowEnd = runStart + row.getLeadingSum();
            if (index <= rowEnd) {
                result = lastRow.getPositionAt(index, runStart, accumulatedHeight, preferEnd);
                break;
            }
            runStart = rowEnd + 1;
        }
        if (result == null && lastRow != null) {
            if (index >= 0) {
                result = lastRow.getEndPositionAt(accumulatedHeight);
            }
            else {
                result = lastRow.getStartPositionAt(accumulatedHeight);
            }
        }
        return result;
    }

    /**
     * Finds the first row whose accumulated bottom lies below y; a y past every row gives the end
     * of the last row, and no rows give null. Any exception is printed and the result found so far
     * is returned.
     */
    protected TextPosition hitTest(final int x, final int y) {
        TextPosition result = null;
        try {
            int accumulatedHeight = 0;
            TextLine lastRow = null;
            for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
                accumulatedHeight += row.getHeight();
                lastRow = row;
                if (y < accumulatedHeight) {
                    result = lastRow.getPositionForX(x, accumulatedHeight);
                    break;
                }
            }
            if (result == null && lastRow != null) {
                result = lastRow.getEndPositionAt(accumulatedHeight);
            }
            return result;
        }
        catch (Exception ex) {
            System.out.println("x) " + x + "y) " + y);
        }
        return result;
    }

    /**
     * With a selection, deletes from anchor to caret. Otherwise the range is one character wide:
     * Backspace deletes the character before the caret (type 4) and Delete the one after it (type
     * 5). Example: caret at count 4 with Backspace removes counts 3 to 4. Backspace with both ends
     * at count 0 returns false at once.
     */
    protected boolean deleteOneChar(final boolean backward) {
        if (this.caret == null) {
            return false;
        }
        final int anchorXPos = this.anchor.getXPosition();
        final int anchorRowOffset = this.getRowOffset(this.anchor, anchorXPos);
        final int caretXPos = this.caret.getXPosition();
        int caretRowOffset = this.getRowOffset(this.caret, caretXPos);
        if (anchorRowOffset == 0 && caretRowOffset == 0 && backward) {
            return false;
        }
        int editType = 3;
        boolean singleChar = false;
        int minRowOffset = anchorRowOffset;
        if (anchorRowOffset != caretRowOffset) {
            if (anchorRowOffset > caretRowOffset) {
                minRowOffset = caretRowOffset;
            }
        }
        else {
            if (backward) {
                --caretRowOffset;
                minRowOffset = caretRowOffset;
                editType = 4;
            }
            else {
                ++caretRowOffset;
                editType = 5;
            }
            singleChar = true;
        }
        final int startOffset = this.rowToOffset(anchorRowOffset);
        final int endOffset = this.rowToOffset(caretRowOffset);
        final int minOffset = this.rowToOffset(minRowOffset);
        if (singleChar) {
            this.caret = this.getPosition(endOffset);
        }
        // Empty markup, such as Delete at the end of the text, returns false without recording or
        // deleting, although the caret may already have moved.
        final String markup = this.getSelectionMarkup();
        if (markup != null && markup.length() != 0) {
            final EditRecord record = new EditRecord(this, editType);
            record.setOldRange(startOffset, endOffset);
            record.setOldText(markup);
            record.setNewRange(minOffset, minOffset);
            this.recordEdit(record);
            this.deleteRange(this.anchor, this.caret);
            this.relayoutToWidthFromHost();
            this.setAnchor(minOffset);
            this.scrollToCaret();
            return true;
        }
        return false;
    }

    /**
     * Home goes to the start of the caret's row; with Control it goes to the first row's start.
     * Shift extends the selection instead of collapsing it.
     */
    protected boolean moveToLineStart(final boolean extend, final boolean toDocument) {
        if (this.caret == null) {
            return false;
        }
        TextLine row = null;
        if (toDocument) {
            final TextLine first = this.rowHead.getPrev();
            if (first != null && first != this.rowTail) {
                row = first;
            }
        }
        else {
            row = this.caret.getDocument();
        }
        boolean moved = false;
        if (row != null) {
            moved = this.moveCaretTo(extend, row.getStartPosition(), true);
        }
        return moved;
    }

    /**
     * Mirror of moveToLineStart using row ends and the last row.
     */
    protected boolean moveToLineEnd(final boolean extend, final boolean toDocument) {
        if (this.caret == null) {
            return false;
        }
        TextLine row = null;
        if (toDocument) {
            final TextLine last = this.rowTail.getNext();
            if (last != null && last != this.rowHead) {
                row = last;
            }
        }
        else {
            row = this.caret.getDocument();
        }
        boolean moved = false;
        if (row != null) {
            moved = this.moveCaretTo(extend, row.getEndPosition(), true);
        }
        return moved;
    }

    /**
     * Hit-tests one visible height above or below the caret's point; hitTest clamps past the last
     * row to its end.
     */
    protected boolean pageMove(final boolean extend, final boolean up) {
        if (this.caret == null) {
            return false;
        }
        final TextLine caretRow = this.caret.getDocument();
        final int caretX = this.caret.getX();
        final int caretY = this.caret.getY();
        final int visibleHeight = this.host.getVisibleHeight();
        caretRow.getHeight();
        int targetY;
        if (up) {
            targetY = caretY - visibleHeight;
        }
        else {
            targetY = caretY + visibleHeight;
        }
        return this.moveCaretTo(extend, this.hitTest(caretX, targetY), true);
    }

    /**
     * Word moves jump to findWordBoundary; plain moves step one offset, which getPosition clamps
     * at either end. The move is reported with force and scrolled into view.
     */
    protected boolean moveHorizontal(final boolean extend, final boolean word, final boolean backward) {
        if (this.caret == null) {
            return false;
        }
        this.stickyColumn = 0;
        int index = this.getOffset(this.caret);
        if (word) {
            index = this.findWordBoundary(this.caret, index, backward);
        }
        else if (backward) {
            --index;
        }
        else {
            ++index;
        }
        if (extend) {
            this.setCaret(index);
        }
        else {
            this.setAnchor(index);
        }
        this.storeAttributes(false, true);
        this.scrollToCaret();
        return true;
    }

    /**
     * Up uses getNext and Down getPrev because the row list links run backwards. With Control, Up
     * goes to the start of the current row, or of the row before when already there, and Down to
     * the start of the next row. Otherwise the caret keeps its x or the larger sticky column; a
     * row too short for it gives its end and remembers the column.
     */
    protected boolean moveVertical(final boolean extend, final boolean toDocument, final boolean backward) {
        if (this.caret == null) {
            return false;
        }
        boolean resetSticky = true;
        TextLine caretRow = this.caret.getDocument();
        TextPosition target = null;
        if (toDocument) {
            if (backward) {
                if (caretRow.isAtStart(this.caret)) {
                    caretRow = caretRow.getNext();
                }
            }
            else {
                caretRow = caretRow.getPrev();
            }
            target = caretRow.getStartPosition();
        }
        else {
            if (backward) {
                final TextLine prevRow = caretRow.getNext();
                if (prevRow != null && prevRow != this.rowHead) {
                    caretRow = prevRow;
                }
            }
            else {
                final TextLine nextRow = caretRow.getPrev();
                if (nextRow != null && nextRow != this.rowTail) {
                    caretRow = nextRow;
                }
            }
            if (caretRow != null) {
                int column = this.caret.getX();
                if (this.stickyColumn > column) {
                    column = this.stickyColumn;
                }
                final int rowBottom = caretRow.getBottom();
                target = caretRow.getPositionForX(column, rowBottom);
                if (target == null) {
                    this.stickyColumn = column;
                    resetSticky = false;
                    target = caretRow.getEndPositionAt(rowBottom);
                }
            }
        }
        return this.moveCaretTo(extend, target, resetSticky);
    }

    /**
     * A null target leaves everything as is and returns false; resetSticky is false only when
     * moveVertical just stored a column.
     */
    protected boolean moveCaretTo(final boolean extend, final TextPosition position, final boolean resetSticky) {
        boolean moved = false;
        if (position != null) {
            final int index = this.getOffset(position);
            if (extend) {
                this.setCaret(index);
            }
            else {
                this.setAnchor(index);
            }
            this.storeAttributes(false, true);
            if (resetSticky) {
                this.stickyColumn = 0;
            }
            this.scrollToCaret();
            moved = true;
        }
        return moved;
    }

    /**
     * Reads text through the host context. In single-line mode only the text before the first line
     * feed (10) is kept, also dropping a carriage return right before it; for example, "ab\r\ncd"
     * becomes "ab". Empty text pastes nothing, and the rest is typed as edit type 1.
     */
    protected boolean pasteFromClipboard() {
        String clip = this.host.getContext().mG().wz();
        if (!this.multiLine) {
            int newlineIndex = clip.indexOf(10);
            if (-1 < newlineIndex) {
                if (newlineIndex > 0 && clip.charAt(newlineIndex - 1) == '\r') {
                    newlineIndex--;
                }
                clip = clip.substring(0, newlineIndex);
            }
        }
        boolean pasted = false;
        if (clip.length() > 0) {
            pasted = this.typeText(clip, false, 1);
        }
        return pasted;
    }

    /**
     * Does nothing while clipboardDisabled is set or the selected markup is empty. Otherwise the
     * markup is handed to the host context, and a cut also deletes the selection and notifies;
     * only a cut returns true.
     */
    protected boolean copyOrCut(final boolean cut) {
        boolean copied = false;
        if (!this.clipboardDisabled) {
            final String selected = this.getSelection(true);
            if (selected.length() > 0) {
                this.host.getContext().mG().uz(selected);
                if (cut) {
                    copied = this.deleteSelection();
                    if (copied) {
                        this.notifyHostChange(false);
                    }
                }
            }
        }
        return copied;
    }

    /**
     * Without any recorded edit there is no stack, and both directions return false.
     */
    protected boolean undoOrRedo(final boolean undo) {
        boolean done = false;
        if (this.undoStack != null) {
            if (undo) {
                done = this.undoStack.undo();
            }
            else {
                done = this.undoStack.redo();
            }
            if (done) {
                this.notifyHostChange(false);
            }
        }
        return done;
    }

    /**
     * Rebuilds the nodes from the stored text field and rewraps them at the host width, so node
     * edits not yet synced into text are lost.
     */
    protected boolean handleEscape() {
        this.relayoutToWidth();
        this.relayoutToWidthFromHost();
        return true;
    }

    /**
     * Single-line editors submit the text instead of inserting; multi-line ones consume the event
     * and type its key code, which for VK_ENTER is '\n' and passes typeChar.
     */
    protected boolean handleEnter(final KeyEvent event) {
        boolean handled = true;
        if (!this.multiLine) {
            this.submitAndReset();
        }
        else {
            event.consume();
            handled = this.typeChar((char)event.getKeyCode());
        }
        return handled;
    }

    /**
     * Counts characters rather than offsets: rows before the position add their total advance, and
     * the position's row adds its text offset for the run and x position. Example: rows advancing
     * 5 and 4, with the position at 2 in row two, give 7.
     */
    protected int getRowOffset(final TextPosition position, final int xPos) {
        int offset = 0;
        final int lineIndex = position.getLineIndex();
        final TextLine positionRow = position.getDocument();
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            if (row == positionRow) {
                offset += row.getTextOffset(lineIndex, xPos);
                break;
            }
            offset += row.getTotalAdvance();
        }
        return offset;
    }

    /**
     * Inverse of getPositionAt: rows before the position add getLeadingSum plus one. Example:
     * leading sum 5 in row one and character offset 2 in row two give 8.
     */
    protected int getOffset(final TextPosition position) {
        int offset = 0;
        final TextLine positionRow = position.getDocument();
        for (TextLine row = this.rowHead.getPrev(); row != this.rowTail; row = row.getPrev()) {
            if (row == positionRow) {
                offset += row.getOffsetForIndex(position.getLineIndex(), position.getCharOffset());
                break;
            }
            offset += row.getLeadingSum() + 1;
        }
        return offset;
    }

    /**
     * At the start of a row a backward search begins from the end of the row before, and at a row
     * end a forward search begins from the next row's start, so word moves cross row breaks.
     */
    private int findWordBoundary(final TextPosition position, final int offset, final boolean backward) {
        int result = offset;
        TextLine row = position.getDocument();
        int lineIndex = position.getLineIndex();
        int charOffset = position.getCharOffset();
        if (backward) {
            if (row.isAtStart(position)) {
                final TextLine previous = row.getNext();
                if (previous != null && previous != this.rowHead) {
                    row = previous;
                    final TextPosition previousEnd = row.getEndPosition();
                    if (previousEnd != null) {
                        lineIndex = previousEnd.getLineIndex();
                        charOffset = previousEnd.getCharOffset();
                    }
                }
            }
        }
        else if (row.isAtEnd(position)) {
            final TextLine next = row.getPrev();
            if (next != null && next != this.rowTail) {
                row = next;
                final TextPosition nextStart = row.getStartPosition();
                if (nextStart != null) {
                    lineIndex = nextStart.getLineIndex();
                    charOffset = nextStart.getCharOffset();
                }
            }
        }
        if (row != null) {
            result = row.getAdvanceIndex(backward, offset, lineIndex, charOffset);
        }
        return result;
    }

    /**
     * Records edit type 0 even when the selection is collapsed, then collapses at the earlier end
     * and reports it with force; returns true in every case.
     */
    private boolean deleteSelection() {
        final int anchorOffset = this.getOffset(this.anchor);
        final int caretOffset = this.getOffset(this.caret);
        int startOffset = anchorOffset;
        if (anchorOffset != caretOffset && anchorOffset > caretOffset) {
            startOffset = caretOffset;
        }
        final EditRecord record = new EditRecord(this, 0);
        record.setOldRange(anchorOffset, caretOffset);
        record.setOldText(this.getSelectionMarkup());
        this.deleteRange(this.anchor, this.caret);
        this.relayoutToWidthFromHost();
        this.setAnchor(startOffset);
        this.storeAttributes(false, true);
        record.setNewRange(startOffset, startOffset);
        this.recordEdit(record);
        return true;
    }

    /**
     * Orders the ends by offset. Across nodes, the first node keeps the text before the start, the
     * last keeps the text after the end, and nodes left empty or wholly covered are unlinked and
     * cleared. Within one node the slice is cut out; for example, "abcdef" from 2 to 4 becomes
     * "abef". editCount rises and the position at the start offset is returned.
     */
    protected TextPosition deleteRange(final TextPosition start, final TextPosition end) {
        TextPosition to = end;
        int fromOffset = this.getOffset(start);
        final int toOffset = this.getOffset(end);
        TextPosition from;
        if (fromOffset > toOffset) {
            to = start;
            from = this.getPositionAt(toOffset, false);
            fromOffset = toOffset;
        }
        else {
            from = this.getPositionAt(fromOffset, false);
        }
        final HtmlNode fromNode = from.getDocument().getRunContent(from.getLineIndex());
        final int fromXPos = from.getXPosition();
        final HtmlNode toNode = to.getDocument().getRunContent(to.getLineIndex());
        final int toXPos = to.getXPosition();
        if (fromNode != toNode) {
            final String fromText = fromNode.getText().substring(0, fromXPos);
            fromNode.setText(fromText);
            HtmlNode firstRemoved;
            if (fromText.length() > 0) {
                firstRemoved = fromNode.getNext();
            }
            else {
                firstRemoved = fromNode;
            }
            final String toText = toNode.getText().substring(toXPos);
            toNode.setText(toText);
            HtmlNode lastRemoved;
            if (toText.length() > 0) {
                lastRemoved = toNode.getPrevious();
            }
            else {
                lastRemoved = toNode;
            }
            if (fromNode != lastRemoved) {
                // keep one node with the default style when everything is removed
                if (firstRemoved.getPrevious() == this.head && lastRemoved.getNext() == this.tail) {
                    // The first node is kept as the one remaining node, reset to default style and
                    // empty attributes, so the list never becomes empty.
                    firstRemoved.attributes = new Hashtable();
                    firstRemoved.style = this.createDefaultStyle();
                    firstRemoved = firstRemoved.getNext();
                }
                final HtmlNode beforeFirst = firstRemoved.getPrevious();
                final HtmlNode afterLast = lastRemoved.getNext();
                beforeFirst.setNext(afterLast);
                afterLast.setPrevious(beforeFirst);
                if (firstRemoved != lastRemoved) {
                    HtmlNode node;
                    for (HtmlNode current = firstRemoved; current != lastRemoved; current = node) {
                        node = current.getNext();
                        current.clear();
                    }
                }
                lastRemoved.clear();
            }
        }
        else {
            final String nodeText = fromNode.getText();
            final StringBuffer buffer = new StringBuffer();
            buffer.append(nodeText.substring(0, fromXPos));
            buffer.append(nodeText.substring(toXPos));
            final String newText = buffer.toString();
            final HtmlNode before = fromNode.getPrevious();
            final HtmlNode after = fromNode.getNext();
            // An emptied node is unlinked unless it is the first one, which is kept so typing can
            // continue in it.
            if (newText.length() == 0 && before != this.head) {
                before.setNext(after);
                after.setPrevious(before);
                fromNode.setPrevious(null);
                fromNode.setNext(null);
                fromNode.clear();
            }
            else {
                final int length = fromNode.getText().length();
                fromNode.setText(newText);
                // Removing a node's whole text resets it to the default style, so text typed next
                // does not take on the deleted formatting.
                if (toXPos - fromXPos == length) {
                    fromNode.attributes = new Hashtable();
                    fromNode.style = this.createDefaultStyle();
                }
                fromNode.setText(newText);
            }
        }
        ++this.editCount;
        return this.getPosition(fromOffset);
    }

    /**
     * Creates the undo stack on first use; every record goes through here.
     */
    protected void recordEdit(final EditRecord record) {
        if (this.undoStack == null) {
            this.undoStack = new UndoStack();
        }
        this.undoStack.push(record);
    }

    /**
     * Same walk as extractText over anchor and caret, but each node's plain text piece is wrapped
     * by its toHtml, so undo records and the selected-text attribute keep the styling.
     */
    private String getSelectionMarkup() {
        final StringBuffer buffer = new StringBuffer();
        final TextPosition from = this.anchor;
        TextPosition to = this.caret;
        final int fromOffset = this.getOffset(from);
        final int toOffset = this.getOffset(to);
        TextPosition start;
        if (fromOffset > toOffset) {
            to = from;
            start = this.getPositionAt(toOffset, false);
        }
        else {
            start = this.getPositionAt(fromOffset, false);
        }
        final HtmlNode startNode = start.getDocument().getRunContent(start.getLineIndex());
        final HtmlNode endNode = to.getDocument().getRunContent(to.getLineIndex());
        final int startXPos = start.getXPosition();
        final int endXPos = to.getXPosition();
        if (startNode != endNode) {
            final String firstText = startNode.getText();
            if (firstText != null) {
                buffer.append(startNode.toHtml(firstText.substring(startXPos)));
            }
            for (HtmlNode node = startNode.getNext(); node != this.tail && node != endNode; node = node.getNext()) {
                final String nodeText = node.getText();
                if (nodeText != null) {
                    buffer.append(node.toHtml(nodeText));
                }
            }
            final String lastText = endNode.getText();
            if (lastText != null) {
                buffer.append(endNode.toHtml(lastText.substring(0, endXPos)));
            }
        }
        else {
            final String nodeText = startNode.getText();
            if (nodeText != null) {
                buffer.append(startNode.toHtml(nodeText.substring(startXPos, endXPos)));
            }
        }
        return buffer.toString();
    }
}
