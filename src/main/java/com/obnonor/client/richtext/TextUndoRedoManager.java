package com.obnonor.client.richtext;

/**
 * Keeps undo and redo history, each capped at 15 actions. Consecutive typing, backspace and
 * forward-delete keystrokes are merged into one action.
 */
public class TextUndoRedoManager
{
	TextUndoRedoStack _undoStack;
	TextUndoRedoStack _redoStack;


	public TextUndoRedoManager()
	{
		_undoStack = new TextUndoRedoStack(15);
		_redoStack = new TextUndoRedoStack(15);
	}

	/**
	 * Both stacks are dropped, so the manager cannot be used after this.
	 */
	public void cleanup()
	{
		_undoStack.cleanup();
		_undoStack = null;

		_redoStack.cleanup();
		_redoStack = null;
	}

	public void clearUndoRedoStacks()
		{ _undoStack.clear(); _redoStack.clear(); }

	public void clearUndoStack()
		{ _undoStack.clear(); }
		
	public void clearRedoStack()
		{ _redoStack.clear(); }

	public void pushUndoAction(TextUndoAction action)
	{
		TextUndoAction addAction = action;

		// Check if we should combine the action with any existing ones on
		// the Stack
		int size = _undoStack.size();
		// Merging is only tried when the undo stack is not empty, so a first
		// TEXT_UNDO_TYPE_INSERT_TEXT keeps its own type.
		if (size > 0)
		{
			int type = action.getType();
			switch (type)
			{
				case TextUndoAction.TEXT_UNDO_BACKSPACE:
					addAction = pushBackspaceAction(action);
					break;

				case TextUndoAction.TEXT_UNDO_SINGLE_DELETE:
					addAction = pushSingleDeleteAction(action);
					break;

				case TextUndoAction.TEXT_UNDO_TYPE_TEXT:
					addAction = pushTypingAction(action);
					break;

				case TextUndoAction.TEXT_UNDO_TYPE_INSERT_TEXT:
					addAction = pushTypingInsertAction(action);
					break;
			}
		}


		// Push the new Action onto the Stack
		_undoStack.push(addAction);		
	}

	/**
	 * Retagged as TEXT_UNDO_TYPE_TEXT so the keystrokes typed after it can merge onto it.
	 */
	protected TextUndoAction pushTypingInsertAction(TextUndoAction action)
	{
		// Change the type so that it can be combined later
		TextUndoAction addAction = action;
		addAction.setType( TextUndoAction.TEXT_UNDO_TYPE_TEXT );

		return (addAction);
	}


	protected TextUndoAction pushTypingAction(TextUndoAction action)
	{
		// See if the top of the Undo Stack is TEXT_UNDO_TYPE_TEXT
		int topType = _undoStack.getTopActionType();
		if (topType == TextUndoAction.TEXT_UNDO_TYPE_TEXT)
		{
			// If it is then we workout if it is the next letter being typed
			// and so add it to the top of the undo stack
			TextUndoAction topAction = _undoStack.pop();
			if (topAction != null)
			{
				int newBeforeIndex = action.getBeforeStartIndex();
				int topEndIndex = topAction.getAfterEndIndex();

				// Merges only when the new keystroke starts where the last one ended. For example,
				// "ab" ending at 5 plus "c" starting at 5 becomes "abc" ending at 6.
				if (newBeforeIndex == topEndIndex)
				{
					// Append the action to the top action then push it back on
					// the stack (no need to push the subsequent action)
					StringBuffer buf = new StringBuffer();

					// First append the top Action text
					String strText = topAction.getEndText();
					buf.append(strText);

					// Then append the next letter being typed
					strText = action.getEndText();
					buf.append(strText);

					strText = buf.toString();
					topAction.setEndText(strText);

					// Now update the known indexes
					int afterEndIndex = action.getAfterEndIndex();
					topAction.setAfterEndIndex(afterEndIndex);

					// By setting action equal to topAction we are then
					// going to push this Action back on the stack
					action = topAction;
				}
				else
				{
					// Put the top Action back on the Stack
					_undoStack.push(topAction);
				}
			}
		}

		return (action);
	}


	protected TextUndoAction pushBackspaceAction(TextUndoAction action)
	{
		// See if the top of the Undo Stack is a Backspace Action
		int topType = _undoStack.getTopActionType();
		if (topType == TextUndoAction.TEXT_UNDO_BACKSPACE)
		{
			// If it is then we workout if it is the next letter being backspaced
			// and so add it to the top of the undo stack
			TextUndoAction topAction = _undoStack.pop();
			if (topAction != null)
			{
				int newEndIndex = action.getBeforeEndIndex();
				int topEndIndex = topAction.getBeforeStartIndex();

				// Backspace moves left, so the new deletion must end where the top one started.
				// For example, "c" at 4..5 plus "b" at 3..4 becomes "bc" starting at 3, with both
				// after indexes set to 3.
				if (newEndIndex == topEndIndex)
				{
					// Prepend the action to the top action then push it back on
					// the stack (no need to push the subsequent action)
					StringBuffer buf = new StringBuffer();

					// First append the letter just backspaced
					String strText = action.getStartText();
					buf.append(strText);

					// Then append the top Action text
					strText = topAction.getStartText();
					buf.append(strText);

					strText = buf.toString();
					topAction.setStartText(strText);

					// Now update the known indexes
					int beforeStartIndex = action.getBeforeStartIndex();
					topAction.setBeforeStartIndex(beforeStartIndex);
					topAction.setAfterEndIndex(beforeStartIndex);
					topAction.setAfterStartIndex(beforeStartIndex);

					// By setting action equal to topAction we are then
					// going to push this backspaceAction back on the stack
					action = topAction;
				}
				else
				{
					// Put the top Action back on the Stack
					_undoStack.push(topAction);
				}
			}
		}

		return (action);
	}

	protected TextUndoAction pushSingleDeleteAction(TextUndoAction action)
	{
		// See if the top of the Undo Stack is a Single Delete Action
		int topType = _undoStack.getTopActionType();
		if (topType == TextUndoAction.TEXT_UNDO_SINGLE_DELETE)
		{
			// If it is then we workout if it is the next letter being deleted
			// and so add it to the top of the undo stack
			TextUndoAction topAction = _undoStack.pop();
			if (topAction != null)
			{
				int newStartIndex = action.getBeforeStartIndex();
				int topStartIndex = topAction.getBeforeStartIndex();

				// Forward delete leaves the caret in place, so the starts match. The end grows by
				// one per merged keystroke, which assumes each delete removes one character. For
				// example, "x" then "y" at 3 gives "xy" over 3..5.
				if (newStartIndex == topStartIndex)
				{
					// Append the action to the top action then push it back on
					// the stack (no need to push the subsequent action)
					StringBuffer buf = new StringBuffer();

					// First append the top Action text
					String strText = topAction.getStartText();
					buf.append(strText);

					// Then append the next letter being deleted
					strText = action.getStartText();
					buf.append(strText);

					strText = buf.toString();
					topAction.setStartText(strText);

					// Now update the known indexes
					int beforeEndIndex = topAction.getBeforeEndIndex();
					topAction.setBeforeEndIndex(beforeEndIndex + 1);

					action = topAction;
				}
				else
				{
					// Put the top Action back on the Stack
					_undoStack.push(topAction);
				}
			}
		}

		return (action);
	}

	public boolean undo()
	{
		boolean bReturn = false;
		TextUndoAction action = _undoStack.pop();	
		if (action != null)
		{
			bReturn = action.undo();
			// The action moves to the redo stack whether or not its undo reported success.
			_redoStack.push(action);
		}
		return (bReturn);
	}


	public boolean redo()
	{
		boolean bReturn = false;
		TextUndoAction action = _redoStack.pop();	
		if (action != null)
		{
			bReturn = action.redo();
			_undoStack.push(action);
		}
		return (bReturn);
	}
	
	
	/**
	 * Returns the result of the last action undone only, and false when there was nothing to undo.
	 */
	public boolean undoAll()
	{
		boolean bReturn = false;
		
		// Keep undoing while there is something to undo
		TextUndoAction action = _undoStack.pop();
		while (action != null)
		{
			bReturn = action.undo();
			_redoStack.push(action);
			action = _undoStack.pop();				
		}

		return (bReturn);
	}
}
