/*
 * Stacks child components in numbered layers and keeps higher layer numbers at lower child
 * indexes. Within a layer, a position is counted from the lowest index. A hashtable maps each
 * component to its layer: addToLayerAt stores the layer and adds the component, and addImpl turns
 * the requested index into a child index through computeInsertIndex. remove(int) drops the table
 * entry, so a component keeps its layer only while it is a child.
 */
package unnamed;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NWindowLayout;

import java.awt.Component;
import java.util.Hashtable;

public class LayeredPane extends NPanel
{
    protected static final Integer DEFAULT_LAYER = new Integer(10);
    protected static final Integer MODAL_LAYER = new Integer(200);
    protected static final Integer POPUP_LAYER = new Integer(300);
    protected static final Integer TOOLTIP_LAYER = new Integer(400);
    protected static final Integer DRAG_LAYER = new Integer(50);
    private Hashtable componentLayers;
    private NPanel content = null;


    public LayeredPane(ApplicationContext ctx)
    {
        super(ctx);
        setLayout(new NWindowLayout());
    }

    protected void addImpl(Component c, Object constraints, int index)
    {
        int layer = 10;
        synchronized (getTreeLock())
        {
            // The index given to add is read as a position inside the component's layer, not as a
            // child index; a component with no stored layer counts as layer -1.
            super.addImpl(c,constraints,computeInsertIndex(getLayer(c),index));
        }
    }

    public void remove(int idx)
    {
        synchronized (getTreeLock())
        {
            Component comp = getComponent(idx);
            getLayerTable().remove(comp);
            super.remove(idx);
        }
    }

    public void removeComponent(Component c)
    {
        remove(c);
    }

    public void addToLayer(Component c, int l)
    {
        addToLayerAt(c,l,-1);
    }

    public void addToLayerAt(Component c, int l, int p)
    {
        synchronized (getTreeLock())
        {
            Integer i = toLayerInteger(l);
            // When the layer and position already match, the component is neither removed nor
            // re-added.
            if (l != getLayer(c) || p != getPositionInLayer(c))
            {
                if (c.getParent() != null)
                {
                    c.getParent().remove(c);
                }
                // The layer is stored only after the old parent has dropped the component, because
                // a removal from this pane through remove(int) deletes the table entry.
                getLayerTable().put(c,i);
                add(c,null,p);
                repaint(c.getBounds());
            }
        }
    }

    public int getLayer(Component c)
    {
        synchronized (getTreeLock())
        {
            Integer i = (Integer)getLayerTable().get(c);
            if (i == null) return -1;
            return i.intValue();
        }
    }

    public int indexOfComponent(Component c)
    {
        int n = getComponentCount();
        for (int j=0;j<n;j++)
            if (c == getComponent(j))
                return j;
        return -1;
    }

    public void moveToFront(Component c)
    {
        // A position of -1 means the component is not a child, and 0 means it is already first in
        // its layer; both cases return early.
        if (getPositionInLayer(c) <= 0) return;
        setPositionInLayer(c,0);
    }

    public void setPositionInLayer(Component c, int p)
    {
        synchronized (getTreeLock())
        {
            addToLayerAt(c,getLayer(c),p);
        }
    }

    public int getPositionInLayer(Component c)
    {
        int p = 0;
        int idx = indexOfComponent(c);
        if (idx == -1) return -1;
        int range = getLayer(c);
        // Counts the lower-index neighbours that share the component's layer and stops at the
        // first one in another layer; for layers [400, 10, 10], the child at index 2 gets position
        // 1.
        for (int j=idx-1;j>=0;j--)
            if (getLayer(getComponent(j)) != range)
                return p;
            else
                p++;
        return p;
    }

    protected Hashtable getLayerTable()
    {
        if (componentLayers == null)
            componentLayers = new Hashtable(4);
        return componentLayers;
    }

    protected Integer toLayerInteger(int i)
    {
        switch (i)
        {
            case 10: return DEFAULT_LAYER;
            case 200: return MODAL_LAYER;
            case 300: return POPUP_LAYER;
            case 400: return TOOLTIP_LAYER;
            case 50: return DRAG_LAYER;
            default: return new Integer(i);
        }
    }

    /**
     * Finds the first child in layer l (match) and the first child in a lower layer (next); for
     * layers [400, 10, 10], inserting layer 10 gives match 1 and next 3, so position 1 returns 2,
     * while inserting layer 200 returns 1.
     */
    protected int computeInsertIndex(int l, int p)
    {
        int match = -1;
        int next = -1;
        int n = getComponentCount();
        for (int j=0;j<n;j++)
        {
            int root = getLayer(getComponent(j));
            if (match == -1 && root == l) match = j;
            if (root < l)
            {
                if (j == 0)
                    match = next = 0;
                else
                   next = j;
                break;
            }
        }
        if (match == -1 && next == -1) return n;
        if (match != -1 && next == -1) next = n;
        if (next != -1 && match == -1) match = next;
        // A negative position, or one past the layer's end, places the component last in its
        // layer.
        if (p == -1)
            return next;
        else if (p > -1 && (match+p) <= next)
            return match+p;
        else
            return next;
    }

    public void setContentPane(NPanel pane)
    {
        content = pane;
        addToLayer(content,10);
        ((NWindowLayout)getLayout()).setBasePane(content);
    }
}
