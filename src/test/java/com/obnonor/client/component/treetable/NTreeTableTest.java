/*
 * Starts the desktop PermissionedClient offline on a tree page with a temporary working directory
 * and gets the peers of the tree and its rows a, b, b1 and c. While b is collapsed, the test
 * checks that c starts right where b ends and that selecting the range from a to c leaves b1
 * unselected. After b is expanded, it checks that b1 sits between b and c and that selecting the
 * range backward, from c to a, now includes b1.
 */
package com.obnonor.client.component.treetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.desktop.PermissionedClient;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * A tree rendered from a page by the desktop client (offline): rows below a collapsed row sit
 * right after it and a row range selects only showing rows, in either direction. Needs a display.
 */
public class NTreeTableTest {
    private Frame _frame;
    private ClientSessionImpl _session;

    @After
    public void close() {
        if (_frame != null)
            _frame.dispose();
    }

    /**
     * Any non-null peer is accepted here, not only a Component, because rows are NRow objects.
     * Polls about 10 seconds before failing.
     */
    private Object peer(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            Element e = _session.getDocumentRegistry().findDocument("nxml").getElementById(id);
            AbstractTagImpl bridge = e == null ? null : _session.getUiContentHandler().getHandlerForElement(e);
            if (bridge != null && bridge.getPeer() != null)
                return bridge.getPeer();
            Thread.sleep(50);
        }
        throw new AssertionError("no peer for " + id);
    }

    @Test
    public void collapsedRowsTakeNoRoomAndAreNotSelected() throws Exception {
        // The arguments are given as command-line flags, and -workdir points to a new temporary
        // directory so that earlier runs leave nothing behind.
        String[] args = {"-initialPage", "classpath://com/obnonor/client/component/treetable/tree.xml",
                         "-offlineMode", "clientOnly", "-workdir", Files.createTempDirectory("tree").toString()};
        _frame = new Frame();
        _frame.setLayout(new BorderLayout());
        PermissionedClient client = new PermissionedClient(args, _frame);
        _frame.setVisible(true);
        _session = (ClientSessionImpl) client.getClientPanel().getClientSession();

        final NTreeTable table = (NTreeTable) peer("tree");
        final NRow a = (NRow) peer("a"), b = (NRow) peer("b"), b1 = (NRow) peer("b1"), c = (NRow) peer("c");
        final Rectangle[] bounds = new Rectangle[4];
        // the page may still be settling on the event thread: repeat until the range holds or time runs out
        for (int i = 0; i < 40 && !(a.isSelected() && b.isSelected() && c.isSelected()); i++) {
            Thread.sleep(50);
            EventQueue.invokeAndWait(new Runnable() { public void run() {
                bounds[0] = table.getRowBounds(b);
                bounds[1] = table.getRowBounds(c);
                table.selectRowRange(a, c);
            }});
        }
        // c starting exactly at b's bottom edge shows that b's collapsed child takes no vertical
        // space.
        assertEquals(bounds[0].y + bounds[0].height, bounds[1].y);
        assertTrue(a.isSelected() && b.isSelected() && c.isSelected());
        assertFalse(b1.isSelected());

        // Expanding b, measuring the rows and selecting in reverse all run in one event-thread
        // task, so the bounds match the expanded state.
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            b.setExpanded(true);
            bounds[2] = table.getRowBounds(b1);
            bounds[3] = table.getRowBounds(c);
            table.selectRowRange(c, a);
        }});
        // Once b is expanded, b1 follows b directly and c follows b1, each starting at the
        // previous row's bottom edge.
        assertEquals(bounds[0].y + bounds[0].height, bounds[2].y);
        assertEquals(bounds[2].y + bounds[2].height, bounds[3].y);
        assertTrue(a.isSelected() && b.isSelected() && b1.isSelected() && c.isSelected());
    }
}
