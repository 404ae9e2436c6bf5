/*
 * Keeps undo actions in a last-in-first-out stack capped at a fixed count, dropping the oldest
 * entry from the bottom whenever a push goes past the cap. Popping an empty stack yields null, and
 * the top type of an empty stack reads as TEXT_UNDO_NONE.
 */
package com.obnonor.client.richtext;

import java.util.Stack;

public class TextUndoRedoStack
{
	int _size;
	Stack _stack;

	public TextUndoRedoStack(int size)
	{
		_size = size;
		_stack = new Stack();
		// setSize pads the stack with null entries up to the cap, and pop and getTopActionType
		// both allow for null entries.
		_stack.setSize(_size);
	}


	public void cleanup()
	{
		clear();		
		_stack = null;
	}


	public void clear()
	{
		_stack.removeAllElements();
	}


	public TextUndoAction pop()
	{
		TextUndoAction retObject = null;
		if (_stack.size() > 0)
		{
			retObject = (TextUndoAction)_stack.pop();
		}
		return (retObject);
	}
	

	public void push(TextUndoAction obj)
	{
		_stack.push(obj);
		if (_stack.size() > _size)
		{
			_stack.removeElementAt(0);
		}
	}


	public int size()
	{
		return (_stack.size());
	}

	public int getTopActionType()
	{
		int type = TextUndoAction.TEXT_UNDO_NONE;

		int size = _stack.size();
		if (size > 0)
		{
			TextUndoAction undoAction = (TextUndoAction)_stack.elementAt(size - 1);
			if (undoAction != null)
			{
				 type = undoAction.getType();
			}
		}

		return(type);
	}

}
