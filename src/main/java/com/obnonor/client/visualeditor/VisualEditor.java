package com.obnonor.client.visualeditor;

import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * VisualEditor defines an interface for visual editors. 
 * Visual Editors handle all the visuals of the in-place visual editor for NexaApplications, 
 * for example, outline and hilights for 'hover', selection outline and resize handles during edit, 
 * on-screen drag and drop, in-screen multiple selection, etc.
 * Visual Editors do not contain any of their own listeners. 
 * Visual editing events are detected by an overlay, which can then route the events to 
 * the appropriate visual editors for processing.
 */
public interface VisualEditor {

    /**
     * When this returns true, the caller is expected to let paintBackground draw that component's
     * background.
     */
    public boolean componentPaintsBackground (Component comp);

    public void paintBackground (Graphics g, Component comp);

    /**
     * Draws editor visuals such as hover outlines and resize handles over the components after
     * they have been painted.
     */
    public void paintOverlay (Graphics g);


    // ------------------------------------------------------------
    //   visual event processing
    // ------------------------------------------------------------

    public void processMouseEvent (MouseEvent evt);

    /**
     * Events arrive already routed by the overlay, since visual editors register no listeners of
     * their own.
     */
    public void processKeyEvent (KeyEvent evt);

    // ------------------------------------------------------------
    //   visual selection methods
    // ------------------------------------------------------------

    public void clearSelection ();

    /**
     * Redraws the current selection without changing which components are selected.
     */
    public void refreshSelection ();

    public void selectComponent (Element component);

    public void selectComponents (Vector components);
    
    /**
     * Selects the given child elements within the context of their parent element.
     */
    public void selectComponents (Element parentElement, Vector childElements);

    public Vector getSelectedComponents ();

    /**
     * The reference component is the one within a multiple selection that the other selected
     * components are measured against.
     */
    public Element getReferenceComponent ();

    public void setReferenceComponent (Element component);

    /**
     * Returns whether the newly created components were handled by the editor.
     */
    public boolean processCreatedComponents (Vector components);

    // ------------------------------------------------------------
    //   visual attribute processing
    // ------------------------------------------------------------

    public void refreshStyles (Element relatedElement);

    /**
     * Whether visual editing is on for components that set no explicit preference.
     */
    public boolean allowsVisualEditingDefault ();


}
