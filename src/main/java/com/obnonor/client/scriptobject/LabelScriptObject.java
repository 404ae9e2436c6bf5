package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NRichLabel;

/**
 * The wrapped component must be an NRichLabel, or getRichLabel() throws ClassCastException.
 */
public class LabelScriptObject extends PanelScriptObject 
{
	LabelScriptObject(Object componentObject)
	{
		super(componentObject) ;
	}

/**
*
* Returns the horizontal alignment of the label
*
* @return String - possible return values are:
*			left, center and right
*
**/
	public String getAlignHorizontal()
	{
		String strReturn = null ;

		int align = getRichLabel().getAlignHorizontal() ;
	
		// Codes 0, 1 and 2 map to left, center and right; any other code returns null.
		switch(align)
		{
			case 0:
				strReturn = "left" ;
				break ;
			case 1:
				strReturn = "center" ;
				break ;
			case 2:
				strReturn = "right" ;
				break ;
		}
		return strReturn ;
	}

/**
* Returns the vertical alignment of the label
*
* @return String - possible return values are:
*			top, center, and bottom
**/
	public String getAlignVertical()
	{
		String strReturn = null ;

		int align = getRichLabel().getAlignVertical() ;
	
		// Codes 0, 1 and 2 map to top, center and bottom; any other code returns null.
		switch(align)
		{
			case 0:
				strReturn = "top" ;
				break ;
			case 1:
				strReturn = "center" ;
				break ;
			case 2:
				strReturn = "bottom" ;
				break ;
		}
		return strReturn ;
	}
	
/**
* Returns true if the label is selectable
**/
	public boolean isSelectable()
	{
		return getRichLabel().isSelectable() ;
	}

/**
* Returns true if the auto wrap enabled is set on the label
*
**/
	public boolean isAutoWrapEnabled()
	{
		return getRichLabel().isAutoWrapEnabled() ;
	}

	public int getCursorIndex()
	{
		return getRichLabel().getCursorIndex() ;
	}
	
	public int getEndSelectIndex()
	{
		return getRichLabel().getEndSelectIndex() ;
	}
	
	public int getStartTextPosition()
	{
		return getRichLabel().getStartTextPosition() ;
	}

	public int getEndSelectTextPosition()
	{
		return getRichLabel().getEndSelectTextPosition() ;
	}

	public boolean isRichTextEnabled()
	{
		return getRichLabel().isRichTextEnabled() ;
	}

	public Object getSelectedBackgroundColor()
	{
		Object colorObj = getRichLabel().getSelectedBackgroundColor() ;
		return ScriptObjectManager.createScriptObject(colorObj) ;
	}

	public Object getSelectedFontColor()
	{
		Object colorObj = getRichLabel().getSelectedFontColor() ;
		return ScriptObjectManager.createScriptObject(colorObj) ;
	}
	
	public String getSelectedStyle()
	{
		return getRichLabel().getSelectedStyle() ;
	}
	
	public String getSelectedText()
	{
		return getRichLabel().getSelectedText() ;
	}
	
/**
* Returns the horizontal text placement of the label
* @return String - possible return values are: left, center and right
**/
	public String getTextPlacementHorizontal()
	{
		String strReturn = null ;

		int align = getRichLabel().getTextPlacementHorizontal() ;
	
		// Same mapping as getAlignHorizontal: 0 left, 1 center, 2 right, otherwise null.
		switch(align)
		{
			case 0:
				strReturn = "left" ;
				break ;
			case 1:
				strReturn = "center" ;
				break ;
			case 2:
				strReturn = "right" ;
				break ;
		}

		return strReturn ;
	}

/**
* Returns the vertical text placement of the label
* @return String - possible return values are: top, center and bottom
**/
	public String getTextPlacementVertical()
	{
		String strReturn = null ;


		int align = getRichLabel().getTextPlacementVertical() ;
	
		// Same mapping as getAlignVertical: 0 top, 1 center, 2 bottom, otherwise null.
		switch(align)
		{
			case 0:
				strReturn = "top" ;
				break ;
			case 1:
				strReturn = "center" ;
				break ;
			case 2:
				strReturn = "bottom" ;
				break ;
		}

		return strReturn ;
	}


/**
* returns the text of the label
**/
	public String getText()
	{
		return getRichLabel().getText() ;
	}

/**
* generates events to clear the text. Only works if the label
* is editable.
**/
	protected void clearText()
	{
		// Clearing is done through simulated input, so the order matters: the click gives focus,
		// Ctrl-A selects all, Delete removes it. Non-editable labels are left untouched.
		if(getRichLabel().isEditable())
		{
			
			fireClick() ;
			
			fireKey("Ctrl-A") ;
			fireKey("Delete") ;
		}
	}

	protected NRichLabel getRichLabel()
	{
		return (NRichLabel)_componentObject ;
	}
}
