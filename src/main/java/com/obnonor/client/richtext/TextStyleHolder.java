/*
 * Bundles a text style with two tables, markup tags and commands, so formatting can be captured
 * from a text run and carried elsewhere. Built from a run, it copies the run's tags and style and
 * stores the run's command and tooltip text in the commands table. The getters hand out copies, so
 * callers cannot change the held values through them.
 */
package com.obnonor.client.richtext;

import java.util.Hashtable;

public class TextStyleHolder
{
	TextStyle   _textStyle;
	Hashtable   _xmlTags;
	Hashtable   _commands;

	public TextStyleHolder()
	{
		_textStyle = null;
		_xmlTags = null;
		_commands = null;
	}

	public TextStyleHolder (TextRun textRun)
	{
		// Initialize the TextStyleHolder from the Text Run
		_xmlTags = (Hashtable)textRun._xmlTags.clone();
		_textStyle = (TextStyle)textRun.getTextStyle().clone();
	
		_commands = new Hashtable();
		String strCommand = textRun.getCommand();
		if (strCommand != null) {
			// The keys are fixed strings, and a run with neither a command nor a tooltip leaves
			// the table empty but non-null.
			_commands.put("onCommand", strCommand);
		}
		String strTooltip = textRun.getTooltipText();
		if (strTooltip != null) {
			_commands.put("tooltip", strTooltip);
		}
	}
	

	public TextStyleHolder (TextStyle style, Hashtable tags, Hashtable commands)
	{
		_textStyle = style;
		_xmlTags = tags;
		_commands = commands;
	}


	/**
	 * All three fields must be non-null, so this fails on a holder made by the no-argument
	 * constructor or after cleanup.
	 */
	public Object clone()
	{
		TextStyleHolder  tshReturn = new TextStyleHolder();

		tshReturn._xmlTags = (Hashtable)_xmlTags.clone();
		tshReturn._textStyle = (TextStyle)_textStyle.clone();
		tshReturn._commands = (Hashtable)_commands.clone();

		return(tshReturn);
	}


	public void cleanup()
	{
		_textStyle = null;
		if (_xmlTags != null)
		{
			_xmlTags.clear();
			_xmlTags = null;
		}
		if (_commands != null)
		{
			_commands.clear();
			_commands = null;
		}
	}

	public TextStyle getTextStyle() 
	{ 
		return( (TextStyle)_textStyle.clone() ); 
	}

	public Hashtable getTags() 
	{ 
		return( (Hashtable)_xmlTags.clone() ); 
	}

	public Hashtable getCommands() 
	{ 
		return( (Hashtable)_commands.clone() ); 
	}

}
