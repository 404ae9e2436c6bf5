/*
 * Tracks open popups (menus, context menus, tooltips) and shows or hides them in response to mouse
 * and key events from the components it listens to. Popups sit in a stack in the order they were
 * added. The first exclusive popup becomes the root, and a later exclusive popup that is not its
 * logical descendant hides the root and clears the stack. A mouse press hides each shown popup
 * that is neither the press source nor its logical ancestor, and Escape hides context popups
 * around the focused component. A tooltip is either the panel's text, shown in one shared text
 * popup, or the panel's own popup; it is shown at once, or after setTooltipDelay through a
 * scheduler thread that later queues this object's run on the session's UI update queue.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.bridges.PopupBridge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 *
 * Governs the appearance/disappearance of popup menus/tooltips etc
 *
 */



public class PopupManager implements Runnable, KeyListener, MouseListener, MouseMotionListener
{
    /**
     * Shared text tooltip, built once on first use by createTooltipTextPopup and reused for every
     * text tooltip.
     */
    private NPopup 				_tooltipTextPopup;
    private NRichLabel 			_tooltipTextLabel;
    /**
     * Tooltip currently shown or pending: either _tooltipTextPopup or a panel's own popup; null
     * when there is none.
     */
    private NPopup 				_currentTooltipPopup;
    private ApplicationContext 	_context;
    private Vector 				_popups 			= new Vector();//popups on stack, remember order (menus/tooltips)
    /**
     * Set only when an exclusive popup is added; cleared by removePopup or when
     * hidePopupsNotAncestorOf reports it hidden.
     */
    private NPopup 				_rootPopup;//in case it's a menu, the root/master menu. can also be just a component w. right-click

    private PopupBridge              _tooltipBridge;
    private LabelBridge             _tooltipLabelBridge;

    private ClientSession           _session;


    /**
     * Null unless setTooltipDelay got a positive delay; while null, tooltips show immediately.
     */
    private TooltipScheduler _tooltipScheduler;
    /**
     * Saved by showTooltip so the deferred run can place the tooltip, and cleared again when the
     * tooltip hides.
     */
    private Container 			_container;
    private Point 				_point;

    public PopupManager(ApplicationContext c, ClientSession session){
        _context = c;
        _session = session;
    }

    /**
     * A delay of zero or less leaves any existing scheduler in place; each positive call replaces
     * it, e.g. 500 shows tooltips about half a second after they are scheduled.
     */
    public void setTooltipDelay(int delay) {
        if(delay > 0)
            _tooltipScheduler = new TooltipScheduler(_session, this, delay);
    }

    private void createTooltipTextPopup()
    {
        if(_tooltipTextPopup != null) return;
        _tooltipBridge = new PopupBridge();
        _tooltipTextPopup = new NPopup(_context);
        _tooltipTextPopup.setDisplayPolicy(NPopup.TOOLTIP);
        _tooltipBridge.configureWithExistingComponent(_session, _tooltipTextPopup, "tooltip", "tooltip");

        _tooltipTextPopup.setLayout(new BorderLayout());
        _tooltipTextLabel = new NRichLabel(_context);
        _tooltipLabelBridge = new LabelBridge();
        _tooltipLabelBridge.configureWithExistingComponent(_session, _tooltipTextLabel, "tooltipLabel", "tooltipLabel");
        _tooltipTextPopup.add(_tooltipTextLabel, BorderLayout.CENTER);
    }

    /**
     * Adds only mouse listeners; keyPressed runs only if this object is also added as a key
     * listener.
     */
    public void register(Component _primaryPanel){
        _primaryPanel.addMouseListener(this);
        _primaryPanel.addMouseMotionListener(this);
    }

    public void unregister(Component _primaryPanel){
        _primaryPanel.removeMouseListener(this);
        _primaryPanel.removeMouseMotionListener(this);
    }

    public void removePopup(NPopup menu)
    {
        _popups.removeElement(menu);
        if(_rootPopup == menu){
            _rootPopup = null;
        }
    }

    public void addPopup(NPopup menu)
    {
        // Example: with root menu A open, an exclusive submenu B that A is a logical ancestor of
        // is simply appended; an unrelated exclusive C hides A, empties the stack and becomes
        // root. Non-exclusive popups, such as tooltips, are just appended.
        if(_rootPopup == menu) return;//don't re-add the root popup
        if(_rootPopup != null && menu.isExclusive()){//exclusive by definition a root menu doesn't
            if(!_rootPopup.isLogicalAncestorOf(menu)){ //check if menu is not actually a child, if so then ignore
                _rootPopup.hidePopup();
                _popups.removeAllElements();
                _rootPopup = menu;
            }
        }
        else if(_rootPopup == null && menu.isExclusive()){//exclusive menu/popup and nothing open yet
            _rootPopup = menu;
        }
        // The contains check keeps each popup on the stack at most once.
        if(!_popups.contains(menu))
            _popups.addElement(menu);
    }

    public boolean isPopupVisible(){
        return _rootPopup != null && _rootPopup.isVisible();// make sure popup hasn't been closed external to this API
    }

    public boolean isTextTooltip(NPopup popup) {
        return popup == _tooltipTextPopup;
    }

    public NPopup getCurrentPopup(){
        return _rootPopup;
    }

    public void keyPressed(KeyEvent e)
    {
        if(e.isConsumed()) return;
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE)//TODO, move to separate class and allow real-time key bindings(?)
        {
            Component c = _context.getFocusManager().getFocusedComponent();
            // Walks from the top of the stack down, so the most recently opened popups are hidden
            // first.
            for(int i=_popups.size()-1;i>=0;i--){
                NPopup popup = (NPopup)_popups.elementAt(i);
                if(popup.isContextPopup() && (popup == c || popup.isLogicalAncestorOf(c))){//only hide context (ie: right-click) menus, not toolbars etc
                    popup.hidePopup();
                }
            }
        }
    }

    public void keyReleased(KeyEvent e){}//nothing

    public void keyTyped(KeyEvent e){}

    public void mousePressed(MouseEvent e)
    {
        //if null the top-level popup hasn't hidden it self ie: by a close button or similar
        NPopup popup = hidePopupsNotAncestorOf((Container) e.getSource());
        // Marks the press consumed only when a non-context popup was hidden by a left click, so
        // later handlers that check isConsumed can skip the press that closed it.
        if(popup!=null && !popup.isContextPopup() && NPanel.isLeftMouseButton(e))
            e.consume();
    }

    public NPopup hidePopupsNotAncestorOf(Container c)
    {
        hideTooltip();//in here for simplicity's/speed's sake
        NPopup rootPopup = _rootPopup;
        NPopup hiddenPopup = null;
        // Top-down walk; popups that were configured but never shown are left alone.
        for(int i=_popups.size()-1;i>=0;i--){
            NPopup popup = (NPopup)_popups.elementAt(i);
            if(popup == c)
                continue;
            if(c != null && popup.isLogicalAncestorOf(c))//only hide if the source of this is not a child
                continue;
            if(popup.isShowing()){//some menus may be just configured but never shown, so avoid
                popup.hidePopup();

                // The result is the lowest popup hidden, except that once the root has been
                // recorded it is kept. Example: stack A(root), B, C, all shown and unrelated to c,
                // gives C, then B, then A, so A is returned and the root is cleared.
                if(hiddenPopup == rootPopup && rootPopup != null){
                    if(rootPopup == popup){
                        hiddenPopup = rootPopup;
                    }
                }
                else
                    hiddenPopup = popup;
            }
        }
        // Clears the root only when it was the popup reported as hidden.
        if(hiddenPopup == _rootPopup) _rootPopup = null;
        return hiddenPopup;
    }

    public void mouseReleased(MouseEvent e){}

    public void mouseClicked(MouseEvent e){}

    public void mouseEntered(MouseEvent e)
    {
        // Hiding first ensures entering a new panel starts that panel's tooltip fresh instead of
        // keeping the previous one.
        hideTooltip();
        if(e.getSource() instanceof NPanel){
            showTooltip(e.getPoint(), (NPanel)e.getSource(), null);
        }
    }

    public void mouseDragged(MouseEvent e){}

    public void mouseMoved(MouseEvent e){
        // While a tooltip is visible, showTooltip returns early, so moving keeps the current
        // tooltip until it is hidden.
        if(e.getSource() instanceof NPanel)
            showTooltip(e.getPoint(), (NPanel)e.getSource(), null);
    }

    public void mouseExited(MouseEvent e){}

    public boolean isTooltipVisible(){
        return _currentTooltipPopup != null && _currentTooltipPopup.isVisible();
    }

    public NPopup getTooltip()
    {
        return _currentTooltipPopup;
    }

    public void showTooltip(Point p, NPanel panel, String text)
    {
        if(_currentTooltipPopup != null && _currentTooltipPopup.isVisible()){
            return;//don't show if there is already one visible, we get all kinds of issues trying to hide
        }
        if(text == null){//if custom, show that, otherwise, check if popup or text tooltip
            text = panel.getTooltipText();
        }
        if(text != null){
            createTooltipTextPopup();
            // Sizing to zero before setting the text lets the preferred size computed below fit
            // the new text.
            _tooltipTextPopup.setSize(0, 0);//default size, grows to fit the text
            _tooltipTextLabel.setText(text);
            _currentTooltipPopup = _tooltipTextPopup;
        }
        else{
            _currentTooltipPopup = panel.getTooltipPopup();
        }
        if(_currentTooltipPopup != null){
            // Non-exclusive, so adding the tooltip to the stack never replaces or hides the root
            // menu.
            _currentTooltipPopup.setExclusive(false);
            _currentTooltipPopup.setShowingAsTooltip(true);
            _currentTooltipPopup.setSize(_currentTooltipPopup.getPreferredSize());
            _currentTooltipPopup.setInvoker(panel);
            _currentTooltipPopup.setReference(panel);
            _container = panel;
            _point = p;
            // Each call reschedules, pushing the deadline forward, so with a delay the tooltip
            // appears only after the mouse rests on the panel for that long.
            if(_tooltipScheduler != null) {
                _tooltipScheduler.scheduleToolTip();//delayed display of tooltip, if enabled
            }
            else {
                _currentTooltipPopup.showPopup(panel, p.x, p.y);//immediate display of tooltip
            }
        }
    }

    public void hideTooltip()
    {
        if(_tooltipScheduler != null){
            _tooltipScheduler.clear();
        }
        // When the tooltip is only pending and not yet visible, clearing the scheduler is the only
        // effect; the popup, panel and point stay set.
        if(_currentTooltipPopup != null && _currentTooltipPopup.isVisible()){
            _currentTooltipPopup.hidePopup();
            _currentTooltipPopup.setShowingAsTooltip(false);
            _currentTooltipPopup.clearInvoker();
            _currentTooltipPopup.setReference(null);
            _popups.removeElement(_currentTooltipPopup);//always remember that tooltips cannot be parents
            _currentTooltipPopup = null;
            _container = null;
            _point = null;
        }
    }


    public void run() {
            // Called through the UI update queue once the scheduler's deadline passes; places the
            // tooltip 20 pixels below the saved point.
            if(_currentTooltipPopup != null)_currentTooltipPopup.showPopup(_container, _point.x, _point.y + 20/*TODO: this should be a property*/);
    }

    /**
     * Runs one background thread per burst of scheduling and hands the actual display back to the
     * UI update queue.
     */
    private static class TooltipScheduler implements Runnable {

            private ClientSession _session;
            private PopupManager _pm;
            /**
             * -1 means nothing pending; clear and a fired showToolTip both reset it.
             */
            private long _timeToShow = -1;
            private long _delay;
            private Thread _myThread = null;
            /**
             * Tolerance in milliseconds: the tooltip fires once it is within 50 ms of the
             * deadline, and shorter waits are not slept.
             */
            private static final long DELTA = 50;

            /**
             *
             * @param toolTipDelay in milliseconds
             */
            public TooltipScheduler(ClientSession sess, PopupManager pm, long toolTipDelay) {
                    _pm = pm;
                    _session = sess;
                    _delay = toolTipDelay;
            }

            public synchronized void clear() {
                    _timeToShow = -1;
            }

            public synchronized void scheduleToolTip() {
                    // A thread is started only if none is running; a running one picks up the new
                    // deadline on its next pass.
                    _timeToShow = System.currentTimeMillis() + _delay;
                    if(_myThread == null) {
                            _myThread = new Thread(this, "Tooltip Scheduler");
                            _myThread.start();
                    }
            }

            private synchronized void showToolTip() {
                    if(_timeToShow == -1) {
                            return;
                    }
                    // Example: delay 500 scheduled at time 1000 gives a deadline of 1500, so the
                    // tooltip is queued once the clock passes 1450.
                    if(System.currentTimeMillis() > _timeToShow - DELTA) {
                            _session.getUiUpdateQueue().invokeLater(_pm);
                            _timeToShow = -1;
                    }
            }

            public void run() {
                    // Loops until the deadline is cleared by hideTooltip or consumed by
                    // showToolTip.
                    while(_timeToShow != -1) {
                            try {
                                    long sleepPeriod = _timeToShow - System.currentTimeMillis();
                                    if(sleepPeriod > DELTA) {
                                            Thread.sleep(sleepPeriod);
                                    }
                                    showToolTip();
                            }
                            catch(InterruptedException e) {}
                    }
                    // Resetting the field under the lock lets the next scheduleToolTip start a
                    // fresh thread.
                    synchronized(this) {
                            _myThread = null;
                    }
            }
    }
}
