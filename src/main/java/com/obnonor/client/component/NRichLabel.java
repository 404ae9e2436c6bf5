package com.obnonor.client.component;

import java.awt.event.InputEvent;
import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.richtext.CharacterAttributes;
import com.obnonor.client.richtext.RichTextControl;
import com.obnonor.client.richtext.TextFieldForIme;
import com.obnonor.client.stylesheet.Style;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class NRichLabel extends NPanel implements ComponentStateListener, KeyListener, Runnable
{
  //Constants

  public final static int LEFT = 0, TOP = 0, CENTER = 1, RIGHT = 2, BOTTOM = 2;
  public final static int TEXT_SELECT_ALWAYS = 1, TEXT_SELECT_FOCUSED = 2;
  public final static int SELECT_TEXT_START = 1, SELECT_TEXT_END = 2, SELECT_TEXT_ALL = 3, SELECT_TEXT_LAST = 4;

  private final static int TEXT_ICON_GAP = 2;
  private final static int SHORTCUT_GAP = 10;
  private final static int HINT_GAP = 10;
  private final static int MIN_WIDE_IF_SCROLLED = 10;
  private final static int MIN_HIGH_IF_SCROLLED = 30;
  private final static int DEFAULT_WIDE_TEXTFIELD = 100;
  private final static int DEFAULT_WIDE_TEXTAREA = 80;

  //Member variables

  private RichTextControl _rtControl   = null;
  private Image           _currentImage       = null;


  /**
   * The position of the image relative to the lable
   */
  private int             _textPlacementVertical     = TOP;

  /**
   * The position of the image relative to the lable
   */
  private int             _textPlacementHorizontal   = LEFT;

  /**
   * The vertical alignment of the lable
   */
  private int             _alignVertical      = TOP;

  /**
   * The horizontal alignment of the lable
   */
  private int             _alignHorizontal    = LEFT;

  /**
   * The lable of the string of the menu item, if set.
   */
  protected String        _shortcut           = null;

  /**
   * Text desribing the Shortcut, if configured.
   */
  protected String        _shortcutText       = null;

  /**
   * Access key, if any.
   */
  protected char          _accessKey          = 0;

  private Dimension       _imageScaling       = new Dimension(-1, -1);
  private int _roomWide, _roomHigh, _roomX, _roomY;
  private int _centerX, _centerY;
  private int _allWide, _allHigh;
  private int _textWide, _textHigh;
  private int _shortcutWide, _imageWide, _imageHigh;
    private Image[] _images;

    public static int ICON_NORMAL = 0;
    public static int ICON_DISABLED = 1;

    private Image  _hintImage    = null;
  private NScrollPane _scroller = null;

    //Common

    public final static int EVENTINDEX_ON_COMMAND = 0, EVENTINDEX_ON_EDIT=1, EVENTINDEX_ON_TEXT_CHANGE=2;
    public final static int EVENTINDEX_ON_SELECTION_CHANGE = 3; // Selection change only possible on selection (text) change, while cursor change
                                                               //  really just has to do with any edit, no matter what it does.
    //  Non-dispatchable internal listener is inside this array (but in position 0)!
    public final static int EVENTINDEX_INTERNAL=4;

    private Vector[] _textListeners = new Vector[5];
    private boolean _settingInitialAttributes;


  //Constructor
  public NRichLabel(ApplicationContext c)
  {
    super(c);
    try {
      setLayout(null);
    } catch (Exception e) { e.printStackTrace(); }

    initializeDefaults();
    addComponentStateListener(this);
    _images = allocateImages();
  }


    protected void initializeDefaults()
    {
        _settingInitialAttributes = true;
        _accessKey          = 0;
        _imageHigh = _imageWide = 0;
        _shortcut           = null;
        _shortcutText       = null;
        _textPlacementVertical   = CENTER;
        _textPlacementHorizontal = RIGHT;
        setEditable(false);
        setText("");
        _currentImage = null;
        if (_images != null)
        {
            for (int i=0;  i<_images.length;  i++)
                _images[i] = null;
        }
    }

    public void reinitRichText()
    {
        getRTControl().reinitRichText();
    }

    public void postInit()
    {
        _settingInitialAttributes = false;
    }

    public boolean canSetSize()
    {
        return !_settingInitialAttributes;
    }

    public boolean isSettingInitialAttributes()
    {
        return _settingInitialAttributes;
    }

    public void setImageSize(int w, int h)
    {
        _imageScaling.width = w;
        _imageScaling.height = h;
        if (w > 0 || h > 0)
        {
            for (int i=0;   i < _images.length;  i++)
                setImage(_images[i], i);
        }
    }

    public Dimension getImageSize()
    {
        return _imageScaling;
    }

    private boolean _activeFocusLostCalledLast = false;
    public void activeFocusLost(NFocusEvent e) {
        _activeFocusLostCalledLast = true;
        if (_rtControl != null) {
            _rtControl.associateIme(false, getApplicationContext());
            if (_rtControl.lostFocus())
                repaint();
        }
    }

    public void activeFocusGained (NFocusEvent e)
    {
        _activeFocusLostCalledLast = false;
        if (_rtControl != null) {
            _rtControl.associateIme(true, getApplicationContext());
            // gotFocus is deferred to the UI queue. run() skips it if focus was lost meanwhile,
            // and gives up focus if the label was disabled meanwhile.
            getApplicationContext().getUiUpdateQueue().invokeLater(this);
            repaint();
        }
        super.activeFocusGained(e);
    }

    public void run()
    {
        if (_activeFocusLostCalledLast)
            return;
        if (isEnabled())
            _rtControl.gotFocus();
        else
            getFocusManager().unrequestFocus(this);
    }


    private int _lastPreferredSizeWidth = 0;
    public Dimension getWidthBasedPreferredSize(boolean fromScroll, int width)
    {
        // The cached size is reused only when the same width is asked again, a size exists and the
        // component is still valid. A copy is returned so callers cannot alter the cache.
        if (_lastPreferredSizeWidth == width && _preferredSize != null && isValid())
            return new Dimension(_preferredSize.width, _preferredSize.height);
        _lastPreferredSizeWidth = width;

        Dimension dReturn = null;
        // Width-based sizing applies only to a scrolled label asked from its scroller, or to a
        // wrapping label asked directly. Every other case falls back to the normal preferred size.
        boolean isTextAreaOrView = (fromScroll && isScrolled());
        boolean isAutoWrap  = (!fromScroll && _rtControl != null && _rtControl.isWrap());

        Insets insets = getInsets();
        if (insets != null)
            width -= (insets.left + insets.right);

        if (!isTextAreaOrView && !isAutoWrap)
        {
            // NOTE: even if non-wrapped preferred could also depend upon width?
            _preferredSize = super.getPreferredSize();
        }
        else
        {
            dReturn = new Dimension(width, 0);
            if (!isTextAreaOrView)
            {
                // Avoiding already established exceptions to Auto Wrap (e.g. text area):
                if (_prefWidth > 0)
                {
                    dReturn.width = _prefWidth;
                    // insets is dereferenced here without the null check used above, so this
                    // branch assumes getInsets() returned non-null.
                    dReturn.width -= (insets.left + insets.right);
                }
                if (_prefHeight > 0)
                {
                    dReturn.height = _prefHeight;
                    dReturn.height -= (insets.top + insets.bottom);
                }
            }
            if (dReturn.height == 0)
            {
                Dimension dHeight = _rtControl.getWidthBasedPreferredSize(dReturn.width);
                if (dHeight != null)
                    dReturn.height = dHeight.height;
                // A preferred width of -1 takes the text's own width. dHeight is used here without
                // a null check, so this relies on the control returning a size.
                if (_prefWidth == -1)
                    dReturn.width = dHeight.width;
            }
            setTextDims(dReturn);
            calcShortcutTextSize();
            calculateImageSize();
            calculateAll();
            int wide = getCalcedWide(insets);
            int high = getCalcedHigh(insets);

            _preferredSize = new Dimension(wide, high);
        }
        return new Dimension(_preferredSize.width, _preferredSize.height);
    }

    public Dimension getPreferredSize()
    {
        return super.getPreferredSize();
    }

    protected int getWidthForCalc(Dimension d, Insets insets)
    {
        int width = d.width;
        if (width <= 0)
        {
            // Requires a parent whenever no width has been given yet.
            Rectangle r = getParent().getBounds();
            width = r.width;
        }

        if (insets != null)
            width -= (insets.left + insets.right);
        if (width <= 0)
            width = 2222; // What to use in the case we've been un-laid out yet
        return width;
    }

    public void calcTextPreferredSize(Dimension d, Insets insets)
    {
        Dimension dReturn = null;
        if (_rtControl != null)
        {
            boolean bTextArea    = isScrolled();
            boolean bOtherTextWidth   = _rtControl.isWrap();
            if (bTextArea || bOtherTextWidth)
            {
                int width = getWidthForCalc(d, insets);
                dReturn = _rtControl.getWidthBasedPreferredSize(width);
            }
        }
        if (dReturn == null)
        {
            // Non-wrapping text is measured against the inner width. Note that _rtControl is used
            // here unguarded.
            int innerWide = d.width - insets.left - insets.right;
            dReturn = _rtControl.getPreferredSize(innerWide);
        }
        setTextDims(dReturn);
    }

    public void reshape(int x, int y, int w, int h)
    {
        Dimension dSize = getSize();
        // Text is re-laid out only on a real size change or a forced recalculation, so plain moves
        // stay cheap. The old size must be read before super.reshape changes it.
        boolean bDoLayout = (_forceRecalcBounds || dSize.width != w || dSize.height != h);

        super.reshape(x, y, w, h);

        if (bDoLayout)
        {
            if (_rtControl != null)
            {
                Insets insets = getInsets();
                w -= insets.left + insets.right;
                // The control lays out to the width inside the insets.
                _rtControl.doLayout(w);
            }
        }
    }

    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
    }

    public void addNotify()
    {
        super.addNotify();
        if (_rtControl != null && getFocusManager().getFocusedComponent() == this)
            _rtControl.gotFocus();
    }


    public void setComponentDefaults(String type)
    {
        //TODO: Only the defaults that are different from the initial defaults need to be done here?
        boolean tv = type.equals("textView");
        boolean multiline     = (type.equals("textArea") || tv);
        boolean password  = type.equals("passwordField");
        setSelectable(true);
        _rtControl.setStartHorizontalAlignment(NRichLabel.LEFT);
        _rtControl.setVerticalAlignment(NRichLabel.TOP);

        if (tv)
        {
            // For textView the scroll bar policy constant is passed through to the scroller as
            // given.
            _scroller.setVerticalScrollBarPolicy(NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        }
        else //  (NTextView can edit too)
            _rtControl.setEditable(true);
        if (multiline)
        {
            _rtControl.setAutowrap(1);
        }
        else
        {
            _rtControl.setCanInsertLine(false);
            _rtControl.setAutowrap(0);
            if (password)
                setPassword(true);
        }
    }

    protected RichTextControl getRTControl()
    {
        if (_rtControl == null)
                _rtControl = new RichTextControl(this);
        return _rtControl;
    }

    public void selectAll()
    {
        getRTControl().selectAll();
    }

    public void stateChanged(NPanel source, int newState)
    {
        //This method is registered as a componentStateListener in the constructor
        adjustImages(newState);
    }

    protected void adjustImages(int newState)
    {
        // Bit 8 of the style state selects the disabled image.
        if ((newState & Style.STYLE_DISABLED) > 0)
        {
            setCurrentImage(getImage(ICON_DISABLED));
        }
        else
        {
            setCurrentImage(getImage(ICON_NORMAL));
        }
    }

  /**
   * Attach the scroll pane that hosts this lable's viewing (text display) area.
   *
   * @param scroller NScrollPane
   */
  public void setScroller(NScrollPane scroller)
  {
    _scroller = scroller;
    // The scroller delegates events here and takes focus itself. Tab order -99 keeps this label
    // from receiving the maximum order.
    _scroller.addEventDelegate(this);
    _scroller.setFocusable(true);
    setTabOrder(TAB_ORDER_NO_TAB);  // Otherwise will get MAX # as order
  }

    public void setRichtext(int value)
    {
        getRTControl().setRichtext(value);
        onWrapOrRichOrEditableOrTextChange();
    }

    /**
     * Set the auto wrap style.
     * @param value e.g. 0 (no wrap) or 1 (wrap by spaces)
     */
    public void setAutowrap(int value)
    {
        getRTControl().setAutowrap(value);
        onWrapOrRichOrEditableOrTextChange();
    }

    public void onWrapOrRichOrEditableOrTextChange()
    {
        // not sure if these are relevant anymore?
        setAlignHorizontal(_alignHorizontal, false);
        setAlignVertical(_alignVertical);
    }

  /**
   * Revalidate and repaint this lable.
   */
  public void revalRepaint()
  {
      revalidate();
      repaint();
  }

  public void revalidateIf()
  {
      // Optimize performance: only revalidate if the calculated size differs from the current one.
      if (!_rtControl._focused || isScrolled())
      {
          Insets insets = getInsets();

          if ((!isPreferredWidthSet() && getCalcedWide(insets) != getWidth()) ||
              (!isPreferredHeightSet() && getCalcedHigh(insets) != getHeight()))
              revalidate();
      }
      repaint();
  }

  /**
   *  Set whether this Lable can be edited in a text-input fashion.
   *
   *  @param value whether this Lable can be edited in a text-input fashion.
   */
  public void setEditable(boolean value)
  {
    getRTControl().setEditable(value);
    if (value)
      setFocusable(true);
  }

  /**
   *  Set whether this Lable can be selected by a pointing device.
   *
   *  @param value whether this Lable can be selected by a pointing device.
   */
  public void setSelectable(boolean value)
  {
      if (getRTControl().setSelectable(value))
          revalRepaint(); // needed if auto wrap in place
      if (value)
          setFocusable(true);
  }

  public void setCanInsertLine(boolean value)
  {
      getRTControl().setCanInsertLine(value);
  }

  public void setPassword(boolean value)
  {
      getRTControl().setPassword(value);
  }


  /**
   * Set the placement of the lable, vertically
   * @param value can be TOP, CENTER or BOTTOM
   */
  public void setTextPlacementVertical(int value)
  {
      _textPlacementVertical = value;
      revalRepaint();
  }

  /**
   * Set the placement of the lable, horizontally
   * @param value can be LEFT, CENTER, RIGHT
   */
  public void setTextPlacementHorizontal(int value)
  {
      _textPlacementHorizontal = value;
      revalRepaint();
  }

  /**
   * Set the vertical alignment of the lable
   * @param value can be TOP, CENTER or BOTTOM
   */
  public void setAlignVertical(int value)
  {
      _alignVertical = value;
      if (_rtControl != null)
          _rtControl.setVerticalAlignment(value);
      changeStyle(false);
  }

    public int getAlignVertical()
    {
        return _alignVertical;
    }


    public int getAlignHorizontal()
    {
        return _alignHorizontal;
    }

  public int getTextPlacementVertical() { return _textPlacementVertical;}

  public int getTextPlacementHorizontal() { return _textPlacementHorizontal;}


  /**
   *  Get whether this Lable can be selected by a pointing device.
   *
   *  @return boolean - whether this Lable can be selected by a pointing device
   */

  public boolean isSelectable()
  {
    return getRTControl().getSelectable();
  }

  public boolean isAutoWrapEnabled()
  {
      return getRTControl().isWrap();
  }


    public boolean isRichTextEnabled()
    {
        return getRTControl().isRich();
    }

    /*******************************
   *  Methods which affect this Lable
   *******************************/


    /**
     * Get the selected text of the lable.
     * @return text of the lable
     */
  public String getSelectedText()
  {
    return getRTControl().getSelectedText();
  }


    public String getSelectedStyle()
    {
        return getRTControl().getSelectedStyle();
    }


  /**
   * Set the current text selection policy for all repaints - <br>
   * <code>TEXT_SELECT_ALWAYS<code>: Always highlight selected text <br>
   * <code>TEXT_SELECT_FOCUSED<code>: Highlight selected text while we have the keyboard focus.
   *
   *
   * @param policy int the policy, e.g.: <code>TEXT_SELECT_FOCUSED<code>
   */
  public void setTextSelectionPolicy(int policy)
  {
    getRTControl().setTextSelectionPolicy(policy);
  }

  /**
   * In the case of <code>_textSelectionPolicy == TEXT_SELECT_FOCUSED<code>,
   * provide for same on focus "get" or "lose", or neither.
   *
   * @param policy int the focus selection policy, e.g.: <code>SELECT_TEXT_START<code>
   */
  public void setFocusSelectionPolicy(int policy)
  {
    getRTControl().setFocusSelectionPolicy(policy);
  }


  public Insets insets()
  {
    Insets i = super.insets();
    //Take into account the image and possible space for it
    if (_alignHorizontal == CENTER && _hintImage != null){
        // With centered alignment the hint image's width plus its gap is reserved on the left, so
        // the centered text is offset to match.
        i.left += _hintImage.getWidth(this) + HINT_GAP; //From the left side always - for centered text ...
    }
    return i;
  }



  public void setAlignHorizontal(int value)
    {
        setAlignHorizontal(value, true);
    }

  // Non - revalidating for repeated calls from above for internal processing:
  protected void setAlignHorizontal(int value, boolean signalChange)
  {
      _alignHorizontal = value;
      if (_rtControl != null)
          _rtControl.setStartHorizontalAlignment(value);

      if (signalChange)
        changeStyle(false);
  }

    public void setText(String text)
    {
        // The control is created lazily. Setting null or "" before any control exists leaves it
        // absent, and getText() then returns "".
        if (_rtControl == null && text != null && text.length() > 0)
            _rtControl = new RichTextControl(this);
        if (_rtControl != null)
            _rtControl.setText(text, false);
        onWrapOrRichOrEditableOrTextChange();
    }

    public void setTextAttribute(String text)
    {
        setText(text);
    }

    public String getText()
    {
        if (_rtControl == null)
            return "";
        return _rtControl.getText();
  }

  /**
   * Override in order to ensure the backing RichTextControl has it's
   * default font set.
   */
  protected void changeStyle(boolean fontChange)
  {
      super.changeStyle(fontChange);
      // During addNotify while initial attributes are still being set, the initial layout runs
      // once and ends the setting phase. Afterwards, style changes force a recalc and reparse.
      if (_performingAddNotify && isSettingInitialAttributes())
          doInitialLayout();
      else
      {
          _forceRecalcBounds = true; //Force revalidation
          _rtControl.forceParse(isEnabled());
      }
  }

    public void setCursorIndex(int ind) {   getRTControl().setCursorIndex(ind); }
    public void setEndSelectIndex(int ind) {   getRTControl().setEndSelectIndex(ind); }
    public void setStartTextPosition(int ind) {   getRTControl().setStartTextPosition(ind); }
    public void setEndSelectTextPosition(int ind) {   getRTControl().setEndSelectTextPosition(ind); }
    public boolean isEditable() {   return getRTControl().isEditable(); }
    public int getCursorIndex() {   return getRTControl().getCursorIndex(); }
    public int getEndSelectIndex() {   return getRTControl().getEndSelectIndex(); }
    public int getStartTextPosition() {   return getRTControl().getStartTextPosition(); }
    public int getEndSelectTextPosition() {   return getRTControl().getEndSelectTextPosition(); }
    public void setMaxLength(int maxlen) {   getRTControl().setMaxLength(maxlen); }
    public int getMaxLength() {   return getRTControl().getMaxLength(); }

    public void setSelectedText(String s) {   getRTControl().setSelectedText(s); }
    public void setSelectedStyle(String s) {   getRTControl().setSelectedStyle(s); }
    public void setSelectedFontColor(Color c) {   getRTControl().setSelectedFontColor(c); }
    public void setSelectedBackgroundColor(Color c) {   getRTControl().setSelectedBackgroundColor(c); }
    public Color getSelectedFontColor() {   return getRTControl().setSelectedFontColor(); }
    public Color getSelectedBackgroundColor() {   return getRTControl().setSelectedBackgroundColor(); }


  public Image setImage(Image i, int imageNumber)
  {
    // A scale of -1 in one dimension keeps the aspect ratio. When either dimension is positive,
    // every stored image is rescaled.
    if (i != null && (_imageScaling.width > 0 || _imageScaling.height > 0))
        i = i.getScaledInstance(_imageScaling.width, _imageScaling.height, Image.SCALE_AREA_AVERAGING);
    _images[imageNumber] = i;
    // Refreshes the current image so it matches the component's present state.
    adjustImages(getStyleState()); // e.g. menu has currently selected
    return i;
  }

  Image[] allocateImages()
  {
    return new Image[2]; // Just Two (normal / disabled), for now ...
  }

  public void setHintImage (Image i)
  {
    _hintImage = i;
    revalidate();
  }
  public Image getHintImage()
  {
    return _hintImage;
  }


  public Image getCurrentImage()
  {
    return _currentImage;
  }

  protected final void setCurrentImage(Image i)
  {
      if (_currentImage == i)
          return;
      _currentImage = i;
      revalRepaint();
  }

    protected final Image lookupImage(int imageNumber)
    {
        return _images[imageNumber];
    }

    public Image getImage(int imageNumber)
    {
        Image returnImage = lookupImage(imageNumber);

        // When the label is disabled and the requested slot is empty, the disabled image is used.
        // If that is missing too, it is derived from the normal image and cached in the disabled
        // slot. A null normal image yields null.
        if (returnImage == null && !isEnabled())
        {
          // Try the disabled image, if present:
          returnImage = _images[ICON_DISABLED]; // Be sure we have any disabled image for this label
          if (returnImage != null)
              return returnImage; // Already have it

          // Otherwise derive one from the normal image:
          Image i = _images[ICON_NORMAL];
          if (i == null)
              return null;

          returnImage = getApplicationContext().createDisabledImage(i);
          return setImage(returnImage, ICON_DISABLED);
        }
        return returnImage;
    }

  /**
   * Whethe or not this component must occupy the entire
   * space provided (for example, if not auto wrapping,
   * only the minimum required horizontal space is used).
   *
   * @return boolean
   */
  protected boolean isFixedWide()
  {
      return (_rtControl != null && _rtControl.isWrap());
  }

  /**
   * Whethe or not this component must occupy the entire
   * vertical space provided.
   *
   * @return boolean
   */
  protected boolean isFixedHigh()
  {
      return false;
  }

  private void calculateImageSize()
  {
      Image i = getCurrentImage();
      if (i == null)
          _imageHigh = _imageWide = 0;
      else
      {
          _imageWide = i.getWidth(this);
          // A negative size means the image is still loading, so it counts as zero until it
          // arrives.
          if (_imageWide < 0)  // Size not known yet
              _imageWide = 0;
          _imageHigh = i.getHeight(this);
          if (_imageHigh < 0)
              _imageHigh = 0;
      }
  }

  private Dimension getImageDims()
  {
    int width = 0, height = 0;
    Image i = getCurrentImage();
    if (i != null)
    {
      width = i.getWidth(this);
      height = i.getHeight(this);
    }
    return new Dimension(width, height);
  }

  private void setTextDims(Dimension d)
  {
    // Scrolled labels keep at least 10 wide by 30 high. This mutates the caller's Dimension.
    if (isScrolled())
    {
      if (d.height < MIN_HIGH_IF_SCROLLED)
        d.height  = MIN_HIGH_IF_SCROLLED;
      if (d.width < MIN_WIDE_IF_SCROLLED)
        d.width = MIN_WIDE_IF_SCROLLED;
    }
    if (_textWide != d.width)
    {
        _textWide = d.width;
    }
    if (_textHigh != d.height)
    {
        _textHigh = d.height;
    }
  }

  /**
   * Return the space reserved for either the Shortcut or Hint, or both.
   *
   * @return int - the width of these items
   */
  private int getExtraWide()
  {
      int ret = 0;
      // A shortcut reserves its width plus a 10-pixel gap, and a hint adds its width plus another
      // 10. For example, a 40-wide shortcut and a 16-wide hint reserve 76.
      if (_shortcutWide > 0)
          ret = _shortcutWide + SHORTCUT_GAP;
      if (_hintImage != null)
          ret += _hintImage.getWidth(this) + HINT_GAP; // Always keep Hint from left side ...
      return ret;
  }

    public void doInitialLayout()
    {
        _rtControl.doInitialLayout();
        _settingInitialAttributes = false;
    }

    public boolean needsAlignment()
    {
        boolean bReturn = true;

        // No alignment needed by the RichTextControl when there is an image or a hint image:
        Image i = getCurrentImage();
        if (i != null || _hintImage != null)
            bReturn = false;
        return bReturn;
    }

    private void calcShortcutTextSize()
    {
        if (_shortcutText != null)
        {
            int was = _shortcutWide;
            FontMetrics fm = _rtControl.getFontMetrics();
            if (fm != null)
                _shortcutWide = fm.stringWidth(_shortcutText);
            // A new shortcut width invalidates the layout because the text's space changes.
            if (_shortcutWide != was)
                revalidate();
        }
        else
            _shortcutWide = 0;
    }


  private void calculateAll()
  {
    _allWide = _textWide + getExtraWide();
    // A side-placed image adds its width plus a 2-pixel gap, but only when there is other content.
    // A centered image overlaps the content, so only the larger of the two counts.
    if (_textPlacementHorizontal != CENTER && _allWide > 0 && _imageWide > 0)
      _allWide += _imageWide + TEXT_ICON_GAP;
    else if (_allWide < _imageWide)
      _allWide = _imageWide;

    _allHigh = _textHigh;
    if (_textPlacementVertical != CENTER && _textHigh > 0 && _imageHigh > 0)
      _allHigh += _imageHigh + TEXT_ICON_GAP;
    else if (_allHigh < _imageHigh)
      _allHigh = _imageHigh;

    Insets i = getInsets();
    // Remaining room is anything after insets:
    _roomX = i.left;
    _roomWide = getOuterWidth() - i.left - i.right;
    _roomY = i.top;
    _roomHigh = bounds().height - i.top - i.bottom;
    if (_roomWide < 0)
      _roomWide = 0;
    if (_roomHigh < 0)
      _roomHigh = 0;

    _centerX = _roomX + (_roomWide / 2);
    _centerY = _roomY + (_roomHigh / 2);
  }

    private int getCalcedWide(Insets insets)
    {
        int wide = _allWide + insets.left + insets.right;

        if (!isPreferredWidthSet())
        {
            // Unsized text fields get at least 100 pixels, and editable text areas in an unsized
            // scroller get at least 80.
            if (this instanceof NTextField && wide < DEFAULT_WIDE_TEXTFIELD)
                wide = DEFAULT_WIDE_TEXTFIELD;
            else if (isScrolled() && !_scroller.isPreferredWidthSet() && /*Not for non-editable textFields*/getRTControl().isEditable() && wide < DEFAULT_WIDE_TEXTAREA)
                wide = DEFAULT_WIDE_TEXTAREA;
        }
        return wide;
    }

    private int getCalcedHigh(Insets insets) {return _allHigh + insets.top + insets.bottom;}

  protected Dimension calculatePreferredSize(Dimension d)
  {
    Insets insets = getInsets();
    calcTextPreferredSize(d, insets);
    calcShortcutTextSize();
    calculateImageSize();
    calculateAll();

    int wide = getCalcedWide(insets);
    int high = getCalcedHigh(insets);

    // An explicit preferred dimension wins; otherwise the computed size only enlarges the incoming
    // one.
    if (!isPreferredWidthSet())
      d.width = Math.max(wide, d.width);
    if (!isPreferredHeightSet())
      d.height = Math.max(d.height, high);

    return d;
  }

  public void setPreferredWidth(int w)
  {
    super.setPreferredWidth(w);
  }



  public boolean isScrolled() { return _scroller != null; }
  public NScrollPane getScroller() { return _scroller; }

  /**
   * Either return the width of the viewport (if scrolled), or
   * return the width of this component (if not scrolled).
   *
   * @return int the width
   */
  private int getOuterWidth() { return (_scroller == null ? bounds().width :
                                           _scroller.getViewport().getWidth());
  }


    private void setScrollY(int scrollY)
    {
        _scroller.getViewport().setViewPosition(new Point(0, scrollY));
    }

  /**
   * If the lable is scrolled, <br>
   * try to get the indicated row into view
   * by either scrolling the viewport up or down.
   *
   * @param ytop the Y coordinate of the top of row
   * @param ybot the y coordinate of the bottom of the row
   */
   public void showCursorInViewport(int ytop, int ybot)
  {
    if (!isScrolled())
      return;

    int scrollY = _scroller.getViewport().getViewPosition().y;

    if (ytop < scrollY)
      setScrollY(ytop); // Use the top of the Y (in order to get it entirely in view ...)
    else if ((ybot -= _scroller.getViewport().getHeight()) > scrollY)
      setScrollY(ybot);
  }

  /**
   * If scrolled, return the height of the viewing area.
   * <br>If not scrolled, return the height of the text.
   *
   * @return int the height
   */
  public int getPageHeight()
  {
    if (!isScrolled())
      return _textHigh;
    return _scroller.getViewport().bounds().height;
  }

  protected void paintComponent(Graphics g)
  {
      //TODO: FOR SURE NEED SIZE RECALC DOWNHERE? GET THE SHORTCUT & ICON SIZES SOME OTHER WAY
      setTextDims(_rtControl.getPreferredSize(0));
      calcShortcutTextSize();
      calculateImageSize();
      calculateAll();

      // Nothing is painted when there is neither text nor an image.
      if (_allWide == 0 && _allHigh == 0)
          return;

    FontMetrics f = _rtControl.getFontMetrics();
    // Provide room infor on text and icon:

    int textWide = _textWide;
    int textHigh = _textHigh;
    int allWide  = _allWide - getExtraWide();
    int allHigh  = _allHigh;
    int roomWide = _roomWide - getExtraWide();
    int roomX    = _roomX;
    if (_alignHorizontal == RIGHT)
        roomX += getExtraWide(); // which is already accounted wide-wise

    // Base horizontal position for text and icon:
    int imageX  = roomX + ((roomWide - allWide) * _alignHorizontal / 2);
    int textX   = roomX;
    // Without a hint image the text starts at the room's left edge and the rich text control
    // applies its own alignment; with a hint image the label positions the text itself, matching
    // needsAlignment().
    if (_hintImage != null)
      textX   = roomX + ((roomWide - allWide) * _alignHorizontal / 2);

    int textsmallerby = 0;

    if (_imageWide > 0)
    {
      switch (_textPlacementHorizontal)
      {
        case LEFT:
          textX   = imageX;
          if (textWide > 0)
            imageX += textWide + TEXT_ICON_GAP;
          break;
        case CENTER:
          textX   = imageX;
          // Centers text and image on each other. If the image is 20 wide and the text 10, the
          // text moves right by 5. If the text is wider, the half-difference is negative and the
          // image moves right by its magnitude instead.
          if ((textsmallerby = (_imageWide - textWide) / 2) > 0)
            textX   += textsmallerby;
          else
            imageX -= textsmallerby;
          break;
        case RIGHT:
          textX   = imageX + _imageWide + TEXT_ICON_GAP;
          break;
      }
    }

    // Base vertical position for text and icon:
    int imageY  = _roomY + ((_roomHigh - allHigh) * _alignVertical / 2);
    int textY   = _roomY;
    if (_hintImage != null)
      textY   = _roomY + ((_roomHigh - allHigh) * _alignVertical / 2);
    if (_imageHigh > 0)
    {
      switch (_textPlacementVertical)
      {
        case TOP:
          textY   = imageY;
          if (textHigh > 0)
            imageY += textHigh + TEXT_ICON_GAP;
          break;
        case CENTER:
          textY   = imageY;
          // Same centering as the horizontal case: the narrower of text and image is shifted by
          // half the height difference.
          if ((textsmallerby = (_imageHigh - textHigh) / 2) > 0)
            textY   += textsmallerby;
          else
            imageY -= textsmallerby;
          break;
        case BOTTOM:
          textY   = imageY + _imageHigh + TEXT_ICON_GAP;
          break;
      }
    }

    // The -1 values mean "no baseline / no underline". The shortcut is drawn at baseY and the
    // underline is drawn only when ulWide > 1, so both depend on the block below having run.
    int baseY = -1, ulX = -1, ulWide = -1;
    // The shortcut text and/or access key prompt (needs to be the very last painted):
    if (f != null && (_shortcutWide > 0 || _accessKey != 0))
    {
      int verticalOffset = 0;
      int horizontalOffset = 0;
      if (_rtControl != null)
      {
        verticalOffset = _rtControl.getVerticalAlignmentOffset();
        horizontalOffset = _rtControl.getHorizontalAlignmentOffset();
      }
      baseY = textY + verticalOffset + f.getAscent();
      if (_accessKey != 0)
      {
        String text = getText();
        int x;
        // The access key is matched against the upper-cased text, so the underline lands under the
        // first case-insensitive occurrence. The underline is drawn only when the key occurs in
        // the text.
        if ((x = text.toUpperCase().indexOf(_accessKey)) >= 0)
        {
          ulX = textX + horizontalOffset + f.stringWidth(text.substring(0, x));
          ulWide = f.stringWidth(text.substring(x, x + 1));
          // Underlines wider than 3 pixels are shortened by one pixel so adjacent characters'
          // underlines do not touch.
          if (ulWide > 3)
            --ulWide;
        }
      }
    }

    // If we need to use up all available horizontal space
    // (e.g. -- autowrap),
    // let it all go to the text
    // which is way wide enough to occupy everything ...
    int grow;
    // Only wrapping labels grow the text to fill the room. The growth is measured from the full
    // widths (including shortcut and hint) and then added to the text width alone.
    if (isFixedWide() && roomWide > 0 && 0 != (grow = _roomWide - _allWide))
    {
        textWide += grow;
        allWide   = roomWide;
    }
    // ... ditto the vertical:
    if (isFixedHigh() && _roomHigh > 0 && 0 != (grow = _roomHigh - _allHigh))
    {
        textHigh += grow;
        allHigh   = _roomHigh;
    }

    Image image = getCurrentImage();
    if (image != null)
    {
      g.drawImage(image, imageX, imageY, this);
    }

    Image hintImage = getHintImage();
    int drawX = _roomX;
    // The hint and shortcut are laid out from the right edge leftward unless the label is
    // right-aligned, in which case they start at the left edge and move rightward.
    if (_alignHorizontal != RIGHT)
        drawX += _roomWide;
    if (hintImage != null)
    {
      int hintWide = hintImage.getWidth(this);
      int hintHigh = hintImage.getHeight(this);
      // TODO: roomHeight can already be based on the image?
      if (_alignHorizontal != RIGHT)
          drawX -= hintWide;
      int hintY = _roomY + ((_roomHigh - hintHigh) / 2);
      g.drawImage(hintImage, drawX, hintY, this);
      if (_alignHorizontal != RIGHT)
          drawX -= HINT_GAP;
      else
          drawX += hintWide + HINT_GAP;
    }

    boolean shouldAA = false;
    if (NPanel.canAntiAlias(g))
    {
      shouldAA = getFontAntiAlias();
      if (shouldAA)
      {
        NPanel.setAntiAlias(g, true);
      }
    }

    if (_shortcutWide > 0)
    {
      if (_alignHorizontal != RIGHT)
          drawX -= _shortcutWide;
      setForegroundColor(g, null);
      g.drawString(_shortcutText, drawX, baseY);
    }

   // Now the nasty part: Text (if any):
   if (_rtControl != null)
   {
     _rtControl.paint(g, textX, textY, textWide, textHigh);

     if ( ulWide > 1)
     {
       setForegroundColor(g, null);
       g.drawLine(ulX, baseY + 1, ulX + ulWide - 1, baseY + 1);
     }
   }

    // Anti-aliasing is turned off again because the Graphics object is shared with other
    // components.
    if (shouldAA)
    {
      // Restore since is SHARED by other components!
      NPanel.setAntiAlias(g, false);
    }
  }

  public Color checkForegroundDisabled(Color color)
  {
    boolean undimmed = isEnabled();

    if (color == null)
    {
      // A configured disabled foreground is used as-is; otherwise the normal color is dimmed with
      // the gray filter.
      if (!undimmed && null != (color = getForegroundDisabled()))
        undimmed = true;
      else
        color = getForeground();
    }
    if (!undimmed)
      color = GrayFilter.transformColor(color);

    return color;
  }

  public void setForegroundColor(Graphics g, Color color)
  {
    boolean undimmed = isEnabled();

    if (color == null)
    {
      if (!undimmed && null != (color = getForegroundDisabled()))
        undimmed = true;
      else
        color = getForeground();
    }
    g.setColor(undimmed ? color : GrayFilter.transformColor(color));
  }

  public void addNTextListener(NTextListener l, int eventId)
  {
    // Adding the same listener twice is ignored.
    if (_textListeners[eventId] == null)
      _textListeners[eventId] = new Vector();
    else if (_textListeners[eventId].contains(l))
      return;
    _textListeners[eventId].addElement(l);
  }

  public void removeNTextListener(NTextListener l, int eventId)
  {
    // Internal and out-of-range slots cannot be removed here; add performs no such check.
    if (eventId < 0 || eventId >= EVENTINDEX_INTERNAL)
      return;
    if (_textListeners[eventId] == null)
      return;
    _textListeners[eventId].removeElement(l);
  }

  public boolean hasNTextListener(int eventId)
  {
    return _textListeners[eventId] != null;
  }

  public void processNTextEvent(int eventId)
  {
    if (_textListeners[eventId] != null)
      for (int i=0;  i < _textListeners[eventId].size();  i++)
        ((NTextListener)_textListeners[eventId].elementAt(i)).onTextEvent(this,  eventId);
  }

  public void freshenText()
  {
    if (_rtControl != null && _rtControl.isEditable())
      _rtControl.refreshProperties(true, false);
  }

    private NTextListener getInternalListener()
    {
        Vector v = _textListeners[EVENTINDEX_INTERNAL];
        if (v == null || v.size() == 0)
            return null;
        // Only the first internal listener is served, and it handles commands, image fetches and
        // property changes.
        return (NTextListener)v.elementAt(0);
    }

    public void onCommand(String href)
    {
        NTextListener service = getInternalListener();
        if (service == null)
            return;
        service.onCommand(href);
    }


    public Image fetchImage(String source)
    {
        NTextListener service = getInternalListener();
        if (service == null)
            return null;
        return service.fetchImage(source);
    }


    public void onPropertyChanges(String[] pairs)
    {
        NTextListener service = getInternalListener();
        if (service != null)
            service.onPropertyChanges(pairs);
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed())
            return;
        if (isLeftMouseButton(e) && _rtControl != null)
        {
            if (_rtControl.mouseDown(e.getX(), e.getY(), e.isControlDown(), e.isShiftDown()))
                repaint();
        }

        //Allow only edit events to reach the viewport. Consumes all other events, that could cause scrolling ...
        if (!isScrolled())
            super.mousePressed(e);
    }


    public void mouseMoved(MouseEvent e)
    {
        if (_rtControl != null) {
            if (_rtControl.mouseMove(e.getX(), e.getY()))
                repaint();
        }

        //Allow only edit events to reach the viewport. Consumes all other events, that could cause scrolling ...
        if (!isScrolled())
            super.mouseMoved(e);
    }

    public void mouseDragged(MouseEvent e)
    {
        if (isLeftMouseButton(e) && _rtControl != null)
        {
            if (_rtControl.mouseDrag( e.getX(), e.getY()))
                repaint();
        }
        //Allow only edit events to reach the viewport. Consumes all other events, that could cause scrolling ...
        if (!isScrolled())
            super.mouseDragged(e);
    }

    public void mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() >= 2 && _rtControl != null)
        {
            if (_rtControl.mouseExtraClick(e.getClickCount(), e.getX(), e.getY()))
                repaint();
        }
        //Allow only edit events to reach the viewport. Consumes all other events, that could cause scrolling ...
        if (!isScrolled())
            super.mouseClicked(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        if (isLeftMouseButton(e) && _rtControl != null)
        {
            if (_rtControl.mouseReleased(e.getX(), e.getY()))
                repaint();
        }

        //Allow only edit events to reach the viewport. Consumes all other events, that could cause scrolling ...
        if (!isScrolled())
            super.mouseReleased(e);
    }

  public void mouseEntered(MouseEvent e)
  {
    if (!isScrolled())
      super.mouseEntered(e);
  }

  public void mouseExited(MouseEvent e)
  {
      if (_rtControl != null)
        _rtControl.mouseExited(e.getX(), e.getY());

      if (!isScrolled())
      super.mouseExited(e);
  }


    private void resignalKeyEvent(KeyEvent e)
    {
        // A key event from the IME proxy is reissued with this label as its source, keeping its
        // consumed state, so listeners see it as coming from the label. The original is consumed.
        KeyEvent nuev = new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
        if (e.isConsumed())
            nuev.consume();
        e.consume();
        processKeyEvent(nuev); // has entire rigamarole with listeners
    }


    /**
     * For TextFieldForIme
     * @param kev
     */
    public void _processKeyEvent(KeyEvent kev)
    {
        processKeyEvent(kev);
    }

    TextFieldForIme getProxy()
    {
        if (_rtControl == null) // Which means we haven't had any text yet ...
            return null;
        return _rtControl._imeProxy;
    }


    public void keyTyped(KeyEvent e)
    {
        if (e.isConsumed())
            return;

        if (e.getSource() == getProxy())
        {
            resignalKeyEvent(e);
            return;
        }

        char c = e.getKeyChar();
        if (_inputCase == 1) c = Character.toUpperCase(c);
        else if (_inputCase == 2) c = Character.toLowerCase(c);
        // Alt combinations and newline are not typed into the text; keyPress handles them.
        if (!e.isAltDown() && c != '\n')
        {
            // _rtControl is used unguarded here, unlike in keyPressed.
            if (_rtControl.keyType(c))
                repaint();
        }

        super.keyTyped(e);
    }

    public void keyPressed(KeyEvent e)
    {
        if (e.isConsumed())
            return;

        if (e.getSource() == getProxy())
        {
            if (getProxy().onKeyPressed(e))
                e.consume();
            else
                resignalKeyEvent(e);
            return;
        }

        if (_rtControl != null)
        {
            if (_rtControl.keyPress(e))
                repaint();
        }
        super.keyPressed(e);
    }

    public void keyReleased(KeyEvent e)
    {
        if (e.isConsumed())
            return;

        if (e.getSource() == getProxy())
        {
            if (getProxy().onKeyReleased(e))
                e.consume();
            else
                resignalKeyEvent(e);    // From RichText / proxy to label ...
            return;
        }

        super.keyReleased(e);
    }

    // Image sizes, input settings and menu actions set through the xal bridges.

    private float _relImageWidth, _relImageHeight;
    private int _relImageWidthMeasure = -1, _relImageHeightMeasure = -1;
    private int _inputCase = 0;
    private String _inputMask = null;
    private String _mask = null;
    private int _textEntryMode = 1;
    private boolean _textEntryModeToggle = true;
    private int _overtypeTextCursor = 1;
    private int _autoWrapType = 0;
    private boolean _allowHorizontalScroll = true;

    public void setImageWidth(int w) {
        setImageSize(w, getImageSize().height);
    }

    public void setImageHeight(int h) {
        setImageSize(getImageSize().width, h);
    }

    /** Unit 1 = em, 2 = ex, 3 = a fraction of the label's width. */
    public void setRelativeImageWidth(float value, int measure) {
        _relImageWidth = value;
        _relImageWidthMeasure = measure;
        setImageWidth(toPixels(value, measure, getWidth()));
    }

    /** Unit 1 = em, 2 = ex, 3 = a fraction of the label's height. */
    public void setRelativeImageHeight(float value, int measure) {
        _relImageHeight = value;
        _relImageHeightMeasure = measure;
        setImageHeight(toPixels(value, measure, getHeight()));
    }

    public float getRelativeImageWidth() {
        return _relImageWidth;
    }

    public float getRelativeImageHeight() {
        return _relImageHeight;
    }

    /** -1 when no relative width is set. */
    public int getRelativeImageWidthMeasure() {
        return _relImageWidthMeasure;
    }

    public int getRelativeImageHeightMeasure() {
        return _relImageHeightMeasure;
    }

    public void clearRelativeImageWidth() {
        _relImageWidthMeasure = -1;
    }

    public void clearRelativeImageHeight() {
        _relImageHeightMeasure = -1;
    }

    /** 0 = as typed, 1 = upper case, 2 = lower case; applied to typed characters. */
    public void setInputCase(int inputCase) {
        _inputCase = inputCase;
    }

    /** Kept for the form; the text control does not enforce masks. */
    public void setInputMask(String mask) {
        _inputMask = mask;
    }

    public String getInputMask() {
        return _inputMask;
    }

    public void setMask(String mask) {
        _mask = mask;
    }

    public String getMask() {
        return _mask;
    }

    /** 1 = insert, 2 = overtype. Kept as set; the text control always inserts. */
    public void setTextEntryMode(int mode) {
        _textEntryMode = mode;
    }

    public int getTextEntryMode() {
        return _textEntryMode;
    }

    public void setTextEntryModeToggle(boolean toggle) {
        _textEntryModeToggle = toggle;
    }

    /** 1 = normal, 2 = block, 3 = underline. */
    public void setOvertypeTextCursor(int cursor) {
        _overtypeTextCursor = cursor;
    }

    /** 0 = word, 1 = character. */
    public void setAutoWrapType(int type) {
        _autoWrapType = type;
    }

    public void setAllowHorizontalScroll(boolean allow) {
        _allowHorizontalScroll = allow;
    }

    /** The first character, upper-cased, is underlined in the text; null or empty clears it. */
    public void setAccessKey(String key) {
        _accessKey = (key == null || key.length() == 0) ? 0 : key.toUpperCase().charAt(0);
        repaint();
    }

    /** 1 = paste, 2 = cut, 3 = copy, 4 = undo, 5 = redo, 6 = delete: done as the matching key. */
    public void performMenuAction(int action) {
        final int[] keys = { KeyEvent.VK_V, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_Z, KeyEvent.VK_Y, KeyEvent.VK_DELETE };
        if (action < 1 || action > keys.length)
            return;
        int modifiers = action == 6 ? 0 : InputEvent.CTRL_DOWN_MASK;
        if (getRTControl().keyPress(new KeyEvent(this, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                modifiers, keys[action - 1], KeyEvent.CHAR_UNDEFINED)))
            repaint();
    }

    public String getPlainText() { return getRTControl().getPlainText(); }
    public boolean supportsMultiline() { return getRTControl().canInsertLine(); }
    public int getCursorIndexAt(int x, int y) { return getRTControl().getCursorIndexAt(x, y); }
    public Rectangle getCharacterBounds(int i) { return getRTControl().getCharacterBounds(i); }
    public CharacterAttributes getAttributesAtIndex(int i) { return getRTControl().getAttributesAtIndex(i); }
}
