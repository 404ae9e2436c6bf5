/*
 * A toolbar-style button that keeps an on/off state, flipping it on each activation (its own
 * action listener, space key, or an IME space release). When it belongs to an NButtonGroup,
 * selecting is handed to the group, and arrow keys move focus between members. Each state change
 * goes through setSelectedInternal, which updates the visual state and notifies item listeners,
 * marking programmatic changes with INTERNAL_EVENT_FLAG. Images for the selected states fall back
 * step by step to less specific ones.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.stylesheet.Style;

import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * This class is a button similiar to java.awt.Checkbox.
 * When adding NToggleButtons to an NButtonGroup, they force-radio button functionality.
 */
public class NToggleButton extends NButton implements ItemSelectable, ActionListener {
    private boolean _isSelected = false;
    private NButtonGroup _buttonGroup = null;
    private Vector _itemListeners = new Vector();
    /**
     * Used as the item of an ItemEvent when a change was not user-initiated, so listeners can tell
     * programmatic changes from clicks.
     */
    public static final String INTERNAL_EVENT_FLAG = "internal_event";

    /**
     * Image slot indices for the selected variants; they fit the eight-slot array made by
     * allocateImages.
     */
    public static int ICON_SELECTED = 4;
    public static int ICON_ROLLOVER_SELECTED = 5;
    public static int ICON_PRESSED_SELECTED = 6;
    public static int ICON_DISABLED_SELECTED = 7;

    /**
     * Registers itself as its own action listener, so every activation toggles the state through
     * actionPerformed.
     */
    public NToggleButton(ApplicationContext context) {
        super(context);
        setActivationKey(KeyEvent.VK_SPACE);
        addActionListener(this);
        setChangeMarginsOnArm(false);
        setAlignHorizontal(LEFT);

    }

    /**
     * This sets the selected state for this object.
     * @param selected - if true, this object will be set as selected
     * @param userInitiated - if true, this event will be considered user-initiated
     */
    public void setSelected(boolean selected, boolean userInitiated) {
        // When the state already matches, nothing happens and no item event is fired.
        if (_isSelected == selected) {
            return;
        }

        // In a group, selecting is left to the group, and a user-initiated deselect is ignored, so
        // clicking an already selected member keeps it selected; only a programmatic deselect goes
        // through.
        if (_buttonGroup != null) {
            if (selected) {
                _buttonGroup.selectMember(this, userInitiated);
            } else {
                if (!userInitiated) {
                    setSelectedInternal(selected, userInitiated);
                }
            }
        } else {
            setSelectedInternal(selected, userInitiated);
        }
    }

    /**
     * Consumed events are ignored entirely; otherwise arrow keys move focus within the group
     * before the base class handles the key.
     */
    public void keyPressed(KeyEvent e) {
        if (e.isConsumed()) {
            return;
        }
        setPressedKeyCode(e);
        // left/up moves focus to the previous group member, right/down to the next
        if (_pressedKeyCode == KeyEvent.VK_LEFT || _pressedKeyCode == KeyEvent.VK_UP) {
            if (_buttonGroup != null) {
                NToggleButton previous = _buttonGroup.previousMember(this);
                if (previous != null) {
                    previous.requestFocus();
                }
            }
        } else if (_pressedKeyCode == KeyEvent.VK_RIGHT || _pressedKeyCode == KeyEvent.VK_DOWN) {
            if (_buttonGroup != null) {
                NToggleButton next = _buttonGroup.nextMember(this);
                if (next != null) {
                    next.requestFocus();
                }
            }
        }
        super.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        if (e.isConsumed()) {
            return;
        }
        // An IME space release triggers an action directly, which toggles the state through
        // actionPerformed.
        if (isImeSpace(e)) {
            processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
        }
        super.keyReleased(e);
    }

    /**
     * The guard keeps repeated calls from firing duplicate item events; the event's item is the
     * button itself for user changes and INTERNAL_EVENT_FLAG otherwise.
     */
    void setSelectedInternal(boolean selected, boolean userInitiated) {
        if (_isSelected == selected) {
            return;
        }
        _isSelected = selected;
        setSelectedState(selected);
        if (userInitiated) {
            fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, this, selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        } else {
            fireItemEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, INTERNAL_EVENT_FLAG, selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
        }
        revalidate();
        repaint();
    }

    public boolean isSelected() {
        return _isSelected;
    }

    /**
     * Notifies listeners in the order they were added, indexing the Vector on each step.
     */
    private void fireItemEvent(ItemEvent e) {
        for (int i = 0; i < _itemListeners.size(); i++) {
            ((ItemListener) _itemListeners.elementAt(i)).itemStateChanged(e);
        }
    }

    public NButtonGroup getButtonGroup() {
        return _buttonGroup;
    }

    void setButtonGroup(NButtonGroup buttonGroup) {
        _buttonGroup = buttonGroup;
    }


    public void actionPerformed(ActionEvent e) {

        if (!isSelected()) {
            setSelected(true, true);
        } else {
            setSelected(false, true);
        }
    }

    /**
     * A listener that is already registered is not added again, so it gets each event only once.
     */
    public void addItemListener(ItemListener listener) {
        if (_itemListeners.contains(listener)) {
            return;
        }

        _itemListeners.addElement(listener);
    }

    public void removeItemListener(ItemListener listener) {
        _itemListeners.removeElement(listener);
    }

    public Object[] getSelectedObjects() {
        if (isSelected()) {
            return new Object[]{this};
        } else {
            return new Object[0];
        }
    }


    /**
     * Chooses the selected image with priority disabled, then mouse-down, then mouse-over; an
     * unselected button uses the base class rules.
     */
    public void adjustImages(int newState) {
        if (isSelected()) {

            if ((newState & Style.STYLE_DISABLED) > 0) {
                setCurrentImage(getImage(ICON_DISABLED_SELECTED));
            } else if ((newState & Style.STYLE_MOUSEDOWN) > 0) {
                setCurrentImage(getImage(ICON_PRESSED_SELECTED));
            } else if ((newState & Style.STYLE_MOUSEOVER) > 0) {
                setCurrentImage(getImage(ICON_ROLLOVER_SELECTED));
            } else {
                setCurrentImage(getImage(ICON_SELECTED));
            }
        } else {
            super.adjustImages(newState);
        }

    }

    /**
     * Missing selected images fall back along pressed, rollover, selected and normal: with only
     * ICON_NORMAL set, asking for ICON_PRESSED_SELECTED returns the normal image. A
     * disabled-selected image is derived once from the selected image and stored with setImage, so
     * later lookups find it.
     */
    public Image getImage(int imageNumber) {
        Image returnImage = null;
        if (imageNumber == ICON_DISABLED_SELECTED) {
            returnImage = lookupImage(ICON_DISABLED_SELECTED);
            if (returnImage == null) {
                if (getImage(ICON_SELECTED) != null) {
                    Image selectedImage = getImage(ICON_SELECTED);
                    returnImage = getApplicationContext().createDisabledImage(selectedImage);
                    setImage(returnImage, ICON_DISABLED_SELECTED);
                    return returnImage;
                } else {
                    return null;
                }
            } else {
                return returnImage;
            }
        } else if (imageNumber == ICON_PRESSED_SELECTED) {
            returnImage = lookupImage(imageNumber);
            if (returnImage == null) {
                return getImage(ICON_ROLLOVER_SELECTED);
            } else {
                return returnImage;
            }
        } else if (imageNumber == ICON_ROLLOVER_SELECTED) {
            returnImage = lookupImage(imageNumber);
            if (returnImage == null) {
                return getImage(ICON_SELECTED);
            } else {
                return returnImage;
            }
        } else if (imageNumber == ICON_SELECTED) {
            returnImage = lookupImage(imageNumber);
            if (returnImage == null) {
                return getImage(NRichLabel.ICON_NORMAL);
            } else {
                return returnImage;
            }
        } else {
            return super.getImage(imageNumber);
        }
    }

    Image[] allocateImages() {
        return new Image[8];
    }

    public boolean isCheckbox() {
        return getButtonType() == 5;
    }

    public boolean isCheckboxMenuItem() {
        return getButtonType() == 7;
    }

    public boolean isRadioButton() {
        return getButtonType() == 4;
    }
}
