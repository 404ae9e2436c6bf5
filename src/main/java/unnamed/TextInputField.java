package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

/**
 * This hidden "shim" input field intercepts key events and relays them to the
 * parent TextWidget.
 */

public class TextInputField extends TextField implements FocusListener {
	/**
	 * Read once at class load; it picks which composition tracking the key and focus handlers use.
	 */
	public static boolean msIme = PlatformInfo.isJvm11MS();
	TextEditor owner;
	TextWidget host;

    protected TextInputField(TextEditor owner, TextWidget host) {

        this.owner = owner;
		this.host = host;

		// offscreen
		this.host.add(this);
		// Zero width at the origin keeps the field out of sight until applyBounds places it.
		this.resetGeometry();
        this.addKeyListener(this.host); // but watch the parent
        this.addFocusListener(this);
    }

    /**
     * Interrupt the link back to a defunct parent.
     */

    void detach() {
        this.removeKeyListener(this.host);
		this.host.remove(this);
    }

    /**
     * Move editing shim into position under the edit caret.
     */

    void applyBounds(int reqX, int reqY, int reqWidth, int reqHeight) {
        this.setSize(reqWidth, reqHeight);
        this.setLocation(reqX, reqY);
        this.setBackground(host.getBackground());
    }

	/**
	 * Send editing control off screen.
	 */

	private void resetGeometry() {
		setLocation(0, 0);
		setSize(0, 1);
	}

    private boolean composing = false;

    /**
     * Starting clears exitBuffer and places the field; ending lets the owner finish, then hides
     * the field again.
     */
    private void setComposing(boolean newValue) {
		composing = newValue;
		if (composing) {
			exitBuffer = "";
			owner.positionInputField();
		}
		else {
			owner.finishEdit(msIme); // caret moves
			resetGeometry();
			if (!host.hasScroller()) {
				host.requestRefresh();
			}
		}
    }

	// -- TEXTINPUTFIELD ALT IMPL --

	private String exitBuffer = "";

    private boolean isPrintableKey(int keyCode) {
		// any value from the 48 offset (0) upwards counts
		return (this.exitBuffer != null && keyCode >= 48);
    }

    /**
     * Returns true if composition was already running or this VK_PROCESSKEY started it.
     */
    public boolean handleKeyPressed(KeyEvent event) {
		boolean alreadyStarted = this.composing;
		int keyCode = event.getKeyCode();
		char keyChar = (char)keyCode;
		
		if (msIme) {
			if (keyCode == KeyEvent.VK_PROCESSKEY) {
				if (!this.composing) {
					setComposing(true);
					alreadyStarted = true;
				}
			} else if (this.composing) {
				setComposing(false);
			}
		} else {
			if (this.composing) { // in case focus leaves early
				setComposing(false);
			}
			if (exitBuffer == null)
				exitBuffer = "";
			if (isPrintableKey(keyCode)) // also true while shifting
			{
				// Skipping a repeat of the last buffered char stores a held, auto-repeating key
				// only once.
				if (exitBuffer.length() == 0 || exitBuffer.charAt(exitBuffer.length() - 1) != keyChar)
					exitBuffer += keyChar;
			}
		}
			
		return alreadyStarted;
    }
    
    public boolean handleKeyReleased(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (!msIme) {
        	if (keyCode == KeyEvent.VK_TAB) {
				if (this.composing)
					setComposing(false);
				// A null buffer makes isPrintableKey false until the next press resets it, so the
				// release branch below is skipped.
				exitBuffer = null;
			}
			if (!msIme && isPrintableKey(keyCode)) { 
					// A release removes its matching press; a release with no buffered press
					// starts composition.
					int i = exitBuffer.indexOf((char)keyCode);
					if (-1 < i)
						exitBuffer = exitBuffer.substring(0, i) + exitBuffer.substring(i + 1);
					else if (!this.composing) 

					setComposing(true);
			}
		}
		if (this.composing) {
			if (keyCode == KeyEvent.VK_ENTER) {
				setComposing(false); 
				host.repaint(); 
			}
		}
		return this.composing;	
	}

	// -- FOCUS EVENTS --

    public void focusGained(FocusEvent event) { }

    public void focusLost(FocusEvent event) {
		if (!msIme) {
			if (this.composing)
			{
				// Temporary focus loss keeps composition running.
				if (!event.isTemporary())
				{
					setComposing(false);
				}
			}
		}
		host.repaint(); // force refresh
    }
}
