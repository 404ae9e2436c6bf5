package com.obnonor.client.bridges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.NWindow;
import com.obnonor.client.resource.ResourceContainer;
import com.obnonor.client.scriptobject.ScriptObjectManager;
import com.obnonor.client.scriptobject.ScrollBarScriptObject;
import com.obnonor.client.scriptobject.WindowScriptObject;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.CompositeComponentBridge;
import com.obnonor.client.xpathservice.XPathService;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * Pages from src/test/resources rendered by a ClientPanel (offline, clientOnly) through
 * ClientSessionImpl, the default tag map, the bridges and the default stylesheet.
 * Needs a display (xvfb-run).
 */
public class UiMarkupTest {
    private static final String PAGES = "classpath://com/obnonor/client/bridges/";

    /** Declared by events.xml as mco "rec". */
    public static class Recorder {
        public static final Vector calls = new Vector();
        public void hit(String what) { calls.addElement(what); }
    }

    /** A composite tag, mapped by test-tags.xml; its UI comes from LabelledFieldDefinition.xml. */
    public static class LabelledField extends CompositeComponentBridge {
        protected String getDefinitionFileName() { return PAGES + "LabelledFieldDefinition.xml"; }
    }

    private Frame _frame;
    private ClientSessionImpl _session;

    /** Hosts a ClientPanel in a Frame, as the applet and desktop clients do, on a class path page. */
    private void start(String page, String... params) throws Exception {
        Hashtable args = new Hashtable();
        args.put("server", "http://127.0.0.1:1/");
        args.put("offlineMode", "clientOnly");
        args.put("initialPage", PAGES + page);
        for (int i = 0; i < params.length; i += 2)
            args.put(params[i], params[i + 1]);
        ClientPanel panel = ClientPanel.instance(null, args);
        _frame = new Frame();
        _frame.setLayout(new BorderLayout());
        _frame.add(panel, BorderLayout.CENTER);
        _frame.setSize(900, 650);
        panel.init();
        _frame.setVisible(true);
        panel.start();
        _session = (ClientSessionImpl) panel.getClientSession();
    }

    @After
    public void close() {
        if (_frame != null)
            _frame.dispose();
    }

    private Element element(String id) {
        Document ui = _session.getDocumentRegistry().findDocument("nxml");
        return ui.getElementById(id);
    }

    /** Waits for the element's bridge and returns its component. */
    private Component peer(String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            Element e = element(id);
            AbstractTagImpl bridge = e == null ? null : _session.getUiContentHandler().getHandlerForElement(e);
            if (bridge != null && bridge.getPeer() instanceof Component) {
                EventQueue.invokeAndWait(new Runnable() { public void run() {} });
                return (Component) bridge.getPeer();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no component for " + id);
    }

    private void waitFor(String id, String attribute, String value) throws Exception {
        for (int i = 0; i < 200 && !value.equals(element(id).getAttribute(attribute)); i++)
            Thread.sleep(50);
        assertEquals(value, element(id).getAttribute(attribute));
    }

    private void click(String id) throws Exception {
        final NButton button = (NButton) peer(id);
        EventQueue.invokeAndWait(new Runnable() { public void run() { button.emulateClick(); } });
    }

    /** Each tag family of the default tag map gets its bridge and a shown component. */
    @Test
    public void familiesRender() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        String[] shown = {"root", "menus", "fileMenu", "tools", "toolBold", "split", "controls",
            "name", "secret", "kind", "date", "check", "radio", "slider", "notes", "ok", "rich",
            "list", "bar", "composite", "tabs", "table", "scroller", "win", "dlg"};
        for (int i = 0; i < shown.length; i++)
            assertTrue(shown[i], peer(shown[i]).isShowing());
        String[] built = {"context", "tree", "treeTable", "desk", "view", "drawing", "box", "chart", "s1", "msg", "tip"};
        for (int i = 0; i < built.length; i++)
            assertNotNull(built[i], peer(built[i]));
        click("fileMenu");
        assertTrue(peer("openItem").isShowing());
        ResourceContainer texts = (ResourceContainer) _session.getContainer("texts");
        assertEquals("Hello Ada", texts.getResource("greeting").format(new Object[] {"Ada"}));
    }

    /** A menu whose image source cannot be loaded is left without an image. */
    @Test
    public void menuImageThatCannotLoadLeavesNoImage() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        final NMenu menu = (NMenu) peer("fileMenu");
        final Element e = element("fileMenu");
        EventQueue.invokeAndWait(new Runnable() {
            public void run() { e.setAttribute("img", "classpath://com/obnonor/client/bridges/missing.gif"); }
        });
        assertEquals("classpath://com/obnonor/client/bridges/missing.gif", e.getAttribute("img"));
        assertNull(menu.getImage(NRichLabel.ICON_NORMAL));
    }

    /** A slider's thumb is served by a single button bridge. */
    @Test
    public void sliderThumbHasOneBridge() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        MouseListener[] listeners = ((NScrollbar) peer("slider")).getThumbButton().getMouseListeners();
        int bridges = 0;
        for (int i = 0; i < listeners.length; i++)
            if (listeners[i] instanceof ButtonBridge)
                bridges++;
        assertEquals(1, bridges);
    }

    /** A rich label gives its text back as markup, with the markup characters of the text escaped. */
    @Test
    public void richLabelEscapesItsText() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        final NRichLabel rich = (NRichLabel) peer("rich");
        final String[] text = new String[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() { rich.setText("<b>1 &lt; 2 &amp; 3</b>"); text[0] = rich.getText(); }
        });
        assertEquals("<b>1 &lt; 2 &amp; 3</b>", text[0]);
    }

    /** A button's onCommand runs an mco:// call on the page's object and a macro://. */
    @Test
    public void eventsReachTheirHandlers() throws Exception {
        start("events.xml");
        click("mcoButton");
        assertEquals("mco", Recorder.calls.lastElement());
        click("macroButton");
        waitFor("status", "text", "macro ran");
    }

    /** A classpath:// event's XUpdate reply changes the live UI; the XPath service finds it. */
    @Test
    public void xupdateChangesTheLiveUi() throws Exception {
        start("events.xml");
        click("pageButton");
        waitFor("status", "text", "reply applied");
        assertEquals("reply applied", ((NRichLabel) peer("status")).getText());
        assertTrue(peer("added").isShowing());
        XPathService xpath = (XPathService) _session.getSystemContainer().get("XPathService");
        Document ui = _session.getDocumentRegistry().findDocument("nxml");
        assertEquals("Added", xpath.evaluateAsString("//button[@id='added']/@text", ui));
        assertEquals(4, xpath.evaluate("//button", ui).size());
    }

    /** The default stylesheet and the page's stylesheet style the components. */
    @Test
    public void stylesheetsStyleComponents() throws Exception {
        start("styled.xml", "style-sheet-0", PAGES + "page-style.txt");
        assertEquals(new Color(0xd4d0c8), peer("plain").getBackground());
        assertEquals(Color.white, peer("field").getBackground());
        Component big = peer("big");
        assertEquals(new Color(0xffcc00), big.getBackground());
        assertEquals(20, big.getFont().getSize());
        assertEquals("Serif", Style.getFont("NoSuchFace, Serif", Font.PLAIN, 12).getFamily());
        Element cell = _session.getDocumentRegistry().findDocument("nxml").createElement("cell", "urn:test");
        assertEquals("#ff0000", _session.getApplicationContext().getStyleCache()
            .getNormalStyleSheetAttributeValueForElement(cell, null, "fgColor"));
    }

    /** A script's increment raises a scroll bar's value and decrement lowers it. */
    @Test
    public void scrollBarScriptStepsTheRightWay() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        final NScrollbar bar = (NScrollbar) peer("bar");
        final ScrollBarScriptObject script = (ScrollBarScriptObject) ScriptObjectManager.createScriptObject(bar);
        final int[] values = new int[2];
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            bar.setValue(50);
            script.increment();
            values[0] = bar.getValue();
            script.decrement();
            values[1] = bar.getValue();
        }});
        assertEquals(50 + bar.getUnitIncrement(), values[0]);
        assertEquals(50, values[1]);
    }

    /** A script sees a window whose close icon is hidden as not closable. */
    @Test
    public void windowWithoutCloseIconIsNotClosable() throws Exception {
        start("families.xml", "tag-map-file-0", PAGES + "test-tags.xml");
        final NWindow win = (NWindow) peer("win");
        final boolean[] closable = new boolean[1];
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            win.setClosable(false);
            closable[0] = ((WindowScriptObject) ScriptObjectManager.createScriptObject(win)).isClosable();
        }});
        assertFalse(closable[0]);
    }

    /** Starts events.xml and appends the markup to its empty panel "box". */
    private void appendToBox(final String xml) throws Exception {
        start("events.xml");
        peer("box");
        final Element box = element("box");
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            try {
                box.appendXml(xml);
            } catch (Exception e) { throw new RuntimeException(e); }
        }});
    }

    /** A grid cell after a two-row span in one column goes below the span, not over it. */
    @Test
    public void gridCellAfterRowSpanGoesBelowIt() throws Exception {
        appendToBox("<panel><gridLayout columns='1'/><button id='tall' text='Tall' rowSpan='2'/>"
            + "<button id='next' text='Next'/></panel>");
        Component tall = peer("tall"), next = peer("next");
        assertTrue(next.getY() >= tall.getY() + tall.getHeight());
    }

    /** A panel gradient whose last two stops fall on one pixel ends in the last stop's color, not black. */
    @Test
    public void gradientStopsOnOnePixelKeepTheirColor() throws Exception {
        appendToBox("<panel><linearGradient id='edge' x1='0%' x2='100%'><stop offset='0%' stop-color='red'/>"
            + "<stop offset='90%' stop-color='blue'/><stop offset='90%' stop-color='green'/></linearGradient>"
            + "<panel id='shade' bgColor='#edge'/></panel>");
        final Component shade = peer("shade");
        final BufferedImage image = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(new Runnable() { public void run() {
            shade.setSize(40, 10);
            shade.paint(image.getGraphics());
        }});
        assertEquals(Color.green.getRGB(), image.getRGB(38, 5));
    }
}
