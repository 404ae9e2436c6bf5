/*
 * Records one edit in a rich text control so it can be undone and redone: the selection before and
 * after the edit, the text it removed, the text it inserted, and optionally a style holder. undo
 * and redo choose a path by action type. Delete-like types re-insert or delete the removed text,
 * insert-like types swap the inserted text with the removed text, and the selected-style type
 * restores text or reapplies a style. Types with no case, including TEXT_UNDO_NONE and
 * TEXT_UNDO_TYPE_INSERT_TEXT, make undo and redo return false and do nothing.
 */
package com.obnonor.client.richtext;

public class TextUndoAction
{
	public static final int TEXT_UNDO_NONE = -1;
	public static final int TEXT_UNDO_CUT = 0;
	public static final int TEXT_UNDO_PASTE = 1;
	public static final int TEXT_UNDO_INSERT_TEXT = 2;
	public static final int TEXT_UNDO_DELETE_TEXT = 3;
	public static final int TEXT_UNDO_BACKSPACE = 4;
	public static final int TEXT_UNDO_SINGLE_DELETE = 5;
	public static final int TEXT_UNDO_TYPE_TEXT = 6;
	public static final int TEXT_UNDO_TYPE_INSERT_TEXT = 7;
	public static final int TEXT_UNDO_TYPE_SELECTED_STYLE = 8;

	protected RichTextControl _rtControl;

	protected int _actionType;

	/**
	 * Selection the control had before the edit; both values are -1 until set.
	 */
	protected int _beforeStartIndex;
	protected int _beforeEndIndex;
	
	/**
	 * Selection after the edit; the delete paths use only the start, as the caret position.
	 */
	protected int _afterStartIndex;
	protected int _afterEndIndex;
	
	/**
	 * _startText holds the text the edit removed, which undo puts back; _endText holds the text
	 * insert types add on redo, or the style argument for the selected-style type.
	 */
	protected String _startText;
	protected String _endText;

	protected TextStyleHolder _tsHolder;

	public TextUndoAction(RichTextControl rtControl, int actionType)
	{
		_rtControl = rtControl;
		_actionType = actionType;
		_beforeStartIndex = -1;
		_beforeEndIndex = -1;
		_afterStartIndex = -1;
		_afterEndIndex = -1;
		_startText = null;
		_endText = null;
		_tsHolder = null;	
	}


	public int getType() { return _actionType; }
	public void setType(int type) { _actionType = type; }

	/**
	 * Stores the pair in ascending order, e.g. (9, 4) is kept as start 4, end 9; the single-index
	 * setters below do not reorder.
	 */
	public void setSelectBefore(int startIndex, int endIndex)
	{
		if (startIndex > endIndex)
		{
			int temp = startIndex;
			startIndex = endIndex;
			endIndex = temp;
		}
		_beforeStartIndex = startIndex;
		_beforeEndIndex = endIndex;
	}

	public void setSelectAfter(int startIndex, int endIndex)
	{
		if (startIndex > endIndex)
		{
			int temp = startIndex;
			startIndex = endIndex;
			endIndex = temp;
		}
		_afterStartIndex = startIndex;
		_afterEndIndex = endIndex;
	}

	public void setBeforeStartIndex(int index) { _beforeStartIndex = index; }
	public int  getBeforeStartIndex() { return _beforeStartIndex; }

	public void setBeforeEndIndex(int index) { _beforeEndIndex = index; }
	public int getBeforeEndIndex() { return _beforeEndIndex; }

	public void setAfterStartIndex(int index) { _afterStartIndex = index; }
	public int getAfterStartIndex() { return _afterStartIndex; }

	public void setAfterEndIndex(int index) { _afterEndIndex = index; }
	public int getAfterEndIndex() { return _afterEndIndex; }
	
	public void setStartText(String text) { _startText = text; }
	public void setEndText(String text) { _endText = text; }
	public String getEndText() { return _endText; }
	public String getStartText() { return _startText; }

	/**
	 * Keeps its own copy so later changes to the caller's holder do not alter what redo restores;
	 * the argument must be non-null.
	 */
	public void setTextStyleHolder(TextStyleHolder tsHolder)
	{
		_tsHolder = (TextStyleHolder)tsHolder.clone();
	}


	public boolean undo()
	{
		boolean bReturn = false;

		switch (_actionType)
		{
			case TEXT_UNDO_CUT:
			case TEXT_UNDO_DELETE_TEXT:
			case TEXT_UNDO_BACKSPACE:
			case TEXT_UNDO_SINGLE_DELETE:
				bReturn = undoCut();
				break;
			case TEXT_UNDO_PASTE:
			case TEXT_UNDO_INSERT_TEXT:
			case TEXT_UNDO_TYPE_TEXT:
				bReturn = undoInsert();
				break;
			case TEXT_UNDO_TYPE_SELECTED_STYLE:
				bReturn = undoSelectedStyle();
				break;
		}
		return (bReturn);
	}

	public boolean redo()
	{
		boolean bReturn = false;

		switch (_actionType)
		{
			case TEXT_UNDO_CUT:
			case TEXT_UNDO_DELETE_TEXT:
			case TEXT_UNDO_BACKSPACE:
			case TEXT_UNDO_SINGLE_DELETE:
				bReturn = redoCut();
				break;
			case TEXT_UNDO_PASTE:
			case TEXT_UNDO_INSERT_TEXT:
			case TEXT_UNDO_TYPE_TEXT:
				bReturn = redoInsert();
				break;
			case TEXT_UNDO_TYPE_SELECTED_STYLE:
				bReturn = redoSelectedStyle();
				break;
		}
		return (bReturn);
	}


	/**
	 * Puts the removed text back at the collapsed after position, then restores the original
	 * selection; reinsertText has already relaid out the text.
	 */
	protected boolean undoCut()
	{
		reinsertText(_afterStartIndex, _startText);
		_rtControl.doBeginSelect(_beforeStartIndex);
		_rtControl.doEndSelect(_beforeEndIndex);
		_rtControl.refreshAllProperties();

		return (true);
	}


	/**
	 * Deletes the original range again, relays out, and leaves a caret at the after start.
	 */
	protected boolean redoCut()
	{
		TextSelectInfo startSelectInfo = _rtControl.findSelection( _beforeStartIndex );
		TextSelectInfo endSelectInfo   = _rtControl.findSelection( _beforeEndIndex );
		_rtControl.deleteSelectedText(startSelectInfo, endSelectInfo);

		_rtControl.relayout();

		_rtControl.doBeginSelect(_afterStartIndex);
		_rtControl.refreshAllProperties();

		return (true);
	}



	protected boolean undoInsert()
	{
		// First delete the text that was inserted
		TextSelectInfo startSelectInfo = _rtControl.findSelection(_afterStartIndex);
		TextSelectInfo endSelectInfo   = _rtControl.findSelection(_afterEndIndex);
		_rtControl.deleteSelectedText(startSelectInfo, endSelectInfo);

		// reinsertText relays out by itself, so only the no-text branch needs an explicit
		// relayout.
		if (_startText != null)
		{
			// If there is text then we should re-insert it
			reinsertText(_beforeStartIndex, _startText);
		}
		else
		{
			_rtControl.relayout();
		}

		_rtControl.doBeginSelect(_beforeStartIndex);
		_rtControl.doEndSelect(_beforeEndIndex);
		_rtControl.refreshAllProperties();

		return (true);
	}

	protected boolean redoInsert()
	{
		// When the insert replaced a selection, that selection is deleted first so the new text
		// takes its place.
		if (_startText != null)
		{
			TextSelectInfo startSelectInfo = _rtControl.findSelection( _beforeStartIndex );
			TextSelectInfo endSelectInfo   = _rtControl.findSelection( _beforeEndIndex );
			_rtControl.deleteSelectedText(startSelectInfo, endSelectInfo);	
		}

		if (_tsHolder != null)
		{
			// Copied again so later changes the control makes to its holder do not alter this
			// action, and each redo starts from the same style.
			_rtControl._tsHolder = (TextStyleHolder)_tsHolder.clone();
		}

		TextSelectInfo selectInfo = _rtControl.findSelection( _afterStartIndex );
		_rtControl.insertTextAt(selectInfo, _endText);
		_rtControl.doBeginSelect(_afterEndIndex);
		_rtControl.refreshAllProperties();


		return (true);
	}


	/**
	 * Inserts text at a character index by splitting the run that holds the index, parsing the
	 * text into the first part, then merging with the following run and relaying out.
	 */
	protected void reinsertText(int selectionIndex, String text)
	{
		TextSelectInfo selectInfo = _rtControl.findSelection( selectionIndex ); 

		TextRunParser parser = new TextRunParser(_rtControl);
		if (parser != null)
		{
			// Split the run and parse a new Rich Text string into it
			TextRun textRun = selectInfo.getTextLine().getTextRun( selectInfo.getRunInfoIndex() );
			int runindex = selectInfo.getRunTextIndex();
			textRun.splitAt( runindex );
			TextRun lastRun = textRun.getNext();

			TextStyle ts = _rtControl.createCurrentTextStyle();
			boolean bParsed = false;
			// Rich controls try markup parsing first; if it returns false, or the control is not
			// rich, the text is parsed as plain text with the control's _canInsertLine flag.
			if (_rtControl.isRich()) {
				bParsed = parser.doParse(text, ts, textRun);
			}
			if (!bParsed) {
				parser.parsePlainText(text, ts, textRun, _rtControl._canInsertLine);
			}

			_rtControl.mergeRuns( textRun, lastRun );

			_rtControl.relayout();
		}
	}	

	protected boolean undoSelectedStyle()
	{
		TextSelectInfo startSelectInfo = _rtControl.findSelection( _beforeStartIndex );
		TextSelectInfo endSelectInfo   = _rtControl.findSelection( _beforeEndIndex );
		_rtControl.deleteSelectedText(startSelectInfo, endSelectInfo);

		if (_startText != null)
		{
			// If there is text then we should re-insert it
			int insertIndex = _beforeStartIndex;
			// The single-index setters can leave the pair reversed, so text goes back at the
			// smaller index; e.g. before indexes 8 and 3 insert at 3.
			if (_beforeStartIndex > _beforeEndIndex)	
			{
				insertIndex = _beforeEndIndex;
			}			
			reinsertText(insertIndex, _startText);
		}
		else
		{
			_rtControl.relayout();
		}

		_rtControl.doBeginSelect(_beforeStartIndex);
		_rtControl.doEndSelect(_beforeEndIndex);
		_rtControl.refreshAllProperties();

		return (false);		
	}
	

	protected boolean redoSelectedStyle()
	{
		// Reapplies the style by passing the recorded end text to the control.
		_rtControl.setSelectedStyle(_endText);

		return (false);
	}


}
