/*
 * Builds and runs a modal AWT dialog that shows a message beside a label chosen by type, an
 * optional text input and a row of buttons, then returns the user's choice. showMessageDialog
 * constructs the dialog and registers it as the UI manager's current dialog. It then blocks in
 * show() until a button, a text event from the input field or a window close hides it. Each of
 * those paths sets result before the dialog is hidden, and closing also unloads every bridge
 * collected during construction.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.ButtonBridge;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.MessageDialogBridge;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.bridges.TextFieldBridge;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * A generic message dialog used for Alert, Confirm and Prompt.
 */
public class MessageDialog extends Dialog
implements ActionListener, WindowListener, ComponentHost {
  /**
   * contentPanel comes from the root container; bodyPanel holds the label, message and input;
   * buttonPanel holds the buttons along the bottom.
   */
  private TextEditor contentPanel,
    buttonPanel, bodyPanel;
  private EditableComponent labelField, messageField;
  private HeaderLabel defaultButton;
  /**
   * Holds every bridge configured by the constructor, in creation order, so windowClosing can
   * unload each one.
   */
  private Vector bridges = new Vector();
  private AreaHost inputField;
  private ParentContainer rootContainer;
  /**
   * Stays null until a handler sets it, so a dialog closed from the window frame returns null.
   */
  private Object result;
  /**
   * Maps a button to its entry in values; buttons whose value is null or lies beyond the end of
   * values have no entry.
   */
  private java.util.Hashtable buttonValues = new java.util.Hashtable();
  private ClientSessionImpl session;

  private MessageDialog(String title,
                        String message,
                        int type,
                        Object options[],
                        Object values[],
                        boolean input,
                        String inputValue,
                        Frame owner,
                        ClientSessionImpl session) {
    // The true flag makes the dialog modal, which is what lets show() in showMessageDialog block
    // until the dialog is hidden.
    super(owner, title, true);
    setLayout(new BorderLayout());

    this.session = session;

    // use 11pt font
    setFont(ResourceDefaults.getFont("SansSerif", Font.PLAIN, 11));

    addWindowListener(this);

    // create a root component
    rootContainer = ParentContainer.create(session.getUiManager());
    add(rootContainer, BorderLayout.CENTER);
    contentPanel = rootContainer.getContentPanel();

    PanelBridge bridge = new PanelBridge();
    bridges.addElement(bridge);
    // The root's content panel is wrapped by a PanelBridge under the name "messageDialog" and
    // recorded so it is unloaded on close.
    bridge.configureWithExistingComponent(session, contentPanel,
                                          "messageDialog", null);
    contentPanel.setLayout(new BorderLayout());

    bodyPanel=new TextEditor(this.session.getUiManager());
    bodyPanel.setLayout(new BorderLayout());
    contentPanel.add(bodyPanel, BorderLayout.CENTER);

    // With input requested, a centered panel holding the text field goes below the message, and
    // the field becomes the focus target on open.
    if (input) {
      TextEditor textPanel; 
      textPanel = new TextEditor(session.getUiManager());
      textPanel.setLayout(new WrapLayout(FlowLayout.CENTER));
      bodyPanel.add(textPanel, BorderLayout.SOUTH);

      inputField = new AreaHost(session.getUiManager());
      inputField.setPrefWidth(150);

      TextFieldBridge tfBridge = new TextFieldBridge();
      tfBridge.configureWithExistingComponent(session, inputField,
                                              "textField", null);
      bridges.addElement(tfBridge);

      inputField.setText(inputValue);
      textPanel.add(inputField);
      // Registers this dialog for the field's text events, which onTextEvent turns into a submit
      // of the current text.
      inputField.addListener(this, 0);
    }

    buttonPanel = new TextEditor(this.session.getUiManager());
    buttonPanel.setLayout(new WrapLayout(FlowLayout.RIGHT));
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    PanelBridge labelBridge = new LabelBridge();
    bridges.addElement(labelBridge);
    // The label's image class is derived from the dialog type, so each message type can show its
    // own icon.
    String labelImg = MessageDialogBridge.getClassForImage(type);
    labelField = new EditableComponent(session.getUiManager());
    labelField.setTextAlignY(1);
    labelBridge.configureWithExistingComponent(session, labelField,
                                               "label", labelImg);
    bodyPanel.add(labelField, BorderLayout.WEST);

    messageField = new EditableComponent(session.getUiManager());
    messageField.setSelectionLength(1);
    messageField.setText(message);
    messageField.setTextAlignY(1);
    bodyPanel.add(messageField, BorderLayout.CENTER);

    // add buttons
    HeaderLabel button;
    // Each option becomes a button: a String gets a new button with that text, while an Element is
    // parsed by the session's content handler into a button bridge.
    for (int i=0; i < options.length; i++) {
      button = null;
      PanelBridge oh = null;
      if (options[i] instanceof String) {
        ButtonBridge buttonBridge = new ButtonBridge();
        button = new HeaderLabel(session.getUiManager());
        button.setText((String)options[i]);
        buttonBridge.configureWithExistingComponent(session, button,
                                                    "button", null);
        oh = buttonBridge;
      } else if (options[i] instanceof Element) {
        oh = (ButtonBridge)session.getUiContentHandler()
          .parseChild((Element)options[i]);
        button = (HeaderLabel)oh.getUiComponent();
      } else {
        // An option of any other type ends construction here, so that option and all later ones
        // get no button.
        return;
      }

      bridges.addElement(oh);
      buttonPanel.add(button);
      button.addActionListener(this);
      // The first option becomes the default button, which receives focus on open when there is no
      // input field.
      if (i == 0)
        defaultButton = button;
      if (values != null && i < values.length && values[i] != null)
        buttonValues.put(button,  values[i]);
    }
  }

  /**
   * Under the tree lock and after the peer exists, the message width is clamped between 200 and a
   * third of the screen width; on a 1200-pixel screen a preferred width of 600 becomes 400, 150
   * becomes 200, and 300 is kept.
   */
  public void addNotify() {
    synchronized (getTreeLock()) {
      super.addNotify();
      int preferredSize =
        messageField.getPreferredSize().width,
        screenWidth =
          Toolkit.getDefaultToolkit().getScreenSize().width;

      if (preferredSize > screenWidth / 3) {
        messageField.setPrefWidth(screenWidth / 3);
      } else if (preferredSize < 200) {
        messageField.setPrefWidth(200);
      }
      int newWidth = messageField.getPreferredSize().width;

      Dimension size = contentPanel.getPreferredSize();

      // Pads the height so short messages still get room: a message 40 pixels high adds 60, while
      // one 120 high adds nothing.
      int height = 100 - messageField.getPreferredSize().height;
      if (height < 0) height = 0;

      rootContainer.setPrefWidth(size.width + 100);
      rootContainer.setPrefHeight(size.height + height);

      // After packing to the new preferred size, the dialog is centered on the screen.
      pack();
      Dimension dlgSize = getSize();
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      setLocation((d.width/2) - (dlgSize.width/2),
                  (d.height/2) - (dlgSize.height/2));
    }
  }

  public void windowClosed(WindowEvent e) {}
  /**
   * Closing from the frame yields a null result, hides the dialog so show() returns, then unloads
   * each bridge.
   */
  public void windowClosing(WindowEvent e) {
    setResult(null);
    hide();
    int bridgesCount = bridges.size();
    for(int n = 0; n < bridgesCount; n++){
      PanelBridge oh = (PanelBridge) bridges.elementAt(n);
      oh.unload();
    }
  }
  public void windowActivated(WindowEvent e) {}
  public void windowDeactivated(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  /**
   * Focus goes to the input field when there is one, otherwise to the first button.
   */
  public void windowOpened(WindowEvent e) {
    if (inputField != null)
      inputField.requestFocus();
    else if (defaultButton != null)
      defaultButton.requestFocus();
  }

  // Action Listener
  public void actionPerformed(ActionEvent e) {
    // Without an input field a button returns its mapped value or, failing that, its own text;
    // with an input field a button with a mapped value returns the typed text and one without
    // returns null.
    if (e.getSource() instanceof HeaderLabel) {
      if (inputField == null) {
        Object val = buttonValues.get(e.getSource());
        if (val!= null) {
          setResult(val);
        } else {
          setResult(((HeaderLabel)e.getSource()).getText());
        }
      } else {
        if (buttonValues.get(e.getSource()) == null) {
          setResult(null);
        } else {
          setResult(getInputText());
        }
      }
    } else if (e.getSource() == inputField) {
      setResult(getInputText());
    }
    // Every action hides the dialog, which releases the blocked show() call in showMessageDialog.
    hide();
  }

  /**
   * Get the value of the text field, which may have been changed by the user.
   * Return an empty string if the text field has no text.
   */
  private String getInputText() {
    String val = this.inputField.getText();
    if (val == null)
      val="";
    return val;
  }

  /**
   * Set the value of the user's button selection.
   * @param result  The value of the button.
   */
  private void setResult(Object result) {
    this.result = result;
  }

  /**
   * @return The value of the user's button selection,
   *   or null if the dialog was closed without button selection.
   */
  public Object getResult() {
    return result;
  }

  /**
   * Calls paint directly instead of running the default update first.
   */
  public void update(Graphics g) {
    paint(g); 
  }

  public void paint(Graphics g) {
    Point location = rootContainer.getLocation();
    // Paints the root container in its own coordinates and then translates back so the caller's
    // Graphics is left as it was.
    g.translate(location.x, location.y);
    rootContainer.paint(g);
    g.translate(-location.x, -location.y);
  }    

  public static Object showMessageDialog(String message,
                                         String title,
                                         int type,
                                         Object options[],
                                         Object values[],
                                         boolean input,
                                         String inputValue,
                                         Frame owner,
                                         ClientSessionImpl session) {

    // On JVMs before 1.2 the owner is disabled by hand for the dialog's lifetime and enabled again
    // after dispose.
    MessageDialog dlg =
      new MessageDialog(title,message,type,options,values,input,inputValue,
                        owner,session);
    try {
      if (!com.obnonor.util.PlatformInfo.isJvm12Plus()) {
        owner.setEnabled(false);
      }
      // Clears the modal target before the dialog takes over input.
      session.getUiManager().getModalState()
             .setModalTarget(null);

      // cancel any active drag components
      DragOutline drag =
        session.getClientPanel().getRootPane()
               .getLayeredPane().getFirstChild();
      if (drag != null) drag.cancelDrag();

      // The dialog is the UI manager's current dialog only while show() blocks; an exception skips
      // the reset on the next line.
      session.getUiManager().setCurrentDialog(dlg);
      dlg.show();
      session.getUiManager().setCurrentDialog(null);
    } catch (Exception exp) {
      exp.printStackTrace();
    }
    // Dispose runs even when an exception was caught, and the result is then read, null if nothing
    // set it.
    dlg.dispose();
    if (!com.obnonor.util.PlatformInfo.isJvm12Plus()) {
      owner.setEnabled(true);
    }
    return dlg.getResult();
  }

  public void onCommand(String str) { }

  public Image fetchImage(String path) {
    // no images available here
    return null;
  }

  /**
   * Called when one or more of the tracked properties has changed.
   */
  public void onPropertyChanges(String[] names) { }

  /**
   * Treats a text event from the input field as an action on the input field.
   */
  public void onTextEvent(EditableComponent comp, int eventType) {
    // The component and event type are ignored: any text event submits the field's current text
    // and hides the dialog.
    actionPerformed(new ActionEvent( inputField, ActionEvent.ACTION_PERFORMED, null) );
  }    
}
