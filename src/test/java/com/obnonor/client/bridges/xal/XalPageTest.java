/*
 * Renders the example page examples/xal.xml offline in a ClientPanel. Each test polls the UI
 * document until an element's bridge has a component and then flushes the event queue, because
 * rendering finishes on the AWT event thread after start returns. One test checks the bridge class
 * and visibility for each kind of element and that a button's macro updates the model and then the
 * label. The other sends a synthetic mouse press into a grid table and checks which cell ends up
 * selected.
 */
package com.obnonor.client.bridges.xal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NGridTable;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

/**
 * A page in the xal namespace rendered offline by a ClientPanel through the default tag map's xal
 * sections and the bridges in com.obnonor.client.bridges.xal. Needs a display (xvfb-run).
 */
public class XalPageTest {
    /**
     * Kept so that close can dispose the window; it stays null if open never ran.
     */
    private Frame _frame;
    private ClientSessionImpl _session;

    @After
    public void close() {
        if (_frame != null)
            _frame.dispose();
    }

    /**
     * Polls at most 200 times with 50 ms between tries, so about 10 seconds, then throws an
     * AssertionError naming the id. An element with no bridge yet, or a bridge whose peer is not a
     * Component, counts as not ready.
     */
    private AbstractTagImpl bridge(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            Element e = _session.getDocumentRegistry().findDocument("nxml").getElementById(id);
            AbstractTagImpl b = e == null ? null : _session.getUiContentHandler().getHandlerForElement(e);
            if (b != null && b.getPeer() instanceof Component) {
                // An empty invokeAndWait returns only after every event queued before it has run,
                // so pending layout and show work is finished before the bridge is returned.
                EventQueue.invokeAndWait(new Runnable() { public void run() {} });
                return b;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no component for " + id);
    }

    /**
     * init comes before the frame is shown and start after it, which is the same order used to
     * host the panel in the other client tests.
     */
    private void open(String page) {
        Hashtable args = new Hashtable();
        args.put("server", "http://127.0.0.1:1/");
        args.put("offlineMode", "clientOnly");
        args.put("initialPage", page);
        ClientPanel panel = ClientPanel.instance(null, args);
        _frame = new Frame();
        _frame.setLayout(new BorderLayout());
        _frame.add(panel, BorderLayout.CENTER);
        _frame.setSize(800, 500);
        panel.init();
        _frame.setVisible(true);
        panel.start();
        _session = (ClientSessionImpl) panel.getClientSession();
    }

    /** Panes, controls, menus and a table get their xal bridges; a button runs its macro. */
    @Test
    public void xalPageRendersAndFiresEvent() throws Exception {
        open("classpath://examples/xal.xml");

        // Each pair is an element id and its bridge class name relative to
        // com.obnonor.client.bridges.xal, so "layoutpane.BorderPaneBridge" names a class in the
        // layoutpane subpackage.
        Object[][] expected = {
            {"main", "layoutpane.BorderPaneBridge"}, {"form", "layoutpane.GridPaneBridge"},
            {"foot", "layoutpane.HorizontalFlowPaneBridge"}, {"menus", "MenuBarBridge"},
            {"fileMenu", "MenuBridge"}, {"name", "TextFieldBridge"}, {"check", "ToggleButtonBridge"},
            {"save", "ButtonBridge"}, {"status", "LabelBridge"}, {"split", "HorizontalSplitPaneBridge"},
            {"grid", "TableBridge"}};
        for (int i = 0; i < expected.length; i++) {
            AbstractTagImpl b = bridge((String) expected[i][0]);
            assertEquals("com.obnonor.client.bridges.xal." + expected[i][1], b.getClass().getName());
            assertTrue((String) expected[i][0], ((Component) b.getPeer()).isShowing());
        }
        // This only waits for the menu item to get a component; it throws if none appears within
        // the polling limit.
        bridge("saveItem");
        assertEquals(2, ((NTreeTable) bridge("grid").getPeer()).getRootRowData().getChildCount());

        final NButton save = (NButton) bridge("save").getPeer();
        EventQueue.invokeAndWait(new Runnable() { public void run() { save.emulateClick(); } });
        Element status = _session.getDocumentRegistry().findDocument("nxml").getElementById("status");
        // The macro updates the model attribute asynchronously, so this polls for up to about 10
        // seconds before the assertion.
        for (int i = 0; i < 200 && !"Saved".equals(status.getAttribute("text")); i++)
            Thread.sleep(50);
        assertEquals("Saved", status.getAttribute("text"));
        // Flushing the event queue lets the attribute change reach the label component before its
        // text is read.
        EventQueue.invokeAndWait(new Runnable() { public void run() {} });
        assertEquals("Saved", ((NRichLabel) bridge("status").getPeer()).getText());
    }

    /** A gridTable gets a grid table; a press in the second column of a spanning cell selects that cell. */
    @Test
    public void gridTableSelectsTheSpanningCell() throws Exception {
        open("classpath://examples/xal.xml");
        AbstractTagImpl b = bridge("gt");
        assertEquals(GridTableBridge.class, b.getClass());
        final NGridTable table = (NGridTable) b.getPeer();
        // Rows may arrive after the table component exists, so this waits until at least two are
        // present.
        for (int i = 0; i < 200 && table.getRootRowData().getChildCount() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, table.getColumnCount());
        final NRow r1 = table.getRootRowData().getChild(0);
        final NColumn c1 = table.getColumn(0), c2 = table.getColumn(1);
        // The spanning cell is identified by its first column, so a selection is expected at (r1,
        // c1) even though the press lands in c2.
        final NTreeTable.CellLocation spanning = new NTreeTable.CellLocation(r1, c1);
        // The press is repeated up to 40 times, 5 pixels inside the bounds of (r1, c2), and stops
        // once the spanning cell reports it is selected. Bounds are recomputed on every try in
        // case layout is still changing.
        for (int i = 0; i < 40 && !table.isCellSelected(spanning); i++) {
            Thread.sleep(50);
            EventQueue.invokeAndWait(new Runnable() { public void run() {
                Rectangle cell = table.getCellBounds(r1, c2);
                table.getGridTableView().dispatchEvent(new MouseEvent(table.getGridTableView(),
                    MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
            }});
        }
        assertTrue(table.isCellSelected(spanning));
        // Exactly one value object must be selected, so the press must not also select a second
        // cell for c2.
        assertEquals(1, table.getSelectedValueObjects().size());
    }
}
