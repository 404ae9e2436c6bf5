/*
 * Tree node holding the layout and behaviour settings of one element shown through a peer: width
 * rules, size limits, position, order, depth, visibility, state, button, handler and help content.
 * Children share the parent's peer and link back through parentNode, and visibility and design
 * mode are resolved through ancestors. Order, state and width changes are reported through
 * notifyChange or notifyStateChange, while visibility, expansion and button changes are pushed to
 * the peer when one is set.
 */
package unnamed;

import com.obnonor.client.le;

import java.awt.Font;
import java.awt.FontMetrics;

public class UiNode extends ContainerBridge implements EditorStrings {
    /**
     * A fixed width and the widthMode/widthRatio pair are alternative width rules; -1 means unset,
     * and setting one clears the other.
     */
    private int fixedWidth = -1;
    protected float widthRatio = -1;
    protected int widthMode = -1;
    private boolean selectable = true;
    /**
     * Defaults to the String class, looked up once and cached in stringClass.
     */
    private Class valueType = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
    private ActionMenuItem button = null;
    private boolean locked = false;
    private boolean shown = true;
    private int left = -1;
    private int top = -1;
    private int minSize = -1;
    private int maxSize = -1;
    private boolean designMode = false;
    private int state = 1;
    private UiNode parentNode;
    private NodeList children;
    private int order = -1;
    private ActionHandler handler;
    private String handlerName = null;
    ValueEditor helpContent = null;
    private String helpText = null;
    private int offset = 0;
    private int depth = 1;
    private boolean expanded = false;
    private ContainerPanel designPanel;

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void refresh() {
        refreshContent();
    }

    public UiNode(le client) {
        this(false, client);
    }

    /**
     * In design mode a hidden ContainerPanel is created and returned by getDesignPanel; otherwise
     * that stays null.
     */
    public UiNode(boolean isDesignMode, le client) {
        super(client);
        children = new NodeList();
        designMode = isDesignMode;
        if (designMode) {
            designPanel = new ContainerPanel(client);
            designPanel.setVisible(false);
        }
    }

    /**
     * The child takes the peer this node has at the moment of adding.
     */
    public void addChild(UiNode child) {
        children.addElement(child);
        child.setPeer(getPeer());
        child.parentNode = this;
    }

    /**
     * Detaching clears the child's peer as well as its parent link.
     */
    public void removeChild(UiNode child) {
        children.removeElement(child);
        child.setPeer(null);
        child.parentNode = null;
    }

    public UiNode getParentNode() {
        return parentNode;
    }

    public NodeList getChildren() {
        return children;
    }

    public int getChildCount() {
        return getChildren().size();
    }

    public UiNode getChild(int i) {
        return (UiNode) getChildren().elementAt(i);
    }

    /**
     * Never below 1, even with no children.
     */
    public int getSafeChildCount() {
        return Math.max(1, getChildren().getCount());
    }

    /**
     * Sum of the depths of all ancestors, not counting this node's own. Example: root depth 1,
     * child depth 2; a grandchild gets 2 + (1 + 0) = 3.
     */
    public int getTotalDepth() {
        UiNode pnode = getParentNode();
        if (pnode == null) {
            return 0;
        } else {
            return pnode.getDepth() + pnode.getTotalDepth();
        }
    }

    public void setOffset(int i) {
        offset = i;
    }

    public int getOffset() {
        return offset;
    }

    public void setMaxSize(int s) {
        maxSize = s;
    }

    public void setMinSize(int s) {
        minSize = s;
    }

    public int getMinSize() {
        return minSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Without a peer, only the flag is stored.
     */
    public void setExpanded(boolean e) {
        this.expanded = e;
        if (getPeer() != null) {
            if (e) {
                getPeer().registerExpanded(this);
            } else {
                getPeer().unregisterExpanded(this);
            }
        }
    }

    public void setLeft(int num) {
        left = num;
    }

    public void setTop(int num) {
        top = num;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public ContainerPanel getDesignPanel() {
        return designPanel;
    }

    public void setShown(boolean flag) {
    	// An unchanged value returns early, so no relayout or repaint is triggered.
    	if(shown == flag)
    		return;

        shown = flag;
        if (getPeer() != null) {
            getPeer().markLayoutDirty();
            getPeer().repaint();
        }
    }

    public boolean isDesignMode() {
        return designMode;
    }

    /**
     * Only the root's design flag counts; a node with a parent ignores its own.
     */
    public boolean inheritsDesignMode() {
        if (parentNode != null) {
            return parentNode.inheritsDesignMode();
        } else {
            return designMode;
        }
    }

    /**
     * Listeners are notified even when the order is unchanged.
     */
    public void setOrder(int num) {
        int oldOrder = order;
        order = num;
        notifyChange(ORDER_PROPERTY, new Integer(oldOrder), new Integer(order));
    }

    public int getOrder() {
        return order;
    }

    /**
     * False when this node or any ancestor is hidden.
     */
    public boolean isEffectivelyShown() {
        if (!shown) {
            return false;
        }
        if (parentNode != null) {
            return parentNode.isEffectivelyShown();
        } else {
            return true;
        }
    }

    public void setState(int stateToSet, boolean changeReq) {
        if (state == stateToSet) {
            return;
        }
        /* Call may be rejected. */
        if(getPeer()!=null && !getPeer().canChangeState(this, stateToSet))
        {
        	return;
        }
        int oldState = state;
        state = stateToSet;
        notifyStateChange(STATE_PROPERTY, new Integer(oldState), new Integer(state),false, changeReq);
    }

    public int getState() {
        return state;
    }

    /**
     * The old value reported is the width computed under the previous rule, the new one the raw
     * fixed width; passing -1 clears every width rule, so hasExplicitWidth becomes false.
     */
    public void setFixedWidth(int width) {
        if (fixedWidth == width) {
            return;
        }
        int oldComputedWidth = computeWidth(getPeer());
        fixedWidth = width;
        widthMode = -1;
        widthRatio = -1;
        notifyChange("width", new Integer(oldComputedWidth), new Integer(fixedWidth));
    }

    public int getFixedWidth() {
        return fixedWidth;
    }

    /**
     * Replaces any fixed width, and reports the computed width before and after.
     */
    public void setWidthRatio(float ratio, int modeType) {
        if (widthRatio == ratio && widthMode == modeType) {
            return;
        }
        int oldComputedWidth = computeWidth(getPeer());
        widthMode = modeType;
        widthRatio = ratio;
        fixedWidth = -1;
        int newComputedWidth = computeWidth(getPeer());
        notifyChange("width", new Integer(oldComputedWidth), new Integer(newComputedWidth));
    }

    public boolean hasExplicitWidth() {
        return fixedWidth != -1 || widthMode != -1;
    }

    /**
     * A fixed width wins; otherwise the mode picks em, ex or a fraction of the peer's width, and
     * -1 results when there is no peer or no mode. Example: mode 3, ratio 0.25, peer 400 wide
     * gives Math.round(100.0) = 100.
     */
    public int computeWidth(ColumnPeer rowPeer) {
        if (fixedWidth != -1) {
            return fixedWidth;
        }
        int computedWidth = -1;
        if (rowPeer != null) {
            switch (widthMode) {
            case 1: { // em units
                Font font = rowPeer.getFont();
                FontMetrics fontMet = rowPeer.getFontMetrics(font);
                computedWidth = TextMeasure.getInstance().measureEm(widthRatio, font, fontMet);
            }
                break;
            case 2: { // ex units
                Font font = rowPeer.getFont();
                FontMetrics fontMet = rowPeer.getFontMetrics(font);
                computedWidth = TextMeasure.getInstance().measureEx(widthRatio, font, fontMet);
            }
                break;
            case 3: { // fraction of the peer's width
                computedWidth = Math.round(rowPeer.getSize().width * widthRatio);
            }
                break;
            default:
            }
        }
        return computedWidth;
    }

    public void setSelectable(boolean l) {
        selectable = l;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setValueType(Class cl) {
        valueType = cl;
    }

    public Class getValueType() {
        return valueType;
    }

    public ActionMenuItem getButton() {
        return button;
    }

    /**
     * A null button is stored without further action; otherwise it is made non-focusable and, if a
     * peer is set, attached through it.
     */
    public void setButton(ActionMenuItem button) {
        this.button = button;
        if (button == null) {
            return;
        }
        button.setFocusable(false);
        if (getPeer() != null) {
            getPeer().attachButton(this);
        }
    }

    public void setLocked(boolean l) {
        locked = l;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Also clears any handler name set earlier.
     */
    public void setHandler(ActionHandler handler) {
        setHandlerAndName(null, handler);
    }

    public void setHandlerAndName(String name, ActionHandler handler) {
        handlerName = name;
        this.handler = handler;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public ActionHandler getHandler() {
        return handler;
    }

    public void setHelpInfo(String helpText, ValueEditor helpContent) {
        this.helpText = helpText;
        this.helpContent = helpContent;
    }


    public ValueEditor getHelpContent() {
        return helpContent;
    }

    public void repaintNode() {
        if (getPeer() != null) {
            getPeer().repaint();
        }
    }

    public void invalidateLayout() {
        if (getPeer() != null) {
            getPeer().markLayoutDirty();
        }
    }

    static Class stringClass;

    /**
     * Turns a missing class into NoClassDefFoundError so the field initializer needs no checked
     * exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);

        } catch (ClassNotFoundException e) {

            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}
