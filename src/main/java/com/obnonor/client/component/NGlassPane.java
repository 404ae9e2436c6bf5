/*
 * Routes input to the session's visual editor whenever one exists. Mouse and mouse-motion events
 * always go to it, but key events only when isUnderGlassPane() is true. Each routed event is
 * consumed and skips NPanel's handling; with no editor, events take the normal superclass path.
 * When both dimensions of a resize are positive, the editor is asked to refresh its selection.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.visualeditor.VisualEditor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class NGlassPane extends NPanel {
 
    
/**
 * Constructor. 
 * @param applicationContext ApplicationContext.
 */ 
public NGlassPane(ApplicationContext applicationContext)
{
    super(applicationContext);
}

//----------------------------------------------------------------------
// EVENTS
//----------------------------------------------------------------------

protected void processMouseEvent(MouseEvent me)
{
    // The editor is fetched on every event, so routing starts or stops as soon as the display
    // service gains or drops one.
    VisualEditor ve = getApplicationContext().getSession().
                getDisplayService().getVisualEditor();
    
    if (ve != null)
    {
        ve.processMouseEvent(me);

        me.consume();

        return;
    }

    super.processMouseEvent(me);
}

protected void processMouseMotionEvent(MouseEvent me) 
{
    VisualEditor ve = getApplicationContext().getSession().
            getDisplayService().getVisualEditor();

    if (ve != null)
    {
        // Motion events go to the same processMouseEvent method the editor uses for clicks.
        ve.processMouseEvent(me);

        me.consume();

        return;
    }

    super.processMouseMotionEvent(me);
}

protected void processKeyEvent(KeyEvent ke)
{
    VisualEditor ve = getApplicationContext().getSession().
            getDisplayService().getVisualEditor();

    if (ve != null && isUnderGlassPane())
    {
        ve.processKeyEvent(ke);

        ke.consume();

        return;
    }

    super.processKeyEvent(ke);
}

protected void sizeChanged(int width, int height)
{
    // Returns early when a dimension is zero or below, so the selection is refreshed only for
    // real sizes.
    if (width <= 0 || height <= 0)
        return;

    VisualEditor ve = getApplicationContext().getSession().
            getDisplayService().getVisualEditor();

    // This also needs isUnderGlassPane, and NPanel's sizeChanged is not called here.
    if (ve != null && isUnderGlassPane())
    {
        ve.refreshSelection();
    }
}

}
