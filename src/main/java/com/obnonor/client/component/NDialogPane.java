package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.stylesheet.Style;

import java.awt.Insets;

/**
 * This is the root pane for all NDialog windows.  It contains the glass pane
 * and an NLayeredPane that also holds the drag and drop outlines.
 */
public class NDialogPane extends NPanel {

    protected NLayeredPane _layeredPane;
    protected NPanel _glassPane;
    protected NDragOutline _dragOutline;
    protected NDragOutline _dropOutline;

    public boolean isDragRoot() {
        return true; // all NDialogPanes are drag roots
    }

    /**
     * The focus root for the dialog.
     */
    protected boolean _isFocusRoot = false;

    @Override
    public boolean capturesFocus() {
        return _isFocusRoot;
    }

    public NDialogPane(ApplicationContext context) {
        super(context);
        createContent();
    }

    protected void createContent() {

        // create glass pane
        _glassPane = new NPanel(getApplicationContext());
        // The glass pane is added before the layered pane, so it has the lower child index and AWT
        // treats it as the topmost child for painting and hit testing.
        add(_glassPane);
        _glassPane.setBackgroundPattern(Style.TRANSPARENT_COLOR);
        _glassPane.setVisible(false);

        // create the layered pane
        _layeredPane = new NLayeredPane(getApplicationContext());
        // The layered pane ignores events so that input passes through it to the dialog's
        // components.
        _layeredPane.setIgnoreEvents(true);
        _layeredPane.setBackgroundPattern(Style.TRANSPARENT_COLOR);
        add(_layeredPane);

        setFocusable(true);
    }

    /**
     * Both panes fill the area inside the insets. For a 200x100 pane with insets of 5 all round,
     * each gets bounds (5, 5, 190, 90).
     */
    @Override
    public void doLayout() {

        Insets i = getInsets();

        // layout layered pane
        _layeredPane.setBounds(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);

        // set glass pane bounds
        _glassPane.setBounds(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
    }

    /**
     * @return This root pane's NLayered pane.
     */
    public NLayeredPane getLayeredPane() {
        return _layeredPane;
    }

    /**
     * @return The glass pane.
     */
    public NPanel getGlassPane() {
        return _glassPane;
    }

    /**
     * Sets the drag outline component for use in showing the drag outline.
     * @param outline the drag outline component
     */
    void setDragOutline(NDragOutline outline) {
        // Any earlier outline is removed first, so the layered pane holds at most one drag outline
        // at a time. Passing null just clears it.
        if (_dragOutline != null) getLayeredPane().remove(_dragOutline);
        if (outline != null)
            getLayeredPane().setLayer(outline, 400);

        _dragOutline = outline;
    }

    /**
     * Sets the drop outline component for use in showing the drop outline.
     * @param outline the drop outline component
     */
    void setDropOutline(NDragOutline outline) {
        // Same rule as setDragOutline: the earlier drop outline is removed before the new one is
        // stored.
        if (_dropOutline != null) getLayeredPane().remove(_dropOutline);
        if (outline != null)
            getLayeredPane().setLayer(outline, 400);

        _dropOutline = outline;
    }

    /**
     * @return The drag outline
     */
    NDragOutline getDragOutline() {
        return _dragOutline;
    }

    /**
     * @return The drop outline
     */
    NDragOutline getDropOutline() {
        return _dropOutline;
    }
}
