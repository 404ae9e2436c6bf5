/*
 * Exposes a split pane component to scripts. NSplitter's numeric orientation is turned into a
 * name, and its two child slots are read as left/right or as top/bottom to match that orientation.
 * Orientation 2 is reported as horizontal and serves the left and right accessors. Orientation 1
 * is vertical and serves top and bottom, and both cases read NSplitter's left and right slots.
 * Children are wrapped through ScriptObjectManager, and the lock methods work by firing a click on
 * the splitter's own lock buttons.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NSplitter;

public class SplitPaneScriptObject extends PanelScriptObject
{

	SplitPaneScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public String getOrientation()
	{
		// Any orientation other than 1 or 2 falls through the switch, so the empty string is
		// returned.
		String retString = "";
		int orientation = getSplitPane().getOrientation();

		switch (orientation)
		{
			case 1:
			{
				retString = "vertical";
				break;
			}
			case 2:
			{
				retString = "horizontal";
				break;
			}
		}
		return retString;
	}

	public Object getLeftComponent()
	{
		Object retObject = null;
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		// A vertical pane returns null here, as does a missing child, so callers must choose
		// left/right or top/bottom to match getOrientation.
		if (orientation == 2)
		{
			Object comp = splitPane.getLeftComponent();
			if (comp != null)
			{
				retObject = ScriptObjectManager.createScriptObject(comp);
			}
		}
		return retObject;
	}

	public Object getRightComponent()
	{
		Object retObject = null;
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		if (orientation == 2)
		{
			Object comp = splitPane.getRightComponent();
			if (comp != null)
			{
				retObject = ScriptObjectManager.createScriptObject(comp);
			}
		}
		return retObject;
	}

	public Object getTopComponent()
	{
		Object retObject = null;
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		if (orientation == 1)
		{
			// In vertical orientation the top child sits in NSplitter's left slot and the bottom
			// child in its right slot.
			Object comp = splitPane.getLeftComponent();
			if (comp != null)
			{
				retObject = ScriptObjectManager.createScriptObject(comp);
			}
		}
		return retObject;
	}

	public Object getBottomComponent()
	{
		Object retObject = null;
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		if (orientation == 1)
		{
			Object comp = splitPane.getRightComponent();
			if (comp != null)
			{
				retObject = ScriptObjectManager.createScriptObject(comp);
			}
		}
		return retObject;
	}

	public void setSplitPosition(float percentage)
	{
		// Values outside 0 to 100 are ignored without feedback. For example, 25 is stored as the
		// fraction 0.25, while 150 leaves the split unchanged.
		if (percentage >= 0.0f && percentage <= 100.0f)
		{
			percentage = percentage / 100;
			getSplitPane().setSplitPercentage(percentage);
		}
	}

	public float getSplitPosition()
	{
		float percent = getSplitPane().getSplitPercentage();
		// Converts the stored fraction back to the scale setSplitPosition takes, so 0.25 reads as
		// 25.0.
		percent = 100 * percent;
		return percent;
	}

	public void lockLeft()
	{
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		// The click is fired only for a horizontal pane that supplies a lock button; otherwise the
		// call does nothing.
		if (orientation == 2)
		{
			NButton button = getSplitPane().getLockLeftButton();
			if (button != null)
			{
				fireClick(button);
			}
		}
	}

	public void lockRight()
	{
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		if (orientation == 2)
		{
			NButton button = splitPane.getLockRightButton();
			if (button != null)
			{
				fireClick(button);
			}
		}

	}

	public void lockTop()
	{
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		// Vertical panes reuse the left lock button for the top side and the right one for the
		// bottom.
		if (orientation == 1)
		{
			NButton button = splitPane.getLockLeftButton();
			if (button != null)
			{
				fireClick(button);
			}
		}
	}

	public void lockBottom()
	{
		NSplitter splitPane = getSplitPane();
		int orientation = splitPane.getOrientation();

		if (orientation == 1)
		{
			NButton button = splitPane.getLockRightButton();
			if (button != null)
			{
				fireClick(button);
			}
		}
	}

	// Only looks up the drag bar; no drag is performed.
	protected void dragSplitter(int offset)
	{
		getSplitPane().getDragBar();
	}

	/**
	 * Returns the split pane component.
	 * 
	 * @return NSplitter
	 */
	protected NSplitter getSplitPane()
	{
		return (NSplitter) (_componentObject);
	}
}
