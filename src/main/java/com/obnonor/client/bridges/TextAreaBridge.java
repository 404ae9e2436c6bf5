/*
 * Builds a text area as an NRichLabel inside an NScrollPane and uses the scroll pane as the UI
 * component, keeping the label for getLabelComponent. On the first setUiComponent it wraps the
 * vertical scrollbar in its own scrollbar bridge, marks that bridge vertical and flags the pane as
 * a text area.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.scrollpane.NScrollPane;

public class TextAreaBridge extends TextFieldBridge 
{
	NRichLabel _scrolled;

	public NRichLabel getLabelComponent()
	{
		return _scrolled;
	}


	public void setUiComponent(NPanel c) 
	{
		if(getUiComponent()==null)
		{
			super.setUiComponent(c);

			NScrollPane scrollPane=(NScrollPane)c;
			
			ScrollbarBridge verticalScrollbarBridge = new ScrollbarBridge();
			configureChildBridge(verticalScrollbarBridge, scrollPane.getVerticalScrollBar(), XmlTokens.SCROLLBAR,null);
			verticalScrollbarBridge.getElement().setAttribute(XmlTokens.ORIENTATION, XmlTokens.VERTICAL);
			
			scrollPane.setIsTextAreaOrView(true);
		}
	}
	

	protected void createUiComponent() {
		_scrolled=new NRichLabel(getApplicationContext());
		_scrolled.getBorder().setMargins(new int[]{0,0,0,1});
		// 22 and 31 are the scroll pane's scrollbar policies
		NScrollPane scroller=new NScrollPane(getApplicationContext(), _scrolled, NScrollPane.VERTICAL_SCROLLBAR_ALWAYS, NScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		_scrolled.setScroller(scroller);

		// Registers this bridge for the label's text events at the internal event index.
		_scrolled.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);

		setUiComponent(scroller);
	}
}
