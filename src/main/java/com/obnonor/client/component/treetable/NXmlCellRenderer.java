package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.ToggleButtonBridge;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NToggleButton;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An XML cell renderer for the table. This handles
 * updating any style information in the model and relies on the
 * XML mapping stuff to handle repainting of components.
 */
public class NXmlCellRenderer extends NToggleButton implements NCellRenderer, XmlTokens
{
	private Container					_parent;

	private com.obnonor.client.bridges.CellRendererBridge	_toggleBridge	= new CellRendererBridge();

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setSelected(boolean,
	 *         NCellRendererContext)
	 */
	public void setSelected(boolean selected, NCellRendererContext context)
	{
		// A cell's value is its XML element, so selection is recorded as an attribute on that
		// element.
		Element e = (Element) context.getValue();

		// An element without an owner document has no DOM lock to take, so the call does nothing.
		if (e.getOwnerDocument() == null)
			return;

		// Every change to the element happens under its document's DOM lock, so other threads
		// never see a half-applied change.
		synchronized (e.getOwnerDocument().getDomSynchronizationObject())
		{
			if (selected)
				e.setAttribute(SELECTED, XmlTokens.TRUE);
			else
				e.removeAttribute(SELECTED);
		}
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setEditingState(boolean, NCellRendererContext)
	 */
	public void setEditingState(boolean state, NCellRendererContext context)
	{
		Element e = (Element) context.getValue();

		if (e.getOwnerDocument() == null)
			return;

		synchronized (e.getOwnerDocument().getDomSynchronizationObject())
		{
			// The editing flag is written back through the element's tag handler. If no handler is
			// registered for the element, the flag is not recorded.
			AbstractTagImpl cellBridge = _toggleBridge.getSession().getUiContentHandler().getHandlerForElement(e);

			if (cellBridge != null)
			{
				if (state)
					cellBridge.writeBackAttribute(EDITING, XmlTokens.TRUE);
				else
					cellBridge.writeBackRemoveAttribute(EDITING);
			}
		}
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getSortValue(NCellRendererContext)
	 */
	public Object getSortValue(NCellRendererContext context)
	{
		Element e = (Element) context.getValue();
		String sortValue = e.getAttribute(SORT_VALUE);

		// If the sortvalue attribute was not set, we get the text here and
		// then continue to the code which preprocesses the sort
		// value based on the context.
		//
		if (sortValue == null)
			sortValue = getText(context);

		// The context turns the raw string into the value used for sorting. That string may be
		// null if the element has neither a sort value nor a text attribute.
		return context.getSortValue(sortValue);
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#setEditedValue(Object, NCellRendererContext)
	 */
	public void setEditedValue(Object value, NCellRendererContext context)
	{
		Element e = (Element) context.getValue();

		synchronized (e.getOwnerDocument().getDomSynchronizationObject())
		{

			// String.valueOf turns a null edit into the text "null".
			String escapedValue = String.valueOf(value);
			// The edited value is escaped by the resolver registry before it is stored as the cell
			// text.
			escapedValue = _toggleBridge.getSession().getUiContentHandler().getResolverRegistry().escapeString(escapedValue);

			e.setAttribute(TEXT, escapedValue);
		}
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#isEditable(NCellRendererContext)
	 */
	public boolean isEditable(NCellRendererContext context)
	{
		Element value = (Element) context.getValue();
		String editable = value.getAttribute(EDITABLE);

		// If it is set, then we should use the value directly
		//
		if (editable != null)
		{
			// Only the exact TRUE or FALSE tokens override the column. Any other value falls
			// through to the column default.
			if (editable.equals(XmlTokens.TRUE))
				return true;

			if (editable.equals(XmlTokens.FALSE))
				return false;
		}

		// Otherwise we should use the default
		// behavior, which is based on the column
		//
		return context.getColumn().isEditable();
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getComponent(NCellRendererContext)
	 */

	public Component getComponent(NCellRendererContext context)
	{
		// One renderer instance is shared by every cell and returned as the component. Because of
		// that, all state left by the previous cell is reset here, under the AWT tree lock.
		synchronized (getTreeLock())
		{
			Element value = (Element) context.getValue();

			NTreeTable treeTable = context.getTreeTable();

			try
			{
				// Paired with the pop in the finally block, so the synchronization state is
				// restored even if configuration throws.
				ThreadBasedSynchronizer.pushSynchronizationState(false);

				// Component state events are suppressed while the defaults and cell values are
				// applied. They are re-enabled once styling is done.
				setIgnoreComponentStateEvents(true);

				if (getContextPopup() != null)
				{
					// The previous cell's popup still holds the bridge as a listener. It is
					// detached before that popup is dropped.
					getContextPopup().removeComponentListener((java.awt.event.ComponentListener) _toggleBridge);
				}

				setContextPopup(null);
				setTooltipPopup(null);
				setTooltipText(null);

				//
				// Set the parent
				//
				setParent((Container) treeTable.getViewport().getView());

				//
				// Set all attributes in the class to default values
				//
				initializeDefaults();
				reinitRichText();

				setPreferredWidth(-1);
				setPreferredHeight(-1);
				setFontSize(-1);
				setBackgroundImage(null);
				setBackgroundPattern(null);
				setEnabled(true);
				setFocusable(false);
				setForeground(null);
				setFontName(null);
				setFontBold(-1);
				setFontAntiAlias(-1);
				setFontItalic(-1);
				setFontUnderline(-1);
				setSelected(false, false);
				setVisible(true);

				getBorder().setMargins(NBorder.DEFAULT_MARGINS);
				getBorder().setWidths(NBorder.DEFAULT_WIDTHS);
				getBorder().setColors(NBorder.DEFAULT_COLORS);
				getBorder().setStyles(NBorder.DEFAULT_STYLES);

				// get column alignment from context, and potentially set initial alignment from
				// there, else use the default
				int columnAlignment = context.getColumn().getAlignHorizontal();
				// The value -1 means the column sets no horizontal alignment, and 0 is used
				// instead.
				if (columnAlignment != -1)
				{
					setAlignHorizontal(columnAlignment);
				} else
				{
					setAlignHorizontal(NRichLabel.LEFT);
				}

				int verticalColumnAlignment = context.getColumn().getAlignVertical();
				// The value -1 means the column sets no vertical alignment, and 1 is used instead.
				if (verticalColumnAlignment != -1)
				{
					setAlignVertical(verticalColumnAlignment);
				} else
				{
					setAlignVertical(NRichLabel.CENTER);
				}

				// Sync the bridge up with the underlying element
				//
				Element e = value;

				// The element is bound only after the defaults are set, so the element's own
				// attributes override them.
				_toggleBridge.setElement(e);
				_toggleBridge.init();

				//
				// Set the DND stuff just in case
				//
				setDraggable(false);
				setDroppable(false);

				//
				// Refresh the UI with the stylesheet colors for each of
				// the things we just set if we need to
				//
				setBackgroundPattern(context.getBackgroundPattern(this.getBackgroundPatternAsSet()));
				setForeground(context.getForeground(this.getForegroundAsSet()));
				setFontBold(context.getFontBold(_fontBold));
				setFontItalic(context.getFontItalic(_fontItalic));
				setFontUnderline(context.getFontUnderline(_fontUnderline));
				setFontSize(context.getFontSize(_fontSize));
				setFontName(context.getFontName(_fontName));

				setIgnoreComponentStateEvents(false);

				// A popup of the cell overrides the one of the row,
				// which overrides the one of the column
				//
				NPopup popup = getContextPopup();
				// The popup precedence is cell, then row, then column. The popup reference records
				// which of these supplied the popup, and it is handed to the popup when it is
				// shown.
				_popupReference = e;
				if (popup == null)
				{
					setContextPopup(context.getRow().getContextPopup());
					_popupReference = context.getRow();
				}

				popup = getContextPopup();
				if (popup == null)
				{
					_popupReference = context.getColumn();
					setContextPopup(context.getColumn().getContextPopup());
				}

				setEditable(false);

				doInitialLayout();

			} finally
			{
				ThreadBasedSynchronizer.popSynchronizationState(false);
			}

			return this;
		}
	}

	private Object	_popupReference	= null;

	protected void showContextPopup(Point p)
	{
		NPopup popup = getContextPopup();

		// The context-menu handler runs even when there is no popup to show.
		processOnContextMenu(popup);

		if (popup == null)
			return;

		// The popup sees the element, row or column that owns it, not this shared renderer.
		popup.setReference(_popupReference);
		popup.showPopup(this, p.x, p.y);
		popup.requestFocus();
	}

	public String getFormValue(NCellRendererContext context)
	{
		Element e = (Element) context.getValue();

		String valueString = e.getAttribute("value");

		if (valueString != null)
		{
			return valueString;
		}

		return getText(context);
	}

	/**
	 * @see com.obnonor.client.component.treetable.NCellRenderer#getText(NCellRendererContext)
	 */
	public String getText(NCellRendererContext context)
	{
		Element e = (Element) context.getValue();

		return e.getAttribute(TEXT);
	}

	public boolean isHeavyweightRenderer()
	{
		return false;
	}

	public NXmlCellRenderer(ApplicationContext applicationContext, McoContainer mcoContainer)
	{
		super(applicationContext);

		// The bridge is registered with a null id. Destroying the renderer removes it again.
		mcoContainer.addMco(null, _toggleBridge);

		_toggleBridge.setUiComponent(this);
	}

	/** Renders the cells through the given bridge instead of the built-in one. */
	public NXmlCellRenderer(ApplicationContext applicationContext, McoContainer mcoContainer,
			com.obnonor.client.bridges.CellRendererBridge bridge)
	{
		super(applicationContext);
		_toggleBridge = bridge;
		mcoContainer.addMco(null, _toggleBridge);
		_toggleBridge.setUiComponent(this);
	}

	/** Drops the renderer's context popup when it came from the given row or column. */
	public void clearPopupReference(Object crossSection)
	{
		if (crossSection instanceof NTableCrossSection && getContextPopup() != null
				&& getContextPopup() == ((NTableCrossSection) crossSection).getContextPopup())
		{
			getContextPopup().removeComponentListener((java.awt.event.ComponentListener) _toggleBridge);
			setContextPopup(null);
		}
	}

	public void destroy(McoContainer beanContainer)
	{
		beanContainer.removeMco(_toggleBridge);
	}

	/**
	 * Layout and repaint requests are ignored. The renderer is stamped into cells by the table
	 * rather than living in the component tree itself.
	 */
	public void revalidate()
	{
	}

	public void repaint()
	{
	}

	public void repaint(long time, int x, int y, int w, int h)
	{
	}

	/**
	 * The parent is kept in a field and not set through the AWT hierarchy, so getParent and
	 * getGraphics refer to the table's view.
	 */
	public void setParent(Container parent)
	{
		_parent = parent;
	}

	public Container getParent()
	{
		return _parent;
	}

	public Graphics getGraphics()
	{
		if (_parent != null)
		{
			return _parent.getGraphics();
		}

		return null;
	}

	public Point getLocationOnScreen()
	{
		Point p = _parent.getLocationOnScreen();

		// The screen position is the parent's screen position offset by this cell's bounds. For
		// example, a parent at (100,50) and bounds at (10,20) give (110,70).
		p.x += _bounds.x;
		p.y += _bounds.y;
		return p;
	}

	private static class CellRendererBridge extends ToggleButtonBridge implements com.obnonor.client.bridges.CellRendererBridge
	{

		public CellRendererBridge()
		{
		}

		public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
		{

			// Changes to the editable attribute are not applied to the component. isEditable reads
			// the attribute directly for each cell.
			if (e.getName() == EDITABLE)
			{
				// changes of the editable attribute are ignored
				return;
			}

			super.attributeSet(e);
		}

		public void beforeAttributeSet(AttributeChangeEvent e)
		{
		}

		public boolean isEditable()
		{
			return TRUE.equals(getElement().getAttribute(EDITABLE));
		}

		public boolean isEditableSet()
		{
			return getElement().getAttribute(EDITABLE) != null;
		}

		protected void refreshStyles()
		{
			// Collect current URL held
			//
			String urlContext = null;

			ThreadBasedSynchronizer.pushSynchronizationState(false);
			try
			{
				// The thread's URL context is removed while stylesheet values are applied, and
				// restored in the finally block.
				urlContext = this.getUrlContext();
				((ClientSessionImpl) getSession()).removeUrlContext(Thread.currentThread());

				// Freeze UI updates while the stylesheet attributes are applied
				getSession().getDisplayService().freezeUiUpdates(true);

				Element e = getElement();

				// Stylesheet attributes are looked up by the element and its class name.
				Hashtable newStyleAttributes = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache()
						.getCachedNormalStylesheetAttributeMap(e, e.getAttribute(CLASSNAME));

				Enumeration enumeration = newStyleAttributes.keys();

				while (enumeration.hasMoreElements())
				{
					String name = (String) enumeration.nextElement();
					String value = (String) newStyleAttributes.get(name);

					try
					{
						// Only attributes the element does not set itself are taken from the
						// stylesheet, so explicit attributes win.
						if (e.getAttribute(name) == null)
						{
							attributeSet(new AttributeChangeEvent(e, name, value));
						}
					} catch (Exception ex)
					{
					}
				}

			} finally
			{
				ThreadBasedSynchronizer.popSynchronizationState(false);

				getSession().getDisplayService().freezeUiUpdates(false);

				// Add back the old URL held
				//
				if (urlContext != null)
				{
					((ClientSessionImpl) getSession()).addUrlContext(Thread.currentThread(), urlContext);
				}
			}
		}

		// fires the event handler of the element, falling back to the stylesheet
		public Object fireEvent(String eventName, ClientEvent clientEvent)
		{
			Element element = getElement();

			// The handler set on the element takes precedence over one inherited from the
			// stylesheet.
			String eventString = element.getAttribute(eventName);

			if (eventString == null)
			{
				// attempt to find the attibute through stylesheet inheritance
				eventString = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache()
						.getNormalStyleSheetAttributeValueForElement(element, element.getAttribute(CLASSNAME), eventName);
			}

			if (eventString != null)
			{
				return fireEvent(eventName, eventString, element, clientEvent);
			}

			// Returns null when no handler is found in either place.
			return null;
		}

	}

	public void paint(Graphics g)
	{
		if (_parent != null)
		{
			if (_parent instanceof NPanel)
			{
				NPanel p = (NPanel) _parent;

				// Transparency is turned on only for this paint and reset afterwards, because the
				// shared renderer paints other cells next.
				if (p.shouldRenderTransparent())
					setRenderTransparent(true);
			}
		}

		super.paint(g);

		setRenderTransparent(false);

	}
}
