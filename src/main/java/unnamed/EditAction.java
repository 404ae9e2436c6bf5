package unnamed;

/**
 * Action Class for handling editing operations.
 * Undoable actions implemented through Memento pattern.
 */

public class EditAction {
	/**
	 * Owner of the action
	 */
	protected TextEditor owner;

	/**
	 * Type of the action
	 */
	protected int type;

	/**
	 * The range of characters affected by text action
	 */
	protected int startIndex;

	protected int endIndex;

	/**
	 * The range of characters affected by text action
	 */
	protected int secondStartIndex;

	protected int secondEndIndex;

	/**
	 * Text affected
	 */
	protected String text;
	protected String text2;

	/**
	 * Selection state saved with the action
	 */
	protected Selection state;

	/**
	 * Constructor
	 */
	public EditAction(TextEditor owner, int type) {
		// A single undoable edit. The type code picks which execute/undo pair runs, and -1 marks
		// an index that is not set.
		this.owner = owner;
		this.type = type;
		startIndex = -1;
		endIndex = -1;
		secondStartIndex = -1;
		secondEndIndex = -1;
		text = null;
		text2 = null;
		state = null;
	}

	/**
	 * Return the Action type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Set the action type
	 * 
	 * @param type The type of the action
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Set a Range of characters
	 */
	public void setRange(int start, int end) {
		// Normalises the range so start <= end. For example, (9, 4) is stored as 4..9. The
		// single-index setters do not normalise.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		this.startIndex = start;
		this.endIndex = end;
	}

	/**
	 * Set an alternate range of characters
	 */
	public void setSecondRange(int start, int end) {
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		this.secondStartIndex = start;
		this.secondEndIndex = end;
	}

	/**
	 * Set the index of the first paragraph affected
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * Return the index of the first paragraph affected
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * Set the end index
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	/**
	 * Return the index of the end selection position
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * Set the index of the alternate start position
	 */
	public void setSecondStartIndex(int secondStartIndex) {
		this.secondStartIndex = secondStartIndex;
	}

	/**
	 * Set the index of final 2nd range position.
	 */
	public void setSecondEndIndex(int secondEndIndex) {
		this.secondEndIndex = secondEndIndex;
	}

	/**
	 * Get the index of final 2nd range position
	 */
	public int getSecondEndIndex() {
		return secondEndIndex;
	}

	/**
	 * Set the text affected by the action (where applicable)
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Set the alternate text affected by the action (where applicable)
	 */
	public void setText2(String text) {
		this.text2 = text;
	}

	/**
	 * Return the alternate text affected by the action (where applicable)
	 */
	public String getText2() {
		return text2;
	}

	/**
	 * Return the text affected by the action (where applicable)
	 */
	public String getText() {
		return text;
	}

	/**
	 * Store a copy of the selection state.
	 */
	public void setState(Selection state) {
		// Stores a copy so later changes to the caller's selection leave the saved state alone. A
		// null argument throws NullPointerException.
		this.state = (Selection) state.clone();
	}

	/**
	 * Execute this Action again
	 * 
	 * @return <CODE>true</CODE> if the action edited the document
	 */
	public boolean execute() {
		boolean result = false;

		// Types 0, 3, 4 and 5 insert at one point. Types 1, 2 and 6 replace a range. Type 8
		// removes. Every other type edits nothing and returns false.
		switch (type) {
		case 0:
		case 3:
		case 4:
		case 5:
			result = executeReplaceSingle();
			break;
		case 1:
		case 2:
		case 6:
			result = executeReplaceRange();
			break;
		case 8:
			result = executeRemoveRange();
			break;
		default:
			result = false; // non-edit request
		}
		return result;
	}

	/**
	 * Retract this Action
	 * 
	 * @return <CODE>true</CODE> if the action edited the document
	 */
	public boolean undo() {
		boolean result = false;
		switch (type) {
		case 0:
		case 3:
		case 4:
		case 5:
			result = undoReplaceSingle();
			break;
		case 1:
		case 2:
		case 6:
			result = undoReplaceRange();
			break;
		case 8:
			result = undoRemoveRange();
			break;
		default:
			result = false; // non-edit request
		}
		return result;
	}

	/**
	 * Insert the text at a specific area
	 * 
	 * @return <CODE>true</CODE> if the action edited the document
	 */
	protected boolean executeReplaceSingle() {
		// Text goes in at secondStartIndex, then startIndex..endIndex is selected.
		// undoReplaceSingle deletes exactly that span.
		applyTextAt(secondStartIndex, text);

		owner.setAnchor(startIndex);
		owner.setCaret(endIndex);
		owner.updateAttributes();

		return true;
	}

	/**
	 * Undo the replacement of a specific area
	 * 
	 * @return <CODE>true</CODE> if the action edited the document
	 */
	protected boolean undoReplaceSingle() {
		TextPosition start = owner.getPosition(startIndex);
		TextPosition end = owner.getPosition(endIndex);
		owner.deleteRange(start, end);

		owner.relayoutToWidth();

		owner.setAnchor(secondStartIndex);
		owner.updateAttributes();

		return true;
	}

	/**
	 * Replace a range with new and maybe different size text
	 * 
	 * @return <CODE>true</CODE> if the action edited the document
	 */
	protected boolean executeReplaceRange() {
		TextPosition start = owner.getPosition(secondStartIndex);
		TextPosition end = owner.getPosition(secondEndIndex);

		// The old range is deleted first, so startIndex refers to the document after deletion.
		// Null text makes this a pure delete, which still relayouts.
		owner.deleteRange(start, end);

		if (text != null)
			applyTextAt(startIndex, text);
		else
			owner.relayoutToWidth();

		owner.setAnchor(startIndex);
		owner.setCaret(endIndex);
		owner.updateAttributes();

		return true;
	}

	/**
	 * Undo the range replacement
	 * 
	 * @return <CODE>true </CODE> if the action edited the document
	 */
	protected boolean undoReplaceRange() {
		// The inserted text is removed before text2 is restored. Reinserting first would shift the
		// positions that are deleted afterwards.
		if (text != null) {
			TextPosition start = owner.getPosition(startIndex);
			TextPosition end = owner.getPosition(endIndex);

			owner.deleteRange(start, end);
		}

		if (state != null)
			owner.pendingInsert = (Selection) state.clone();

		TextPosition start = owner.getPosition(secondStartIndex);

		owner.insertTextAt(start, text2);
		owner.setAnchor(secondEndIndex);
		owner.updateAttributes();

		return true;
	}

	/**
	 * Apply this memento's Text Characters to the document
	 * at a position represented by an index.
	 */
	protected void applyTextAt(int position, String text) {
		TextPosition textPosition = owner.getPosition(position);

		HtmlTextParser parser = new HtmlTextParser(owner);

		if (parser != null) {
			HtmlNode firstNode = textPosition.getDocument().getNodeAtLine(textPosition.getLineIndex());

			// The node is split at the insertion x, and secondNode is captured before parsing. New
			// nodes then land between the two halves, which coalesceNodes merges back afterwards.
			firstNode.split(textPosition.getXPosition());

			HtmlNode secondNode = firstNode.getNext();

			TextStyle style = owner.createDefaultStyle();

			boolean parsed = false;

			// HTML is parsed only while the owner is enabled. If it is disabled or parsing fails,
			// the text is added as plain text.
			if (owner.isEnabled()) {
				parsed = parser.parseFragment(text, style, firstNode);
			}

			if (!parsed) {
				parser.addPlainText(text, style, firstNode, owner.multiLine);
			}

			owner.coalesceNodes(firstNode, secondNode);
			owner.relayoutToWidth();
		}
	}

	/**
	 * Undoably remove the selection
	 * 
	 * @return always false
	 */
	protected boolean executeRemoveRange() {
		TextPosition start = owner.getPosition(startIndex);
		TextPosition end = owner.getPosition(endIndex);

		owner.deleteRange(start, end);

		if (text != null) {
			int begin = startIndex;

			// begin is the lower index, since the single-index setters can leave start after end.
			if (startIndex > endIndex) {
				begin = endIndex;
			}

			applyTextAt(begin, text);
		} else
			owner.relayoutToWidth();

		owner.setAnchor(startIndex);
		owner.setCaret(endIndex);
		owner.updateAttributes();

		return false;
	}

	/**
	 * Reapply the format saved in the alternate text.
	 */
	protected boolean undoRemoveRange() {
		// Undo only reapplies the format stored in text2 and reports no edit.
		owner.setFormat(text2);
		return false;
	}
}
