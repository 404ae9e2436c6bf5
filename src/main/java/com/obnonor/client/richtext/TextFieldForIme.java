package com.obnonor.client.richtext;

import com.obnonor.client.component.NRichLabel;
import com.obnonor.util.PlatformInfo;

import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

/**
 * Hidden text field that tracks IME composition state for the rich text
 * control. On the MS VM the IME is detected through key code 229; on other
 * VMs the pressed trigger keys are remembered and an unmatched release turns
 * the IME state on.
 */
public class TextFieldForIme extends TextField
    implements FocusListener {

    public static boolean s_isMS
		     = PlatformInfo.isJvm11MS();



    RichTextControl _rtControl;



    NRichLabel _container;
    boolean _imeState   = false;

    protected TextFieldForIme(RichTextControl rtCon,
			      NRichLabel container)  {
	_rtControl = rtCon;
	_container = container;

	_container.add(this);
	small();
	addKeyListener(_container);
	addFocusListener(this);
    }


    void destroy() {
	removeKeyListener(_container);
	_container.remove(this);
    }


    void big(int x, int y,   int w, int h) {
	setSize(w, h);
	setLocation(x, y);
	setBackground(_container.getBackground());
    }


    private void small() {
	setLocation(0,0);
	// A width of 0 hides the field but keeps it in the container so it can still receive focus and
	// key events.
	setSize(0, 1);
    }

    void resmallMaybe(){
	if (!_imeState)
	    setSize(0, 1);
    }

    public NRichLabel getComponent() {
	return _container;
    }


    private void setState(boolean on) {
	_imeState  = on;
	if (on) {
	    // Turning the IME on clears the pending presses, so releases from before the composition
	    // cannot match later ones.
	    _down = "";
	    _rtControl.imeOn();
	} else {
	    _rtControl.imeOff(s_isMS);

            small();

	    if (!_container.isScrolled()) {
		_container.revalidate();
	    }
	}
    }


    private boolean isImeTriggerKey(int ikey) {
	// Any key code of 48 or more counts as a trigger, but only while _down is non-null; a Tab
	// release sets it to null, which stops tracking until the next press resets it to "".
	return _down != null
	    && ikey >= 48;
    }


    public boolean onKeyPressed(KeyEvent e) {


	// The return value is the IME state from before this key, except that a 229 press which turns
	// the IME on also returns true.
	boolean ret = _imeState;

	int ikey   = e.getKeyCode();
	char ckey  = (char) ikey;

	if (s_isMS) {
	    // key code 229 signals IME composition on the MS VM
	    if (ikey == 229) {
		if (!_imeState) {
		    setState(true);
		    ret = true;
		}
	    } else {
		if (_imeState) {
		    setState(false);
		}
	    }      
	} else {
	    if (_imeState) {
		setState(false);
            }
	    
	    if (_down == null) {
		_down = "";
	    }
	    
	    // remember each pressed trigger key once, so its release can be matched
	    if (isImeTriggerKey(ikey)) {
		int len = _down.length();
		// A key held down repeats its press, so a character is appended only when it differs from
		// the last one stored; without this check one auto-repeated key would need many releases
		// to clear.
		if (len == 0
		    || _down.charAt(--len) != ckey) {
		    _down = _down + ckey;
		}
	    }
	}
    
	return ret;
    }


    public boolean onKeyReleased(KeyEvent e) {


	int ikey   = e.getKeyCode();

        
        if (! s_isMS) {
            if (ikey == e.VK_TAB) {
                if (_imeState) {
                    setState(false);
                }
                _down = null;
            }
        }
	
	// a release without a matching press means the IME produced the key
	if (!s_isMS && isImeTriggerKey(ikey)) {
	    char ckey  = (char) ikey;
	    int iof = _down.indexOf(ckey);
	    if (-1 < iof) {
		 // Removes only the first stored copy of the released key, so two different keys still
		 // pressed are each matched once.
		 _down = _down.substring(0, iof)
		      + _down.substring(iof + 1);
	    } else if (!_imeState) {
		setState(true);
	    }
	}

	// Enter ends the composition on every VM, and the repaint shows the committed text.
	if (_imeState && ikey == e.VK_ENTER) {
	    setState(false);
	    _container.repaint();
	}






	return _imeState;
    }


    public void focusLost(FocusEvent e) {
	if (!s_isMS) {
              // A temporary focus loss keeps the IME state, so a short popup does not end the
              // composition.
              if (_imeState && !e.isTemporary()) {
                  setState(false);
              }
	}

	_container.repaint();
    }


    public void focusGained(FocusEvent e) {
    }




    private String _down = "";
    private int _sinceSpaceOrTab;


}
