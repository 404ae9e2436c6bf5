/*
 * Builds and runs a month calendar popup for a date field. The top row holds year and month
 * stepping buttons around a current-month label, the middle holds a grid of weekday headers and 42
 * day buttons, and the bottom holds a today button. Every button is stored in _controls as an
 * array under a style-name key. init looks those arrays up to attach ActionListeners that call the
 * DateController, plus one shared DatePopupKeyHandler. updateView repaints the buttons from the
 * DateModel. Clicking a day sets the date, hides the popup and sends an ItemEvent carrying the
 * model's date text to the item listeners.
 */
package com.obnonor.client.component.calendar;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

public class NDatePopup 
    extends NPopup
    implements ItemSelectable
{
    /**
     * for Serializable
     */
    private static final long serialVersionUID = 1L;

    /**
     * Seven columns by six rows gives the 42 day cells. The key handler also uses MAX_COLS as the
     * index step for one row.
     */
    static final int MAX_COLS = 7;
    
    static final int MAX_ROWS = 6; 
    
    private static final int BUTTON_ROWS = MAX_ROWS + 2;

    private static final int BUTTON_COLS = MAX_COLS;
    
    /**
     * These are the style-name keys for the button groups in _controls, passed to getWidgetGroup.
     */
    public static final String PREVIOUS_YEAR =          ".popupPreviousYear";
    public static final String PREVIOUS_MONTH =         ".popupPreviousMonth";
    public static final String CURRENT_MONTH =          ".popupCurrentMonth";
    public static final String NEXT_MONTH =             ".popupNextMonth";
    public static final String NEXT_YEAR =              ".popupNextYear";
    public static final String DAYS_OF_WEEK =           ".popupDaysOfWeek";
    public static final String DAYS_OF_MONTH =          ".popupDaysOfMonth";
    public static final String TODAYS_DATE =            ".popupTodaysDate";
    public static final String DATE_FIELD_POPUP =       ".dateFieldPopup";
    
    // groups of buttons keyed by style name
    Hashtable _controls = new Hashtable();
    
    protected DateModel _dateModel;

    protected DateController _dateController;

    /**
     * Holds listeners in registration order, with no duplicates (see addItemListener).
     */
    private Vector _itemListeners = new Vector();
    
    private NDateField _parent;
    
    private NButton[][] buttonGrid = new NButton[BUTTON_ROWS][BUTTON_COLS];
    
    public NDatePopup(final ApplicationContext context, Container parent, 
    		int dimensionOfFlyout, final DateModel dateModel)
    {
        super(context, parent, dimensionOfFlyout);
        // The parent must be an NDateField, or this cast throws ClassCastException.
        _parent = (NDateField) parent;
        init(context, dateModel);
    }
    
    private void init(final ApplicationContext context, final DateModel dateModel)
    {
        _dateModel = dateModel;
        // A null model is replaced by a fresh default DateModel, so later code never checks the
        // model for null.
        if(_dateModel == null) {
            _dateModel = new DateModel();
        }
        
        _dateController = new DateController(_dateModel, this);
        
        setLayout(new BorderLayout());
        
        // The panels fill _controls, so they must be built before any getWidgetGroup lookup below;
        // a lookup made earlier would return null.
        add(createTopPanel(context), BorderLayout.NORTH);
        add(createCenterPanel(context), BorderLayout.CENTER);
        add(createBottomPanel(context), BorderLayout.SOUTH);
        
        // One handler instance serves every button it is attached to, since it keeps no per-button
        // state.
        DatePopupKeyHandler keyHandler = new DatePopupKeyHandler(this);
        
        // hook some handlers...
        NButton button = (NButton)getWidgetGroup(NEXT_MONTH)[0];
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                _dateController.addMonth(1);
            }
        });
        
        button.addKeyListener(keyHandler);
        
        button = (NButton)getWidgetGroup(PREVIOUS_MONTH)[0];
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                _dateController.addMonth(-1);
            }
        });
        
        button.addKeyListener(keyHandler);
        
        button = (NButton)getWidgetGroup(NEXT_YEAR)[0];
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                _dateController.addYear(1);
            }
        });
        
        button.addKeyListener(keyHandler);

        button = (NButton)getWidgetGroup(PREVIOUS_YEAR)[0];
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                _dateController.addYear(-1);
            }
        });
        button.addKeyListener(keyHandler);

        // All day buttons share one listener, which reads the clicked button's value: the grid
        // index set by updateView.
        NButton[] buttons = (NButton[])getWidgetGroup(DAYS_OF_MONTH);
        
        ActionListener listener = new ActionListener() {
            
            public void actionPerformed(ActionEvent ae)
            {
                NButton button = (NButton)ae.getSource();
                // clear the hover state before the popup closes
                button.mouseExited(new MouseEvent(button,0,0,0,0,0,0,false));
                // The controller receives the cell index as a string, not the day number shown on
                // the button.
                _dateController.setDate(button.getValue());
                
                hidePopup(null);
            }

        };
        
        for(int i = 0; i < buttons.length; i++)
        {
            NButton b = buttons[i];
            b.addActionListener(listener);
            b.addKeyListener(keyHandler);
        }     
        
        
        button = (NButton)getWidgetGroup(TODAYS_DATE)[0];
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                // Unlike a day click, the today button leaves the popup open and repaints it at
                // once.
                _dateController.setToNow();
                updateView();
            }
        });
        
        button.addKeyListener(keyHandler);

        // The today and weekday labels come from the model first; the grid is then filled from the
        // model's dates.
        updateLocale();
        
        updateView();
    }
    
    // get a group of controls by styleName
    public Component[] getWidgetGroup(String styleName)
    {
        // Returns null for an unknown key. Every stored array is an NButton[], so callers may cast
        // the result back.
        return (Component[]) _controls.get(styleName);
    }
    
    // update the view per current state of date model
    public void updateView()
    {
    	// dayLabels must have at most 42 entries, one per grid cell.
    	int[] dayLabels = _dateModel.getDates();
        
        NButton[] buttonArray = (NButton[]) getWidgetGroup(DAYS_OF_MONTH);
        
        boolean isFirstMonth = false;
        
        for(int i = 0; i < dayLabels.length; i++)
        {
            NButton button = buttonArray[i];
            
            button.setText(Integer.toString(dayLabels[i]));
            button.setSelectedState(false);
            
            // The value is the cell index, used by the day listener and by the key handler's row
            // arithmetic.
            button.setValue(Integer.toString(i));
            
            // Each day 1 toggles the flag. Leading days of the previous month stay disabled, the
            // first 1 enables the current month, and the next 1 disables the following month. For
            // example, 29 30 31 1 … 30 1 2 enables only the cells from the first 1 through 30.
            if(dayLabels[i] == 1)
                isFirstMonth = !isFirstMonth;
            
            button.setEnabled(isFirstMonth);
        }
     
        String dateText = _dateModel.getCurrent();
        ((NButton[]) getWidgetGroup(
                        CURRENT_MONTH))[0].setText(dateText);
        
        // set selected date button state
        int selectedDate = _dateModel.getSelected();
        
        // selectedDate is a cell index; a value of 0 or less leaves every day unselected.
        if(selectedDate > 0)
            buttonArray[selectedDate].setSelectedState(true);
         
        
    }

    // rewind the model before showing the popup
    public void showPopup()
    {
        _dateController.rewind();
        super.showPopup();
    }

    // hides the popup and fires an item event carrying the date text
    public void hidePopup(Component lightComponent)
    {
        // The date text is read before hiding and becomes the event's item. lightComponent is not
        // used.
        String date = _dateModel.getDateText();
        
        super.setVisible(false);
        // Listeners are called synchronously on this thread, after the popup is already hidden.
        processItemStateChangeEvent(
            new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, date, ItemEvent.SELECTED));
    }
    
    private NPanel createTopPanel(ApplicationContext context)
    {
        NPanel top = new NPanel(context);
        top.setLayout(new BorderLayout());
        
        NPanel leftPanel = new NPanel(context);
        leftPanel.setLayout(new FlowLayout());
        top.add(leftPanel, BorderLayout.WEST);
        
        // Each control is stored as a one-element array, so every group can be read the same way
        // with getWidgetGroup(...)[0].
        NButton[] buttons = createControlButton(context, leftPanel);
        buttons[0].setText("<<");
        _controls.put(PREVIOUS_YEAR, buttons);

        buttons = createControlButton(context, leftPanel);
        buttons[0].setText("<");
        _controls.put(PREVIOUS_MONTH, buttons);

        // The month label is a button that cannot take focus, so keyboard traversal skips it.
        // updateView writes the month text into it.
        NButton centerButton = new NButton(context);
        centerButton.setFocusable(false);
        centerButton.setSelectable(false);
        top.add(centerButton, BorderLayout.CENTER);
        
        buttons = new NButton[1];
        buttons[0] = centerButton;
        _controls.put(CURRENT_MONTH, buttons);
        
        NPanel rightPanel = new NPanel(context);
        rightPanel.setLayout(new FlowLayout());
        top.add(rightPanel, BorderLayout.EAST);
        
        buttons = createControlButton(context, rightPanel);
        buttons[0].setText(">");
        _controls.put(NEXT_MONTH, buttons);

        buttons = createControlButton(context, rightPanel);
        buttons[0].setText(">>");
        _controls.put(NEXT_YEAR, buttons);

        return top;
    }
    
    private NPanel createCenterPanel(ApplicationContext context)
    {
        NPanel center = new NPanel(context);
        // The grid has one header row plus six day rows, seven wide. Buttons fill it in add order,
        // so day index i sits at day row i / 7, column i % 7; for example, 17 is day row 2, column
        // 3.
        center.setLayout(new GridLayout(MAX_ROWS + 1, MAX_COLS));
        
        NButton[] buttons = new NButton[MAX_COLS];
        for(int i = 0; i < MAX_COLS; i++) 
        {
            NButton button = new NButton(context);
            // Weekday headers cannot take focus and get no listeners. updateLocale sets their
            // text.
            button.setFocusable(false);
            center.add(button);
            buttons[i] = button;
        }
        _controls.put(DAYS_OF_WEEK, buttons);
        
        buttons = new NButton[MAX_COLS * MAX_ROWS];
        for(int i = 0; i < MAX_COLS * MAX_ROWS; i++)
        {
            NButton button = new NButton(context);
            center.add(button);
            buttons[i] = button;
        }
        _controls.put(DAYS_OF_MONTH, buttons);   
        
        return center;
    }
    
    private NPanel createBottomPanel(ApplicationContext context)
    {
        NPanel bottom = new NPanel(context);
        bottom.setLayout(new BorderLayout());
        
        NPanel leftPanel = new NPanel(context);
        leftPanel.setLayout(new FlowLayout());
        
        // This today button is where Tab lands when leaving the day grid in DatePopupKeyHandler.
        NButton button = new NButton(context);
       
        leftPanel.add(button);
        
        bottom.add(leftPanel, BorderLayout.WEST);
        
        NButton[] buttons = new NButton[1];
        buttons[0] = button;
        
        _controls.put(TODAYS_DATE, buttons);      
        
        return bottom;
    }
    
    private NButton[] createControlButton(ApplicationContext context, NPanel panel)
    {
        NButton button = new NButton(context);
        panel.add(button);
        NButton[] buttons = new NButton[1];
        buttons[0] = button;

        return buttons;
    }
    
    
    /**
     * Adding a listener that is already present does nothing, so each listener is notified once
     * per event.
     */
    public void addItemListener(ItemListener itemListener)
    {
        if(_itemListeners.contains(itemListener))
            return;
        else
            _itemListeners.addElement(itemListener);
    }

    public void removeItemListener(ItemListener itemListener)
    {
        // Removing a listener that is not registered does nothing.
        _itemListeners.removeElement(itemListener);
    }
    
    protected void processItemStateChangeEvent(ItemEvent e)
    {
        // Listeners run in registration order.
        for(int i = 0; i < _itemListeners.size(); i++)
        {
            ((ItemListener) _itemListeners.elementAt(i)).itemStateChanged(e);
        }
        
    }
   
    public Object[] getSelectedObjects()
    {
        // Always returns null. The chosen date is delivered only as the item of the event fired by
        // hidePopup.
        return null;
    }
    
    // update popup's label per locale
    public void updateLocale()
    {
        ((NButton)getWidgetGroup(TODAYS_DATE)[0]).setText(_dateModel.getTodayLabel());

        NButton[] buttons = (NButton[])getWidgetGroup(DAYS_OF_WEEK);
        
        String[] labels = _dateModel.getDayLabels();
        
        // Expects the model to supply at most seven labels, one per header button.
        for(int i = 0; i < labels.length; i++)
        {
            buttons[i].setText(labels[i]);
        }
    }
    
    public boolean capturesFocus()
    {
        return true;
    }
       
    
}
