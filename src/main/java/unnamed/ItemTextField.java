/*
 * A text field that also serves as a ChoiceEditor: its current text is its single selected object.
 * Text events of a type below 2 are passed on to item listeners as SELECTED ItemEvents that carry
 * the text.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

public class ItemTextField extends TextWidget implements ChoiceEditor
{

    private Vector itemListeners = new Vector();

    public ItemTextField(ClientContext context)
    {
        super(context);

        setControlType("textField");
    }

    public void setText2(String text)
    {
        setText(text);
    }

    public Object[] getSelectedObjects()
    {
        String text = getText();
        return new Object[] { text };
    }

    public void addItemListener(ItemListener l)
    {
        // Duplicates are ignored, so each listener is notified once per event.
        if (itemListeners.contains(l)) {
            return;
        }
        itemListeners.addElement(l);
    }

    public void removeItemListener(ItemListener l)
    {
        itemListeners.removeElement(l);
    }

    public void fireTextEvent(int type)
    {
        // The base handling runs first for every type; item listeners get only types 0 and 1.
        super.fireTextEvent(type);

        if (type >= 2) {
            return;
        }
        // A new event is built per call with the text as it stands after the base handling.
        ItemEvent itemEvent = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(), ItemEvent.SELECTED);
        for (int q = 0; q < itemListeners.size(); q++) {
            ItemListener listener = (ItemListener) itemListeners.elementAt(q);
            listener.itemStateChanged(itemEvent);
        }
    }

    protected boolean isEditorActive()
    {
        return true;
    }

    protected boolean isFillingHeight()
    {
        return !hasScroller();
    }

}
