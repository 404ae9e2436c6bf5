/*
 * Starts a ClientPanel offline with the accessibility plug-in and a small page, and waits for four
 * of its elements to be shown. It then reads roles, names, the child count and a parent from their
 * AccessibleContext objects. All of these values are read inside one invokeAndWait on the event
 * thread and compared afterwards on the test thread.
 */
package com.obnonor.client.component.accessible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.PermissionedClientTest;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.Hashtable;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;

import org.junit.After;
import org.junit.Test;

/**
 * A client with the accessibility plug-in shows a small xal page; its components answer with
 * the contexts of component/accessible (role, name). Needs a display (xvfb-run).
 */
public class AccessibilityPluginTest {
    /**
     * Kept so that close can dispose the window; it stays null if the test failed before building
     * it.
     */
    private Frame _frame;

    @After
    public void close() {
        if (_frame != null)
            _frame.dispose();
    }

    @Test
    public void componentsGiveAccessibleContexts() throws Exception {
        Hashtable args = new Hashtable();
        args.put("server", "http://127.0.0.1:1/");
        args.put("offlineMode", "clientOnly");
        args.put("initialPage", "classpath://com/obnonor/client/component/accessible/accessible.xml");
        // Loads the plug-in for this session; without it the components would not be expected to
        // return these contexts.
        args.put("plugin-key-0", "com/obnonor/plugin/accessibility");
        ClientPanel panel = ClientPanel.instance(null, args);
        _frame = new Frame();
        _frame.setLayout(new BorderLayout());
        _frame.add(panel, BorderLayout.CENTER);
        _frame.setSize(400, 300);
        panel.init();
        _frame.setVisible(true);
        panel.start();
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();

        // shown's result is cast to Accessible, so every component waited for here must implement
        // that interface.
        final Accessible form = (Accessible) PermissionedClientTest.shown(session, "form");
        final Accessible ok = (Accessible) PermissionedClientTest.shown(session, "ok");
        final Accessible gift = (Accessible) PermissionedClientTest.shown(session, "gift");
        final Accessible name = (Accessible) PermissionedClientTest.shown(session, "name");
        assertNotNull(name);
        // The eight slots carry values out of the runnable, because a local variable assigned
        // inside the anonymous class would have to be final.
        final Object[] got = new Object[8];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                AccessibleContext c = form.getAccessibleContext();
                got[0] = c.getAccessibleRole();
                got[1] = c.getAccessibleName();
                got[2] = Integer.valueOf(c.getAccessibleChildrenCount());
                got[3] = ok.getAccessibleContext().getAccessibleRole();
                got[4] = ok.getAccessibleContext().getAccessibleName();
                got[5] = gift.getAccessibleContext().getAccessibleRole();
                got[6] = name.getAccessibleContext().getAccessibleRole();
                got[7] = ok.getAccessibleContext().getAccessibleParent();
            }
        });
        assertEquals(AccessibleRole.PANEL, got[0]);
        assertEquals("Order form", got[1]);
        // The form must report exactly three accessible children.
        assertEquals(Integer.valueOf(3), got[2]);
        assertEquals(AccessibleRole.PUSH_BUTTON, got[3]);
        assertEquals("OK", got[4]);
        assertEquals(AccessibleRole.CHECK_BOX, got[5]);
        assertEquals(AccessibleRole.TEXT, got[6]);
        // The button's accessible parent must be the form component itself, compared with equals.
        assertEquals(form, got[7]);
    }
}
