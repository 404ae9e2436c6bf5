/*
 * Lets scripts query a message dialog: its message label text, its default button and the buttons
 * in its button panel. Button access goes through getButtons, which builds a new vector of script
 * objects from the panel's current components on each call, so getButtonCount and getButton each
 * rescan the panel. Indices therefore follow the order of NButton children in that panel.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMessageDialog;
import com.obnonor.client.component.NPanel;

import java.util.Vector;

public class MessageDialogScriptObject extends DialogScriptObject
{


	MessageDialogScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}

/**
* Returns the message that is displayed in the message dialog.
* @return String
**/
	public String getMessage()
	{
		return getMessageDialog().getMessageLabel().getText() ;
	}

/**
* Returns the number of buttons in the message dialog.
**/
	public int getButtonCount()
	{
		int retCount = 0 ;
		Vector buttons = getButtons() ;
		if(buttons != null)
		{
			retCount = buttons.size() ;
		}

		return retCount ;
	}

/**
* returns the specified button
**/
	public Object getButton(int index)
	{
		Object objReturn = null ;
		Vector buttons = getButtons() ;
		if(buttons != null)
		{
			// An index outside 0 to size-1, e.g. 2 with two buttons, returns null.
			if(0 <= index && index < buttons.size())
			{
				objReturn = buttons.elementAt(index) ;
			}
		}
		return objReturn ;
	}
	
	public Object getDefaultButton()
	{
		Object objReturn = null ;
		
		Object defaultButton = getMessageDialog().getDefaultButton() ;
		if(defaultButton != null)
		{
			// Null when the dialog has no default button.
			objReturn = ScriptObjectManager.createScriptObject(defaultButton) ;
		}

		return objReturn ;
	}

	public Vector getButtons()
	{
		Vector buttons = new Vector() ;
		
		NPanel buttonPanel = getMessageDialog().getButtonPanel() ;

		// A null button panel gives an empty vector, so getButtonCount reports zero.
		if(buttonPanel != null)
		{
			Object [] panelButtons = buttonPanel.getComponents() ;
			if(buttons != null)
			{
				Object button = null ;
				for(int i = 0; i < panelButtons.length; i++)
				{
					button = panelButtons[i] ;
					if(button != null)
					{
				 		// Only NButton children are kept; other components are skipped and take no
				 		// index.
				 		if(button instanceof NButton)
						{
							buttons.add(ScriptObjectManager.createScriptObject(button)) ;

						}
				 	}
				}
			}
		}

		return buttons ;

	}
	
	protected NMessageDialog getMessageDialog()
	{
		return (NMessageDialog)_componentObject ;
	}

}
