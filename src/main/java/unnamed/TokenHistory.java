/*
 * Keeps undo and redo stacks of UndoEntry objects and merges consecutive edits of the same kind
 * into one entry before pushing. addToken compares the new entry with the top of the undo stack.
 * For kinds 4, 5 and 6 it folds the new entry into that top entry when their positions meet. undo
 * and redo move entries between the two stacks.
 */
package unnamed;

public class TokenHistory {
    /**
     * Both stacks are built with 15.
     */
    TokenStack undoStack = new TokenStack(15);
    TokenStack redoStack = new TokenStack(15);

    public void addToken(UndoEntry undoEntry) {
        // Merging and the kind 7 conversion happen only when the undo stack has an entry, so a
        // first entry of kind 7 is pushed as it is.
        if (undoStack.size() > 0) {
            int savedKind = undoEntry.getKind();
            switch (savedKind) {
                case 4:
                    undoEntry = mergeKind4(undoEntry);
                    break;
                case 5:
                    undoEntry = mergeKind5(undoEntry);
                    break;
                case 6:
                    undoEntry = mergeKind6(undoEntry);
                    break;
                case 7:
                    // convert to kind 6
                    undoEntry = convertToKindSix(undoEntry);
                    break;
            }
        }

        undoStack.push(undoEntry);
    }


    protected UndoEntry convertToKindSix(UndoEntry undoEntry) {
        undoEntry.setKind(6);
        return undoEntry;
    }

    protected UndoEntry mergeKind6(UndoEntry undoEntry) {
        // Kind 6 entries merge when the new one starts where the last one ended: "ab" ending at 5
        // plus "c" at 5 ending at 6 gives "abc" ending at 6. On a mismatch the popped entry goes
        // back unchanged.
        if (undoStack.peekKind() == 6) {
            UndoEntry lastEntry = undoStack.pop();
            if (lastEntry != null) {
                int caret = undoEntry.getPosition();
                int prevCaret = lastEntry.getEndPosition();
                if (caret == prevCaret) {
                    StringBuffer modText = new StringBuffer();
                    modText.append(lastEntry.getInsertedText());
                    modText.append(undoEntry.getInsertedText());

                    lastEntry.setInsertedText(modText.toString());
                    lastEntry.setEndPosition(undoEntry.getEndPosition());

                    undoEntry = lastEntry;
                } else {
                    undoStack.push(lastEntry);
                }
            }
        }
        return undoEntry;
    }


    protected UndoEntry mergeKind4(UndoEntry undoEntry) {
        if (undoStack.peekKind() == 4) {
            UndoEntry lastEntry = undoStack.pop();

            if (lastEntry != null) {
                int lastCaret = lastEntry.getPosition();

                // Kind 4 merges when the new entry's offset equals the last entry's position. The
                // new removed text goes in front, and position, end and caret all move to the new
                // position.
                if (undoEntry.getOffset() == lastCaret) {
                    StringBuffer modText = new StringBuffer();
                    modText.append(undoEntry.getRemovedText());
                    modText.append(lastEntry.getRemovedText());

                    lastEntry.setRemovedText(modText.toString());
                    int caret = undoEntry.getPosition();
                    lastEntry.setPosition(caret);
                    lastEntry.setEndPosition(caret);
                    lastEntry.setCaretPosition(caret);
                    undoEntry = lastEntry;
                } else {
                    undoStack.push(lastEntry);
                }
            }
        }
        return undoEntry;
    }

    protected UndoEntry mergeKind5(UndoEntry undoEntry) {
        if (undoStack.peekKind() == 5) {
            UndoEntry lastEntry = undoStack.pop();

            if (lastEntry != null) {
                int caret = undoEntry.getPosition();
                int prevCaret = lastEntry.getPosition();

                // Kind 5 merges at an unchanged position; the new removed text goes after the old
                // one, and the offset grows by one with each merge.
                if (caret == prevCaret) {
                    StringBuffer modText = new StringBuffer();
                    modText.append(lastEntry.getRemovedText());
                    modText.append(undoEntry.getRemovedText());
                    lastEntry.setRemovedText(modText.toString());
                    lastEntry.setOffset(lastEntry.getOffset() + 1);
                    undoEntry = lastEntry;
                } else {
                    undoStack.push(lastEntry);
                }

            }
        }

        return undoEntry;
    }

    /**
     * The entry moves to the redo stack even when its undo reports failure; an empty stack returns
     * false.
     */
    public boolean undo() {
        boolean ok = false;
        UndoEntry lastEntry = undoStack.pop();
        if (lastEntry != null) {
            ok = lastEntry.undo();
            redoStack.push(lastEntry);
        }

        return ok;
    }

    /**
     * Mirrors undo: the entry goes back on the undo stack whatever redo returns.
     */
    public boolean redo() {
        boolean ok = false;
        UndoEntry entry = redoStack.pop();
        if (entry != null) {
            ok = entry.redo();
            undoStack.push(entry);
        }

        return ok;
    }
}
