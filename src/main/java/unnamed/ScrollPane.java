/*
 * Scrollable container made of a viewport, optional row and column headers, horizontal and
 * vertical scrollbars and two corner panels, each added under a string constraint that
 * ScrollLayout places. The constructor builds these parts in order and ends by registering the
 * pane with a ScrollSynchronizer tied to the session's client panel. Mouse-wheel support is
 * reached only by reflection; the vertical scrollbar's show and hide events turn wheel events on
 * and off, and each wheel step is queued as a ScrollStepTask on the context's update queue instead
 * of scrolling at once.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

public class ScrollPane extends StyledContainer implements ComponentListener
{
    /**
     * Starting values only; the constructor replaces both with its arguments.
     */
    private int unitIncrement = 20;
    private int blockIncrement = 30;
    private boolean active = true;
    private StyledContainer lowerRightCorner;
    private StyledContainer upperRightCorner;
    private ScrollViewport viewport;
    private ScrollViewport rowHeader;
    private ScrollViewport columnHeader;
    private Scrollbar horizontalScrollBar;
    private Scrollbar verticalScrollBar;
    private ScrollSynchronizer dispatcher;
    private boolean locked = false;
    /**
     * Static, so one reflection failure in any pane switches wheel handling off for every pane.
     */
    private static boolean wheelSupported = true;
    private boolean suspended = false;
    /**
     * Set true by markDirty and never reset in this class.
     */
    boolean dirty;

    public ScrollPane(ClientContext context, Component component, int unitIncrement,
            int blockIncrement)
    {
        super(context);
        // The layout is set first because setLayout accepts only a ScrollLayout or null, and the
        // add calls that follow pass constraints meant for it.
        setLayout(new ScrollLayout());
        setWheelEnabled(true);
        setUnitIncrement(unitIncrement);
        setBlockIncrement(blockIncrement);
        setViewport(createViewport());
        setVerticalScrollBar(createVerticalScrollBar());
        setHorizontalScrollBar(createHorizontalScrollBar());
        lowerRightCorner = new StyledContainer(context);
        upperRightCorner = new StyledContainer(context);
        add(lowerRightCorner, "LOWER_RIGHT_CORNER");
        add(upperRightCorner, "UPPER_RIGHT_CORNER");
        // Only the upper right corner gets a border: gray on all four sides, but with width 1 on
        // the fourth side only.
        upperRightCorner.getBoxModel().setBorderColors(new Color[]
        {
            Color.gray, Color.gray, Color.gray, Color.gray
        });
        upperRightCorner.getBoxModel().setBorderWidths(new int[]
        {
            0, 0, 0, 1
        });
        if(component != null)
            setViewComponent(component);
        // The session must be a ClientSessionImpl, otherwise this cast throws ClassCastException.
        dispatcher = new ScrollSynchronizer(((ClientSessionImpl)context.getSession()).getClientPanel());
        dispatcher.setScrollPane(this);
    }

    public void setActive(boolean flag)
    {
        active = flag;
    }

    public boolean getActive()
    {
        return active;
    }

    public void setSuspended(boolean flag)
    {
        suspended = flag;
    }

    public boolean getSuspended()
    {
        return suspended;
    }

    /**
     * Focus goes to the viewed component when there is one that can take focus, otherwise to the
     * pane itself.
     */
    protected Component getFocusTarget()
    {
        Component component = getViewport().getViewedComponent();
        return component == null || !component.isFocusTraversable()
                ? ((Component) (this)) : component;
    }

    public void requestFocusWithEvent(InputEvent inputevent)
    {
        Component component = getViewport().getViewedComponent();
        if(component == null || !component.isFocusTraversable())
            super.requestFocusWithEvent(inputevent);
        else if(component instanceof StyledContainer)
            ((StyledContainer)component).requestFocusWithEvent(inputevent);
        else
            component.requestFocus();
    }

    /**
     * Any layout other than ScrollLayout is silently ignored, so the layout cannot be swapped;
     * null is still passed through.
     */
    public void setLayout(LayoutManager layoutmanager)
    {
        if(layoutmanager == null || (layoutmanager instanceof ScrollLayout))
            super.setLayout(layoutmanager);
    }

    public void markDirty()
    {
        dirty = true;
    }

    public void setLocked(boolean flag)
    {
        locked = flag;
    }

    public boolean getLocked()
    {
        return locked;
    }

    public int getBlockIncrement()
    {
        return blockIncrement;
    }

    public int getUnitIncrement()
    {
        return unitIncrement;
    }

    /**
     * This is the pane's own increment; wheel scrolling uses the vertical scrollbar's unit
     * increment instead.
     */
    public void setUnitIncrement(int i)
    {
        unitIncrement = i;
        requestRefresh();
    }

    /**
     * Converts the component's bounds into viewport coordinates by adding each ancestor's offset
     * up to the viewed component, then subtracting the view position. Example: a component at
     * (5,10) inside a panel at (100,200) that sits directly in the viewed component, with view
     * position (0,150), gives (105,60). Components outside this pane, the viewed component itself,
     * or a parent chain that ends without reaching it are ignored.
     */
    public void ensureVisible(Component component)
    {
        if(!isAncestorOf(component))
            return;
        Rectangle rectangle = component.getBounds();
        if(component == getViewport().getViewedComponent())
            return;
        while(component.getParent() != getViewport().getViewedComponent())
        {
            component = component.getParent();
            if(component == null)
                return;
            rectangle.x += component.getBounds().x;
            rectangle.y += component.getBounds().y;
        }
        rectangle.x -= getViewport().getViewPosition().x;
        rectangle.y -= getViewport().getViewPosition().y;
        setViewBounds(rectangle);
    }

    /**
     * Headers, when present, receive the same rectangle as the viewport.
     */
    public void setViewBounds(Rectangle rectangle)
    {
        getViewport().scrollToRect(rectangle);
        if(getRowHeader() != null)
            getRowHeader().scrollToRect(rectangle);
        if(getColumnHeader() != null)
            getColumnHeader().scrollToRect(rectangle);
    }

    public void setBlockIncrement(int i)
    {
        blockIncrement = i;
        requestRefresh();
    }

    /**
     * Reads AWTEvent.MOUSE_WHEEL_EVENT_MASK by reflection, so the class still loads where that
     * field is absent; getLong ignores its argument for a static field. If the platform check
     * fails or reflection throws, wheelSupported becomes false for good, since nothing sets it
     * back to true.
     */
    private void setWheelEnabled(boolean flag)
    {
        if(wheelSupported && PlatformInfo.isJvmPlus("1.4"))
            try
            {
                Field field = (awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")) : awtEventClass).getField("MOUSE_WHEEL_EVENT_MASK");
                if(flag)
                    enableEvents(field.getLong(awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")) : awtEventClass));
                else
                    disableEvents(field.getLong(awtEventClass == null ? (awtEventClass = loadClass("java.awt.AWTEvent")) : awtEventClass));
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                wheelSupported = false;
            }
        else
            wheelSupported = false;
    }

    /**
     * Wheel events are recognised by comparing the event id with MouseEvent.MOUSE_WHEEL read by
     * reflection. They scroll only when there is no modal container or isAncestorOf2 accepts this
     * pane, and every event still reaches super.processEvent afterwards.
     */
    protected void processEvent(AWTEvent awtevent)
    {
        if(!wheelSupported)
        {
            super.processEvent(awtevent);
            return;
        }
        if(((awtevent instanceof MouseEvent)))
            try
            {
                int i = (mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) : mouseEventClass).getField("MOUSE_WHEEL").getInt(mouseEventClass == null ? (mouseEventClass = loadClass("java.awt.event.MouseEvent")) : mouseEventClass);
                if(awtevent.getID() == i)
                {
                    StyledContainer styledcontainer = getMainService().getModalContainer();
                    if(styledcontainer == null || styledcontainer.isAncestorOf2(this))
                    {
                        int j = ((Integer)awtevent.getClass().getMethod("getWheelRotation", null).invoke(awtevent, null)).intValue();
                        Scrollbar scrollbar = getVerticalScrollBar();
                        // Each wheel notch moves four unit increments: rotation 2 with a unit
                        // increment of 10 gives 80, and upward rotation gives a negative amount.
                        j *= 4 * scrollbar.getUnitIncrement();
                        getContext().getUpdateQueue().invokeLater(new ScrollStepTask(this, scrollbar, j));
                    }
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                wheelSupported = false;
            }
        super.processEvent(awtevent);
    }

    public Scrollbar createHorizontalScrollBar()
    {
        // The horizontal and vertical factories differ only in the last argument passed to
        // OwnerScrollModel.
        return new OwnerScrollModel(this, getContext(), 1);
    }

    public Scrollbar getHorizontalScrollBar()
    {
        return horizontalScrollBar;
    }

    private void setHorizontalScrollBar(Scrollbar scrollbar)
    {
        horizontalScrollBar = scrollbar;
        add(scrollbar, "HORIZONTAL_SCROLLBAR");
        requestRefresh();
        repaint();
    }

    public Scrollbar createVerticalScrollBar()
    {
        return new OwnerScrollModel(this, getContext(), 2);
    }

    public Scrollbar getVerticalScrollBar()
    {
        return verticalScrollBar;
    }

    /**
     * Unlike the horizontal setter this one is public and registers the pane as a component
     * listener, so hiding this bar disables wheel scrolling.
     */
    public void setVerticalScrollBar(Scrollbar scrollbar)
    {
        verticalScrollBar = scrollbar;
        verticalScrollBar.addComponentListener(this);
        add(scrollbar, "VERTICAL_SCROLLBAR");
        requestRefresh();
        repaint();
    }

    /**
     * Wheel events follow the vertical bar's visibility: hidden bar, no wheel events; shown again,
     * they are enabled if still supported.
     */
    public void componentHidden(ComponentEvent componentevent)
    {
        if(componentevent.getSource() == verticalScrollBar)
            setWheelEnabled(false);
    }

    public void componentShown(ComponentEvent componentevent)
    {
        if(componentevent.getSource() == verticalScrollBar)
            setWheelEnabled(true);
    }

    public void componentResized(ComponentEvent componentevent)
    {
    }

    public void componentMoved(ComponentEvent componentevent)
    {
    }

    protected ScrollViewport createViewport()
    {
        return new ScrollViewport(getContext());
    }

    public ScrollViewport getViewport()
    {
        return viewport;
    }

    /**
     * A null viewport is stored but not added; a non-null one is added under "VIEWPORT".
     */
    public void setViewport(ScrollViewport scrollviewport)
    {
        viewport = scrollviewport;
        if(scrollviewport != null)
            add(scrollviewport, "VIEWPORT");
        requestRefresh();
        repaint();
    }

    /**
     * Creates a viewport first when none is set, so a view can still be given after
     * setViewport(null).
     */
    public void setViewComponent(Component component)
    {
        if(getViewport() == null)
            setViewport(createViewport());
        getViewport().setViewedComponent(component);
    }

    public ScrollViewport getRowHeader()
    {
        return rowHeader;
    }

    /**
     * Passing null removes the current header from the container; a non-null one is added under
     * "ROW_HEADER".
     */
    public void setRowHeader(ScrollViewport scrollviewport)
    {
        ScrollViewport oldHeader = getRowHeader();
        rowHeader = scrollviewport;
        if(scrollviewport != null)
            add(scrollviewport, "ROW_HEADER");
        else
        if(oldHeader != null)
            remove(oldHeader);
        requestRefresh();
        repaint();
    }

    public void setRowHeaderComponent(Component component)
    {
        if(getRowHeader() == null)
            setRowHeader(createViewport());
        getRowHeader().setViewedComponent(component);
    }

    public ScrollViewport getColumnHeader()
    {
        return columnHeader;
    }

    /**
     * Same rules as setRowHeader, with the "COLUMN_HEADER" constraint.
     */
    public void setColumnHeader(ScrollViewport scrollviewport)
    {
        ScrollViewport oldHeader = getColumnHeader();
        columnHeader = scrollviewport;
        if(scrollviewport != null)
            add(scrollviewport, "COLUMN_HEADER");
        else
        if(oldHeader != null)
            remove(oldHeader);
        requestRefresh();
        repaint();
    }

    public void setColumnHeaderComponent(Component component)
    {
        if(getColumnHeader() == null)
            setColumnHeader(createViewport());
        getColumnHeader().setViewedComponent(component);
    }

    /**
     * An add call without a constraint does not add the child to the pane: it becomes the
     * viewport's viewed component, or is dropped when there is no viewport. Calls with a
     * constraint take the normal container path, all under the tree lock.
     */
    protected void addImpl(Component component, Object obj, int i)
    {
        synchronized(getTreeLock())
        {
            if(obj == null)
            {
                if(viewport != null)
                    viewport.setViewedComponent(component);
            } else
            {
                super.addImpl(component, obj, i);
            }
        }
    }
    /**
     * Filled lazily by loadClass on first use and reused afterwards.
     */
    static Class awtEventClass;
    static Class mouseEventClass;

    /**
     * Turns a missing class into NoClassDefFoundError, which the callers' catch of Exception does
     * not catch.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
