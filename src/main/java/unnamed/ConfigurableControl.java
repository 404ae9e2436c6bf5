/*
 * Holds a control's layout and editing settings: width, tab index, level, origin, painted and
 * opaque flags, value class, editor button and selection source. Width, tab index and level
 * changes are announced through fireChange with old and new values. Painting, editor and dirty
 * changes call into the parent to relay out or repaint it, and without a parent they only store
 * the value. A windowed control creates its own hidden StyledContainer in the constructor.
 */
package unnamed;

import com.obnonor.client.ClientContext;

public class ConfigurableControl extends StyledObject implements PropertyNames
{

    private int width = -1;

    private boolean active = true;

    /**
     * The default value class is String. It is loaded once through loadClass and cached in the
     * static stringClass, and later instances reuse it.
     */
    private Class valueClass = stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass;

    private PushButton editor = null;

    private boolean opaque = false;

    private boolean painted = true;

    private int originX = -1;

    private int originY = -1;

    private boolean windowed = false;

    private int level = 1;

    private int tabIndex = -1;

    private ChoiceEditor selectionSource;

    private int state = 0;

    private StyledContainer window;

    public ConfigurableControl(ClientContext context)
    {
        this(false, context);
    }

    public ConfigurableControl(boolean windowed, ClientContext context)
    {
        this.windowed = windowed;

        // Only windowed controls get a window; for the others getWindow returns null.
        if (this.windowed) {
            window = new StyledContainer(context);
            window.setVisible(false);
        }
    }

    public void setState(int state)
    {
        this.state = state;
    }

    public int getState()
    {
        return state;
    }

    public void setOriginX(int originX)
    {
        this.originX = originX;
    }

    public void setOriginY(int originY)
    {
        this.originY = originY;
    }

    public int getOriginX()
    {
        return originX;
    }

    public int getOriginY()
    {
        return originY;
    }

    public StyledContainer getWindow()
    {
        return window;
    }

    public void setPainted(boolean painted)
    {
        // An unchanged value returns early, so the parent is not relaid out or repainted for
        // nothing.
        if (this.painted == painted) {
            return;
        }
        this.painted = painted;

        if (getParent() != null) {
            getParent().refreshLayout();
            getParent().repaint();
        }
    }

    public boolean isWindowed()
    {

        return windowed;
    }

    public void setTabIndex(int index)
    {
        // There is no equality check, unlike setWidth and setLevel, so a sortPriority change fires
        // even when the index stays the same.
        int oldIndex = tabIndex;
        this.tabIndex = index;
        fireChange(PropertyNames.sortPriority, new Integer(oldIndex), new Integer(tabIndex));
    }

    public int getTabIndex()
    {
        return tabIndex;
    }

    public boolean isPainted()
    {
        return painted;
    }

    public void setLevel(int level)
    {
        if (this.level == level) {
            return;
        }
        int oldLevel = this.level;
        this.level = level;
        // The level change is announced under PropertyNames.sort, so listeners must watch that
        // name to see it.
        fireChange(PropertyNames.sort, new Integer(oldLevel), new Integer(level));
    }

    public int getLevel()
    {
        return level;
    }

    public void setWidth(int width)
    {
        if (this.width == width) {
            return;
        }
        int oldWidth = this.width;
        this.width = width;
        fireChange("width", new Integer(oldWidth), new Integer(width));
    }

    public int getWidth()
    {
        return width;
    }

    public void setActive(boolean flag)
    {
        active = flag;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setValueClass(Class valueClass)
    {
        this.valueClass = valueClass;
    }

    public Class getValueClass()
    {
        return valueClass;
    }

    public PushButton getEditor()
    {
        return editor;
    }

    public void setEditor(PushButton editor)
    {
        // A null editor is ignored, so once an editor is set this method cannot clear it.
        if (editor == null) {
            return;
        }
        // The editor button is taken out of focus traversal before it is stored and before the
        // parent is told through editorChanged.
        editor.setFocusable(false);

        this.editor = editor;

        if (getParent() != null) {
            getParent().editorChanged(this);
        }
    }

    public void setOpaque(boolean opaque)
    {
        this.opaque = opaque;
    }

    public boolean isOpaque()
    {
        return opaque;
    }

    public void setSelectionSource(ChoiceEditor source)
    {
        selectionSource = source;
    }

    public ChoiceEditor getSelectionSource()
    {
        return selectionSource;
    }

    public void fireUpdate()
    {
        // Only repaints the parent. markDirty below only relays it out, and setPainted does both.
        if (getParent() != null) {
            getParent().repaint();
        }
    }

    public void markDirty()
    {
        if (getParent() != null) {
            getParent().refreshLayout();
        }
    }


    /**
     * Shared by all instances. It is filled by the first field initialiser that finds it null.
     */
    static Class stringClass;

    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes an unchecked NoClassDefFoundError, so the field initialiser
            // above can call this without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
