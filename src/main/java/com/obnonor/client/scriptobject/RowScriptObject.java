/*
 * Wraps one tree-table row for scripts. The read methods report the row's selection, expansion,
 * cell values and child rows, and wrap each value or child through ScriptObjectManager. The action
 * methods drive the real UI with synthetic input instead of changing state directly. Mouse actions
 * work out the pixel center of the row or cell, then send press, release and click events through
 * dispatchEvent, which runs each one on the UI update queue and waits for it. Key actions build
 * press, typed and release events and dispatch them straight to the session's ClientPanel.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.Vector;

public class RowScriptObject {
    /**
     * The wrapped row. Every method reads it or acts on it, so it must be non-null before any
     * call.
     */
    NRow _rowObject = null;

    RowScriptObject(NRow rowObject) {
        _rowObject = rowObject;
    }

    public boolean isSelected() {
        return (_rowObject.isSelected());
    }

    /**
     * Clicks the middle of the row's bounds rather than setting the selection, so the tree table's
     * own mouse handling does the selecting. For bounds x=0, y=40, width=200, height=20 the click
     * lands at (100, 50); integer division rounds halves down.
     */
    public void selectRow() {
        NTreeTable treeTable = getTreeTable();
        Rectangle rBounds = treeTable.getRowBounds(_rowObject);
        NPanel treeTableView = (NPanel)treeTable.getViewport().getView();
        int x = rBounds.x + (rBounds.width/2);
        int y = rBounds.y + (rBounds.height/2);
        fireClick(treeTableView, x, y);
    }

    public boolean isExpanded() {
        return _rowObject.isExpanded();
    }

    /**
     * Sets expansion on the row directly, without a synthetic click, unlike selection.
     */
    public void expand() {
        _rowObject.setExpanded(true);
    }

    public void collapse() {
        _rowObject.setExpanded(false);
    }

    public boolean hasObjects() {
        return _rowObject.getValueCount() > 0;
    }

    public int getObjectCount() {
        return _rowObject.getValueCount();
    }

    /**
     * Returns null when index is outside 0..count-1, when the stored value is null, or when
     * ScriptObjectManager has no wrapper for the value's type.
     */
    public Object getObjectAt(int index) {
        Object retObj = null;
        if ((index >= 0) && (index < _rowObject.getValueCount())) {
            Object valueObject = _rowObject.getValue(index);
            if (valueObject != null) {
                retObj = ScriptObjectManager.createScriptObject(valueObject);
            }
        }
        return retObj;
    }

    /**
     * Unlike getObjectAt, this skips neither null values nor values that have no wrapper.
     * createScriptObject yields null for them, so the vector keeps one entry per value and its
     * indexes match getObjectAt.
     */
    public Vector getObjects() {
        Vector retVector = new Vector();
        Object child = null;
        Object scriptObj = null;

        int valueCount = _rowObject.getValueCount();
        for (int i = 0; i < valueCount; i++) {
            child = _rowObject.getValue(i);
            scriptObj = ScriptObjectManager.createScriptObject(child);
            retVector.add(scriptObj);
        }
        return retVector;
    }

    public boolean hasChildren() {
        return _rowObject.getChildCount() > 0;
    }

    public int getChildCount() {
        return _rowObject.getChildCount();
    }

    /**
     * Same bounds check and null handling as getObjectAt, applied to child rows.
     */
    public Object getChildAt(int index) {
        Object retObj = null;
        if ((index >= 0) && (index < _rowObject.getChildCount())) {
            Object child = _rowObject.getChild(index);
            if (child != null) {
                retObj = ScriptObjectManager.createScriptObject(child);
            }
        }
        return retObj;
    }

    /**
     * Keeps one entry per child, with null wherever no wrapper applies, as getObjects does.
     */
    public Vector getChildren() {
        Vector retVector = new Vector();
        Object child = null;
        Object scriptObj = null;

        int childCount = _rowObject.getChildCount();
        for (int i = 0; i < childCount; i++) {
            child = _rowObject.getChild(i);
            scriptObj = ScriptObjectManager.createScriptObject(child);
            retVector.add(scriptObj);
        }

        return retVector;
    }

    public void selectObjectAt(int index) {
        clickCell(index);
    }

    public void doubleClickObjectAt(int index) {
        doubleClickCell(index);
    }

    /**
     * Opens the cell editor the way a user would: a single click in quick-edit mode, otherwise a
     * double click. It then types value and presses Enter. The click must come first so that the
     * typed keys reach an open editor.
     */
    public void editObjectAt(int index, String value) {

        boolean quickEdit = getTreeTable().isQuickEditMode();
        if (quickEdit)
            clickCell(index);
        else
            doubleClickCell(index);
            
        fireKeys(value);
        fireKey("Enter");
    }

    protected NRow getRow() {
        return _rowObject;
    }

    protected NTreeTable getTreeTable() {
        return _rowObject.getTreeTable();
    }

    /**
     * index picks the column through getColumn. The click goes to the viewport's view panel, and
     * the bounds from getCellBounds are used as coordinates in that view.
     */
    protected void clickCell(int index) {
        NTreeTable treeTable = getTreeTable();
        NColumn columnObject = treeTable.getColumn(index);
        Rectangle rBounds = treeTable.getCellBounds(_rowObject, columnObject);
        NPanel treeTableView = (NPanel)treeTable.getViewport().getView();
        int x = rBounds.x + (rBounds.width/2);
        int y = rBounds.y + (rBounds.height/2);
        fireClick(treeTableView, x, y);
    }

    /**
     * Targets the same point as clickCell but sends a double click.
     */
    protected void doubleClickCell(int index) {
        NTreeTable treeTable = getTreeTable();
        NColumn columnObject = treeTable.getColumn(index);
        Rectangle rBounds = treeTable.getCellBounds(_rowObject, columnObject);
        NPanel treeTableView = (NPanel)treeTable.getViewport().getView();
        int x = rBounds.x + (rBounds.width/2);
        int y = rBounds.y + (rBounds.height/2);
        fireDoubleClick(treeTableView, x, y);
    }

    /**
     * Sends the three events of one click, each with no modifiers and a click count of 1. Each
     * event is dispatched and waited on through the UI queue before the next one is built.
     */
    protected void fireClick(Component componentObject, int x, int y) {

        MouseEvent event = new MouseEvent(componentObject, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                                      0, x, y, 1, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
                                      0, x, y, 1, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                                      0, x, y, 1, false);
        dispatchEvent(componentObject, event);
    }

    /**
     * Sends two full press, release and click sequences at the same point. The second carries a
     * click count of 2, which listeners that test getClickCount see as a double click. Both
     * timestamps are read one after the other, so the two sequences fall at almost the same
     * moment.
     */
    protected void fireDoubleClick(Component componentObject, int x, int y) {

        long time1 = System.currentTimeMillis();
        long time2 = System.currentTimeMillis();

        MouseEvent event = new MouseEvent(componentObject, MouseEvent.MOUSE_PRESSED, time1, 0, x, y, 1, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_RELEASED, time1, 0, x, y, 1, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_CLICKED, time1, 0, x, y, 1, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_PRESSED, time2, 0, x, y, 2, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_RELEASED, time2, 0, x, y, 2, false);
        dispatchEvent(componentObject, event);

        event = new MouseEvent(componentObject, MouseEvent.MOUSE_CLICKED, time2, 0, x, y, 2, false);
        dispatchEvent(componentObject, event);
    }

    /**
     * Parses a description such as "Enter" into modifiers and a key code through KeyEventHelper.
     * It uses the key code as the typed character and sends one key press to the session's
     * ClientPanel rather than to the tree table.
     */
    protected void fireKey(String keyDescription) {
        ClientSessionImpl clientSession = (ClientSessionImpl)getTreeTable().getApplicationContext().getSession();
        ClientPanel cp = clientSession.getClientPanel();

        int mods = KeyEventHelper.getModsFromDescription(keyDescription);
        int   keyCode = KeyEventHelper.getKeyCodeFromDescription(keyDescription);
        char  keyChar = (char)keyCode;

        fireKeyPress(cp, mods, keyCode, keyChar);
    }


    /**
     * Types each character of keysToSend in order with no modifiers, mapping each one to a key
     * code through KeyEventHelper. An empty string sends nothing.
     */
    protected void fireKeys(String keysToSend) {
        ClientSessionImpl clientSession = (ClientSessionImpl)getTreeTable().getApplicationContext().getSession();
        ClientPanel cp = clientSession.getClientPanel();

        char  keyChar = (char)0;
        char[] keys = keysToSend.toCharArray();
        for (int i = 0; i < keys.length; i++) {
            keyChar = keys[i];
            int keyCode = KeyEventHelper.descToKeyCode(String.valueOf(keyChar));
            fireKeyPress(cp, 0, keyCode, keyChar);
        }
    }

    /**
     * KEY_TYPED gets key code 0 because AWT's KeyEvent constructor rejects typed events whose key
     * code is not VK_UNDEFINED.
     */
    protected void fireKeyPress(Component componentObj, int mods, int keyCode, char keyChar) {
        fireKeyEvent(componentObj, KeyEvent.KEY_PRESSED, mods, keyCode, keyChar);
        fireKeyEvent(componentObj, KeyEvent.KEY_TYPED, mods, 0, keyChar);
        fireKeyEvent(componentObj, KeyEvent.KEY_RELEASED, mods, keyCode, keyChar);
    }

    /**
     * Dispatches synchronously on the calling thread, not through the UI update queue that the
     * mouse events use.
     */
    protected void fireKeyEvent(Component componentObject, int eventId, int mods, int keyCode, char keyChar) {
        KeyEvent keyEvent = new KeyEvent(componentObject, eventId, System.currentTimeMillis(), mods, keyCode, keyChar);
        componentObject.dispatchEvent(keyEvent);
    }

    /**
     * Class objects for the reflective lookup in dispatchEvent, filled on first use and then
     * reused.
     */
    static Class componentClass;
    static Class inputEventClass;

    // Runs doEventDispatch on the UI update queue and waits for it to finish.
    protected void dispatchEvent(Component componentObject, InputEvent event) {
        try {
            // Looks up doEventDispatch by reflection so that the queue can invoke it on this
            // object. Any exception here or in the queue call is caught and dropped, so the caller
            // gets no signal when an event is not dispatched.
            Method m = getClass().getMethod("doEventDispatch", new Class[]{(componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass), 
                                                                           (inputEventClass == null ? (inputEventClass = classForName("java.awt.event.InputEvent")) : inputEventClass)});
            getTreeTable().getApplicationContext().getUiUpdateQueue().invokeAndWait(this, m, new Object[] {componentObject, event});
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Public because Class.getMethod finds only public methods; this is the target that the UI
     * queue invokes.
     */
    public void doEventDispatch(Component componentObject, InputEvent event) { componentObject.dispatchEvent(event); }

    /**
     * Turns a missing class into NoClassDefFoundError, which is unchecked, so it can be called
     * inside the caching expressions without a try block.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

}
