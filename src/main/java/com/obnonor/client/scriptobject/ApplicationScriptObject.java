package com.obnonor.client.scriptobject;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.PopupManager;
import com.obnonor.client.launcher.DefaultJvmDetector;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * NexaApplication Script Object <br>
 * 
 * A JS/jpython ApplicationScriptObject can also expose the following methods: getFocusedObject(), findObjectById(<id>),
 * findObject(<xpath>), findObject(<xpath>, baseObject), findObjects(<xpath>), findObjects(<xpath>, baseObject),
 * objectWithIdExists(<id>), objectExists(<xpath>), and objectExists(<xpath>, baseObject).
 */
public class ApplicationScriptObject {	

	// The client session is taken from the applet once, upon creation, and kept for this instance.
	ClientSessionImpl _clientSession;

	/**
	 * The applet's client panel is expected to be a ClientPanel and its session a
	 * ClientSessionImpl; either cast fails with ClassCastException otherwise.
	 */
	ApplicationScriptObject(DefaultJvmDetector applet) {
		ClientPanel clientPanel = (ClientPanel) applet.getClientPanel();
		_clientSession = (ClientSessionImpl) clientPanel.getClientSession();
	}

	/**
	 * Returns the current modal dialog.
	 */
	public Object getModalDialog() {
		// The dialog is wrapped as it stands, even when no modal dialog is open.
		Object objDialog = _clientSession.getClientPanel().getRootPane().getModalDialog();
		return ScriptObjectManager.createScriptObject(objDialog);
	}

	/**
	 * Returns the number of currently open windows.
	 */
	public int getWindowCount() {
		int retCount = 0;

		// A null window list counts as zero windows.
		Vector vWindows = _clientSession.getClientPanel().getRootPane().getWindows();
		if (vWindows != null) {
			retCount = vWindows.size();
		}

		return retCount;
	}

	/**
	 * Returns the window object at the given index.
	 */
	public Object getWindowAt(int index) {
		Object objReturn = null;

		Vector vWindows = _clientSession.getClientPanel().getRootPane().getWindows();
		if (vWindows != null) {
			int size = vWindows.size();
			// An out-of-range index, negative or too large, yields null instead of throwing.
			if (index >= 0 && index < size) {
				Object window = vWindows.elementAt(index);

				objReturn = ScriptObjectManager.createScriptObject(window);
			}
		}

		return objReturn;
	}

	/**
	 * Returns a vector of the current window objects
	 */
	public Vector getWindows() {
		// The result is always a new vector, empty when there are no windows, so script callers
		// can iterate without a null check.
		Vector vReturn = new Vector();

		Vector vWindows = _clientSession.getClientPanel().getRootPane().getWindows();
		if (vWindows != null) {
			int size = vWindows.size();
			Object window = null;

			for (int i=0; i<size; i++) {
				window = vWindows.elementAt(i);
				vReturn.add(ScriptObjectManager.createScriptObject(window));
			}

		}

		return vReturn;
	}

	/**
	 * Returns <code>true</code> if a tooltip is visible.
	 */
	public boolean isTooltipVisible() {
		PopupManager popupManager = _clientSession.getApplicationContext().getPopupManager();
		return popupManager.isTooltipVisible();
	}

	/**
	 * Returns the current tooltip, <code>null</code> if it does not exist.
	 */
	public Object getTootlip() {
		Object retObject = null;

		PopupManager popupManager = _clientSession.getApplicationContext().getPopupManager();
		NPopup tooltip = popupManager.getTooltip();
		if (tooltip != null) {
			retObject = ScriptObjectManager.createScriptObject(tooltip);
		}

		return retObject;
	}

	/**
	 * Returns <code>true</code> if a popup is visible.
	 */
	public boolean isPopupVisible() {
		PopupManager popupManager = _clientSession.getApplicationContext().getPopupManager();
		return popupManager.isPopupVisible();
	}

	/**
	 * Returns the current popup, <code>null</code> if it does not exist.
	 */
	public Object getPopup() {
		Object retObject = null;

		PopupManager popupManager = _clientSession.getApplicationContext().getPopupManager();
		NPopup popup = popupManager.getCurrentPopup();
		if (popup != null) {
			retObject = ScriptObjectManager.createScriptObject(popup);
		}

		return retObject;
	}

	/**
	 * Returns the ButtonGroup for the passed groupName
	 */
	public Object getButtonGroup(String buttonGroupName) {
		Object objButtonGroup = _clientSession.getApplicationContext().getButtonGroup(buttonGroupName);
		return ScriptObjectManager.createScriptObject(objButtonGroup);
	}

	/**
	 * Finds an object with the corresponding "id" attribute value defined on the Panel element.
	 * Only the first match is returned, null is returned if no object matches the id.
	 *
	 * Uses the XPath id function.
	 */
	public Object findObjectById(String id) {
		// The id is quoted with single quotes, so an id holding a quote mark yields a broken
		// expression. For example, id "save" becomes id('save').
		String strExpression = "id(\'" + id + "\')";
		return findObject(strExpression);
	}

	/**
	 * Finds an object using the passed XPath expression.
	 * Only the first match is returned, null is returned if no object matches the XPath expression.
	 */
	public Object findObject(String expression) {
		Object objReturn = null;

		Document doc = _clientSession.getDocumentRegistry().getUiDocument();
		Element root = doc.getRootElement();

		// Every match is wrapped before the first is taken, so the cost grows with the number of
		// matches.
		Vector vobjs = findObjectsInDom(root, expression);
		if (vobjs != null && vobjs.size() > 0) {
			objReturn = vobjs.elementAt(0);
		}

		return objReturn;
	}

	/**
	 * Finds an object rooted on the passed baseObject using the passed XPath expression.
	 * Only the first match is returned, null is returned if no object matches the XPath expression.
	 */
	public Object findObject(Object baseObject, String expression) {
		Object retObject = null;
		// The base object must be a PanelScriptObject; anything else throws ClassCastException.
		NPanel component = ((PanelScriptObject)baseObject).getComponent();
		String strName = component.getName();
		// The expression is appended directly after id('name'), so it should start with "/" or
		// "//" to act as a relative path. For example, name "p1" with "/button" gives
		// id('p1')/button.
		expression = "id('" + strName + "')" + expression;

		retObject = findObject(expression);

		return retObject;
	}

	/**
	 * Finds objects using the passed XPath expression.
	 * If no objects match the XPath expression an empty vector is returned.
	 */
	public Vector findObjects(String expression) {
		Document doc = _clientSession.getDocumentRegistry().getUiDocument();
		Element root = doc.getRootElement();
		return findObjectsInDom(root, expression);
	}

	/**
	 * Finds objects rooted on the passed baseObject using the passed XPath expression.
	 * If no objects match the XPath expression an empty vector is returned.
	 */
	public Vector findObjects(Object baseObject, String expression) {
		NPanel component = ((PanelScriptObject)baseObject).getComponent();
		String strName = component.getName();
		expression = "id('" + strName + "')" + expression;

		return findObjects(expression);
	}

	/**
	 * Checks whether or not a component with
	 * the id exists.
	 */
	public boolean objectWithIdExists(String id) {

		// use findObjectById implementation to fetch info
		String strExpression = "id(\'" + id + "\')";
		// This repeats the expression that findObjectById builds, so both must change together.
		Object objFind = findObject(strExpression);

		// if not null, inform 		
		if (objFind != null) {
			return true;
		}

		return false;
	}

	/**
	 * Verifies the matching objects exists for a given xpath expression.
	 */
	public boolean objectExists(String expression) {
		Document doc = _clientSession.getDocumentRegistry().getUiDocument();
		Element root = doc.getRootElement();

		// All matches are wrapped, even though only their presence is tested.
		Vector vobjs = findObjectsInDom(root, expression);
		if (vobjs != null && vobjs.size() > 0) {
			return true;
		}

		// no matching objects.
		return false;
	}

	/**
	 * Verifies the matching object exists rooted on the passed base object using the
	 * passed XPath expression.
	 */
	public boolean objectExists(Object baseObject, String expression) {
		NPanel component = ((PanelScriptObject)baseObject).getComponent();
		String strName = component.getName();
		expression = "id('" + strName + "')" + expression;

		Object retObject = findObject(expression);
		if (retObject != null) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the currently focused component.
	 */
	public Object getFocusedObject() {
		Object retObject = null;

		FocusManager focusManager = _clientSession.getApplicationContext().getFocusManager();
		if (focusManager != null) {
			Object focusedObject = focusManager.getFocusedComponent();
			// Only NPanel components are returned; focus on any other component yields null.
			if (focusedObject != null && (focusedObject instanceof NPanel)) {
				retObject = ScriptObjectManager.createScriptObject(focusedObject);
			}
		}

		return retObject;
	}


	/**
	 * Returns all nodes found using the passed XPath expression.
	 */
	protected Vector findObjectsInDom(Element root, String strExpression) {
		Vector vReturn = new Vector();

		// The expression is compiled anew on every call.
		XPath path = XPathFactory.createXPath(strExpression);
		Vector v = path.evaluate(root);
		if (v != null) {
			Object vObj = null;

			int size = v.size();
			for (int i=0; i<size; i++) {
				vObj = v.elementAt(i);

				// Null entries from the evaluation are dropped, so the result size can be smaller
				// than the match count.
				if (vObj != null) {
					vReturn.add(ScriptObjectManager.createScriptObject(vObj));
				}
			}

		} else {
			return vReturn;
		}

		return vReturn;
	}

	/** 
	 * Returns the DOM element for the passed object.
	 */
	private static Element getObjectElement(Object componentObject) {
		Element retElement = null;

		NPanel component = ((PanelScriptObject)componentObject).getComponent();
		String strName = component.getName();

		System.out.println("Name : " + strName);

		String strExpression = "id('" + strName + "')"; 
		XPath path = XPathFactory.createXPath(strExpression);

		Document doc = component.getApplicationContext().getSession().getDocumentRegistry().getUiDocument();
		Element root = doc.getRootElement();

		Vector v = path.evaluate(root);
		// Exactly one match is required; no match, or duplicate ids, yields null.
		if (v != null && v.size() == 1) {
			Object vObj = v.elementAt(0);

			if (vObj != null) {
				retElement = ((Element) vObj).deepClone(true);
			}
		}

		return retElement;
	}

	/**
	 * Fire a single key event
	 */
	public void fireKey(String keyDescription) {
		ClientPanel cp = _clientSession.getClientPanel();

		// Gather the data needed for the firing
		int mods = KeyEventHelper.getModsFromDescription(keyDescription);
		int keyCode = KeyEventHelper.getKeyCodeFromDescription(keyDescription);

		// Determine if a key char can be set (not with ctrl or alt held)
		char keyChar = KeyEvent.CHAR_UNDEFINED;
		// With Ctrl or Alt held there is no typed character, so the key char stays CHAR_UNDEFINED
		// and no KEY_TYPED event is fired.
		if ((mods & KeyEvent.CTRL_MASK) == 0 && (mods & KeyEvent.ALT_MASK) == 0) {
			// The key code is used as the character. For example, VK_ENTER gives '\n'.
			keyChar = (char) keyCode;
			// The 'A' - 'Z' key codes are all upper cased, so for a single letter
			// description use the character as given, keeping its case.
			if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z) {
				char []keys = keyDescription.toCharArray();
				// A longer description such as "shift A" keeps the uppercase key code as the
				// character.
				if (keys != null && keys.length == 1) {
					keyChar = keys[0];
				}
			}
		}

		// Fire the key press
		fireKeyPress(cp, mods, keyCode, keyChar);
	}

	/**
	 * Fire a series of keys in sequential order
	 */
	public void fireKeys(String keysToSend) {
		// Everything will be fired to the current client panel
		ClientPanel cp = _clientSession.getClientPanel();

		char keyChar = (char) 0;
		String strTemp = null;
		// A null string throws NullPointerException. No modifiers are sent, so each character is
		// fired with modifier value 0.
		char []keys = keysToSend.toCharArray();

		for (int i=0; i<keys.length; i++) {
			keyChar = keys[i];
			strTemp = String.valueOf(keyChar);
			int keyCode = KeyEventHelper.descToKeyCode(strTemp);
			fireKeyPress(cp, 0, keyCode, keyChar);
		}
	}

	/**
	 * Fires the sequence of key events to accomplish the firing of the key passed in through the
	 * description. The sequence of events fired is key pressed, key typed, then key released.
	 */
	protected void fireKeyPress(Component componentObj, int mods, int keyCode, char keyChar) {
		// The order is pressed, typed, then released, as listeners expect. Each event is
		// dispatched synchronously on the caller's thread.
		fireKeyEvent(componentObj, KeyEvent.KEY_PRESSED, mods, keyCode, keyChar);
		// only fire key typed event if the keycode is not an action key and there
		// is a key character
		if (!KeyEventHelper.isActionKey(keyCode) && keyChar != KeyEvent.CHAR_UNDEFINED) {
			// KEY_TYPED events carry VK_UNDEFINED as their key code, as the AWT KeyEvent contract
			// requires.
			fireKeyEvent(componentObj, KeyEvent.KEY_TYPED, mods, KeyEvent.VK_UNDEFINED, keyChar);
		}
		fireKeyEvent(componentObj, KeyEvent.KEY_RELEASED, mods, keyCode, keyChar);
	}


	/**
	 * Fire a key event
	 */
	protected void fireKeyEvent(Component componentObject, int eventId, int mods, int keyCode, char keyChar) {
		KeyEvent keyEvent = new KeyEvent(componentObject, eventId, System.currentTimeMillis(), mods, keyCode, keyChar);
		componentObject.dispatchEvent(keyEvent);
	}
}
