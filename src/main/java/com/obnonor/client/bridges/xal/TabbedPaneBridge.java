/*
 * Binds a tabbed-pane element to an NTabbedPane and wraps the pane's two scroll buttons in child
 * ButtonBridges. setUiComponent creates those bridges, init applies the class names for the
 * starting placement, and the property listener applies them again whenever the placement changes,
 * rewriting the classes of the pane and of both buttons together. Attribute events for tab growth,
 * overlap, placement and alignment become pane settings. TabBridge children are inserted as tabs
 * at the event's index and are taken out when their elements are removed.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TabbedPaneBridge extends PanelBridge
                           implements PropertyChangeListener
{
	// top, right, bottom, left
	private static final int[] TAB_PLACEMENT_VALUES = new int[]
	{
		NTabbedPane.TAB_PLACEMENT_TOP,
		NTabbedPane.TAB_PLACEMENT_RIGHT,
		NTabbedPane.TAB_PLACEMENT_BOTTOM,
		NTabbedPane.TAB_PLACEMENT_LEFT
	};

	/**
	 * Parallel to XalTokens.TAB_ALIGNMENT_NAMES in the same way as the placement table.
	 */
	private static final int[] TAB_ALIGNMENT_VALUES = new int[]
	{
		0,
		2
	};

	/**
	 * Wraps the pane's left scroll button, not a top one, and carries either the left class or the
	 * up class depending on placement.
	 */
	private ButtonBridge _topButtonBridge;
	/**
	 * Wraps the pane's right scroll button and carries either the right class or the down class.
	 */
	private ButtonBridge _bottomButtonBridge;
	/**
	 * Top and bottom placements use the left/right button classes; any other placement uses
	 * up/down.
	 */
	private static final String SCROLL_LEFT_CLASS = ".tabPaneButtonLeft";
	private static final String SCROLL_RIGHT_CLASS = ".tabPaneButtonRight";
	private static final String SCROLL_UP_CLASS = ".tabPaneButtonUp";
	private static final String SCROLL_DOWN_CLASS = ".tabPaneButtonDown";

	public void createUiComponent()
	{
 		setUiComponent(new NTabbedPane(getApplicationContext()));
	}

	public void setUiComponent(NPanel uiComponent)
	{
		// The button bridges are created only on this first call, and they must exist before init,
		// because adjustClassNamesForTabPlacement reads their elements.
		if (getUiComponent() == null)
		{
			super.setUiComponent(uiComponent);
			NTabbedPane tableBase =
				(NTabbedPane)uiComponent;
			tableBase.add11PropertyChangeListener(this);
			_topButtonBridge = new ButtonBridge();
			configureChildBridge(_topButtonBridge,
				tableBase.getScrollButtonLeft(),
				XalTokens.SCROLL_SCROLLBUTTON, SCROLL_LEFT_CLASS);
			_bottomButtonBridge = new ButtonBridge();
			configureChildBridge(_bottomButtonBridge,
				tableBase.getScrollButtonRight(),
				XalTokens.SCROLL_SCROLLBUTTON, SCROLL_RIGHT_CLASS);
		}
	}

	public void unload()
	{
		NTabbedPane tabbedPane = 
			(NTabbedPane)getUiComponent();
		tabbedPane.remove11PropertyChangeListener(this);
		super.unload();
	}

	public void init()
	{
		super.init();
		// TOP is passed as the old placement, so any top classes are stripped before the current
		// placement's classes are added. For example, with placement left, TAB_BOX_TOP and the
		// left/right button classes go, and TAB_BOX_LEFT and the up/down classes are prepended.
		adjustClassNamesForTabPlacement(NTabbedPane.TAB_PLACEMENT_TOP, 
			((NTabbedPane)getUiComponent()).getTabPlacement());
	}

	public void attributeSet(AttributeChangeEvent evt)
		throws AttributeConversionException
	{
		String name = evt.getName();
		String val = evt.getNewValue();
		NTabbedPane tabbedPane = (NTabbedPane)
			getUiComponent();
		// Names are compared by reference, so the event name must be the same String instance as
		// the XalTokens constant; names that match no branch fall through to the superclass.
		if (name == XalTokens.TAB_GROWTH)
			tabbedPane.setTabGrowth(
				AttributeConverter.toInteger(val));
		else if (name == XalTokens.TAB_OVERLAP)
			tabbedPane.setTabOverlap(
				AttributeConverter.toInteger(val));
    // tab-placement
		else if (name == XalTokens.TAB_PLACEMENT)
			tabbedPane.setTabPlacement(
				AttributeConverter.toIntFromEnum(val,
				XalTokens.TAB_PLACEMENT_NAMES, TAB_PLACEMENT_VALUES));
    // tab-alignment
		else if (name == XalTokens.TAB_ALIGNMENT)
			tabbedPane.setTabAlignment(
				AttributeConverter.toIntFromEnum(val,
				XalTokens.TAB_ALIGNMENT_NAMES, TAB_ALIGNMENT_VALUES));
		else
			super.attributeSet(evt);
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals(XalTokens.TAB_PLACEMENT))
		{
			Integer newVal =
				(Integer)evt.getNewValue();
			Integer oldVal =
				(Integer)evt.getOldValue();
			adjustClassNamesForTabPlacement(
				oldVal.intValue(), newVal.intValue());
		}
	}

	// placements: 1 = top, 2 = bottom, 3 = right, 4 = left
	private void adjustClassNamesForTabPlacement(int oldTabPlacement, int newTabPlacement)
	{
		Element elem = getElement();
		String newTabBoxClass = elem.getAttribute(
			XalTokens.CLASSNAME);
		String newTopButtonClass =
			_topButtonBridge.getElement().getAttribute(
			XalTokens.CLASSNAME);
		String newBottomButtonClass =
			_bottomButtonBridge.getElement().getAttribute(
			XalTokens.CLASSNAME);
		String editTopButtonClass, editBottomButtonClass;
		// The button classes are edited separately from the pane class: a top or bottom placement
		// counts as horizontal scrolling, and every other value, including unknown ones, counts as
		// vertical.
		if ((oldTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP) ||
			(oldTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM))
		{
			editTopButtonClass =
				PanelBridge.removeClassName(newTopButtonClass, SCROLL_LEFT_CLASS);
			editBottomButtonClass =
				PanelBridge.removeClassName(newBottomButtonClass, SCROLL_RIGHT_CLASS);
		}
		else
		{
			editTopButtonClass =
				PanelBridge.removeClassName(newTopButtonClass, SCROLL_UP_CLASS);
			editBottomButtonClass =
				PanelBridge.removeClassName(newBottomButtonClass, SCROLL_DOWN_CLASS);
		}
		if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP)
			newTabBoxClass = PanelBridge.
				removeClassName(newTabBoxClass, XalTokens.TAB_BOX_TOP);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM)
			newTabBoxClass = PanelBridge.
				removeClassName(newTabBoxClass, XalTokens.TAB_BOX_BOTTOM);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_LEFT)
			newTabBoxClass = PanelBridge.
				removeClassName(newTabBoxClass, XalTokens.TAB_BOX_LEFT);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT)
			newTabBoxClass = PanelBridge.
				removeClassName(newTabBoxClass, XalTokens.TAB_BOX_RIGHT);
		if ((newTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP) ||
			(newTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM))
		{
			editTopButtonClass =
				PanelBridge.prependClassName(editTopButtonClass, SCROLL_LEFT_CLASS);
			editBottomButtonClass =
				PanelBridge.prependClassName(editBottomButtonClass, SCROLL_RIGHT_CLASS);
		}
		else
		{
			editTopButtonClass =
				PanelBridge.prependClassName(editTopButtonClass, SCROLL_UP_CLASS);
			editBottomButtonClass =
				PanelBridge.prependClassName(editBottomButtonClass, SCROLL_DOWN_CLASS);
		}
		if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP)
			newTabBoxClass = PanelBridge.
				prependClassName(newTabBoxClass, XalTokens.TAB_BOX_TOP);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM)
			newTabBoxClass = PanelBridge.
				prependClassName(newTabBoxClass, XalTokens.TAB_BOX_BOTTOM);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_LEFT)
			newTabBoxClass = PanelBridge.
				prependClassName(newTabBoxClass, XalTokens.TAB_BOX_LEFT);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT)
			newTabBoxClass = PanelBridge.
				prependClassName(newTabBoxClass, XalTokens.TAB_BOX_RIGHT);
		// All three attribute writes happen while holding the document's DOM synchronization
		// object, so code that locks the same object never sees the pane and button classes out of
		// step.
		synchronized (getUiDocument().getDomSynchronizationObject())
		{
			elem.setAttribute(XalTokens.CLASSNAME,
				newTabBoxClass);
			_topButtonBridge.getElement().setAttribute(XalTokens.CLASSNAME,
				editTopButtonClass);
			_bottomButtonBridge.getElement().setAttribute(XalTokens.CLASSNAME,
				editBottomButtonClass);
		}
		
	}

  /**
   * Events of type 1 return at once and skip afterChildRemoved. For every other type, the handler
   * registered for the removed element is looked up, and if it is a TabBridge its tab is taken out
   * of the pane.
   */
  public void onChildRemoved(StructureChangeEvent evt)
  {
    int type = evt.getType();
    if (type == 1)
      return;
    NTabbedPane tableBase =
      (NTabbedPane)getUiComponent();
    Element elem =
      (Element)evt.getChange();
    AbstractTagImpl childImpl =
      getUiContentHandler().getHandlerForElement(
      elem);
    if (childImpl instanceof TabBridge)
      tableBase.removeTab(
        (NTabbedPane.NTab)((TabBridge)childImpl).getUiComponent());
    afterChildRemoved(evt);
  }

	public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge childBridge)
	{
		// The structure event's index becomes the tab position; children whose container is not an
		// NTab are ignored.
		int tabPosition = evt.getIndex();
		Container cont = childBridge.getUiComponent();
		if (!(cont instanceof NTabbedPane.NTab))
			return;
		((NTabbedPane)getUiComponent()).addTab(
			(NTabbedPane.NTab)cont, tabPosition);
	}
}
