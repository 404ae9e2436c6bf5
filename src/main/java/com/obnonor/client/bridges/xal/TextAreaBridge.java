/*
 * Builds a multi-line text field as an NRichLabel inside an NScrollPane, with the vertical
 * scrollbar always shown and no horizontal one. getLabelComponent returns the inner label, so the
 * inherited text-field logic works on the label rather than on the scroll pane.
 */
package com.obnonor.client.bridges.xal;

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

  public void setUiComponent(NPanel uiComponent)
  {
    // On the first call only, the vertical scrollbar gets its own child bridge, and the pane is
    // flagged as holding a text area.
    if (getUiComponent() == null)
    {
      super.setUiComponent(uiComponent);
      NScrollPane scroller =
        (NScrollPane)uiComponent;
      // add the vertical scrollbar
      configureChildBridge(new VerticalScrollbarBridge(),
        scroller.getVerticalScrollBar(),
        XalTokens.VERTICAL_SCROLLBAR,
        null);
      scroller.setIsTextAreaOrView(true);
    }
  }

	protected void createUiComponent()
	{
		// create the text field and its scroll pane
		_scrolled = new NRichLabel(getApplicationContext());
		_scrolled.getBorder().setMargins(new int[] { 0, 0, 0, 1 } );
		NScrollPane scroller = new NScrollPane(
			getApplicationContext(),
			_scrolled, NScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			NScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The label and the scroll pane refer to each other, and text events from the label reach
		// this bridge.
		_scrolled.setScroller(scroller);
		_scrolled.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
    setUiComponent(scroller);
	}
}
