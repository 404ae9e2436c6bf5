/*
 * Wraps an NPanel so script code can read its geometry, child components, matching UI-document
 * element, border, font and focus state, and can drive it with simulated mouse and keyboard input.
 * Child components and child elements are wrapped one by one through ScriptObjectManager into
 * fresh Vectors on every call. The panel's element is found by evaluating an id() XPath on its
 * component name against the session's UI document. Every simulated input except
 * fireRightMouseClick goes through dispatchEvent, which runs doEventDispatch on the application's
 * UI update queue and waits for it. PopupMenuScriptObject and PopupScriptObject reuse these
 * helpers and cast the shared field to their own component type.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.xml.Element;

import java.awt.Component;

public class PanelScriptObject
{
	/**
	 * The wrapped panel; every accessor reads it live, so results reflect the component's state at
	 * the moment of the call.
	 */
	NPanel _componentObject;

	/**
	 * Package-private, so only classes in this package create wrappers; an argument that is not an
	 * NPanel fails here with ClassCastException rather than on a later call.
	 */
	PanelScriptObject(Object componentObject)
	{
		_componentObject = (NPanel)componentObject;
	}

	/**
	 * Bounds come from java.awt.Component.getBounds, so x and y are the offset within the parent's
	 * coordinate space, not screen coordinates.
	 */
	public int getX()
	{
		return _componentObject.getBounds().x;
	}

	public int getY()
	{
		return _componentObject.getBounds().y;
	}

	public int getHeight()
	{
		return _componentObject.getBounds().height;
	}

	public int getWidth()
	{
		return _componentObject.getBounds().width;
	}

	/**
	 * Builds the whole wrapped list through getChildObjects just to count it, so each call wraps
	 * every child again.
	 */
	public int getChildObjectCount()
	{
		int retCount = 0;

		java.util.Vector children = getChildObjects();

		if (children != null)
		{
			retCount = children.size();
		}

		return retCount;
	}

	/**
	 * Indexes into a freshly built list; an index outside 0..size-1 returns null instead of
	 * throwing.
	 */
	public Object getChildObjectAt(int index)
	{
		Object objReturn = null;

		java.util.Vector children = getChildObjects();
		if (children != null && index >= 0 && index < children.size())
		{
			objReturn = children.elementAt(index);
		}

		return objReturn;
	}

	/**
	 * Wraps each direct AWT child through ScriptObjectManager in container order, skipping null
	 * entries; an empty panel yields an empty Vector, never null.
	 */
	public java.util.Vector getChildObjects()
	{
		java.util.Vector retChildren = new java.util.Vector();

		java.awt.Component[] comp = _componentObject.getComponents();

		if (comp != null)
		{
			Object child = null;
			for (int i=0; i<comp.length; i++)
			{
				child = comp[i];

				if (child != null)
				{
					retChildren.add(ScriptObjectManager.createScriptObject(child));
				}
			}

			return retChildren;
		}

		return retChildren;
	}

	/**
	 * Counts Element children of this panel's node in the UI document, which can differ from
	 * getChildObjectCount because it reads the XML rather than the live component tree.
	 */
	public int getChildElementCount()
	{
		int childCount = 0;

		java.util.Vector v = getElementChlidren();

		if (v != null)
		{
			childCount = v.size();
		}

		return childCount;
	}

	/**
	 * An out-of-range index, or no element found for this panel, returns null; a found Element is
	 * wrapped before it is returned.
	 */
	public Object getChildElementAt(int index)
	{
		Object objReturn = null;

		java.util.Vector v = getElementChlidren();

		if (v != null)
		{
			int childCount = v.size();

			if (index >= 0 && index < childCount)
			{
				Object obj = v.elementAt(index);

				if (obj != null)
				{
					objReturn = ScriptObjectManager.createScriptObject(obj);
				}
			}
		}

		return objReturn;
	}

	/**
	 * Applies the same wrapping as getChildElementAt to every element child, in document order.
	 */
	public java.util.Vector getChildElements()
	{
		java.util.Vector vChildren = new java.util.Vector();

		java.util.Vector v = getElementChlidren();

		if (v != null)
		{
			int childCount = v.size();

			Object obj = null;
			for (int i=0; i<childCount; i++)
			{
				obj = v.elementAt(i);

				if (obj != null)
				{
					vChildren.add(ScriptObjectManager.createScriptObject(obj));
				}
			}

			return vChildren;
		}

		return vChildren;
	}

	public int getTabOrder()
	{
		return _componentObject.getTabOrder();
	}

	public Object getBackgroundPattern()
	{
		Object backgroundPattern = _componentObject.getBackgroundPattern();

		return ScriptObjectManager.createScriptObject(backgroundPattern);
	}

	public Object getBackgroundColor()
	{
		java.awt.Color bgColor = _componentObject.getBackground();

		return ScriptObjectManager.createScriptObject(bgColor);
	}


	/**
	 * The only border accessor that checks for a missing border; it returns null in that case.
	 */
	public Object getBorderObject()
	{
		Object retObject = null;

		Object borderObj = _componentObject.getBorder();

		if (borderObj != null)
		{
			retObject = ScriptObjectManager.createScriptObject(borderObj);
		}

		return retObject;
	}

	/**
	 * The singular border getters read entry 0 of the border's per-entry arrays, so they need a
	 * non-null border and non-empty arrays or they throw; getBorderWidths and its siblings return
	 * every entry.
	 */
	public int getBorderWidth()
	{
		int[] widths = _componentObject.getBorder().getWidths();

		return widths[0];
	}

	public String getBorderStyle()
	{
		String[] styles = _componentObject.getBorder().getStyles();

		return styles[0];
	}

	public java.lang.Object getBorderColor()
	{
		java.awt.Color[] colors = _componentObject.getBorder().getColors();

		return colors[0];
	}

	public int getBorderCorner()
	{
		int[] corners = _componentObject.getBorder().getCorners();

		return corners[0];
	}

	public int getMargin()
	{
		int[] margins = _componentObject.getBorder().getMargins();

		return margins[0];
	}

	/**
	 * Copies every width into a Vector of Integer in array order.
	 */
	public java.util.Vector getBorderWidths()
	{
		java.util.Vector widthVector = new java.util.Vector();
		int[] widths = _componentObject.getBorder().getWidths();

		for (int i=0; i<widths.length; i++)
		{
			widthVector.add(new Integer(widths[i]));
		}

		return widthVector;
	}

	/**
	 * Each Color is wrapped through ScriptObjectManager, one Vector entry per array element.
	 */
	public java.util.Vector getBorderColors()
	{
		java.util.Vector colorVector = new java.util.Vector();
		java.awt.Color[] colors = _componentObject.getBorder().getColors();

		for (int i=0; i<colors.length; i++)
		{
			colorVector.add(ScriptObjectManager.createScriptObject(colors[i]));
		}

		return colorVector;
	}

	public java.util.Vector getBorderStyles()
	{
		java.util.Vector stylesVector = new java.util.Vector();
		String[] styles = _componentObject.getBorder().getStyles();

		for (int i=0; i<styles.length; i++)
		{
			stylesVector.add(styles[i]);
		}

		return stylesVector;
	}

	public java.util.Vector getCorners()
	{
		java.util.Vector cornerVector = new java.util.Vector();
		int[] corners = _componentObject.getBorder().getCorners();

		for (int i=0; i<corners.length; i++)
		{
			cornerVector.add(new Integer(corners[i]));
		}

		return cornerVector;
	}

	public java.util.Vector getMargins()
	{
		java.util.Vector marginVector = new java.util.Vector();
		int[] margins = _componentObject.getBorder().getMargins();

		for (int i=0; i<margins.length; i++)
		{
			marginVector.add(new Integer(margins[i]));
		}

		return marginVector;
	}

	public String getCaption()
	{
		return _componentObject.getBorder().getCaption();
	}

	/**
	 * Maps the six Style caption-position constants to names; a position matching none of them
	 * returns the empty string, not null.
	 */
	public String getCaptionPosition()
	{
		String strReturn = "";

		int position = _componentObject.getBorder().getCaptionPosition();

		switch (position)
		{
			case Style.ABOVE_TOP:
			{
				strReturn = "aboveTop";
				break;
			}
			case Style.ABOVE_BOTTOM:
			{
				strReturn = "aboveBottom";
				break;
			}
			case Style.TOP:
			{
				strReturn = "top";
				break;
			}
			case Style.BOTTOM:
			{
				strReturn = "bottom";
				break;
			}
			case Style.BELOW_TOP:
			{
				strReturn = "belowTop";
				break;
			}
			case Style.BELOW_BOTTOM:
			{
				strReturn = "belowBottom";
				break;
			}
		}

		return strReturn;
	}

	/**
	 * Justification 0, 1 and 2 map to left, center and right; any other value returns the empty
	 * string.
	 */
	public String getCaptionAlignment()
	{
		String strReturn = "";

		int alignment = _componentObject.getBorder().getCaptionJustification();

		switch (alignment)
		{
			case 0:
			{
				strReturn = "left";
				break;
			}
			case 1:
			{
				strReturn = "center";
				break;
			}
			case 2:
			{
				strReturn = "right";
				break;
			}
		}

		return strReturn;
	}

	/**
	 * Returns null when the panel has no font, otherwise the face name from
	 * java.awt.Font.getFontName.
	 */
	public String getFontName()
	{
		String strReturn = null;

		java.awt.Font font = _componentObject.getFont();

		if (font != null)
		{
			strReturn = font.getFontName();
		}

		return strReturn;
	}

	/**
	 * Returns 0 when the panel has no font.
	 */
	public int getFontSize()
	{
		int fontSize = 0;
		java.awt.Font font = _componentObject.getFont();

		if (font != null)
		{
			fontSize = font.getSize();
		}

		return fontSize;
	}

	public boolean isFontAntiAliased()
	{
		return _componentObject.getFontAntiAlias();
	}

	/**
	 * Besides the -1 case, 1 forces bold and any other value reports not bold; on the -1 path the
	 * font must be non-null. Example: a style of BOLD|ITALIC (3) masked with BOLD (1) gives 1, so
	 * the result is true.
	 */
	public boolean isFontBold()
	{
		int boldFlag = 0;

		java.awt.Font font = _componentObject.getFont();
		int fontBold = _componentObject.getFontBold();

		if (fontBold == -1)	// -1 means unset: fall back to the awt font style
		{
			boldFlag = font.getStyle() & java.awt.Font.BOLD;
		}
		else if (fontBold == 1)
		{
			boldFlag = java.awt.Font.BOLD;
		}

		return (boldFlag == java.awt.Font.BOLD);
	}

	public boolean isFontUnderlined()
	{
		int fontStyle = _componentObject.getFontStyle();

		// True when the underline bit 16384 (0x4000) is set in fontStyle.
		return ((fontStyle & 0x4000) == 16384);
	}

	/**
	 * Same three-way rule as isFontBold but with ITALIC: 1 forces italic, -1 masks the awt style
	 * (PLAIN 0 masked with ITALIC 2 gives 0, so false), any other value reports false.
	 */
	public boolean isFontItalicized()
	{
		int italicFlag = 0;

		java.awt.Font font = _componentObject.getFont();
		int fontItalic = _componentObject.getFontItalic();

		if (fontItalic == -1)
		{
			italicFlag = font.getStyle() & java.awt.Font.ITALIC;
		}
		else if (fontItalic == 1)
		{
			italicFlag = java.awt.Font.ITALIC;
		}

		return (italicFlag == java.awt.Font.ITALIC);
	}

	public Object getFontColor()
	{
		java.awt.Color c = _componentObject.getForeground();
		return ScriptObjectManager.createScriptObject(c);
	}

	public Object getFontColorDisabled()
	{
		java.awt.Color c = _componentObject.getForegroundDisabled();
		return ScriptObjectManager.createScriptObject(c);
	}

	public void fireClick()
	{
		fireClick(_componentObject);
	}

	public void fireClick(boolean shift, boolean control)
	{
		fireClick(_componentObject, shift, control);
	}

	public void fireDoubleClick()
	{
		fireDoubleClick(_componentObject);
	}

	/**
	 * Presses and releases at the panel centre with no button modifiers but with the popup-trigger
	 * flag set, and calls dispatchEvent on the component directly from the calling thread instead
	 * of through the UI queue. Example: a 100x40 panel gets both events at (50,20).
	 */
	public void fireRightMouseClick()
	{
		java.awt.Rectangle rBounds = _componentObject.getBounds();
		int x = rBounds.width / 2;
		int y = rBounds.height / 2;

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
			0, x, y, 1, true);

		_componentObject.dispatchEvent(event);
		event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
			0, x, y, 1, true);

		_componentObject.dispatchEvent(event);
	}

	/**
	 * Sends a move outside the bounds, then an entered event just inside the bottom-right corner,
	 * then a move to the centre; for a 100x40 panel these land at (105,45), (99,39) and (50,20),
	 * all in the component's own coordinates.
	 */
	public void simulateMouseOver()
	{
		java.awt.Rectangle rBounds = _componentObject.getBounds();
		int x = rBounds.width + 5;
		int y = rBounds.height + 5;

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
			0, x, y, 1, true);

		dispatchEvent(_componentObject, event);

		x = rBounds.width - 1;
		y = rBounds.height - 1;

		event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(),
			0, x, y, 1, true);

		dispatchEvent(_componentObject, event);

		x = rBounds.width / 2;
		y = rBounds.height / 2;

		event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
			0, x, y, 1, true);

		dispatchEvent(_componentObject, event);
	}


	/**
	 * Moves to the centre, then sends an exited event 5 pixels past the bottom-right corner, e.g.
	 * (50,20) then (105,45) for a 100x40 panel.
	 */
	public void simulateMouseExited()
	{
		java.awt.Rectangle rBounds = _componentObject.getBounds();
		int x = rBounds.width / 2;
		int y = rBounds.height / 2;

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_MOVED, System.currentTimeMillis(),
			0, x, y, 1, true);

		dispatchEvent(_componentObject, event);

		x = rBounds.width + 5;
		y = rBounds.height + 5;

		event = new java.awt.event.MouseEvent(_componentObject,
			java.awt.event.MouseEvent.MOUSE_EXITED, System.currentTimeMillis(),
			0, x, y, 1, true);

		dispatchEvent(_componentObject, event);
	}

	public void dropObject(Object objectToDrop)
	{

		// Move to center of component
		java.awt.Rectangle rBounds = _componentObject.getBounds();
		// The centre is computed in parent coordinates (bounds origin plus half the size), the
		// frame the three-argument overload expects for dropX and dropY. Example: bounds
		// (200,100,80,20) give (240,110).
		int x = rBounds.x + (rBounds.width / 2);
		int y = rBounds.y + (rBounds.height / 2);

		dropObject(objectToDrop, x, y);
	}

	public void dropObject(Object objectToDrop, int dropX, int dropY)
	{
		// drag from the center of the component we want to drag
		java.awt.Component dropObject = ((PanelScriptObject)objectToDrop)._componentObject;

		java.awt.Rectangle rBounds = dropObject.getBounds();
		int dragX = rBounds.width / 2;
		int dragY = rBounds.height / 2;

		// Press mouse down on the component we want to drag
		fireMousePressed(dropObject, dragX, dragY);

		// Move to component we want to drop to.
		// Convert the drop x,y to coordinates relative to the dragged component
		dropX -= rBounds.x;
		// The drop point moves from parent coordinates into the dragged component's coordinates by
		// subtracting its bounds origin, because every drag event is dispatched to that component.
		dropY -= rBounds.y;
		int x = dragX;
		int y = dragY;

		// Ten equal steps; integer division truncates, so the loop can stop short and the drag
		// after it lands exactly on the drop point. Example: dragged bounds (10,10,40,20) start at
		// (20,10); drop (200,110) becomes (190,100), steps 17 and 9, the loop's last move is
		// (173,91) and the final drag reaches (190,100).
		int xInc = (dropX - dragX) / 10;
		int yInc = (dropY - dragY) / 10;

		for (int i=0; i<10; i++)
		{
			fireMouseDragged(dropObject, x, y);

			// Each step blocks the calling thread 500 ms, so with the 1 s pause below a drop takes
			// about 6 seconds; interruptions are ignored.
			try { Thread.sleep(500);} catch(Exception ex){}

			x += xInc;
			y += yInc;
		}

		fireMouseDragged(dropObject, dropX, dropY);

		try { Thread.sleep(1000);} catch(Exception ex){}

		// Release component
		fireMouseReleased(dropObject, dropX, dropY);
	}

	// Looks up an attribute on this component's element in the ui document
	public String getAttributeFromDocument(String attribute)
	{
		// Returns null when this panel's element cannot be resolved, otherwise whatever
		// Element.getAttribute gives for the name.
		String strReturn = null;

		Element objElement = getObjectElement();
		if (objElement != null)
		{
			strReturn = objElement.getAttribute(attribute);
		}

		return strReturn;
	}

	public boolean isFocusedObject()
	{
		// Identity comparison against the FocusManager's focused component; false when nothing is
		// focused.
		boolean bReturn = false;

		Component focusedComponent = getFocusedComponent();

		if (focusedComponent != null && focusedComponent == _componentObject)
		{
			bReturn = true;
		}

		return bReturn;
	}

	public boolean isEnabled()
	{
		return _componentObject.isEnabled();
	}

	public boolean isVisible()
	{
		return _componentObject.isVisible();
	}

	protected NPanel getComponent()
	{
		return _componentObject;
	}

	protected Element getObjectElement()
	{
		// Looks up id('name') with the component's name, evaluated from the root of the UI
		// document reached through the session's document registry. Only a single match that is an
		// Element is returned; zero or several matches give null. Example: a panel named okPanel
		// builds id('okPanel').
		Element elementReturn = null;

		String strName = _componentObject.getName();

		String strExpression = new StringBuffer().append("id('").
										 append(strName).append("')").toString();

		com.obnonor.xml.xpath.XPath path =
		com.obnonor.xml.xpath.XPathFactory.createXPath(strExpression);

		com.obnonor.xml.Document doc =
			_componentObject.getApplicationContext().getSession().getDocumentRegistry().
			 getUiDocument();

		com.obnonor.xml.Element root = doc.getRootElement();
		java.util.Vector v = path.evaluate(root);

		if (v != null && v.size() == 1)
		{
			Object vObj = v.elementAt(0);
			if (vObj != null && vObj instanceof com.obnonor.xml.Element)
			{
				elementReturn = (com.obnonor.xml.Element)vObj;
			}
		}

		return elementReturn;
	}

	protected java.util.Vector getElementChlidren()
	{
		// Keeps only Element children of the matched element, skipping other node kinds, in
		// document order; returns an empty Vector when the panel's element is not found.
		java.util.Vector childElements = new java.util.Vector();

		Element objElement = getObjectElement();
		if (objElement != null)
		{
			Object childObj = null;
			java.util.Vector vChildren = objElement.getChildren();

			for (int i=0; i<vChildren.size(); i++)
			{
				childObj = vChildren.elementAt(i);

				if (childObj != null && childObj instanceof Element)
				{
					childElements.add(childObj);
				}
			}

			return childElements;
		}

		return childElements;
	}


	// HELPER METHODS

	// Simulates click the center of a component
	protected void fireClick(java.awt.Component componentObject)
	{
		fireClick(componentObject, false, false);
	}

	// Simulates click the center of a component
	protected void fireClick(java.awt.Component componentObject, boolean shift, boolean control)
	{
		java.awt.Rectangle rBounds = componentObject.getBounds();
		// The centre is in the component's own coordinates, e.g. (50,20) for a 100x40 component.
		int x = rBounds.width / 2;
		int y = rBounds.height / 2;

		fireClick(componentObject, x, y, shift, control);
	}

	// Simulates click at x,y coodinates on a component
	protected void fireClick(java.awt.Component componentObject, int x, int y)
	{
		fireClick(componentObject, x, y, false, false);
	}

	// Simulates click at x,y coodinates on a component
	protected void fireClick(java.awt.Component componentObject, int x, int y, boolean shift, boolean control)
	{
		long lTime = System.currentTimeMillis();

		// Button 1 is always in the modifiers, with SHIFT_MASK and CTRL_MASK OR-ed in as
		// requested; press, release and click share one timestamp and a click count of 1.
		int mods = java.awt.event.MouseEvent.BUTTON1_MASK;

		if (shift)
		{
			mods |= java.awt.event.MouseEvent.SHIFT_MASK;
		}

		if (control)
		{
			mods |= java.awt.event.MouseEvent.CTRL_MASK;
		}

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_PRESSED, lTime, mods, x, y, 1, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_RELEASED, lTime, mods, x, y, 1, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_CLICKED, lTime, mods, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates double click the center of a component
	protected void fireDoubleClick(java.awt.Component componentObject)
	{
		java.awt.Rectangle rBounds = componentObject.getBounds();
		int x = rBounds.width / 2;
		int y = rBounds.height / 2;

		fireDoubleClick(componentObject, x, y);
	}

	// Simulates double click at x,y coodinates on a component
	protected void fireDoubleClick(java.awt.Component componentObject, int x, int y)
	{
		// Both timestamps are read back to back, so they are normally equal; the second
		// press/release/click triple carries click count 2, which MouseEvent.getClickCount reports
		// to listeners. Modifiers are 0, unlike fireClick.
		long time1 = System.currentTimeMillis();
		long time2 = System.currentTimeMillis();

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_PRESSED, time1, 0, x, y, 1, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_RELEASED, time1, 0, x, y, 1, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_CLICKED, time1, 0, x, y, 1, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_PRESSED, time2, 0, x, y, 2, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_RELEASED, time2, 0, x, y, 2, false);

		dispatchEvent(componentObject, event);

		event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_CLICKED, time2, 0, x, y, 2, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse entered on the center of this component
	protected void fireMouseEntered()
	{
		fireMouseEntered(_componentObject);
	}

	// Simulates mouse entered on the center of a component
	protected void fireMouseEntered(java.awt.Component componentObject)
	{
		java.awt.Rectangle rBounds = componentObject.getBounds();
		int x = rBounds.width / 2;
		int y = rBounds.height / 2;

		fireMouseEntered(componentObject, x, y);
	}

	// Simulates mouse entered at x,y coodinates on a component
	protected void fireMouseEntered(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse exited just outside the bottom right of this component
	protected void fireMouseExited()
	{
		fireMouseExited(_componentObject);
	}

	// Simulates mouse exited just outside the bottom right of a component
	protected void fireMouseExited(java.awt.Component componentObject)
	{
		java.awt.Rectangle rBounds = componentObject.getBounds();
		// The exit point is 2 pixels past the bottom-right corner, e.g. (102,42) for a 100x40
		// component, whereas simulateMouseExited uses 5.
		int x = rBounds.width + 2;
		int y = rBounds.height + 2;

		fireMouseExited(componentObject, x, y);
	}

	// Simulates mouse exited at x,y coodinates on a component
	protected void fireMouseExited(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse pressed at x,y coodinates on a component
	protected void fireMousePressed(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse dragged at x,y coodinates on a component
	protected void fireMouseDragged(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse moved at x,y coodinates on a component
	protected void fireMouseMoved(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Simulates mouse released at x,y coodinates on a component
	protected void fireMouseReleased(java.awt.Component componentObject, int x, int y)
	{
		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(componentObject,
			java.awt.event.MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false);

		dispatchEvent(componentObject, event);
	}

	// Get focused component
	protected java.awt.Component getFocusedComponent()
	{
		// Stays null when the context has no FocusManager or the focused object is not an AWT
		// Component.
		java.awt.Component retComponent = null;

		FocusManager focusManager =
			_componentObject.getApplicationContext().getFocusManager();

		if (focusManager != null)
		{
			Object focusedObject = focusManager.getFocusedComponent();

			if (focusedObject != null &&
				focusedObject instanceof java.awt.Component)
			{
				retComponent = (java.awt.Component)focusedObject;
			}
		}

		return retComponent;
	}

	// Fires a key event on the focused component using the given key description

	public void fireKey(String keyDescription)
	{
		java.awt.Component focusedComponent = getFocusedComponent();

		int mods = KeyEventHelper.getModsFromDescription(keyDescription);
		int keyCode = KeyEventHelper.getKeyCodeFromDescription(keyDescription);
		// keyChar stays CHAR_UNDEFINED whenever CTRL or ALT is in the modifiers, which makes
		// fireKeyPress skip KEY_TYPED for such combinations.
		char keyChar = java.awt.event.KeyEvent.CHAR_UNDEFINED;

		if ((mods & java.awt.event.KeyEvent.CTRL_MASK) == 0 &&
					(mods & java.awt.event.KeyEvent.ALT_MASK) == 0)
		{
			// Otherwise the key code doubles as the character; since VK_A..VK_Z equal 'A'..'Z', a
			// one-character description such as "a" replaces it with the literal character so
			// lowercase survives, while a longer description keeps the uppercase value.
			keyChar = (char)keyCode;

			if (keyCode >= java.awt.event.KeyEvent.VK_A && keyCode <= java.awt.event.KeyEvent.VK_Z)
			{
				char[] keys = keyDescription.toCharArray();
				if (keys != null && keys.length == 1)
				{
					keyChar = keys[0];
				}
			}
		}

		fireKeyPress(focusedComponent, mods, keyCode, keyChar);
	}


	// Fires key events for the given string
	public void fireKeys(String keysToSend)
	{

		// Each character goes out with no modifiers as its own event sequence to the component
		// focused when the call began; focus is not read again between characters.
		java.awt.Component focusedComponent = getFocusedComponent();
		char keyChar = 0;

		char[] keys = keysToSend.toCharArray();
		for (int i=0; i<keys.length; i++)
		{
			keyChar = keys[i];

			int keyCode = KeyEventHelper.descToKeyCode(String.valueOf(keyChar));

			fireKeyPress(focusedComponent, 0, keyCode, keyChar);
		}
	}

	// Fires key events for one key - includes key pressed, char and key released
	protected void fireKeyPress(java.awt.Component componentObj, int mods, int keyCode, char keyChar)
	{
		// Order is pressed, then typed when allowed, then released.
		fireKeyEvent(componentObj, java.awt.event.KeyEvent.KEY_PRESSED, mods, keyCode, keyChar);

		if (!KeyEventHelper.isActionKey(keyCode) &&
			keyChar != java.awt.event.KeyEvent.CHAR_UNDEFINED) // Only send key typed if a valid char key (capital A, lowercase a, etc)
		{
			// KEY_TYPED carries key code 0 (VK_UNDEFINED), as AWT requires for typed events.
			fireKeyEvent(componentObj, java.awt.event.KeyEvent.KEY_TYPED, mods, 0, keyChar);
		}

		fireKeyEvent(componentObj, java.awt.event.KeyEvent.KEY_RELEASED, mods, keyCode, keyChar);
	}

	protected void fireKeyEvent(java.awt.Component componentObject,
		int eventId, int mods, int keyCode, char keyChar)
	{
		java.awt.event.KeyEvent keyEvent = new java.awt.event.KeyEvent(componentObject,
			eventId, System.currentTimeMillis(), mods, keyCode, keyChar);

		dispatchEvent(componentObject, keyEvent);
	}


	// Dispatches the event on the ui thread
	protected void dispatchEvent(java.awt.Component componentObject, java.awt.event.InputEvent event)
	{
		// Any exception from the lookup or the queue is discarded, so the caller returns normally
		// even when the event was never delivered.
		try
		{
			// Class.getMethod needs doEventDispatch to be public with exactly these parameter
			// types; the two Class objects are looked up once and then reused from the static
			// fields.
			java.lang.reflect.Method m =
				this.getClass().getMethod("doEventDispatch",
					componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass,
					inputEventClass == null ? (inputEventClass = classForName("java.awt.event.InputEvent")) : inputEventClass
				);

			// The event is invoked on the ui thread using the ui thread queue
			_componentObject.getApplicationContext().getUiUpdateQueue().invokeAndWait(this, m,
				new Object[] { componentObject, event });

		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Must stay public because dispatchEvent finds it through Class.getMethod; it runs on the UI
	 * queue's thread and delivers the event synchronously to the target component.
	 */
	public void doEventDispatch(java.awt.Component componentObject, java.awt.event.InputEvent event)
	{
		componentObject.dispatchEvent(event);
	}

	/**
	 * Filled lazily by dispatchEvent on first use; null before that.
	 */
	static Class componentClass;
	static Class inputEventClass;

	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, which the catch of
	 * Exception in dispatchEvent does not swallow.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
