/*
 * Handles keys on the date popup's buttons. Escape or Enter clears the hover state of every button
 * and closes the popup. Tab leaves the day grid, and the arrow keys move focus through the popup's
 * focus manager. Day buttons are told apart by a non-null value, which NDatePopup.updateView sets
 * to the button's grid index, so Up and Down can step a whole row of MAX_COLS cells. The handler
 * holds only the popup it was built for and reads that popup's _controls table directly.
 */
package com.obnonor.client.component.calendar;

import com.obnonor.client.component.NButton;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;

class DatePopupKeyHandler
    extends KeyAdapter
{

    private final NDatePopup popup;

    DatePopupKeyHandler(NDatePopup popup)
    {
        this.popup = popup;
    }

    public void keyPressed(KeyEvent e)
    {
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE ||
           e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // clear the hover state of every control, then close
            for(Enumeration en = popup._controls.keys(); en.hasMoreElements();)
            {
                NButton[] array = (NButton[]) popup._controls.get(en.nextElement());
                for(int i = 0; i < array.length; i++)
                {
                    NButton nb = array[i];
                    nb.mouseExited(new MouseEvent(array[i], 0, 0, 0, 0, 0, 0, false));
                }
            }

            // Closes with setVisible directly rather than through hidePopup, so this path fires no
            // item event itself.
            popup.setVisible(false);
            return;
        }
        // Tab is handled here only when focus is on a day button; otherwise it falls through, and
        // no later branch matches it.
        if(e.getKeyCode() == KeyEvent.VK_TAB)
        {
            // leave the day grid: today button, or next-year button with shift
            if((popup.getFocusManager().getFocusedComponent() instanceof NButton) &&
                ((NButton) popup.getFocusManager().getFocusedComponent()).getValue() != null)
            {
                NButton dateButton = null;
                if((e.getModifiers() & KeyEvent.SHIFT_MASK) == 0)
                {
                    dateButton = (NButton)popup.getWidgetGroup(NDatePopup.TODAYS_DATE)[0];
                }
                else
                {
                    dateButton = (NButton)popup.getWidgetGroup(NDatePopup.NEXT_YEAR)[0];
                }
                    
                // Consuming the event keeps default traversal from moving focus again after the
                // explicit request below.
                e.consume();

                popup.getFocusManager().requestFocus(dateButton, e);
                return;
            }
        }

        // Right and Left move to the focus manager's next or previous component, counted from the
        // component that received the key.
        if(e.getKeyCode() == KeyEvent.VK_RIGHT)
        {
            e.consume();
            popup.getFocusManager().requestFocus(popup.getFocusManager().getNext(e.getComponent()), e);
        }
        if(e.getKeyCode() == KeyEvent.VK_LEFT)
        {
            e.consume();
            popup.getFocusManager().requestFocus(popup.getFocusManager().getPrevious(e.getComponent()), e);
        }
        if(e.getKeyCode() == KeyEvent.VK_UP)
        {
            e.consume();
            // Buttons without a value, such as the month and year controls, just step back one in
            // focus order. The cast holds because init attaches this handler only to NButtons.
            if(((NButton) e.getComponent()).getValue() == null)
            {
                popup.getFocusManager().requestFocus(popup.getFocusManager().getPrevious(e.getComponent()), e);
            }
            else
            {
                // This targets the row above: value 10 gives 10 - 7 = 3, while value 3 gives -4,
                // which sends focus to the previous component instead.
                int i = Integer.parseInt(((NButton) e.getComponent()).getValue()) - NDatePopup.MAX_COLS;
                if(i >= 0) {
                    Component component = popup.getWidgetGroup(NDatePopup.DAYS_OF_MONTH)[i];
                    // If the target cell is not focus-traversable, the key is still consumed and
                    // focus stays where it is.
                    if(component.isFocusTraversable())
                    {
                        popup.getFocusManager().requestFocus(component, e);
                    }
                }
                else
                    popup.getFocusManager().requestFocus(popup.getFocusManager().getPrevious(e.getComponent()), e);
            }
        }
        if(e.getKeyCode() == KeyEvent.VK_DOWN)
        {
            e.consume();
            if(((NButton) e.getComponent()).getValue() == null)
            {
                popup.getFocusManager().requestFocus(popup.getFocusManager().getNext(e.getComponent()), e);
            }
            else
            {
                int i = Integer.parseInt(((NButton) e.getComponent()).getValue()) + NDatePopup.MAX_COLS;
                // This targets the row below: value 10 gives 17, which is inside the 42 cells,
                // while value 38 gives 45, which sends focus to the next component.
                if(i < NDatePopup.MAX_COLS * NDatePopup.MAX_ROWS)
                {
                    Component component = popup.getWidgetGroup(NDatePopup.DAYS_OF_MONTH)[i];
                    if(component.isFocusTraversable())
                    {
                        popup.getFocusManager().requestFocus(component, e);
                    }
                }
                else
                    popup.getFocusManager().requestFocus(popup.getFocusManager().getNext(e.getComponent()), e);
            }
        }
    }

}
