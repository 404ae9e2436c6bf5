/*
 * Builds and runs a modal message box: the static showDialog creates the dialog, blocks in
 * setVisible until a button, the input field, Escape or a window close hides it, then disposes it
 * and returns the chosen result. The constructor lays out an icon and a message label, an optional
 * text input and one button per entry in values. Each widget's bridge goes into the bridges
 * vector, which unloadBridges releases through the static unloadDialog. In XAL mode the native
 * frame is stripped and an EmbeddedWindow draws its own title bar, and component listeners copy
 * its moves and resizes onto the real dialog.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.bridges.ButtonBridge;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.MessageDialogBridge;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.bridges.TextFieldBridge;
import com.obnonor.client.bridges.xal.DialogBridge;
import com.obnonor.client.SessionContext;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements six listener interfaces so the dialog itself handles its buttons' actions and keys,
 * native window events, the input field's text events, and the embedded window's component and
 * internal-window events.
 */
public class MessageDialog extends Dialog implements ActionListener, WindowListener, KeyListener, EditHostListener, ComponentListener, InternalWindowListener
{
	/**
	 * Holds the text and button panels; in XAL mode it is a new panel nested inside the embedded
	 * window, otherwise it is the root panel's own content panel.
	 */
	private ContainerPanel contentPanel;
	private ContainerPanel buttonPanel;
	private ContainerPanel textPanel;
	private EditHost iconLabel;
	private EditHost messageLabel;
	/**
	 * Every bridge created for this dialog, in creation order; unloadBridges walks it to
	 * deregister or unload each one, then empties it.
	 */
	private Vector bridges = new Vector();
	/**
	 * Null unless getInput was set; actionPerformed uses that to choose between button-result and
	 * typed-text semantics.
	 */
	private TextInputField inputField;
	
	private DialogRootPanel rootPanel;
	
	// Track various buttons for easy access to keyboard manipulation
	private ActionMenuItem dialogDefaultButton = null;
	/**
	 * Set only from Element buttons; onTextEvent clicks it when the input field fires, and
	 * windowOpened focuses it after the default button and the input field.
	 */
	private ActionMenuItem primaryButton = null;
	/**
	 * Button whose element has cancel="true" in any case; Escape on any button clicks it, and if
	 * several elements say so the last one wins.
	 */
	private ActionMenuItem cancelButton = null;
	/**
	 * True once any element button declares an activationKey other than enter; only then does
	 * Enter on a focused button emulate a click and get consumed.
	 */
	private boolean hasActivationKey = false;
	/**
	 * Non-null only in XAL mode; addNotify and the component listener methods rely on it there.
	 */
	private EmbeddedWindow embeddedPanel = null;
	
	/**
	 * Stays null unless set, and null means cancel: a native close, or an unmapped button while an
	 * input field is shown.
	 */
	private Object result;
	/**
	 * Maps a button to the result passed for its index; a button with no entry yields its own text
	 * without an input field, or null with one.
	 */
	private Hashtable buttonValues = new Hashtable();
	private ClientSessionImpl session;
	
	private boolean xalMode;
	
	/**
	 * values holds a String (a plain button labelled with it) or an Element (a button parsed by
	 * the session's content handler) for each entry; results[i], when present and non-null,
	 * becomes button i's result.
	 */
	private MessageDialog(String title, String message, Font font, int type, Object [] values, Object [] results, 
			boolean getInput, String defaultText, Frame parent, ClientSessionImpl session)
	{
		// The third argument makes the dialog modal, so setVisible(true) in showDialog blocks
		// until the dialog is hidden.
		super(parent, title, true);
		this.setLayout(new BorderLayout());
		this.session = session;
		this.setFont(font);
		this.addWindowListener(this);
	
		SessionContext bsl = session.getSessionContext();
    	
		rootPanel = DialogRootPanel.create(bsl);
		add(rootPanel, BorderLayout.CENTER);
    	
    	xalMode = bsl.isXalMode();
    	
    	
		if (xalMode)
		{
			// Removes the native decorations because the embedded window draws its own title bar
			// and close button.
			applyUndecorated();
			
			this.embeddedPanel = new EmbeddedWindow(this.session.getSessionContext(), true);
			
			// Create bridge for the embedded panel.
			DialogBridge bridge = new DialogBridge();
			bridge.configureWithExistingComponent(session, embeddedPanel, "messageDialog", null, "http://openxal.org/ui/java");
			bridge.getElement().setAttribute("title", title);
			bridge.getElement().setAttribute("closable", "true");
			bridges.addElement(bridge);
			
			this.embeddedPanel.setInternalWindowListener(this);
			
			// With two or more buttons the title-bar close button is disabled, so the user must
			// pick one; a single-button dialog can still be closed from it.
			if (values.length > 1)
			{
				this.embeddedPanel.getCloseButton().setEnabled(false);
			}
			
			// The root's content panel now holds the embedded window, so a separate panel becomes
			// contentPanel and is placed inside the embedded window below.
			ContainerPanel container = this.rootPanel.getContentPanel();
			container.setLayout(new BorderLayout());
			container.add(embeddedPanel, BorderLayout.CENTER);
			
			// Set the container panel as the actual content panel.
			contentPanel = new ContainerPanel(session.getSessionContext());
		}
		else
		{
			contentPanel = this.rootPanel.getContentPanel();
		}
		
		// Create bridge for the content panel...
		PanelBridge containerBridge = new PanelBridge();
		bridges.addElement(containerBridge);
		containerBridge.configureWithExistingComponent(session, contentPanel, "messageDialog", null);
		contentPanel.setLayout(new BorderLayout());
		
		if (xalMode)
		{
			// Add container to the embedded panel
			embeddedPanel.getContentPanel().setLayout(new BorderLayout());
			embeddedPanel.getContentPanel().add(contentPanel, BorderLayout.CENTER);
		}	
		
		// Configure text/icon panels.
		textPanel = new ContainerPanel(this.session.getSessionContext());
		textPanel.setLayout(new BorderLayout());
		contentPanel.add(textPanel, BorderLayout.CENTER);
		
		if (getInput)
		{
			ContainerPanel inputPanel = new ContainerPanel(session.getSessionContext());
			inputPanel.setLayout(new AlignedFlowLayout(1));
			textPanel.add(inputPanel, BorderLayout.SOUTH);
			inputField = new TextInputField(session.getSessionContext());
			inputField.setPreferredWidth(150);
			
			// Bridgify the text field.
			PanelBridge inputBridge = new TextFieldBridge();
			inputBridge.configureWithExistingComponent(session, inputField, "textField", null);
			bridges.addElement(inputBridge);
			inputField.setText(defaultText);
			
			inputPanel.add(inputField);
			// Registers for the field's text events; onTextEvent then submits the dialog, through
			// the primary button if one exists.
			inputField.addEditHostListener(this, 0);
		}
		
		// Configure the bottom (button) panel.
		this.buttonPanel = new ContainerPanel(this.session.getSessionContext());
		buttonPanel.setLayout(new AlignedFlowLayout(2));
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// Bridgify the label.
		PanelBridge labelBridge = new LabelBridge();
		bridges.addElement(labelBridge);
		
		// Create the icon
		String iconClass = MessageDialogBridge.getClassForImage(type);
		this.iconLabel = new EditHost(session.getSessionContext());
		this.iconLabel.setVerticalAlignment(1);
		// Only the icon label gets a bridge, configured with the class name MessageDialogBridge
		// maps from the message type; the message label is added without one.
		labelBridge.configureWithExistingComponent(session, iconLabel, "label", iconClass);
		textPanel.add(iconLabel, BorderLayout.WEST);
		
		// Create the text label
		this.messageLabel = new EditHost(session.getSessionContext());
		this.messageLabel.setHorizontalAlignment(1);
		this.messageLabel.setText(message);
		this.messageLabel.setVerticalAlignment(1);
		textPanel.add(this.messageLabel, BorderLayout.CENTER);
		
		// Configure the buttons
		for (int i = 0; i < values.length; i++)
		{
			ActionMenuItem targetButton = null;
			ButtonBridge createdBridge;
			ActionMenuItem createdButton;
			
			if (values[i] instanceof String)
			{
				// Is a string, so create a button bridge since we won't use a tag handler.
				createdBridge = new ButtonBridge();
				
				// Configure the button.
				createdButton = new ActionMenuItem(session.getSessionContext());
				createdButton.setText((String)values[i]);
				
				// Configure the bridge
				createdBridge.configureWithExistingComponent(session, createdButton, "button", null);
			}
			else if (values[i] instanceof Element)
			{
				// Has a button type of element, so create a bridge that can parse the element.
				createdBridge = (ButtonBridge)session.getUiContentHandler().parseChild((Element)values[i]);
				// The casts assume the content handler returns a ButtonBridge whose component is
				// an ActionMenuItem.
				createdButton = (ActionMenuItem)createdBridge.getUiComponent();
				
				if (createdButton.isPrimary())
				{
					primaryButton = createdButton;
				}
				
				if (createdButton.dialogDefault)
				{
					this.dialogDefaultButton = createdButton;
				}
				
				String cancelAllowed = ((Element)values[i]).getAttribute("cancel");
				if ((cancelAllowed != null) && cancelAllowed.equalsIgnoreCase("true"))
				{
					this.cancelButton = createdButton;
				}
				
				// Has a key activation?
				String activation = ((Element)values[i]).getAttribute("activationKey");
				// An activationKey of enter, in any case, or none at all leaves hasActivationKey
				// false; any other value sets it.
				if ((activation != null) && !activation.equalsIgnoreCase("enter"))
				{
					this.hasActivationKey = true;
				}
			}
			else
			{
				// An entry that is neither String nor Element returns from the constructor, so it
				// and every later entry get no button.
				return;
			}
			
			bridges.addElement(createdBridge);
			buttonPanel.add(createdButton);
			targetButton = createdButton;
			
			// Every button reports clicks to actionPerformed and key presses to keyPressed, which
			// handles arrow, Enter and Escape.
			targetButton.addActionHandler(this);
			targetButton.addKeyListener(this);
			
			// results may be null or shorter than values; missing or null entries leave the button
			// unmapped. Example: values {"Yes","No"} with results {TRUE} and no input field: Yes
			// returns TRUE, No returns "No".
			if ((results != null) && (i < results.length) && (results[i] != null))
			{
				buttonValues.put(targetButton, results[i]);
			}
		}
	}
	
	/**
	 * Sizes and centres the dialog once its peer exists, under the tree lock. The message width is
	 * clamped: above a third of the screen width it is cut to that third, below 200 it is raised
	 * to 200; on a 1200-pixel screen a 500-wide message becomes 400 and a 150-wide one becomes
	 * 200.
	 */
	public void addNotify()
	{
		synchronized (getTreeLock())
		{
			super.addNotify();
			
			// Reset our message size to our maximum width
			int requiredWidth = this.messageLabel.getPreferredSize().width;
			
			int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			
			if (requiredWidth > (screenWidth / 3))
			{
				messageLabel.setPreferredWidth(screenWidth / 3);
			}
			else if (requiredWidth < 200)
			{
				messageLabel.setPreferredWidth(200);
			}
			
			int maxWidth = this.messageLabel.getPreferredSize().width;
	        // Set the message and size and compute the new size.
			Dimension prefSize = this.contentPanel.getPreferredSize();
			
			// Pads short messages up to 100 pixels of height: a 40-pixel message adds 60, a
			// 130-pixel one adds 0 after the clamp below.
			int adjust = 100 - this.messageLabel.getPreferredSize().height;
			if (adjust < 0)
				adjust = 0;
			
			if (xalMode)
			{
				// The embedded title bar sits above the content, so its height is added in XAL
				// mode.
				adjust += this.embeddedPanel.getTitleBar().getPreferredSize().height;
			}
			
			// The root gets 100 pixels more width than the content prefers.
			this.rootPanel.setPreferredWidth(prefSize.width + 100);
			this.rootPanel.setPreferredHeight(prefSize.height + adjust);

			// Adjust the size of the dialog box to the new message size, then pack the dialog box.
			pack();
			
			// Adjust location of component.
			Dimension size = getSize();
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			
			// Centred on the screen, not the parent: a 400x200 dialog on a 1200x900 screen lands
			// at (400, 350).
			int x = (screenSize.width / 2) - (size.width / 2);
			int y = (screenSize.height / 2) - (size.height / 2);
			
			setLocation(x,y);
		
			if (this.embeddedPanel != null)
			{
				// Attached only after the dialog's size and position are set here.
				this.embeddedPanel.addComponentListener(this);
			}	
		}
	}
	
	public ClientPanel getClientPanel()
	{
		return this.session.getClientPanel();
	}
	
	// ***** WindowListener Methods *****
	public void windowClosed(WindowEvent e)
	{
	}
	
	/**
	 * A native close counts as cancel: the result is reset to null before hiding, and hiding
	 * releases the modal wait in showDialog.
	 */
	public void windowClosing(WindowEvent e)
	{
		// Window closed by the system -- treat as cancel
        setResult(null);
		hide();
		startCloseThread();
	}
	
	/**
	 * When the dialog is reactivated, focus goes back to the focus manager's component if that
	 * component lost it.
	 */
	public void windowActivated(WindowEvent e)
	{
	    Component focusComponent = session.getSessionContext().getFocusManager().getFocusComponent();
        
        if (focusComponent != null)
        {
    	    if (!focusComponent.hasFocus())
    	    {
    	        focusComponent.requestFocus();
    	    }
        }	
	}
	
	public void windowDeactivated(WindowEvent e)
	{
	}
	
	public void windowIconified(WindowEvent e)
	{
	}
	
	public void windowDeiconified(WindowEvent e)
	{
	}
	
	/**
	 * Initial focus order: dialog-default button, input field, primary button, then the first
	 * component in the button panel; if none is found, focus is left alone.
	 */
	public void windowOpened(WindowEvent e)
	{
	    Component focusComponent = null;
        
        if (this.dialogDefaultButton != null)
        {
            focusComponent = dialogDefaultButton;
        }
        else if (inputField != null)
        {
            focusComponent = inputField;
        }
        else if (this.primaryButton != null)
        {
            focusComponent = primaryButton;
        }
        else if (buttonPanel.getComponentCount() >= 1)
        {
            focusComponent = buttonPanel.getComponent(0);
        }
        
        if (focusComponent != null)
        {
            focusComponent.requestFocus();
        }
    }
	
	// ***** ActionListener Methods *****
	public void actionPerformed(ActionEvent e)
	{
		// Without an input field a button returns its mapped value or else its text. With an input
		// field a mapped button returns the typed text and an unmapped one returns null, so the
		// mapped value itself is never returned in that mode.
		if (e.getSource() instanceof ActionMenuItem)
		{
			if (inputField == null)
			{
				// User pressed a button. The result value is either
				// the corresponding value passed in,
				// or the string contained on the button.
				Object result = buttonValues.get(e.getSource());
				if (result != null)
				{
					setResult(result);
				}
				else
				{
					setResult(((ActionMenuItem)e.getSource()).getText());
				}	
			}
			else
			{
				// User pressed a button -- let's compute the result value.
				if (buttonValues.get(e.getSource()) == null)
				{
					setResult(null);
				}
				else
				{
					setResult(getInputText());
				}
			}
		}
		else if (e.getSource() == inputField)
		{
			// Reached from onTextEvent when there is no primary button; returns the typed text.
			setResult(getInputText());
		}
		
		// Apply the results.
		hide();
		// Any event hides the dialog and starts the close thread, whatever result was or was not
		// set above.
		startCloseThread();
	}
	
	/**
	 * Starts a DialogCloseThread for this dialog on its own thread, outside the current event
	 * handler.
	 */
	private void startCloseThread()
	{
		DialogCloseThread closer = new DialogCloseThread(this);
		closer.start();
	}
	
	/**
	 * Bridges whose element the content handler has a handler for are deregistered through it; the
	 * rest unload themselves. An empty vector is a no-op, and the clear at the end makes a second
	 * call do nothing.
	 */
	private void unloadBridges()
	{
		int numToUnload = this.bridges.size();
		if (numToUnload > 0)
		{
			AbstractTagImpl uiTag;
			PluginDocumentHandler contentHandler = this.session.getUiContentHandler();
		
			for (int i = 0; i < numToUnload; i++)
			{
				uiTag = (AbstractTagImpl)this.bridges.elementAt(i);
				
				if (contentHandler.getHandlerForElement(uiTag.getElement()) != null)
				{
					contentHandler.deregister(uiTag.getElement());
				}
				else
				{
					uiTag.unload();
				}
			}
			
			this.bridges.clear();
		}
	}
	
	private String getInputText()
	{
		// Null text becomes "", so a submitted field never yields null, which stays reserved for
		// cancel.
		String result = this.inputField.getText();
		if (result == null) result = "";
		return result;
	}
	
	private void setResult(Object object)
	{
		this.result = object;
	}
	
	public Object getResult()
	{
		return this.result;
	}
	
	/**
	 * Skips AWT's default background clear; paint draws the whole root panel.
	 */
	public void update(Graphics g)
	{
		// Do not erase the background, just paint
		paint(g);
	}
	
	/**
	 * Flips to false on the first paint so client-panel painting is re-enabled only once.
	 */
	private boolean firstPaint = true;
	public void paint(Graphics graphics)
	{
		// Translates the graphics to the root panel's location, paints it, then translates back so
		// the context is left in dialog coordinates.
		Point offset = rootPanel.getLocation();
		graphics.translate(offset.x, offset.y);
		rootPanel.paint(graphics);
		graphics.translate(-offset.x, -offset.y);
		
		// Release ClientPanel painting block
		if (firstPaint)
		{
			firstPaint = false;
			// showDialog blocks client-panel painting before showing; the first dialog paint lifts
			// that block.
			getClientPanel().setAllowPaint(true);
		}
	}
	
	/**
	 * Blocking entry point that returns after the dialog closes: a mapped value, button text,
	 * typed text, or null on cancel. An exception during display is printed, and the dialog is
	 * still disposed and its result returned.
	 */
	public static Object showDialog(String message, String title, Font font, int messageType,
											Object [] buttons, Object [] buttonValues, 
										boolean getInput, boolean canChangeSize, String defaultInput,
											Frame parentFrame, ClientSessionImpl session)
	{
		MessageDialog dlg = new MessageDialog(title, message, font, messageType, buttons, buttonValues, getInput, 
						defaultInput, parentFrame, session);
		try
		{
			// On JVMs older than 1.2 the parent frame is disabled for the dialog's lifetime and
			// re-enabled after dispose.
			if (!PlatformInfo.isJvm12Plus())
			{
				parentFrame.setEnabled(false);
			}
			
			// Clear the selection before displaying dialog
			session.getSessionContext().getSelectionManager().setSelection(null);
			
			// An open edit menu is closed, after the selection is cleared above, before the modal
			// dialog appears.
			EditMenu editmenu = session.getClientPanel().getRootPane().getMenuManager().getOpenEditMenu();
			if (editmenu != null)
			{
				editmenu.closeMenu();
			}
			
			// Sends a synthetic release to the component that last got a press without a release,
			// so it is not left pressed while the dialog holds input.
			session.getSessionContext().getInputEventDispatcher().sendMouseRelease();
			
			// Remember the previous dialog to restore it afterwards.
			Dialog oldDialog = session.getSessionContext().getActiveDialog();
			
			// The session's active dialog points at this one while it is shown, and the previous
			// one is restored afterwards.
			session.getSessionContext().setActiveDialog(dlg);
			
			if (!canChangeSize)
				dlg.setResizable(false);
			
			// Block drawing while displaying MessageDialog
			dlg.getClientPanel().setAllowPaint(false);
			
			// Blocks here until the modal dialog is hidden.
			dlg.setVisible(true);
			
			// Unblock painting
			dlg.getClientPanel().setAllowPaint(true);
		
			session.getSessionContext().setActiveDialog(oldDialog);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		dlg.dispose();
		
		if (!PlatformInfo.isJvm12Plus())
		{
			parentFrame.setEnabled(true);
		}
		
		return dlg.getResult();
	}

	public void onCommand(String property)
	{
	}

	public ImageResource fetchImage(String imageName)
	{
		return null;
	}

	public void onPropertyChanges(String[] propertyNames)
	{
	}

	/**
	 * Any text event from the field submits the dialog: it clicks the primary button when one
	 * exists, otherwise it sends an action from the input field, which returns the typed text.
	 */
	public void onTextEvent(EditHost tf, int eventType)
	{
		if (primaryButton != null)
		{
			primaryButton.emulateClick();
		}
		else
		{
			actionPerformed(new ActionEvent(inputField, ActionEvent.ACTION_PERFORMED, null));
		}
	}
	
	public void keyTyped(KeyEvent e)
	{
	}
	
	/**
	 * Only buttons register this listener, so the source is cast to ActionMenuItem. Left and right
	 * cycle focus; Enter clicks the focused button and is consumed only when some button declared
	 * a non-enter activation key; Escape clicks the cancel button if there is one.
	 */
	public void keyPressed(KeyEvent e)
	{
		Object src = e.getSource();
		int code = e.getKeyCode();
		
		if (code == KeyEvent.VK_LEFT)
		{
			// Move focus to previous component.
			moveFocus((ActionMenuItem)src, true);
		}
		else if (code == KeyEvent.VK_RIGHT)
		{
			// Move focus to next component.
			moveFocus((ActionMenuItem)src, false);
		}
		else if (this.hasActivationKey && (code == KeyEvent.VK_ENTER))
		{
			// ENTER pressed while a button has focus, so send the button a click.
			((ActionMenuItem)src).emulateClick();
			
			// Consume the event so ENTER does not go through.
			e.consume();
		}
		else if ((this.cancelButton != null) && (code == KeyEvent.VK_ESCAPE))
		{
			this.cancelButton.emulateClick();
		}
	}
	
	public void keyReleased(KeyEvent e)
	{
	}
	
	/**
	 * Cycles through the button panel with wrap-around: with three buttons, reverse from index 0
	 * goes to 2 and forward from 2 goes to 0.
	 */
	protected void moveFocus(ActionMenuItem src, boolean reverse)
	{
		int index = this.buttonPanel.indexOfComponent(src);
		
		if ((reverse)) // Move focus to previous component.
		{
			index--;
			if (index < 0)
			{
				index = this.buttonPanel.getComponentCount() - 1;
			}
		}
		else
		{
			index++;
			if (index == this.buttonPanel.getComponentCount())
			{
				index = 0;
			}
		}
	
		Component dest = buttonPanel.getComponent(index);
		if (dest != null)
		{
			dest.requestFocus();
		}
	}
	
	/**
	 * setUndecorated is called through reflection, and only on JVM 1.4 or later; any failure is
	 * printed and the dialog stays decorated.
	 */
	public void applyUndecorated()
	{
		if (PlatformInfo.isJvmPlus("1.4"))
		{	
			Method method = null;
			
			try
			{
				// The java.awt.Dialog class is loaded on first use and cached in the static
				// dialogClass.
				method = (dialogClass == null ?
					dialogClass = loadClass("java.awt.Dialog") : dialogClass).getMethod("setUndecorated", 
					new Class[] { boolean.class });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}	
		
			if (method != null)
			{
				try
				{
					Object [] parameters = new Object [] { new Boolean(true) };
					
					method.invoke(this, parameters);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the embedded window's new size onto the dialog; the listener is removed meanwhile so
	 * resizing the dialog cannot fire this handler again while it runs.
	 */
	public void componentResized(ComponentEvent e)
	{
		// Remove listener
		embeddedPanel.removeComponentListener(this);
		
		Dimension size = e.getComponent().getSize();
		
		this.setSize(size.width, size.height);
		
		// Add listener again
		embeddedPanel.addComponentListener(this);
	}
	
	/**
	 * Moves the embedded window's offset onto the dialog and resets the embedded window to (0,0);
	 * dragged to (15, -5) with the dialog at (300, 200), the dialog moves to (315, 195).
	 */
	public void componentMoved(ComponentEvent e)
	{
		// Remove listener
		embeddedPanel.removeComponentListener(this);
		
		Component comp = e.getComponent();
		Point loc = comp.getLocation();
		
		// Add the location to the current component
		Point currLoc = this.getLocation();
		this.setLocation(currLoc.x + loc.x, currLoc.y + loc.y);
		comp.setLocation(0,0);
		
		// Add listener again
		embeddedPanel.addComponentListener(this);
	}
	
	public void componentShown(ComponentEvent e)
	{
	}
	
	public void componentHidden(ComponentEvent e)
	{
	}
	
	/**
	 * Closing the embedded window hides the dialog, ending the modal wait with the result
	 * unchanged; unlike a native close it starts no close thread.
	 */
	public void windowClosed(InternalWindowEvent event)
	{
		this.setVisible(false);
	}
	
	public void windowClosing(InternalWindowEvent event)
	{
	}
	
	public void windowMinimizing(InternalWindowEvent event)
	{
	}
	
	public void windowMinimized(InternalWindowEvent event)
	{
	}
	
	public void windowMaximizing(InternalWindowEvent event)
	{
	}
	
	public void windowMaximized(InternalWindowEvent event)
	{
	}
	
	public void windowRestoring(InternalWindowEvent event)
	{
	}
	
	public void windowRestored(InternalWindowEvent event)
	{
	}
	
	/**
	 * Static package-level route to the private unloadBridges.
	 */
	static void unloadDialog(MessageDialog dialog)
	{
		dialog.unloadBridges();
	}
	
    static Class dialogClass;

    /**
     * Converts ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
     * checked handler.
     */
    static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
