/*
 * Modal AWT dialog showing a message with a style-chosen icon, an optional text field and a row of
 * buttons, whose result is returned by the static showDialog. The private constructor builds the
 * layout inside an NDesktopPane root pane and configures each part through a bridge, which is kept
 * in _bridges. addNotify limits the message width, sizes the root pane and centres the dialog on
 * screen. showDialog marks the dialog as the context's blocking dialog and calls show, which does
 * not return until actionPerformed or windowClosing has set the selected value and hidden the
 * dialog. It then disposes the dialog and returns that value.
 */
package com.obnonor.client.component;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.ButtonBridge;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.MessageDialogBridge;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.bridges.TextFieldBridge;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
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
import java.util.Hashtable;
import java.util.Vector;

public class NBlockingDialog extends Dialog implements ActionListener, 
        WindowListener, NTextListener
{
    /**
     * Preferred width in pixels given to the text field.
     */
    private static final int TEXTFIELD_WIDE = 150;
    /**
     * Extra width added to the root pane in addNotify, and also the height the message text is
     * padded up to.
     */
    private static final int RESERVE_FOR_ICON = 100;
    private NPanel _contentPanel;
    private NPanel _buttonPanel;
    private NPanel _messagePanel;
    private NRichLabel _messageIcon;
    private NRichLabel _messageText;
    private NButton _firstButton;
    /**
     * Every bridge made or parsed for this dialog. windowClosing unloads them.
     */
    private Vector _bridges = new Vector();
    private NTextField _textField;
    private NDesktopPane _rootPane;
    private Object _selectedValue;
    /**
     * Maps a button to the return value at its index. Buttons without an entry use the fallbacks
     * in actionPerformed.
     */
    private Hashtable _buttonsToReturnValues = new Hashtable();
    private ClientSessionImpl _session;
    
    private NBlockingDialog(String title, String message, int type, 
            Object[] buttons, Object[] returnValues, boolean showTextField, 
            String initialText, Frame f, ClientSessionImpl p)
    {
        // The true argument makes the dialog modal, so show blocks the caller until hide is
        // called.
        super(f,title,true);
        setLayout(new BorderLayout());
        _session = p;
        
        setFont(Style.getFont("SansSerif",Font.PLAIN,11));
        addWindowListener(this);
        
        // Use an NDesktopPane root pane as our root pane
        _rootPane = NDesktopPane.createRootPane(p.getApplicationContext());
        add(_rootPane, BorderLayout.CENTER);
        
        // Add in the Obnonor layout for this dialog
        _contentPanel = _rootPane.getContentPane();
        PanelBridge panelBridge = new PanelBridge();
        _bridges.addElement(panelBridge);
        panelBridge.configureWithExistingComponent(p,_contentPanel,"messageDialog",null);
        _contentPanel.setLayout(new BorderLayout());
                
        _messagePanel = new NPanel(_session.getApplicationContext());
        _messagePanel.setLayout(new BorderLayout());
        _contentPanel.add(_messagePanel,BorderLayout.CENTER);

        // The text field
        if (showTextField)
        {
            NPanel panel = new NPanel(p.getApplicationContext());
            panel.setLayout(new NFlowLayout(NFlowLayout.CENTER));
            _messagePanel.add(panel, BorderLayout.SOUTH);
            _textField = new NTextField(p.getApplicationContext());
            _textField.setPreferredWidth(TEXTFIELD_WIDE);            
            TextFieldBridge textBridge = new TextFieldBridge();
            textBridge.configureWithExistingComponent(p,_textField,"textField",null);
            _bridges.addElement(textBridge);
            _textField.setText(initialText);
            panel.add(_textField);
            // Registers this dialog for text events; onTextEvent treats any of them as submitting
            // the field.
            _textField.addNTextListener(this, 0);
        }
        
        // Add the buttons
        _buttonPanel = new NPanel(_session.getApplicationContext());
        _buttonPanel.setLayout(new NFlowLayout(NFlowLayout.END));
        _contentPanel.add(_buttonPanel,BorderLayout.SOUTH);
        
        // Add the Icon
        LabelBridge iconBridge = new LabelBridge();
        _bridges.addElement(iconBridge);
        // The icon comes from the style class picked for the dialog type through the label bridge,
        // not from an image set here.
        String className = MessageDialogBridge.getClassForImage(type);
        
        _messageIcon = new NRichLabel(p.getApplicationContext());
        _messageIcon.setAlignVertical(NRichLabel.CENTER);
        iconBridge.configureWithExistingComponent(p,_messageIcon,"label",className);
        _messagePanel.add(_messageIcon, BorderLayout.WEST);
        
        // Add the text label
        _messageText = new NRichLabel(p.getApplicationContext());
        _messageText.setAutowrap(1);
        _messageText.setText(message);
        _messageText.setAlignVertical(NRichLabel.CENTER);
        _messagePanel.add(_messageText,BorderLayout.CENTER);
        
        // buttons must not be null. Each entry is either a String label or an Element that the UI
        // content handler parses into a ButtonBridge.
        for (int i=0;i<buttons.length;i++)
        {
            Object buttonObject = buttons[i];
            ButtonBridge buttonBridge = null;
            NButton button = null;
            if (buttonObject instanceof String)
            {
                // Simple label
                buttonBridge = new ButtonBridge();
                button = new NButton(p.getApplicationContext());
                button.setText((String)buttons[i]);
                buttonBridge.configureWithExistingComponent(p,button,"button",null);
            }
            else if (buttonObject instanceof Element)
            {
                // Full on element
                buttonBridge = (ButtonBridge) p.getUiContentHandler().parseChild((Element) buttonObject);
                button = (NButton) buttonBridge.getUiComponent();
            }
            else
            {
                // Buttons before the bad entry stay in place and no later ones are added.
                return; // Invalid button object!
            }
            
            _bridges.addElement(buttonBridge);
            _buttonPanel.add(button);
            button.addActionListener(this);
            // The first button takes focus in windowOpened when there is no text field.
            if (i==0)
                _firstButton = button;
            
            // returnValues may be null or shorter than buttons, and null entries are skipped, so
            // those buttons get no mapping.
            if (returnValues!=null && 
                    i<returnValues.length && returnValues[i] != null)
            {
                _buttonsToReturnValues.put(button, returnValues[i]);
            }
        }

    }
    
  /**
   * @see java.awt.Container#addNotify()
   */
  public void addNotify() 
  {
    synchronized(getTreeLock()) 
    {
	    // Runs after the peer exists, so preferred sizes and the screen size can be read for
	    // layout.
	    super.addNotify();

	    // Figure our sizes. 
	    int textWidth = _messageText.getPreferredSize().width;
	    int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
	    // Limits the text width to between 200 and a third of the screen width. On a 1200-pixel
	    // screen, 600 becomes 400, 150 becomes 200, and 300 is kept.
	    if (textWidth > screenWidth / 3) {
		_messageText.setPreferredWidth(screenWidth / 3);
	    } else if (textWidth < 200) {
		_messageText.setPreferredWidth(200);
	    }
	    textWidth = _messageText.getPreferredSize().width;
	     
	    // Pack the root pane.
	    Dimension prefSize = _contentPanel.getPreferredSize();
	    // Pads the height so the text area is at least RESERVE_FOR_ICON tall. Text 40 high gives
	    // 60 extra, and text 120 high gives none.
	    int addhi = RESERVE_FOR_ICON-_messageText.getPreferredSize().height;
	    if (addhi<0) addhi=0;
	    _rootPane.setPreferredWidth(prefSize.width+RESERVE_FOR_ICON);
	    _rootPane.setPreferredHeight(prefSize.height+addhi);
	    pack();

	    // Center the dialog. 
	    Dimension ourSize = getSize();
	    Dimension screenSize = 
		      Toolkit.getDefaultToolkit().getScreenSize();
	    // Centres the dialog on screen. A 400x200 dialog on a 1200x800 screen goes to (400,300).
	    setLocation(screenSize.width/2 - ourSize.width/2,
			screenSize.height/2 - ourSize.height/2);

    }  

  }
    
    
    public ClientPanel getClientPanel()
    {
        return _session.getClientPanel();
    }
    /**
     * @see java.awt.event.WindowListener#windowActivated(WindowEvent)
     */
    public void windowActivated(WindowEvent e)
    {
    }

    /**
     * @see java.awt.event.WindowListener#windowClosed(WindowEvent)
     */
    public void windowClosed(WindowEvent e)
    {        
    }

    /**
     * @see java.awt.event.WindowListener#windowClosing(WindowEvent)
     */
    public void windowClosing(WindowEvent e)
    {
        // Closing from the window frame gives a null result. Bridges are unloaded only on this
        // path; actionPerformed hides without unloading.
        setSelectedValue(null);
        hide();
        // Release all the bridges
        for (int i=0;i<_bridges.size();i++)
        {
            PanelBridge b = (PanelBridge)_bridges.elementAt(i);
            b.unload();
        }
    }
    
    /**
     * @see java.awt.event.WindowListener#windowDeactivated(WindowEvent)
     */
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * @see java.awt.event.WindowListener#windowDeiconified(WindowEvent)
     */
    public void windowDeiconified(WindowEvent e)
    {        
    }

    /**
     * @see java.awt.event.WindowListener#windowIconified(WindowEvent)
     */
    public void windowIconified(WindowEvent e)
    {        
    }

    /**
     * @see java.awt.event.WindowListener#windowOpened(WindowEvent)
     */
    public void windowOpened(WindowEvent e)
    {
        // The text field takes focus first when present, and otherwise the first button does.
        if (_textField!=null)
        {
            _textField.requestFocus();
        }
        else if (_firstButton!=null)
        {
            _firstButton.requestFocus();
        }
    }
    
    /**
     * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        // Without a text field, a button returns its mapped value or, failing that, its label.
        // With a text field, an unmapped button returns null and a mapped button returns the field
        // text, not its mapped value.
        if (e.getSource() instanceof NButton)
        {
            // Find the button identify the return value
            if (_textField==null)
            {
                Object returnValue = _buttonsToReturnValues.get(e.getSource());
                if (returnValue!=null)
                {
                    setSelectedValue(returnValue);
                }
                else
                {
                    setSelectedValue(((NButton)e.getSource()).getText());
                }
            }
            else
            {
                Object returnValue = _buttonsToReturnValues.get(e.getSource());
                if (returnValue==null)
                {
                    setSelectedValue(null);
                }
                else
                {
			        setSelectedValue(getTextFieldText());
                }
            }
        
        }
        else if (e.getSource()==_textField)
        {
            // Submitting from the field itself returns its text.
            setSelectedValue(getTextFieldText());
        }
        // Hiding ends the blocking show call in showDialog.
        hide();
    }
    
    private String getTextFieldText()
    {
        String text = _textField.getText();
        // A null text becomes "", so a submit never returns null and null is left to mean cancel
        // or close.
        if (text==null)
            text = "";
        return text;
    }
    
    
    private void setSelectedValue(Object o)
    {
        _selectedValue = o;
    }
    
    public Object getSelectedValue()
    {
        return _selectedValue;
    }
    
    public void update(Graphics g)
    {
        // Calls paint directly and skips the background clear that the default Container update
        // does first.
        paint(g);
    }
     
    /**
     * @see java.awt.Container#paint(Graphics)
     */
    public void paint(Graphics g)
    {
        // The root pane is painted with the dialog's Graphics, so the origin is moved to the
        // pane's location and moved back afterwards.
        Point rootLocation = _rootPane.getLocation();
        g.translate(rootLocation.x, rootLocation.y);
        _rootPane.paint(g);
        g.translate(-rootLocation.x, -rootLocation.y);
    }
    
    /** 
     * Static method that can be called to show a message dialog
     * @param message 
     *      The message to show
     * @param title
     *      The title of the window
     * @param type
     *      The type of dialog window to show, see MessageDialogBridge for types
     * @param buttonLabels
     *      Any number of buttons to add
     */
    public static Object showDialog( String message, String title,
            int type, Object[] buttonLabels, Object[] returnValues, 
            boolean hasTextField, String initialValue, 
            Frame f, ClientSessionImpl session)
    {
        // The constructor takes title before message, the reverse of this method's parameter
        // order.
        NBlockingDialog d = new NBlockingDialog(title, message, type, 
                buttonLabels, returnValues,hasTextField,
                initialValue,f,session);
        try
        {
            // On JVMs before 1.2 the owner frame is disabled by hand while the dialog is up and
            // enabled again after dispose.
            if (!PlatformInfo.isJvm12Plus())
                f.setEnabled(false);

            // just in case, clear out all popups that don't belong to the blocking dialog
            // so they won't be accessible while the dialog is up.
            session.getApplicationContext().getPopupManager().hidePopupsNotAncestorOf(null);

            // just in case, destroy the drag outline, so it doesn't hang around behind the
            // blocking dialog.
            NDragOutline dragOutline = session.getClientPanel().getRootPane().getDragPane().getDragOutline();
            if (dragOutline!=null)
                dragOutline.cancelDrag();

            // Lets the context know a blocking dialog is up while show blocks, and the entry is
            // set back to null once it returns.
            session.getApplicationContext().setBlockingDialog(d);

            d.show();   // Block

            session.getApplicationContext().setBlockingDialog(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Frees the native window once show returns. The selected value is still readable
        // afterwards.
        d.dispose();

        if (!PlatformInfo.isJvm12Plus())
            f.setEnabled(true);
        
        return d.getSelectedValue();

    }
    
    /**
     * Empty NTextListener callbacks, and fetchImage returns null.
     */
    public void onCommand(String href) {
    }

    public Image fetchImage(String source) {
    	return null;
    }

    public void onPropertyChanges(String[] pairs) {
    }

    /**
     * @see NTextListener#onTextEvent(NRichLabel, int)
     */
    public void onTextEvent(NRichLabel source, int type)
    {
        // Any text event type is turned into an action from the text field, which returns its
        // text.
        actionPerformed(new ActionEvent(_textField,ActionEvent.ACTION_PERFORMED,null));
    }
}
