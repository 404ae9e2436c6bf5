/*
 * Turns key presses and mouse presses into focus changes through a FocusHandler. For a key it asks
 * for the event's traversal target; for a click it asks for the focusable ancestor of the clicked
 * component. The result goes to changeFocus together with false and the event.
 */
package unnamed;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class FocusInputListener extends MouseAdapter implements KeyListener
{
    private FocusHandler router;

    FocusInputListener(FocusHandler router)
    {
        this.router = router;
    }

    public void keyPressed(KeyEvent e)
    {
        // Events another listener has consumed are left alone.
        if (e.isConsumed()) {
            return;
        }
        Component target = FocusHandler.traversalTargetOf(router, e);
        // A StyledContainer is replaced by its own focus target, and a null result leaves focus
        // where it is.
        if (target instanceof StyledContainer) {
            target = ((StyledContainer) target).getFocusTarget();
        }
        if (target != null) {
            router.changeFocus(target, false, e);
        }
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed()) {
            return;
        }
        Component target = FocusHandler.focusableAncestorOf(router, (Component) e.getSource());
        if (target instanceof StyledContainer) {
            target = ((StyledContainer) target).getFocusTarget();
        }
        if (target != null) {
            router.changeFocus(target, false, e);
        }
    }

}
