package com.obnonor.client.displayservice;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This service can be used to do various things related to UI.
 */
public interface DisplayService
{
	// The following integer constants are used to set the icon type for the alert method
	public static final int ALERT_ERROR = 0x01;
	/**
	 * Each ALERT_* value is a distinct bit (1, 2, 4, 8, 16), so the values never overlap; the
	 * methods here take one of them as messageType.
	 */
	public static final int ALERT_WARNING = 0x02;
	/**
	 * Question icon type, 0x04, one bit above ALERT_WARNING.
	 */
	public static final int ALERT_QUESTION = 0x04;
	/**
	 * Information icon type, 0x08.
	 */
	public static final int ALERT_INFORMATION = 0x08;
	/**
	 * Plain type, 0x10, the highest of the five bits.
	 */
	public static final int ALERT_PLAIN = 0x10;

	/**
	 * Sets the text in the clients status bar. In Java this text would go in
	 * the browsers status bar.
	 *
	 * @param message    Message to display in the status bar
	 */
	public void showStatus(String message);

	/**
	 * Returns the location (in terms of x, y coordinates) of the top left,
	 * of the specified element.
	 *
	 * @param e - the element whose location needs to be obtained.
	 */
	public java.awt.Point getLocationFromTop(Element e);

	/**
	 * Returns a rectangle representing the region occupied by the element on the client screen
	 *
	 * @param e The element.
	 */
	public Rectangle getBounds(Element e);

	/**
	 * Inhibits/Allows Obnonor to apply UI updates.
	 * This is used internally to freeze the UI when processing user transactions.
	 *
	 * @param truth - true if UI updates should be inhibited. False, otherwise.
	 */
	public void freezeUiUpdates(boolean truth);

	/**
	 * Returns the number of times, the UI updates were inhibited.
	 */
	public int getUiUpdateFreezeCount();

	/**
	 * Returns an <b>Image</b> of the specified element. If the specified Element
	 * is a Frame or a Dialog, the complete Frame or the Dialog is captured.
	 * Otherwise only the Element is captured.
	 * @param el The element.
	 * @param useDefaultSize Use the pref size of the component.
	 * @return the <b>Image</b> of the element or null if the element cannot be
	 * captured.
     */
	public Image captureElement(Element el, boolean useDefaultSize);

	/**
	 * Add a listener that will be notified of all key events on all screen elements
	 *
	 * @param kl The KeyListener to be added
	 */
	public void addKeyListener(KeyListener kl);

	/**
	 * Remove a key listener that was added with addKeyListener
	 *
	 * @param kl The KeyListener to be removed
	 */
	public void removeKeyListener(KeyListener kl);

	/**
	 * Add a mouse listener that will be notified of all mouse events both inside
	 * and outside of the applet's screen area
	 *
	 * @param ml The MouseListener to be added
	 */
	public void addMouseListener(MouseListener ml);

	/**
	 * Remove a mouse listener that was added with addMouseListener
	 *
	 * @param ml The MouseListener to be removed
	 */
	public void removeMouseListener(MouseListener ml);

	/**
	 * Add a mouse motion listener that will be notified of all mouse motion events
	 * both inside and outside of the applet's screen area
	 *
	 * @param ml The MouseMotionListener to be added
	 */
	public void addMouseMotionListener(MouseMotionListener ml);

	/**
	 * Remove a mouse motion listener that was added with addMouseMotionListener
	 *
	 * @param ml The MouseMotionListener to be removed
	 */
	public void removeMouseMotionListener(MouseMotionListener ml);

	/**
	 * If the element is a row of a treetable, this method can return the current
	 * visual row index (not necessarily the index in the treetable.row array list).
	 * @param rowElement the row whose index is needed.
	 * @return <b>i</b> representing the visual row index of this row or <b>-1</b>
	 * if the row is not visible or if rowElement is not a row of a treetable.
	 */
	public int getVisualRowIndex(Element rowElement);

    /**
     * If the element is a column of a treetable, this method can return the current
     * visual column index (not necessarily the index in the treetable.columns array list).
     * @param columnElement the column whose index is needed.
     * @return <b>i</b> representing the visual column index of this column or <b>-1</b>
     * if the column is not visible or if the columnElement is not a column of treetable.
     */
    public int getVisualColumnIndex(Element columnElement);

    /**
     * Pushes the Java GlassPane onto the Java glass pane stack. Default cursor is "Wait cursor".
     */
    public void pushGlassPane();

    /**
     * Pushes the Java GlassPane onto the Java glass pane stack. Specify the cursor to use
     */
    public void pushGlassPane(Cursor cursor);

    /**
     * Pops the current Java Glass Pane from the Java Glass Pane stack.
     */
     public void popGlassPane();

    /**
     * Pops up a Java dialog box with a customized button set and returns user
     * input.
     * @param text The message to be displayed. The object is rendered using the
     *             toString method.
     * @param title Title of the dialog.
     * @param messageType See the DisplayService.ALERT_* constants
     * @param buttons An array of buttons that are added to the dialog.
     * @param buttonValues Object[] containing the return values corresponding to the button labels.
     * @return The value specified for the button pressed or null if button was not pressed.
     * @see com.obnonor.client.displayservice.DisplayService
     */
    public Object modalAlert(String text,String title,int messageType,String[] buttons,Object[] buttonValues);

    /**
     * Pops up a Java dialog box with a customized button set and returns the
     * value corresponding to the button that was clicked.
     *
     * @param text The message to be displayed. The object is rendered using the
     *             toString method.
     * @param title Title of the dialog.
     * @param messageType See the DisplayService.ALERT_* constants
     * @param buttons array of button elements
     * @param buttonValues Object[] containing the return values corresponding to the button elements.
     * @return The value specified for the button pressed or null if button was not pressed.
     * @see com.obnonor.client.displayservice.DisplayService
     */
    public Object modalCustomButtonAlert(String text,String title,int messageType,Element[] buttons,Object[] buttonValues);

    /**
     * Pops up a Java dialog box with a customized button label and returns the user input.
     * @param text The message to be displayed. The object is rendered using the
     *             toString method.
     * @param title Title of the dialog.
     * @param messageType See the DisplayService.ALERT_* constants
     * @param buttonLabel Label of the ok button. If this value is null, the button label defaults to Ok.
     * @param initialValue This value will be used to populate the textfield initially.
     * @return The user input or null if cancelled.
     */
    public Object modalInputAlert(String text,String title,int messageType,String buttonLabel,String initialValue);

    /**
     * Pops up a Java dialog box with a customized button label and returns the user input.
     * @param text The message to be displayed. The object is rendered using the
     *             toString method.
     * @param title Title of the dialog.
     * @param messageType See the DisplayService.ALERT_* constants
     * @param okButtonLabel Label of the ok button. If this value is null, the button label defaults to Ok.
     * @param cancelButtonLabel Label of the cancel button. If this value is null, the button label defaults to Cancel.
     * @param initialValue This value will be used to populate the textfield initially.
     * @return The user input. If the Ok button is clicked, the textfiled contents would be returned. If the
     * cancel button is clicked, null is returned.
     */
    public String modalInputAlert(String text,String title,int messageType,String okButtonLabel,String cancelButtonLabel,String initialValue);

    /**
     * <p>
     *    Dynamically loads a style sheet.
     * </p>
     * @param  location  The URL of the style sheet
     * @throws com.obnonor.client.netservice.NetServiceException if the specified URL cannot be loaded.
     * @throws com.obnonor.xml.ParserException if stylesheet at URL cannot be parsed.
     */
    public void loadStyleSheet(String location)
        throws NetServiceException,ParserException;
    /**
     * <p>
     *    Dynamically unloads a style sheet.
     * </p>
     * @param  location  The URL of the style sheet
     */
    public void unloadStyleSheet(String location);
}
