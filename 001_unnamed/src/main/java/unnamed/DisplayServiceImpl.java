package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ad;
import com.obnonor.client.bridges.CellHandler;
import com.obnonor.client.component.NResponseDialog;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class DisplayServiceImpl implements DisplayService, ScreenService,
                                                     ListenerService {
  private ClientSessionImpl session;
  private int pushCount = 0;
  private boolean flag = false;
  private boolean preferJavascript = true;
  private boolean modalAlertResizable = true;
  private VisualEditor visualEditor = null;

  private static Object desktop = null;
  private static Method browseMethod = null;
  private static Class uriClass = null;
  private static Constructor uriConstructor = null;

  private static Log log = LogFactory.getLog("openBrowser");

  static {
    try {
      Class desktopClass = Class.forName("java.awt.Desktop");
      Method isDesktopSupportedMethod = desktopClass.getDeclaredMethod(
          "isDesktopSupported", null);
      // The Desktop API is only used where the running JRE supports it.
      if(isDesktopSupportedMethod != null
          && ((Boolean)isDesktopSupportedMethod.invoke(desktopClass, null))
              .booleanValue()) {
        uriClass = Class.forName("java.net.URI");
        // The String class is looked up once and cached in classString. Later uses reuse it.
        Class[] args = new Class[]{ DisplayServiceImpl.classString != null ? DisplayServiceImpl.classString
            : (classString = loadClass("java.lang.String")) };
        uriConstructor = uriClass.getConstructor(args);
        Class[] browseArgs = new Class[]{uriClass};
        
        // Fall through to exceptions will get any failures.
        desktop = desktopClass.getDeclaredMethod("getDesktop", null)
                              .invoke(desktopClass, null);
        browseMethod = desktopClass.getDeclaredMethod("browse", browseArgs);
      }
    } catch (ClassNotFoundException e) {
      log.log((short) 3, e);
    } catch (SecurityException e) {
      log.log((short) 3, e);
    } catch (NoSuchMethodException e) {
      log.log((short) 3, e);
    } catch (IllegalArgumentException e) {
      log.log((short) 3, e);
    } catch (IllegalAccessException e) {
      log.log((short) 3, e);
    } catch (InvocationTargetException e) {
      log.log((short) 3, e);
    }
  }
  
  /**
   * Returns true only when the Desktop browse call completes without an exception. If the static
   * block left browseMethod null, or the call fails here, it returns false so that the caller
   * falls back to an OS command.
   */
  private static boolean openDesktopBrowser(URL url) {
    if (browseMethod != null) {
      try {
        Object[] args = new Object[] {url.toExternalForm()};
        Object newJavaNetUri = uriConstructor.newInstance(args);
        Object[] browseArgs = new Object[]{newJavaNetUri};
        browseMethod.invoke(desktop, browseArgs);
        System.out.println("Invoked Desktop browse method");
        return true;
      } catch (IllegalAccessException e) {
        log.log((short) 1, e);
      } catch (IllegalArgumentException e) {
        log.log((short) 1, e);
      } catch (InvocationTargetException e) {
        log.log((short) 1, e);
      } catch (InstantiationException e) {
        log.log((short) 1, e);
      }
    } else {
      log.log((short) 1, "Could not use desktop");
    }
    return false;
  }

  public DisplayServiceImpl(ClientSessionImpl session, boolean preferJavascript) {
    this.preferJavascript = preferJavascript;
    this.session = session;
  }

  public void showStatus(String msg) {
    session.fW().showStatus(msg);
  }

  public Image captureElement(Element ele, boolean fullsize) {
    AbstractTagImpl bc = session.getUiContentHandler().getHandlerForElement(ele);
    if (!(bc instanceof AwtComponentBridge)) {
      return null;
    }

    Component comp = ((AwtComponentBridge) bc).getUiComponent();
    Image img = null;

    try {
      Dimension size = comp.getSize();
      // For a full-size capture, the component is temporarily resized to its full or preferred
      // size so the image covers all of its content. The original size is restored after painting.
      if (fullsize) {
        Dimension fullSize = comp.getPreferredSize();
        if (comp instanceof SizedComponent) {
          fullSize = ((SizedComponent) comp).getFullSize();
        }
        comp.setSize(fullSize.width, fullSize.height);
        session.SU().YW().HI(comp);
      }

      Dimension paintSize = comp.getSize();
      img = comp.createImage(paintSize.width, paintSize.height);
      comp.paint(img.getGraphics());

      if (fullsize) {
        comp.setSize(size);
        // The same call follows each resize so the component is handled again at its restored
        // size.
        session.SU().YW().HI(comp);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return img;
  }

  public Point getLocationFromTop(Element ele) {
    AbstractTagImpl bc = session.getUiContentHandler().getHandlerForElement(ele);
    Point pt = null;

    if (bc instanceof AwtComponentBridge) {
      pt = ((AwtComponentBridge) bc).getUiComponent().getLocationOnScreen();
    } else if (bc instanceof AbstractTagImpl) {
      AbstractTagImpl abc = (AbstractTagImpl) bc;
      Object peer = abc.getPeer();

      if (peer instanceof ka) {
        pt = ((ka) peer).getTable().getRowLocation((ka) peer);
      } else if (peer instanceof ba) {
        pt = ((ba) peer).getColumn().getCellLocation((ba) peer);
      } else if (abc instanceof CellHandler) {
        pt = ((CellHandler) abc).getLocationOnScreen();
      }
    }

    // Returns (0,0) when no location could be found. In that case the root offset is not
    // subtracted.
    if (pt == null) {
      return new Point(0, 0);
    }

    Element root = session.getDocumentRegistry().findDocument("ui").getRootElement();
    bc = session.getUiContentHandler().getHandlerForElement(root);

    // return point with respect to top level ui root.
    Point topLevelPt = ((ad) bc).ji().getLocationOnScreen();
    // Converts screen coordinates to coordinates relative to the top-level ui root. For example,
    // an element at screen (300,200) with the root at (100,50) gives (200,150). This assumes the
    // "ui" document's root handler is the type cast above.
    pt.x -= topLevelPt.x;
    pt.y -= topLevelPt.y;

    return pt;
  }

  public Rectangle getBounds(Element ele) {
    AbstractTagImpl bc = session.getUiContentHandler().getHandlerForElement(ele);
    Rectangle r = null;

    if (bc instanceof AwtComponentBridge) {
      r = ((AwtComponentBridge) bc).getUiComponent().getBounds();
    } else if (bc instanceof AbstractTagImpl) {
      AbstractTagImpl abc = (AbstractTagImpl) bc;
      Object peer = abc.getPeer();

      if (peer instanceof ka) {
        r = ((ka) peer).getTable().getRowBounds((ka) peer);
      } else if (peer instanceof ba) {
        r = ((ba) peer).getColumn().getCellBounds((ba) peer);
      } else if (abc instanceof CellHandler) {
        r = ((CellHandler) abc).getCellBounds();
      }
    }

    // An unknown element, or one without bounds, yields an empty rectangle rather than null.
    if (r == null) {
      r = new Rectangle(0, 0, 0, 0);
    }

    return r;
  }

  public void freezeUiUpdates(boolean f) {
    session.SU().YW().LI(f);
  }

  public int getUiUpdateFreezeCount() {
    return session.SU().YW().BI();
  }

  public void addKeyListener(KeyListener keyListener) {
    session.SU().UW().zs(keyListener);
  }

  public void removeKeyListener(KeyListener keyListener) {
    session.SU().UW().Ps(keyListener);
  }

  public void addMouseListener(MouseListener mouseListener) {
    session.SU().UW().Ds(mouseListener);
  }

  public void removeMouseListener(MouseListener mouseListener) {
    session.SU().UW().As(mouseListener);
  }

  public void addMouseMotionListener(MouseMotionListener mouseMotionListener) {
    session.SU().UW().Ns(mouseMotionListener);
  }

  public void removeMouseMotionListener(MouseMotionListener mouseMotionListener) {
    session.SU().UW().Vs(mouseMotionListener);
  }

  public int getVisualRowIndex(Element element) {
    ka table = (ka)session.getUiContentHandler().convertElementToPeer(
        element,
        classTablePeer != null ? classTablePeer : (classTablePeer = ka.class));
    if (table == null)
      return -1;

    ka currentTable = table;
    // The row and every ancestor must be visible. If any of them is hidden, the row has no visual
    // index and the method returns -1.
    while (currentTable != null) {
      if (!currentTable.isVisible())
        return -1;

      currentTable = currentTable.getParent();
    }

    int variableRowIndex = table.getIndex();

    ka parentTable = table.getParent();
    if (parentTable != null) {
      // Counts down over the earlier siblings and subtracts one for each hidden one, so the result
      // is the row's position among visible rows only. For example, index 4 with siblings 1 and 3
      // hidden gives 2.
      for (int i = variableRowIndex - 1; i >= 0; i--) {
        if (!parentTable.getChild(i).isVisible())
          variableRowIndex--;
      }
    }

    return variableRowIndex;
  }

  public int getVisualColumnIndex(Element element) {
    ba cell = (ba)session.getUiContentHandler().convertElementToPeer(
        element,
        classCellPeer != null ? classCellPeer : (classCellPeer = ba.class));
    if (cell == null)
      return -1;

    ColumnPeer column = cell.getColumn();
    if(column == null)
      return -1;

    return column.getVisualColumnIndex(cell);
  }

  /**
   * Shows an alert pop-up, using the default font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param optionType      Type of dialog buttons.
   * @param buttonLabels    The buttons that will be shown in the pop-up will be
   *                        created with these labels.
   * @param buttonResponses What will be returned when the buttonLabels[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalAlert(String title, String message, int optionType,
                           String[] buttonLabels, Object[] buttonResponses) {
    return showAlert(title, message, optionType, buttonLabels, buttonResponses,
        false, modalAlertResizable, null);
  }

  /**
   * Shows an alert pop-up, using a developer supplied font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param theme           The font to use.
   * @param optionType      Type of dialog buttons.
   * @param buttonLabels    The buttons that will be shown in the pop-up will be
   *                        created with these labels.
   * @param buttonResponses What will be returned when the buttonLabels[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalAlert(String title, String message, Font theme,
                           int optionType, String[] buttonLabels,
                           Object[] buttonResponses) {
    return showAlertWithFont(title, message, theme, optionType, buttonLabels,
        buttonResponses, false, modalAlertResizable, null);
  }
  
  /**
   * Shows an alert pop-up, with arbitrary response buttons, using the
   * default font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param optionType      Type of response buttons.
   * @param buttons         UI elements to use as buttons in the alert.
   * @param buttonResponses What will be returned when the buttons[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalCustomButtonAlert(String title, String message,
      int optionType, Element[] buttons, Object[] buttonResponses) {
    return showAlert(title, message, optionType, buttons, buttonResponses,
        false, modalAlertResizable, null);
  }
  
  /**
   * Shows an alert pop-up, with arbitrary response buttons, using a developer
   * supplied font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param theme           The font to use.
   * @param optionType      Type of response buttons.
   * @param buttons         UI elements to use as buttons in the alert.
   * @param buttonResponses What will be returned when the buttons[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalCustomButtonAlert(String title, String message, Font theme,
      int optionType, Element[] buttons, Object[] buttonResponses) {
    return showAlertWithFont(title, message, theme, optionType, buttons, 
        buttonResponses, false, modalAlertResizable, null);
  }

  /**
   * Shows an alert pop-up, with arbitrary response buttons, using the
   * default font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param optionType      Type of response buttons.
   * @param resizable       Whether the dialog is resizable or not
   * @param buttons         UI elements to use as buttons in the alert.
   * @param buttonResponses What will be returned when the buttons[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalCustomButtonAlert(String title, String message,
      int optionType, boolean resizable, Element[] buttons,
      Object[] buttonResponses) {
    return showAlert(title, message, optionType, buttons, buttonResponses,
        false, resizable, null);
  }
  
  /**
   * Shows an alert pop-up, with arbitrary response buttons, using a developer
   * supplied font.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param theme           The font to use.
   * @param optionType      Type of response buttons.
   * @param resizable       Whether the dialog is resizable or not
   * @param buttons         UI elements to use as buttons in the alert.
   * @param buttonResponses What will be returned when the buttons[i] is
   *                        pressed.
   *
   * @return                The response of the button that was pressed.
   */
  public Object modalCustomButtonAlert(String title, String message, Font theme,
      int optionType, boolean resizable, Element[] buttons,
      Object[] buttonResponses) {
    return showAlertWithFont(title, message, theme, optionType, buttons, 
        buttonResponses, false, resizable, null);
  }

  /**
   * Shows an alert dialog which contains a text field.
   *
   * @param title           The title of the pop-up.
   * @param message         Content of the alert dialog.
   * @param fieldType       Type of field.
   * @param okTitle         Title of the ok button.
   * @param defaultValue    The default value for the text field.
   *
   * @return                The result of the dialog.
   */
  public Object modalInputAlert(String title, String message, int fieldType,
                                String okTitle, String defaultValue) {
    String[] buttonLabels = null;
    if (okTitle != null) {
      buttonLabels = new String[] {okTitle};
    }
    // A single button maps to the response "Ok". A null okTitle leaves the labels null, so the
    // default "Ok" label is used.
    return (String)showAlert(title, message, fieldType, buttonLabels,
        new Object[] {"Ok"}, true, modalAlertResizable, defaultValue);
  }

  /**
   * Shows an alert dialog which contains a text field.
   *
   * @param title        The title of the pop-up.
   * @param message      Content of the alert dialog.
   * @param fieldType    Type of field.
   * @param okTitle      Title of the ok button.
   * @param cancelTitle  Title of the cancel button.
   * @param defaultValue The default value for the text field.
   *
   * @return             The result of the dialog.
   */
  public String modalInputAlert(String title, String message, int fieldType,
                                String okTitle, String cancelTitle,
                                String defaultValue) {
    if (okTitle == null) {
      okTitle = "Ok";
    }
    if (cancelTitle == null) {
      cancelTitle = "Cancel";
    }
    // The cancel button maps to a null response, so a null result means the dialog was cancelled.
    return (String)showAlert(title, message, fieldType,
        new String[] {okTitle, cancelTitle}, new Object[] {"Ok", null},
        true, modalAlertResizable, defaultValue);
  }

  public void setModalAlertResizable(boolean resizable) {
      modalAlertResizable = resizable;
  }
  private Object showAlert(String title, String message, int optionType,
                           Object[] buttonLabels, Object[] buttonResponses,
                           boolean singleFieldInput, boolean resizable,
                           String extraParams) {
    return showAlertWithFont(title, message, ThemeConstants.getFont(
        "SansSerif", Font.PLAIN, 11), optionType, buttonLabels, buttonResponses,
        singleFieldInput, resizable, extraParams);
  }

  private Object showAlertWithFont(String title, String message, Font theme,
                                   int optionType, Object[] buttonLabels,
                                   Object[] buttonResponses,
                                   boolean singleFieldInput,
                                   boolean resizable, String extraParams) {
    // With no labels given, the alert shows a single "Ok" button.
    if (buttonLabels == null) {
      buttonLabels = new String[] {"Ok"};
    }

    Frame parentFrame = session.fW().getHostFrame();

    // AWT frame must be present
    if (parentFrame == null) {
      return null;
    }

    return AlertDialogs.showDialog(title, message, theme, optionType,
      buttonLabels, buttonResponses, singleFieldInput, resizable, extraParams,
      parentFrame, session);
  }

  public void loadStyleSheet(String uri) throws NetServiceException,
                                                ParserException {
    byte[] temp = session.jW(uri);
    String cssData = null;

    try {
      // The stylesheet bytes are decoded as UTF-8. If decoding fails, cssData stays null and is
      // passed to parse as null.
      cssData = new String(temp, "UTF8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    StyleSheet ss = StyleSheet.parse(cssData, uri);

    if (ss != null) {
      session.iW().yvd(ss);
    }
  }

  public void unloadStyleSheet(String reference) {
    // A StyleSheet with only a reference and no content identifies the sheet to remove.
    session.iW().zvd(
        new StyleSheet(reference, null));
  }

  public synchronized void pushGlassPane(Cursor c) {
    // The counter goes up even when no glass pane exists yet, so each push stays balanced with a
    // pop. The pane is hidden only when the count returns to zero.
    pushCount++;

    Component glassPane = getGlassPane();

    if (glassPane == null) {
      return;
    }

    glassPane.setVisible(true);
    glassPane.setCursor(c);

    session.fW().setCursor(c);

    // A nested root pane has its own glass pane, which must also be shown and given the cursor, or
    // input would still reach the inner content.
    if (session.fW().getRootPane().hasInnerRootPane()) {
      // glasspane within glasspane
      RootPane rootPane = (RootPane) session.fW().getRootPane().getInnerRootPane();
      rootPane.getGlassPane().setVisible(true);
      rootPane.getGlassPane().setCursor(c);
      rootPane.setCursor(c);
    }
  }

  public synchronized void pushGlassPane() {
    pushGlassPane(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  public synchronized void popGlassPane() {
    // Each push needs exactly one pop. An extra pop drives the count below zero, and then the pane
    // is never hidden again by a zero check.
    pushCount--;

    if (pushCount == 0) {
      Component glassPane = getGlassPane();

      if (glassPane != null) {
        Cursor c = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        glassPane.setCursor(c);
        glassPane.setVisible(false);

        session.fW().setCursor(c);

        // Mirrors pushGlassPane so that the inner glass pane is hidden and its cursor reset as
        // well.
        if(session.fW().getRootPane().hasInnerRootPane()) {
          // glasspane within glasspane
          RootPane rootPane = (RootPane)session.fW().getRootPane().getInnerRootPane();
          rootPane.setCursor(c);
          rootPane.getGlassPane().setCursor(c);
          rootPane.getGlassPane().setVisible(false);
        }
      }
    }
  }

  public void setCursor(Cursor cursor) {
    Component glassPane = getGlassPane();

    // The cursor is changed only when a glass pane exists. Otherwise this call has no effect.
    if (glassPane != null) {
      glassPane.setCursor(cursor);
      session.fW().setCursor(cursor);
    }
  }

  public boolean isGlassPaneActive() {
    // Reflects the push count only, not whether a glass pane actually exists.
    return pushCount > 0;
  }

  public boolean isReady() {
    return flag;
  }

  private Container getGlassPane() {
    RootPane rootPane = session.fW().getRootPane();

    if(rootPane == null)
      return null;

    return rootPane.getGlassPane();
  }

  public VisualEditor getVisualEditor() {
    return visualEditor;
  }

  public void setVisualEditor(VisualEditor ve) {
    // Only the transitions between null and non-null touch the glass pane. Replacing one editor
    // with another keeps the current push count unchanged.
    boolean wasNull = (visualEditor == null);
    visualEditor = ve;
    if ((wasNull) && (visualEditor != null)) {
      // Turn on visual editor.
      pushGlassPane(null); // default cursor
      session.fW().notifyVisualEditorChange();
    } else if ((!wasNull) && (visualEditor == null)) {
      // Turn off visual editor.
      popGlassPane();
    }
  }

  public Element cloneUiElement(Element ele, boolean deep, boolean replace) {
    AbstractTagImpl bc = session.getUiContentHandler().getHandlerForElement(ele);
    Element newElement = null;

    // Elements without a UI handler are cloned as plain XML. Otherwise the handler creates the
    // clone so its UI state is carried over.
    if (bc == null) {
      // clone the element, using default handler behaviour
      newElement = ele.clone(replace);
    } else {
      newElement = bc.cloneUiElement(replace);
    }

    if (!deep) {
      return newElement;
    }

    // A deep clone copies text children as strings and recurses into element children, keeping
    // their original order.
    for (int i = 0; i < ele.getChildCount(); i++) {
      Object childNode = ele.getChildAt(i);
      if (childNode instanceof String) {
        // add text node to new element
        newElement.appendChild((String)childNode);
      } else {
        // recur, clone child elements and add to node
        newElement.appendChild(cloneUiElement((Element)childNode, deep, replace));
      }
    }

    return newElement;
  }

  private static void openBrowserByCommand(URL url, String target) {
    // Tries the Desktop API first. Only if that fails does it fall back to a platform-specific
    // command.
    if (openDesktopBrowser(url)) {
      return;
    }
    
    try {
      String urlString = url.toString();
      if (PlatformInfo.isWin()) {
        Runtime.getRuntime().exec(new String[] {
            "rundll32", "url.dll,FileProtocolHandler", urlString });
      } else if (PlatformInfo.isLinux()) {
        Runtime.getRuntime().exec(new String[] { "gnome-open", urlString });
      } else if (PlatformInfo.isMac()) {
        Runtime.getRuntime().exec(new String[] { "open", urlString });
      } else {
        // This exception is caught by the handler below and logged, so callers never see it.
        throw new RuntimeException("Unable to open browser - unsupported "
            + "operating system: " + System.getProperty("os.name"));
      }
    } catch (Exception e) {
      log.log((short) 3, e);
    }
  }

  public void openWindow(String href, String target) {
    try {
      URL url = session.getRequestService().createFullyQualifiedUrl(href);
      String urlString = url.toString();

      // Inside an applet, the JavaScript opener is tried first when preferred, and the applet
      // context is used if that call throws. Outside an applet, the system browser is launched
      // directly.
      if(session.getApplet() != null) {
        if(preferJavascript) {
          // use the javascript opener function first
          Object[] args = new Object[] { urlString, target };
          try {
            session.getJavascriptService().call("openWindow", args);
            return;
          }
          catch(RuntimeException err) {
            // fall back onto AppletContext.showDocument()
            LogFactory.getLog("openBrowser").log((short) 1,
              "Failed javascript openWindow call, making call via applet context", err);
          }
          catch(Exception err) {
            // fall back onto AppletContext.showDocument()
            LogFactory.getLog("openBrowser").log((short) 1,
              "Failed javascript openWindow call, making call via applet context", err);
          }
        }
        session.getApplet().getAppletContext().showDocument(url, target);
      } else {
        // manually launch system specific command to open url in browser
        openBrowserByCommand(url, target);
      }
    } catch (MalformedURLException mue) {
      LogFactory.getLog("openBrowser").log((short) 4, "Failed to resolve url", mue);
    }
  }

  public void openWindowWithBounds(String href, String target, int x, int y,
                                   int width, int height) {
    // Bounds are honoured only through the JavaScript opener. A failure there is logged and does
    // not fall back. Without JavaScript, the bounds are dropped and openWindow is used.
    if (session.getApplet() != null && preferJavascript) {
      Object[] args = new Object[] {
          href, target, new Integer(x), new Integer(y),
          new Integer(width), new Integer(height) };

      try {
        session.getJavascriptService().call("openWindow", args);
      }
      catch(RuntimeException err) {
        LogFactory.getLog("openBrowser").log((short) 4, "Failed javascript openWindow call.", err);
      }
      catch(Exception err) {
        LogFactory.getLog("openBrowser").log((short) 4, "Failed javascript openWindow call.", err);
      }
    } else {
      openWindow(href, target);
    }
  }

  private Object getPeer(Element e) {
    Object peer = null;
    AbstractTagImpl localHandler = session.getUiContentHandler().getHandlerForElement(e);
    if (localHandler != null) {
      peer = localHandler.getPeer();
    }
    return peer;
  }

  private boolean isComponentVisible(Object peer) {
    // The peer must be a Component. A component that is not showing, or has a zero width or
    // height, counts as not visible.
    Component c = (Component)peer;
    if (!c.isShowing()) {
      return false;
    }
    if ((c.getHeight() == 0) || (c.getWidth() == 0)) {
      return false;
    }
    return true;
  }

  public boolean isVisible(Element e) {
    Object peer = getPeer(e);
    if (peer == null) {
      return false;
    }

    Element parent = e.getParent();
    Object parentPeer = null;
    if (parent != null) {
      parentPeer = getPeer(parent);
    }

    if (peer instanceof Component) {
      // a component inside a container is only visible if the container is displayed
      if (parentPeer instanceof ContainerBridge) {
        if (((ContainerBridge)parentPeer).isDisplayed()) {
          return isComponentVisible(peer);
        } else {
          return false;
        }
      } else {
        return isComponentVisible(peer);
      }
    } else if (peer instanceof Element) {
      // For element peers, the visible attribute is checked first. After that, the parent
      // container's display state decides, and with no container parent the element counts as
      // visible.
      String disp = e.getAttribute(EditorStrings.VISIBLE);
      if ("false".equals(disp)) {
        return false;
      }
      if (parentPeer instanceof ContainerBridge) {
        return ((ContainerBridge)parentPeer).isDisplayed();
      }
    } else if (peer instanceof ContainerBridge) {
      return ((ContainerBridge)peer).isDisplayed();
    }

    return true;
  }

  public Dialog getBlockingDialog() {
    return session.SU().KW();
  }

  public void setBlockingDialog(Dialog dialog) {
    session.SU().MW(dialog);
  }

  public NResponseDialog createResponseDialog() {
    return NResponseDialog.createResponseDialog(
        session.fW().getHostFrame(), session);
  }

  public void setButtonGroupSelectionPolicy(int policy) {
    ButtonGroupPolicy.setSelectionPolicy(policy);
  }

  public void registerApplicationMenuBar(String menuWid) {
    session.SU().JW().ky(menuWid);
  }

  public void setShortcutContext(String context) {
    session.SU().JW().jy(context);
  }

  public void setCloseDialogOnEscape(boolean value) {
    session.SU().wX(value);
  }

  public boolean getCloseDialogOnEscape() {
    return session.SU().xX();
  }

  public void freezeSwingUpdates(boolean freeze, Component comp) {
    session.SU().ZW().kt(freeze, comp);
  }

  /**
   * These are filled lazily on first use and reused afterwards.
   */
  static Class classString;
  static Class classTablePeer;
  static Class classCellPeer;

  /**
   * A missing class is rethrown as NoClassDefFoundError, so callers get an unchecked error instead
   * of a checked exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
