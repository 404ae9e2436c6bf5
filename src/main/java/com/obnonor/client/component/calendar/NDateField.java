/*
 * A date entry component that combines an editable text field with a button opening a calendar
 * popup, laid out side by side in a BorderLayout. Typed text is parsed through a DateModel shared
 * with the popup; on success it is rewritten in the output format, and in strict mode a failed
 * parse restores the model's last date. The field's text events reach onTextEvent, which routes
 * them by type: type 0 becomes action and item events, type 1 goes to edit listeners and type 2 to
 * text listeners. A day picked in the popup comes back through an item listener that sets the text
 * and replays a type 0 event. Key and mouse handlers decide when the popup opens or closes, and
 * removeNotify queues the popup's detachment unless addNotify runs again first.
 */
package com.obnonor.client.component.calendar;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.xml.ThreadBasedSynchronizer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class NDateField extends NPanel 
implements NTextListener, NEditor
{

  private static final long serialVersionUID = 1L;
  /**
   * Property name used by fireTextDisplayChanged to tell observers the displayed text changed.
   */
  public static final String TEMP_TEXT_PROPERTY = "TEMP_TEXT_PROPERTY";

  private static final int INITIAL_PREFERRED_WIDTH = 130;
  private NTextField _textField;
  private NButton _popupButton;
  /**
   * The add methods reject duplicates in this and the next three vectors, so a listener registered
   * twice is notified once.
   */
  private Vector _textListeners = new Vector();
  private Vector _editListeners = new Vector();
  /**
   * Entries are notified as ActionListener when they implement it, otherwise as NTextListener with
   * a type 0 event.
   */
  private Vector _actionListeners = new Vector();
  private Vector _itemListeners = new Vector();
  protected NDatePopup _popup;
  /**
   * Last known field text; in non-strict mode it can hold unparseable input while the model keeps
   * its previous date.
   */
  private String _text;
  /**
   * Shared with the popup, so a date parsed here and a day picked there update the same model.
   */
  private DateModel _dateModel;

  private boolean _isEditable;

  /**
   * True between addNotify and removeNotify; PopupRemover checks it to skip detaching a popup
   * whose field was added again.
   */
  private boolean _addNotifyCalledLast;

  /**
   * flag indicated whether text is correct to be inserted into text field
   */
  private boolean _isStrict = false;

  /**
   * Internal flag indicating whether the field is currently losing focus.
   */
  private boolean _isLosingFocus = false;

  /**
   * Internal flag which indicates whether the multitier _isEditing
   * functionality is in use.
   */
  private boolean _isEditing = false;


  public NDateField(ApplicationContext context)
  {
    super(context);
    super.setPreferredWidth(INITIAL_PREFERRED_WIDTH);
    setFocusable(true);

    _textField = new NTextField(context);
    // The children are left out of tab order so the composite is the single tab stop and hands
    // focus on through getFocusDelegate.
    _textField.setTabOrder(TAB_ORDER_NO_TAB);
    _textField.getBorder().setMargins(new int[] { 2, 2, 2, 2 });

    addMouseListener(this); // pass mouse event to itself
    // One registration per event type 0, 1 and 2, which onTextEvent tells apart.
    _textField.addNTextListener(this, 0);
    _textField.addNTextListener(this, 1);
    _textField.addNTextListener(this, 2);

    _popupButton = new NButton(context);
    _popupButton.setTabOrder(TAB_ORDER_NO_TAB);
    _popupButton.setActivationKey(0);

    setEditable(true);

    setLayout(new BorderLayout(5, 5)); // horizontal gap is 5
    add(_textField, BorderLayout.CENTER);
    add(_popupButton, BorderLayout.EAST);

    // The model starts with no date and the default locale until setText or setLocale changes
    // them.
    _dateModel = new DateModel(null, Locale.getDefault());
    _popup = new NDatePopup(context, this, NPopup.AFTER_START, _dateModel);

    // On a selection the item's string becomes the text, and a type 0 event is replayed so action
    // and item listeners react as if the user had committed it.
    _popup.addItemListener(new ItemListener() {
public void itemStateChanged(ItemEvent e) {

        if (e.getStateChange() == ItemEvent.SELECTED
            && getText() != ((e.getItem()).toString())) {
          setText(e.getItem().toString());
          onTextEvent(getTextField(), 0);
        }
      }
    });

    // Delegation routes the children's events here, which is why the key and mouse handlers test
    // the event source against the children.
    addEventDelegate(_textField);
    _textField.setFocusParent(this);
    addEventDelegate(_popupButton);
    _popupButton.setFocusParent(this);
  }

  /**
   * The popup is shown or hidden only if its state differs, but the visibility property change
   * fires on every call.
   */
  public void setPopupVisible(boolean v)
  {
    if (v)
    {
      if (!_popup.isShowing())
        _popup.showPopup();
    }
    else
    {
      if (_popup.isShowing())
        _popup.hidePopup(_popup);
    }
    firePopupVisibleChange(v);
  }

  public boolean isPopupVisible()
  {
    return _popup.isShowing();
  }

  /**
   * A non-editable text field is made unfocusable by setEditable, so focus goes to the button
   * instead.
   */
  public void requestFocus(InputEvent cause)
  {
    if (!_isEditable)
    {
      _popupButton.requestFocus(cause);
    }
    else
    {
      _textField.requestFocus(cause);
    }
  }

  protected Component getFocusDelegate()
  {
    if (!_isEditable)
    {
      return _popupButton;
    }
    return _textField;
  }

  public void activeGained(NFocusEvent event)
  {
    activeFocusGained(event);

    super.activeGained(event);
  }

  /**
   * The flag is set for the whole call and reset in finally, so isLosingFocus reads true only
   * while the loss is handled, even if the superclass throws.
   */
  public void activeLost(NFocusEvent event)
  {

    try {
      _isLosingFocus = true;

      super.activeLost(event);
      // Only when this panel itself loses focus is the popup closed and the current text committed
      // as a SELECTED item event.
      if (event.getSource() == this)
      {
        if (_popup.isShowing())
        {
          _popup.hidePopup(event.getOppositeComponent());
        }
        processItemStateChangeEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(),
            ItemEvent.SELECTED));
      }

    } finally{
      _isLosingFocus = false;
    }
  }

  public void onTextEvent(NRichLabel src, int eventType)
  {
    // Update our internal _text variable
    String newText = src.getText();
    // Stored before parsing, so getText shows the raw input when parsing fails in non-strict mode.
    _text = newText;

    // Translate the underlying text event into a more meaningful
    // ActionEvent for Action listeners
    if (eventType == 0)
    {
      // A successful parse has already replaced _text with the formatted date, so the events below
      // carry the formatted string.
      if (!parseText(newText) && _isStrict)
      {
        _text = _dateModel.formatOut(_dateModel.getDate());
        _textField.setText(_text);
      }
      else
      {
        processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText()));
        processItemStateChangeEvent(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, getText(),
            ItemEvent.SELECTED));
        return;
      }
    }
    else if (eventType == 1)
    {
      // Edit listeners hear of the change only when the text parses or strict mode is off;
      // otherwise the field reverts to the model's date.
      if (!parseText(newText) && _isStrict)
      {
        _text = _dateModel.formatOut(_dateModel.getDate());
        _textField.setText(_text);
        return;
      }
      else
      {
        processTextOrEditEvent(src, eventType, _editListeners);
        return;
      }

    }
    else if (eventType == 2)
    {
      // Type 2 events are passed on without parsing.
      processTextOrEditEvent(src, eventType, _textListeners);
    }
  }

  /**
   * Returns false and changes nothing when the model cannot parse the string; otherwise stores the
   * date and writes its formatted form into both _text and the field.
   */
  private boolean parseText(String dateStr)
  {
    Date date = _dateModel.parseIn(dateStr);
    if (date == null) return false;
    _dateModel.setDate(date);
    dateStr = (_dateModel.formatOut(date));
    _text = dateStr;
    _textField.setText(_text);
    return true;
  }

  public void onPropertyChanges(String[] properties)
  {
  }

  public Image fetchImage(String imageId)
  {
    return null;
  }

  public void onCommand(String commandId)
  {
  }

  public void selectAllText()
  {
    _textField.selectAll();
  }

  /**
   * A non-editable field is also unselectable and unfocusable, which sends focus to the button and
   * lets a left click on the field toggle the popup.
   */
  public void setEditable(boolean v)
  {
    _isEditable = v;
    _textField.setEditable(v);
    _textField.setSelectable(v);
    _textField.setFocusable(v);
  }

  public void addNotify()
  {
    super.addNotify();

    _popup.setInvoker(this);
    _addNotifyCalledLast = true;

  }

  public void removeNotify()
  {
    super.removeNotify();
    // Clearing the flag lets a queued PopupRemover detach the popup; a later addNotify sets it
    // again and the remover then does nothing.
    _addNotifyCalledLast = false;

    // Remove the popup from its parent later, on the UI update queue, unless the
    // field has been added again in the meantime
    getApplicationContext().getUiUpdateQueue().invokeLater(new PopupRemover());
  }

  /**
   * The raw text is stored first; parseText then replaces it with the formatted date, or leaves it
   * and the model's previous date alone if parsing fails.
   */
  public void setText(String text)
  {
    _text = text;
    _textField.setText(text);
    parseText(text);
  }

  public String getText()
  {
    return _text;
  }

  /**
   * Returns whether the field is currently losing focus.
   * 
   * @return _isLosingFocus
   */
  public boolean isLosingFocus()
  {
    return _isLosingFocus;
  }

  /** Marks the field as losing focus while the superclass handles the focus loss */
  public void activeFocusLost(NFocusEvent event)
  {
    _isLosingFocus = true;
    try{
      super.activeFocusLost(event);
    } finally{
      _isLosingFocus = false;
    }
  }

  /**
   * After loading the text, a display change is fired so observers redraw with the new value.
   */
  public void beginEditing(String text)
  {
    _isEditing = true;

    setText(text);
    fireTextDisplayChanged(getText());
  }

  public void endEditing()
  {
    _isEditing = false;
  }

  public boolean isEditing()
  {
    return _isEditing;
  }

  /** When popup is visible, do not allow tabbing */
  public boolean canBeTabbedTo()
  {
    if (_popup.isShowing()) return false;
    return super.canBeTabbedTo();
  }

  /**
   * The event is ignored if it was consumed before or by the superclass; only key presses from the
   * two children can open the popup.
   */
  public void keyPressed(KeyEvent e)
  {
    if (e.isConsumed()) return;
    super.keyPressed(e);

    if (e.isConsumed()) return;

    setPressedKeyCode(e);

    if (e.getSource() == _popupButton || e.getSource() == _textField)
    {
      if (isPopupTrigger(e))
      {
        showPopup(e);
        if (e.isConsumed()) return;
      }
    }
  }

  /**
   * Space opens the popup only when the field is not editable, that is when the button holds
   * focus, and the popup is closed.
   */
  public void keyReleased(KeyEvent e)
  {
    if (e.isConsumed()) return;

    // Popup on spacebar
    if (isImeSpace(e) && !_popup.isShowing())
    {
      if (!_isEditable)
      {
        showPopup(e);
      }
    }
    super.keyReleased(e);
  }


  /**
   * Escape never triggers; Up, Down, Home, End, Page Up and Page Down trigger from either child.
   * From the button, any key with a defined non-zero character except Tab and Enter also triggers,
   * so typing 'a' on the button opens the popup while typing it in the field does not.
   */
  private boolean isPopupTrigger(KeyEvent e)
  {
    int key = e.getKeyCode();
    if (key == KeyEvent.VK_ESCAPE)
    {
      return false;
    }

    boolean triggered = key == KeyEvent.VK_DOWN || key == KeyEvent.VK_HOME
        || key == KeyEvent.VK_END || key == KeyEvent.VK_PAGE_DOWN || key == KeyEvent.VK_PAGE_UP
        || key == KeyEvent.VK_UP;

    if (e.getSource() == _popupButton)
    {
      triggered |= (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED && e.getKeyChar() != 0)
          && key != KeyEvent.VK_TAB && key != KeyEvent.VK_ENTER;
    }
    return triggered;
  }

  public void addTextListener(NTextListener listener)
  {
    if (_textListeners.contains(listener)) return;
    _textListeners.addElement(listener);
  }

  public void removeTextListener(NTextListener listener)
  {
    _textListeners.removeElement(listener);
  }

  public void addEditListener(NTextListener listener)
  {
    if (_editListeners.contains(listener)) return;
    _editListeners.addElement(listener);
  }

  public void removeEditListener(NTextListener listener)
  {
    _editListeners.removeElement(listener);
  }

  public void addActionListener(NTextListener listener)
  {
    if (_actionListeners.contains(listener)) return;
    _actionListeners.addElement(listener);
  }

  public void removeActionListener(NTextListener listener)
  {
    _actionListeners.removeElement(listener);
  }

  /**
   * Process event fired by NEditor functionality, and delegate to the given listeners.
   * 
   * @param editorSrc
   * @param eventType
   * @param listeners
   */
  protected void processTextOrEditEvent(NRichLabel editorSrc, int eventType, Vector listeners)
  {
    // Listeners are called in registration order with the original source and event type.
    for (int i = 0; i < listeners.size(); i++)
    {
      ((NTextListener)listeners.elementAt(i)).onTextEvent(editorSrc, eventType);
    }
  }

  /**
   * Process TEXT_APPEND events fired by NEditor functionality and convert to a more meaningful
   * ActionEvent
   * 
   * @param event
   */
  private void processActionEvent(ActionEvent event)
  {
    // addActionListener accepts NTextListener, so the ActionListener branch is taken only for
    // objects implementing both interfaces.
    for (int i = 0; i < _actionListeners.size(); i++)
    {
      Object listener = _actionListeners.elementAt(i);
      if (listener instanceof ActionListener)
        ((ActionListener)listener).actionPerformed(event);
      else
        ((NTextListener)listener).onTextEvent(_textField, 0);
    }
  }

  public void addItemListener(ItemListener l)
  {
    if (_itemListeners.contains(l)) return;
    _itemListeners.addElement(l);
  }

  public void removeItemListener(ItemListener l)
  {
    _itemListeners.removeElement(l);
  }

  public Object[] getSelectedObjects()
  {
    // A one-element array holding the current text, which may be null.
    return new Object[] { _text };
  }

  public Object[] getSelectedValues()
  {
    return null;
  }

  private void processItemStateChangeEvent(ItemEvent event)
  {
    for (int i = 0; i < _itemListeners.size(); i++)
    {
      ItemListener listener = (ItemListener)_itemListeners.elementAt(i);
      listener.itemStateChanged(event);
    }
  }

  /**
   * The computed width is the insets plus the button's and popup's preferred widths; for example
   * insets 2 and 2, button 20 and popup 150 give 174, which widens a current width of 130. An
   * explicit or relative preferred width keeps the current width.
   */
  protected Dimension calculatePreferredSize(Dimension currentSize)
  {
    // Current size should be the size of the text field
    Dimension popPref = _popup.getAwtPreferredSize();
    Dimension btnPref = _popupButton.getPreferredSize();
    Insets insets = getInsets();

    int width = insets.left + insets.right + btnPref.width + popPref.width;

    if (isPreferredWidthSet() || isRelativePreferredWidthSet())
    {
      // do nothing
    }
    else
    {
      currentSize.width = Math.max(currentSize.width, width);
    }
    return currentSize;
  }

  public void showPopup(InputEvent cause)
  {
    if (_popup.isShowing()) return;

    // Set the popup visible
    _popup.resetLayer();
    _popup.setPreferredWidth(-1);
    _popup.setPreferredHeight(-1);
    _popup.setMaxHeight(200);
    // The popup is made at least as wide as this component and capped at 200 pixels high.
    _popup.setMinWidth(getBounds().width);
    _popup.showPopup();

    Calendar calendar = Calendar.getInstance();

    // use the current date, or today if none is set
    if (_dateModel.getDate() != null)
      calendar.setTime(_dateModel.getDate());
    else {
      calendar.setTime(new Date());
    }
    int today = calendar.get(Calendar.DAY_OF_MONTH);

    NButton[] btnDays = (NButton[])_popup.getWidgetGroup(".popupDaysOfMonth");
    // The first enabled day button is taken as day 1 of the shown month, so today's button is at
    // that index plus today minus 1; with day 1 at index 3 and today the 15th, index 17 gets
    // focus.
    for (int i = 0; i < btnDays.length; i++)
    {
      if (!btnDays[i].isEnabled()) continue;
      btnDays[i + today - 1].requestFocus();
      break;
    }
    if (_dateModel.getDate() != null)
      _popup.updateView();
  }

  /**
   * Re-applying the current text re-parses and reformats it, and focus returns to the field if the
   * popup held it.
   */
  public void hidePopup()
  {
    _popup.hidePopup(this);
    setText(getText());

    // in order to have component render itself correct
    fireTextDisplayChanged(getText());

    _popup.setPreferredWidth(-1);
    _popup.setPreferredHeight(-1);

    if (isActive() && getFocusManager().getFocusedComponent() == _popup)
    {
      requestFocus();
    }
  }

  public void mousePressed(MouseEvent e)
  {
    if (e.isConsumed()) return;
    // Acts on the left button when pressed on the popup button, or on the text field when it is
    // not editable.
    if (e.getSource() == _popupButton || (e.getSource() == _textField && !_isEditable))
    {

      if (NPanel.isLeftMouseButton(e))
      {
        if (_popup.isShowing())
        {
          hidePopup();
        }
        else
        {
          showPopup(e);

          if (e.isConsumed()) return;
          // When opening the popup on a draggable field, the press is kept as the drag start
          // unless a drag is already pending.
          if (isDraggable() && NPanel.isLeftMouseButton(e) && isShowing()
              && _dragStartEvent == null)
          {
            _dragStartEvent = e;
            if (e.getSource() == _popupButton)
            {
              // the mouse even is dispatched on the source textfield. in order to drag on the outline based
              // on the popupButton, we need to create a fake position which makes events x position relative
              _dragStartEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
                  e.getX() + _popupButton.getLocation().x, e.getY(), e.getClickCount(),
                  e.isPopupTrigger());
            }
          }
          e.consume();
        }
      }
    }
    super.mousePressed(e);
  }


  /**
   * Once a drag outline exists the popup is closed so it does not stay behind the drag.
   */
  public void mouseDragged(MouseEvent e)
  {
    super.mouseDragged(e);
    if (getCurrentDragOutline() != null)
    {
      if (_popup.isShowing()) hidePopup();
    }
  }

  /**
   * The old value is always the opposite of the new one.
   */
  private void firePopupVisibleChange(boolean newVal)
  {
    if (newVal)
      fire11PropertyChange("COMBO_POPUP_VISIBLE", Boolean.FALSE, Boolean.TRUE);
    else
      fire11PropertyChange("COMBO_POPUP_VISIBLE", Boolean.TRUE, Boolean.FALSE);
  }

  /** Fire an off-clock event to notify that text has changed */
  private void fireTextDisplayChanged(String newVal)
  {
    try{
      ThreadBasedSynchronizer.pushSynchronizationState(true);
      fire11PropertyChange(NDateField.TEMP_TEXT_PROPERTY, "x", newVal);
    } finally{
      ThreadBasedSynchronizer.popSynchronizationState(true);
    }
  }

  /**
   * Use the date model to format for out.
   */
  public void setLocale(Locale locale)
  {
    super.setLocale(locale);
    _dateModel.setLocale(locale);
    _popup.updateLocale();
  }

  /**
   * Affects only later parses; text already shown keeps its form.
   */
  public void setInputFormat(String format)
  {
    _dateModel.setInputFormat(format);
  }

  public void setOutputFormat(String format)
  {
    _dateModel.setOutputFormat(format);
  }

  /**
   * Exposes the popup.
   */
  public NPopup getPopup()
  {
    return _popup;
  }

  /**
   * Exposes the popup button.
   */
  public NPanel getPopupButton()
  {
    return _popupButton;
  }

  public NTextField getTextField()
  {
    return _textField;
  }

  /**
   * Assume current sate is saved by onTextEvent()
   */
  public boolean isValidDate()
  {
    return _dateModel.validate(_text);
  }

  public void requestFocusOnTextField()
  {
    _textField.requestFocus();
  }


  /**
   * Runs on the UI update queue under the tree lock and detaches the popup from its parent unless
   * the field was added again since removeNotify.
   */
  private class PopupRemover implements java.lang.Runnable
  {
    public void run()
    {
      synchronized (getTreeLock())
      {
        if (_addNotifyCalledLast) return;

        if (_popup != null)
        {
          Container parent = _popup.getParent();
          if (parent != null)
          {
            parent.remove(_popup);
          }
        }
      }
    }
  }
}
