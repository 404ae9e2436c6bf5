/*
 * Keeps a text as a doubly linked list of styled runs between fixed head and tail sentinels, lays
 * those runs out into a second linked list of lines, and tracks the cursor or selection as two
 * TextSelectInfo positions on those lines. Two numberings meet here: selection indexes, where the
 * end of each line counts as one extra index, and text positions counted through the runs;
 * findSelection, findRunIndexSelection, calcAbsoluteIndex and calcAbsoluteRunIndex convert between
 * them. setText only stores the string, so doParse must build the runs and doLayout the lines
 * before any index can resolve. Mouse, key and IME handlers edit the runs under the list lock, lay
 * out again and record TextUndoAction entries. refreshProperties then compares the computed values
 * in _calcedVal with the published ones in _propertyVal and reports the differences to the
 * container, while paint walks the lines to draw the text, the selection, the cursor and any IME
 * composition.
 */
package com.obnonor.client.richtext;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;
import com.obnonor.util.PlatformInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

/**
 * Has all event handlers, 
 * maintains the linked lists of runs and lines, 
 * maintains the selection state, 
 * maintains the undo state, 
 * maintains the cursor blink state.
 */
public class RichTextControl
{
	// NOTE: when adding a new property, add its name constant to the end 
	// of PROPERTY_KEYS, increment IND_COUNT, 
	// and add an IND constant zero-based.

	// values for setStartHorizontalAlignment and setVerticalAlignment

	/**
	 * Align to start (left|top) or end (right|bottom) depending on what derived class classifies as 'start'.
	 */
	public static final int	ALIGN_BEG=0;

	/**
	 * Align to middle (center).
	 */
	public static final int	ALIGN_MID=1;

	/**
	 * Align to end (right|bottom) or start (left|top) depending on what derived class classifies as 'end'.
	 */
	public static final int	ALIGN_END=2;

	// bits that make up style parameter

	/**
	 * Bold style bit.
	 */
	public static final int	BOLD=1;

	/**
	 * Italic style bit.
	 */
	public static final int	ITALIC=2;

	/**
	 * Combines BOLD and ITALIC, whose values 1 and 2 match java.awt.Font.BOLD and Font.ITALIC, so
	 * masking a style value with it keeps just the bits an AWT Font accepts.
	 */
	public static final int	AWTSTYLEMASK=3;		// Bold or Italic as used by AWT Fonts

	/**
	 * Adds an underline on to other style effects.
	 */
	public static final int	UNDERLINE=16384;

	/**
	 * For applying anti-aliased fonts if the platform provides the option.
	 */
	public static final int	ANTI_ALIAS=8192;

	/**
	 * Stands for 'no limit' in _maxIndex and for 'through the end of the text' in the selection
	 * restore code; findSelection clamps it to the last position of the last line.
	 */
	final static private int				MAX=999999999;
	final static private int				PAGEUPORDOWN=888888;					// Moving up or down by page for cursor and selection
	final static private int				MOVEWORD=777777;						// Move by word for cursor and selection
	final static private String				MIN_CURSOR="0";
	final static private String				MAX_CURSOR=String.valueOf(MAX);			// Max value of properties that describe the index of cursor and selection
	
	final static private int MINWIDE = 2;
	final static int MINHIGH = 16;
	/**
	 * Layout width used when the container has no preferred width set, and when
	 * getWidthBasedPreferredSize is asked for a negative width.
	 */
	private final static int MAXWIDE = 2222;
	/**
	 * Used by doPlaceCursor in single-line mode: when more than this many positions remain past
	 * the cursor, or the cursor lies beyond this index when scrolling left, the scroll jumps a
	 * further TEXT_SCROLL_OFFSET pixels.
	 */
	private static final int TEXT_SCROLL_INDEX = 5;
	private static final int TEXT_SCROLL_OFFSET = 30;

	NRichLabel							_container = null;

	protected boolean					_canInsertLine = true;
	boolean								_password = false;
	/**
	 * Tristate handed to AttributeConverter.toBooleanFromTriStateInt; -1 is the unknown state,
	 * which isRich resolves with a default of false.
	 */
	private int							_richtext = -1;							// true/false/unknown, use isRich()
	private int							_autowrap = -1;			// true/false/unknown, use isWrap()
	/**
	 * Cleared by doParse whenever the runs were built as plain text, whether or not the rich
	 * parser was tried, so isRich stays false until reinitRichText sets it again.
	 */
	private boolean						_richPossible = true;					// lost when rich parsing fails
	private boolean						_editable;							// the editable state
	public TextFieldForIme							_imeProxy = null;
	/**
	 * _startUncommitted and _endUncommitted bound the IME composition text that is shown inside
	 * the runs; both are null while nothing is being composed, and doLayout resolves them again by
	 * selection index after each layout.
	 */
	private TextSelectInfo				_startUncommitted;						// a pointer into runs
	private TextSelectInfo				_endUncommitted;						// a pointer into runs

	private boolean						_selectable = false;	// true if the ability to select text

	private int							_startHorizontalAlignment=ALIGN_BEG;
	private int							_verticalAlignment=ALIGN_BEG;

	boolean _hasLink = false;
	boolean _hasHover = false;

	/**
	 * Set by the first insertCommittedText of a composition so that later commits record a
	 * different undo action code; removeUncommitted clears it again.
	 */
	private boolean _committingText = false;
	/**
	 * Guards the run and line lists; the edit, layout and measuring paths synchronize on it and,
	 * where they can, fire container callbacks only after releasing it.
	 */
	private Object _listLock = new Object();

	private Object getListLock()
	{
		return _listLock;
	}

	/**
	 * True while focused.
	 */
	public boolean					_focused = false;

	private boolean						_cursorMoved = false;

	Graphics _graphics = null;

	private int							_xoff = 0;
	private int							_yoff = 0;

	/**
	 * Width available.
	 */
	int							_wide;
	/**
	 * Height available.
	 */ 
	int							_high;
	/**
	 * Width used.
	 */
	private int							_wideUsed = 0;
	/**
	 * Height used.
	 */
	private int							_highUsed = 0;
	
	/**
	 * Offset to align vertically.
	 */
	private int _yoffDueToAlignment = 0;
	
	/**
	 * Offset to shift text due to cursor going beyond the component
	 * Or the setStartTextPosition
	 */
	private int _xoffDueToHScroll = 0;
	
	/**
	 * Preferred x coordinate of the cursor when moving up or down.
	 */
	int							_xPreferredCursor = 0;
	/**
	 * True if preferred cursor x must be reinitialized on resize.
	 */
	boolean _changeXPreferredCursorOnLayout = false;
	/**
	 * Last text set or rebuilt from the runs; doParse and handleEscape parse it, and refreshText
	 * returns it unchanged while the run list is empty or initial attributes are being set.
	 */
	private String						_cachedText = "";
	/**
	 * _changes counts edits; lostFocus compares it with _changesAtGotFocus, taken in gotFocus, to
	 * decide whether an edit event is due.
	 */
	private int							_changes = 0;
	private int							_changesAtGotFocus = 0;
	/**
	 * Bumped by each cursor or selection move and reset by refreshProperties and
	 * onSelectionChange; insertSyncd and deleteOrBackSyncd fire onSelectionChange when it is
	 * non-zero after an action that changed no text.
	 */
	private int							_selectionChanges = 0;
	private String						_textPreUndo = null;
	private int							_cursorPreUndo;
	/**
	 * Maximum length of text.  MAX means no limit.
	 */
	                              int	_maxIndex = MAX;
	/**
	 * Linked list of text runs head,body,tail.  Initially empty.  
	 * Stays empty until parse happens.  If parse fails the whole string goes
	 * into one run.
	 * Empty linked list is defined so that head can exist with 
	 * no body and a tail.
	 */
                              TextRun		_runHead;
                              /**
                               * This run isn't filled. It serves as a delimiter after the 
                               * last body run
                               */
                              TextRun 		_runTail;
	/**
	 * Linked list of text lines.  Each text line contains a list of text runs
	 */
	                              TextLine	_lineHead;
	                              TextLine	_lineTail;
	/**
	 * This is the beginning of the selection. 
	 */                              
	                              TextSelectInfo		_selectStart;
	/**
	 * This is where the selection ends.
	 */ 
	                              TextSelectInfo		_selectEnd;
	/**
	 * Drives cursor blink
	 */
	                              ThreadHelper			_cursorPaintThread;		// thread used to handle cursor blinking
	/**
	 * Whether cursor blinking 
	 */
	                              boolean				_paintCursor;			// flag used by cursor blinking thread
	/**
	 * If there is a cursor in _selectStart _selectEnd
	 */
	                              boolean				_selectionState;		// If cursor or selection shown
	/**
	 * Where cursor should be drawn.
	 */
	                              Rectangle				_cursorRect;			// cursor rectangle, cleared to force recalculation
	private Color _selectedFontColor = null;
	private Color _selectedBackgroundColor = null;

	/**
	 * Created by the first registerUndoAction; until then the undo and redo keys do nothing and
	 * return false.
	 */
	TextUndoRedoManager			_undoRedoManager = null;
	
	/**
	 * Width passed to the last doLayout; getWidthBasedPreferredSize reuses the displayed lines
	 * only when asked for this same width.
	 */
	int							_lastLayoutWidth = 0; 
	/**
	 * Tooltip text last shown, compared by identity in showTooltip and cleared by hideTooltip.
	 */
	String _lastTooltipText = null;
	/**
	 * Read by lostFocus: only policy 1 lets a range selection survive the loss of focus.
	 */
	int _textSelectionPolicy = 2;
	/**
	 * Chooses how restoreSelectionIndeces places the cursor when focus arrives; the default 4
	 * restores the stored indexes.
	 */
	int _focusSelectionPolicy = 4;
	/**
	 * Style waiting to be applied to the next inserted text; insertTextAt consumes it once and
	 * placeCursor discards it whenever the cursor is placed.
	 */
	TextStyleHolder _tsHolder = null;

	/**
	 * Indexes into PROPERTY_KEYS, _propertyVal and _calcedVal; setProperties starts at
	 * IND_CURSOR_INDEX when the text is not to be reported, so IND_TEXT has to stay 0 and first.
	 */
	static final int IND_TEXT = 0;
	public static final int IND_CURSOR_INDEX = 1;
	static final int IND_END_SELECT_INDEX = 2;
	static final int IND_SELECTED_TEXT = 3;
	static final int IND_SELECTED_STYLE = 4;
	static final int IND_START_TEXT_POSITION = 5;
	static final int IND_END_TEXT_POSITION = 6;
	static final int IND_COUNT = 7;

	/**
	 * Links each pair of sentinels to each other, giving an empty run list and an empty line list;
	 * no selection exists until a parse, a layout and a select call resolve one.
	 */
	public RichTextControl(NRichLabel container)
	{
		_container = container;
	 _runHead=new TextRun("Head");
	_runTail=new TextRun("Tail");
	_runHead.setNext(_runTail);
	_runTail.setPrev(_runHead);

	_lineHead = new TextLine();
	_lineTail = new TextLine();
	_lineHead.setNext(_lineTail);
	_lineTail.setPrev(_lineHead);
	_selectStart=null;
		_selectEnd=null;
		_paintCursor=false;
		_selectionState=false;
	}
	public boolean isEditable()
	{
		return _editable;
	}
	/**
	 * An editable control is always selectable, whatever _selectable holds.
	 */
	private boolean isSelectable()
	{
		return _selectable || isEditable();
	}

	/**
	 * Was cursor and/or selection showing.
	 */
	private boolean showingSelection()
	{
		return isSelectable() && _focused;
	}

	/**
	 * Returns true only when the change turns showingSelection on or off, which also depends on
	 * focus.
	 */
	public boolean setSelectable(boolean value)
	{
		boolean was = showingSelection();
		_selectable = value; 
		return was != showingSelection();
	}

	/**
	 * Turning editing on creates an IME proxy only where PlatformInfo.isJvm11 holds; turning it
	 * off destroys any proxy and drops the reference.
	 */
	public void setEditable(boolean value)
	{
		if(_editable==value) {
			return;
		} 
		_editable = value;
		if(value) {
			if(PlatformInfo.isJvm11()) {
			_imeProxy = new TextFieldForIme(this, _container);
			}
		} else {
			if(_imeProxy!=null)_imeProxy.destroy();
			_imeProxy = null;
		}
	}
	/**
	 * The alignment reaches the runs through createCurrentTextStyle, so it shows after the next
	 * parse; returns true when the value changed.
	 */
	public boolean setStartHorizontalAlignment(int alignment)
	{
		if(_startHorizontalAlignment != alignment)
		{
			_startHorizontalAlignment = alignment;
			return true;
		}
		return false;
	}
	/**
	 * @return True if changed.
	 */
	public boolean setVerticalAlignment(int alignment)
	{
		if(_verticalAlignment != alignment)
		{
			_verticalAlignment = alignment;
			vAlignUpdate();
			return true;
		}
		return false;
	}
	/**
	 * @param value true if new lines allowed
	 */
	public void setCanInsertLine(boolean value)
	{
		_canInsertLine = value;
	}
	/**
	 * Sets password mode.
	 */
	public void setPassword(boolean value)
	{
		_password = value;
	}
	/**
	 * Another parsing attempted because we need an accurate value for this tristate.
	 */
	public void reinitRichText()
	{
		_richtext = -1;
		_richPossible = true;
	}
	/**
	 * Properties that are true or false, or unknown but will evaluate. 
	 */
	public void setRichtext(int tristate)
	{
		_richtext = tristate;
	}
	/**
	 * True only when the tristate resolves to true and no parse has fallen back to plain text
	 * since reinitRichText.
	 */
	public boolean isRich()
	{
		return _richPossible && AttributeConverter.toBooleanFromTriStateInt(_richtext, false);
	}
	/**
	 * Publish autowrap state.
	 */
	public void setAutowrap(int tristate)
	{
		_autowrap = tristate;
	}
	/**
	 * True if wrapping long lines seems likely.
	 * @return if autowrap undefined then whether the text is rich
	 */
	public boolean isWrap()
	{
		// An unset autowrap follows isRich, so rich text wraps and plain text does not unless the
		// tristate says otherwise.
		return AttributeConverter.toBooleanFromTriStateInt(_autowrap, isRich());
	}
	public boolean getSelectable()
	{
		return _selectable;
	}
	/**
	 * @param text new text to set
	 */
	public void setText(String text, boolean force)
	{
		// Only stores the string: runs and lines are rebuilt later by doParse and doLayout, for
		// example through forceParse.
		synchronized(getListLock()) {
			if(text==null) text="";
			// The raw value goes into _propertyVal before the equality test, so it is held there
			// even when the rest of the method is skipped.
			_propertyVal[0]=text;
			if(!force && text.equals(_cachedText))
			{
				return;
			}
			// A pending IME composition is deleted from the runs before the text is replaced, and
			// its anchors cleared.
			if(_startUncommitted!=null && _startUncommitted != _endUncommitted)
			{
				deleteSelectedText(_startUncommitted, _endUncommitted);
				_startUncommitted = null;
				_endUncommitted = null;
			}
			_cachedText = text;
			// New text starts unscrolled and unaligned with no edits counted, so lostFocus does
			// not report an edit for text set from outside.
			_xoffDueToHScroll = 0;
			_changesAtGotFocus=0;
			_changes=0;
			_yoffDueToAlignment = 0;
		}
	}
	/**
	 * Drops focus when disabled and lays out again.  
	 */
	public void forceParse(boolean enabled)
	{
		// A control disabled while focused loses focus first, which commits any composition and
		// may fire the edit event.
		if(_focused && !enabled)
		{
			lostFocus();
		}
		// Nothing is parsed or laid out while the container is still setting its initial
		// attributes.
		if (!_container.isSettingInitialAttributes())
		{
			doInitialLayout();
		}
	}
	/**
	 * Rebuilds the text from the runs.
	 */
	private String refreshText()
	{
		String strReturn = _cachedText;
		// While attributes are still being set, or before any parse has filled the runs, the
		// cached string is returned as it is.
		if (_container.isSettingInitialAttributes() || _runHead.getNext()==_runTail)
		{
			return strReturn;
		}
		// Each run's getDomText is told whether the control is rich, and the pieces are joined in
		// list order.
		boolean bRichText = isRich();
		StringBuffer sb = new StringBuffer();
		TextRun currRun = null;
		for(currRun=_runHead.getNext();currRun!=_runTail;currRun=currRun.getNext())
		{
			sb.append(currRun.getDomText(bRichText));
		}
		strReturn = sb.toString();
			return strReturn;
	}
	/**
	 * Read plain text of whole.
	 * @return text
	 */
	public String getText()
	{
		synchronized(getListLock()) {
			return _getText();
	}
	}
	/**
	 * Read plain text of whole (unlocked).
	 * @return text
	 */
	private String _getText()
	{
		// Refreshes the cache as a side effect, so a later doParse or handleEscape works on the
		// current run contents.
		_cachedText = refreshText();
		return _cachedText;
	}
	/**
	 * With toBackground set the pen takes the container background colour instead of the requested
	 * one; the stored _graphics is returned, which may be null.
	 */
	Graphics setForegroundColor(Color in, boolean toBackground)
	{
		if(toBackground)
		{
			in = _container.getBackground();
		}
		_container.setForegroundColor(_graphics, in);
		return _graphics;
	}
	/**
	 * Modify pen. Called before TextLine is painted.  Color was chosen by TextRun.
	 * @param c requested color
	 */
	protected void setupForeground(Graphics g, Color c, boolean bSelect)
	{
		// Selected text defaults to the container background colour and setupSelectBackground
		// defaults the highlight to the foreground, giving inverted colours when no selection
		// colours are set.
		if(bSelect)
		{
			if (_selectedFontColor != null)
			{
				c = _selectedFontColor; 
	}
			else
			{
				c = _container.getBackground();
			}
		}
		// Every colour passes through checkForegroundDisabled, so a disabled container can replace
		// the chosen one.
		c = _container.checkForegroundDisabled(c);
			g.setColor(c);
	}
	protected void setupSelectBackground(Graphics g, Color c)
	{
		if (_selectedBackgroundColor!=null)
		{
			c = _selectedBackgroundColor;
	}
		else		
		{
			c = _container.getForeground();
		}
			g.setColor(c);
	}
	/**
	 * accesses graphics context from container
	 */
	public Graphics getGraphics()
	{
		return _container.getGraphics();
	}
	private void redraw()
	{
		_container.repaint();
	}

	// cursor index
	public void setCursorIndex(int ind)
	{
		// Focused: the live cursor moves and any range collapses. Not focused: the index is kept
		// as the published value and resolved against the lines so that a later focus can restore
		// it.
		if (_focused)
		{
			boolean changed = false;
			// A negative index is ignored while focused.
			if (ind>=0)
			{
				if (!_container.isSettingInitialAttributes())
				{
					synchronized(getListLock()) {
					changed = doBeginSelect(ind);
					}
				}
			}
			if (changed)
			{
					// updateIndeces true makes setProperties store the new indexes in _propertyVal
					// as well as report them.
					refreshProperties(false, true);
				placeCursor();
			}
		}
		else
		{
			_propertyVal[IND_CURSOR_INDEX] = String.valueOf(ind);
			// findSelection clamps the index into the text, so an index past the end resolves to
			// the last position.
			TextSelectInfo selectInfo = findSelection(ind);
			if (!_container.isSettingInitialAttributes())
			{
				if(selectInfo!=null) {
					int actualIndex = calcAbsoluteIndex(selectInfo);
					// The requested index was clamped, for instance 50 in a text whose last index
					// is 10; the corrected value is reported without being stored as published.
					if (actualIndex != ind)
					{
						_calcedVal[IND_CURSOR_INDEX] = String.valueOf(actualIndex);
						refreshProperties(false, false);
					}
				}
			}
			// don't have to refresh properties, stow the value
			else if (_propertyVal[IND_END_SELECT_INDEX]==null)
			{
				_propertyVal[IND_END_SELECT_INDEX] = String.valueOf(ind);
			}
			// Scrolls so the remembered cursor position would be visible.
			if(selectInfo!=null) doPlaceCursor(selectInfo);
		}
	}
	public void setEndSelectIndex(int ind)
	{
		// Same two paths as setCursorIndex, but only the selection end moves and the anchor stays.
		if (_focused)
		{
			boolean changed = false;
			if (!_container.isSettingInitialAttributes())
			{
				synchronized(getListLock()) {
				changed = doEndSelect(ind);
				}
			}
			if (changed)
			{
					refreshProperties(false, true);
				placeCursor();
			}
		}
		else
		{
			TextSelectInfo selectInfo = findSelection(ind);
			if(selectInfo!=null) doPlaceCursor(selectInfo);
			_propertyVal[IND_END_SELECT_INDEX] = String.valueOf(ind);
		}
	}
	/**
	 * Collapses the selection to the single position at ind, clears _cursorRect so paint
	 * recomputes it, and turns the cursor on; returns false when no line exists to resolve the
	 * index.
	 */
	public boolean doBeginSelect(int ind)
	{
		boolean bReturn = false;
			_selectStart = findSelection(ind);
			if(_selectStart!=null) {
			_selectEnd = _selectStart;
			_cursorRect = null;
			_selectionState = true;
			_paintCursor = true;
			_cursorMoved = true;
			// doLayout also passes through here, so a relayout counts as a selection change until
			// the next refreshProperties resets the counter.
			_selectionChanges++;
			bReturn = true;
			}
		return bReturn;
	}
	/**
	 * Moves only the selection end, so start and end may now differ and form a range.
	 */
	public boolean doEndSelect(int ind)
	{
		boolean bReturn = false;
		_selectEnd = findSelection(ind);
		if(_selectEnd!=null) {
			_cursorRect = null;
			_selectionState = true;
			_paintCursor = true;
			_cursorMoved = true;
			_selectionChanges++;
			bReturn = true;
		}
		return bReturn;
	}
	/**
	 * Hides the cursor and the selection; _cursorRect is left for the caller to clear.
	 */
	public void clearSelection()
	{
		_selectionState=false;
		_selectStart=null;
		_selectEnd=null;
		_paintCursor = false;
	}
	/**
	 * The argument is a text position; findRunIndexSelection turns it into a selection index
	 * before use.
	 */
	public void setStartTextPosition(int ind){
		if (_focused)
		{
			int startIndex = findRunIndexSelection(ind);
			setCursorIndex(startIndex);
		}
		else if(!_container.isSettingInitialAttributes())
		{
			// Unfocused but past initial setup: the converted cursor and the text position are
			// computed, and the end values default to the start when they are unset.
			int startIndex = findRunIndexSelection(ind);
			_calcedVal[IND_CURSOR_INDEX] = String.valueOf(startIndex);
			// set the end select too if it does not already exists
			if(_calcedVal[IND_END_SELECT_INDEX]==null)
			{
				_calcedVal[IND_END_SELECT_INDEX] = String.valueOf(startIndex);
			}
			
			_calcedVal[IND_START_TEXT_POSITION] = String.valueOf(ind);
			if(_calcedVal[IND_END_TEXT_POSITION]==null)
			{
				_calcedVal[IND_END_TEXT_POSITION] = String.valueOf(ind); 
			}
			// updateIndeces is false here, so setProperties reports but does not store index
			// values; the lines after it store cursor and end in _propertyVal, where
			// restoreSelectionIndeces finds them on focus.
			refreshProperties(false, false);	
			_propertyVal[IND_CURSOR_INDEX] = String.valueOf(startIndex);
			if(_propertyVal[IND_END_SELECT_INDEX]==null)
			{
				_propertyVal[IND_END_SELECT_INDEX] = String.valueOf(startIndex);
			}
		}	
		else
		{
			// During initial setup only the text position is stored; getCursorIndexRestore
			// converts it once lines exist.
			_propertyVal[IND_START_TEXT_POSITION] = String.valueOf(ind);
			if(_propertyVal[IND_END_TEXT_POSITION]==null)
			{
				_propertyVal[IND_END_TEXT_POSITION] = String.valueOf(ind); 
			}	
		}
	}
	public void setEndSelectTextPosition(int ind)
	{
			if (_focused)
			{
				int endIndex = findRunIndexSelection(ind);
				setEndSelectIndex(endIndex);
			}
			else if(!_container.isSettingInitialAttributes())
			{
				int endIndex = findRunIndexSelection(ind);
				_calcedVal[IND_END_SELECT_INDEX] = String.valueOf(endIndex);	
				_calcedVal[IND_END_TEXT_POSITION] = String.valueOf(ind);
				refreshProperties(false, false);	
				_propertyVal[IND_END_SELECT_INDEX] = String.valueOf(endIndex);
			}
			else
			{
				_propertyVal[IND_END_TEXT_POSITION] = String.valueOf(ind);
				
			}
	}
	
	/**
	 * Returns the last computed index, or -1 when none has been computed or the stored string does
	 * not parse.
	 */
	public int getCursorIndex()
	{
		return getIntCalcedProperty(IND_CURSOR_INDEX, -1);
	}
	public int  getEndSelectIndex()
	{
		return getIntCalcedProperty(IND_END_SELECT_INDEX, -1);
	}
	public int getStartTextPosition()
	{
		return getIntCalcedProperty(IND_START_TEXT_POSITION, -1);
	}
	public int getEndSelectTextPosition()
	{
		return getIntCalcedProperty(IND_END_TEXT_POSITION, -1);
	}
	
	// function for setting and retrieving max length, MAX by lack of setting
	public void setMaxLength(int maxind)
	{
		_maxIndex = maxind;
	}
	public int getMaxLength()
	{
		return _maxIndex;
	}
	/**
	 * Set text on a TextRun
	 * @return length of text
	 */
	private int setRunText(TextRun run, String text, boolean committed)
	{
		return text.length();
	}
	/**
	 * Replaces the active selection with the text and selects it.
	 */
	public void setSelectedText(String text)
	{
		// The text replaces the selection and stays selected; the redraw happens inside the lock
		// and the change event after it.
		boolean changed = false;
		synchronized(getListLock()) {
			changed = insert(text, true, 2);
		if (changed)
			redraw();
		}
		// forceRefresh true makes onTextChange publish even without a listener and keeps the
		// rebuilt text in _cachedText.
		if(changed) onTextChange(true);
	}
	
	public void setSelectedStyle(String style)
	{
		// An empty spec, or the spec already reported as the selected style, changes nothing.
		if(style == null || style.length() < 1)return;
		if(style.equals(_calcedVal[IND_SELECTED_STYLE])) return;
		// Works from the published indexes: a missing cursor is 0, and a missing end is the cursor
		// in multi-line controls or MAX, meaning the end of the text, in single-line ones.
		int cursor = getIntProperty(IND_CURSOR_INDEX, 0);
		if(cursor == -1) cursor = 0;
		int endsel = getIntProperty(IND_END_SELECT_INDEX, _canInsertLine ? cursor : MAX);
		TextRun startRun = null, endRun = null;
		TextSelectInfo startSelectInfo = findSelection(cursor);
		TextSelectInfo endSelectInfo = null;
		if(startSelectInfo != null)
		{
			startRun = startSelectInfo.getTextRun();
		}
		// With no range, or an empty text with no position, nothing is restyled now; the changed
		// style is kept in _tsHolder for the next inserted text instead.
		if(cursor == endsel || (startSelectInfo == null && _cachedText.length() == 0))
		{
			// no selection: remember the style for the next insert
			TextStyle ts = null;
			Hashtable xmlTags = null;
			String strCommand = null;
			String strTooltip =null;
			if(startRun != null)
			{
				strCommand = startRun.getCommand();
				strTooltip = startRun.getTooltipText();
				xmlTags = startRun.getXmlTags();
				// The run's style is cloned, and that copy is what styleSpecToChangeSpecs changes
				// for the held style.
				ts = (TextStyle)startRun.getTextStyle().clone();
			}
			else
			{
				ts = createCurrentTextStyle();
				xmlTags = new Hashtable();
			}
			Hashtable commands = ts.styleSpecToChangeSpecs(style, xmlTags, strCommand, strTooltip);
			_tsHolder = new TextStyleHolder(ts, xmlTags, commands);
			return;
		}
		if(endsel == -1 || endsel == MAX)
		{
			// selection runs through to the end of the text
			TextLine textLine = _lineTail.getPrev();
			if(textLine != null && textLine != _lineHead)
			{
				endSelectInfo = textLine.getLastSelection();
			}
		}
		else
		{
			endSelectInfo = findSelection(endsel);			
		}
		if(startSelectInfo == null && endSelectInfo == null)return;
		// Stored as the selected style so that a repeat call with the same spec returns at the
		// top.
		_calcedVal[IND_SELECTED_STYLE] = style;
			int startSelectIndex = startSelectInfo.getRunTextIndex();
			int endSelectIndex = startSelectIndex;
			endRun = startRun;
			if(endSelectInfo != startSelectInfo)
			{
				endRun = endSelectInfo.getTextRun();
				endSelectIndex = endSelectInfo.getRunTextIndex();
			}
			// The undo entry keeps the formatted text of the range and the new spec; the indexes
			// are the same before and after because only styles change.
			TextUndoAction undoAction = new TextUndoAction(this, 8);
				undoAction.setBeforeStartIndex(cursor);
				undoAction.setBeforeEndIndex(endsel);
				undoAction.setStartText(getTextForUndo());
				undoAction.setEndText(style);
				undoAction.setAfterStartIndex(cursor);
				undoAction.setAfterEndIndex(endsel);
			registerUndoAction(undoAction);
			
			// cursor > endsel means the end run comes first in the list; after splitting at both
			// offsets the roles are swapped so startRun names the first run to restyle.
			if(cursor > endsel)
			{
				// handle back selection
				startRun.splitAt(startSelectIndex);
				endRun.splitAt(endSelectIndex);
				if(endRun == startRun)startRun = endRun.getNext();
				TextRun tempRun = endRun.getNext();
				endRun = startRun;
				startRun = tempRun;
			}
			else
			{
				// The end edge is split before the start edge, so startSelectIndex still indexes
				// the same run; when both edges lie in one run, the run following startRun after
				// the second split is the restyled piece.
				endRun.splitAt(endSelectIndex);
				startRun.splitAt(startSelectIndex);
				if(endRun == startRun)endRun = startRun.getNext();
				startRun = startRun.getNext();
			}
			// Restyles each run from startRun through endRun inclusive, then merges neighbours
			// whose styles have become equal.
			TextRun checkRun = endRun.getNext();
			TextRun currRun = startRun;
			while(currRun != checkRun)
			{
				currRun.updateStyle(style);
				currRun = currRun.getNext();
			}
			mergeRuns(startRun, checkRun);
			// Counted as an edit; the text is republished along with the indexes.
			_changes++;
			relayout();
			refreshProperties(true, false);
	}
	/**
	 * Merges each run from startRun up to endRun with its predecessor when their styles are equal,
	 * then tries one merge just past the range; the loop continues from whatever doRunMerge
	 * returns, so a merged run is not visited twice.
	 */
	protected void mergeRuns(TextRun startRun, TextRun endRun)
	{
		if(endRun != _runTail)endRun = endRun.getNext();		// does not consider endRun
		TextRun currRun = startRun;
		while(currRun != endRun)
		{
			currRun = doRunMerge(currRun.getPrev(), currRun);
			currRun = currRun.getNext();
		}
		if(endRun != _runTail)doRunMerge(endRun, endRun.getNext());		// merge endRun with the run after it
	}
	/**
	 * Merges trailRun into leadRun when their styles are equal, unlinking and cleaning up trailRun
	 * and returning leadRun; a sentinel is never merged, and without a merge trailRun comes back.
	 * For example "ab" and "cd" of equal style become one run "abcd".
	 */
	protected TextRun doRunMerge(TextRun leadRun, TextRun trailRun)
	{
		TextRun retRun = trailRun;
		if(leadRun == _runHead || trailRun == _runTail)return retRun;
		TextStyle tsLead = leadRun.getTextStyle();
		TextStyle tsTrail = trailRun.getTextStyle();
		if(tsLead.equals(tsTrail))
		{
			StringBuffer strBuff = new StringBuffer();
			strBuff.append(leadRun.getText());
			strBuff.append(trailRun.getText());
			leadRun.setText(strBuff.toString());
			TextRun tempRun = trailRun.getNext();
			leadRun.setNext(tempRun);
			tempRun.setPrev(leadRun);
			trailRun.cleanup();
			retRun = leadRun;
		}
		return retRun;
	}
	public void setSelectedFontColor(Color c)
	{
		_selectedFontColor = c;
	}
	public Color setSelectedFontColor()
	{
		return _selectedFontColor;
	}
	public void setSelectedBackgroundColor(Color c)
	{
		_selectedBackgroundColor = c;
	}	
	public Color setSelectedBackgroundColor()
	{
		return _selectedBackgroundColor;
	}
		
	public static final String[] PROPERTY_KEYS =
		{XmlTokens.TEXT, 
			XmlTokens.CURSOR_INDEX, XmlTokens.END_SELECT_INDEX, XmlTokens.SELECTED_TEXT, XmlTokens.SELECTED_STYLE,
			XmlTokens.START_TEXT_POSITION, XmlTokens.END_TEXT_POSITION
		};
	/**
	 * _propertyVal holds values set from outside or last published, _calcedVal values computed
	 * from the runs and the selection; needsUpdate reports an index whose computed value is
	 * non-null and differs from the published one.
	 */
	private String[] _propertyVal = new String[IND_COUNT];
	private String[] _calcedVal = new String[IND_COUNT];
		{
			// The text slot starts as an empty string rather than null, so needsUpdate can report
			// the text on the first refresh that includes it.
			_calcedVal[IND_TEXT]="";
		}
		/**
		 * A null, empty or non-numeric value yields the default instead of throwing.
		 */
		private int getIntProperty(int index, int defalt)
	{
			String s = _propertyVal[index];
			if (s!=null && s.length()>0)
		{
			try
			{
				return Integer.parseInt(s);
			}
			catch(NumberFormatException ex)
			{
			}
		}
	 	return defalt;
        }
		private int getIntCalcedProperty(int index, int defalt)
    	 {
			String s = _calcedVal[index];
			if (s!=null && s.length()>0)
        	 {
			try
			{
				return Integer.parseInt(s);
			}
				catch (NumberFormatException ex)
				{
					
				}
			}
			return defalt;
		}
		/**
	 * Derived from cursor or selection indexes.  
	 * onPropertyChange events propagated from here.
	 */
		public void refreshAllProperties()
	{
			refreshProperties(true, true);
	}
	/**
	 * Under the list lock computes cursor and end both as selection indexes and as text positions,
	 * plus the selected text, its style and optionally the whole text; setProperties reports the
	 * differences after the lock is released.
	 */
	public void refreshProperties(boolean textToo, boolean updateIndeces)
	{
		synchronized(getListLock()) {
		int startIndex = -1;
		if(_selectStart!=null)
		{
			String strValue = "";
			startIndex = calcAbsoluteIndex(_selectStart);
			if(startIndex!=-1)
			{
				strValue = String.valueOf(startIndex);
			}
			_calcedVal[IND_CURSOR_INDEX] = strValue;
			// compute the cached text position
			int runTextIndex = _selectStart.getRunTextIndex();
			// From here startIndex holds a text position, which the selected-text test below
			// compares with the end's.
			startIndex = calcAbsoluteRunIndex(_selectStart, runTextIndex);
			if(startIndex!=-1)
			{
				strValue = String.valueOf(startIndex);
			}
			_calcedVal[IND_START_TEXT_POSITION] = strValue;
		}
		int endIndex = -1;
		if(_selectEnd!=null)
		{
			String strValue = "";
			endIndex = calcAbsoluteIndex(_selectEnd);
			if(endIndex!=-1)
			{
				strValue = String.valueOf(endIndex);
			}
			_calcedVal[IND_END_SELECT_INDEX] = strValue;
			// compute the cached text position
			int runTextIndex = _selectEnd.getRunTextIndex();
			endIndex = calcAbsoluteRunIndex(_selectEnd, runTextIndex);
			if(endIndex!=-1)
			{
				strValue = String.valueOf(endIndex);
			}
			_calcedVal[IND_END_TEXT_POSITION] = strValue;
		}
		if (textToo)
		{
			_calcedVal[IND_TEXT] = _getText();
		}
		// Equal text positions mean a bare cursor, so the selected text is empty.
		if(startIndex == endIndex || startIndex == -1 || endIndex == -1)
		{
						_calcedVal[IND_SELECTED_TEXT] = "";
		}
		else
		{
						_calcedVal[IND_SELECTED_TEXT] = getSelectedText(true);
		}
		_calcedVal[IND_SELECTED_STYLE] = getSelectedStyle();	
		// All pending moves are now reflected in _calcedVal, so the selection change counter
		// starts over.
		_selectionChanges = 0;
		}
		setProperties(textToo, updateIndeces);
    }
    /**
     * Reports the style spec of the run at the lower end of the selection, resolved again with
     * shiftLeft false, or an empty string when there is no selection.
     */
    public String getSelectedStyle()
    {
			String strReturn = "";
			if(_selectStart != null)
			{
				TextSelectInfo selectInfo = _selectStart;
				if(_selectEnd != null && _selectStart != _selectEnd)
				{
					int startIndex = calcAbsoluteIndex(_selectStart);
					int endIndex = calcAbsoluteIndex(_selectEnd);
					if(endIndex > startIndex)
					{
						selectInfo = findSelection(startIndex, false);
					}
					else
					{
						selectInfo = findSelection(endIndex, false);
					}
				}
				TextRun textRun = selectInfo.getTextRun();
				if(textRun != null)
				{
					TextStyle ts = textRun.getTextStyle();
					if(ts != null)
					{
						strReturn = ts.getStyleSpec();
					}
				}
			}
			return strReturn;
	}
	public void setTextSelectionPolicy(int policy)
    {
		_textSelectionPolicy = policy;
    }
    public void setFocusSelectionPolicy(int policy)
    {
		_focusSelectionPolicy = policy;
    }
	private boolean needsUpdate(int index)
	{
		String nuval = _calcedVal[index];
		return nuval != null && !nuval.equals(_propertyVal[index]);
	}
    /**
     * Reports changed properties to the container as alternating key and value strings, and only
     * for selectable controls. Index properties are stored back into _propertyVal only when
     * updateIndeces is true, so with false the same values are reported again by the next call.
     */
    private final void setProperties(boolean textToo, boolean updateIndeces)
    {
		if (isSelectable())
		{
            boolean textChange=false;
			int firstind= textToo ? IND_TEXT : IND_CURSOR_INDEX;
	    	int i, n;
	    	// The counting loop runs down from the last key to firstind and ends with i one below
	    	// firstind; the fill loop's i++ brings it back, so firstind 1 leaves i at 0 and the
	    	// fill starts at 1.
	    	for(n=0,i=PROPERTY_KEYS.length;--i>=firstind;)
	    		if (needsUpdate(i))
					n++;
			// Nothing differs, so the container is not called at all.
			if(n==0) return;

	    	// Two slots per change, key then value; for instance two changed values give an array
	    	// of four.
	    	String[] ret = new String[n+n];
	    	for(n=0,i++/*skip the --*/;i<PROPERTY_KEYS.length;i++)
	    	{
				if(needsUpdate(i))
				{
						ret[n++]=PROPERTY_KEYS[i];
						ret[n++]=_calcedVal[i];
					switch(i)
					{
			    		case IND_TEXT:
	                        textChange=true;
							break;
			    		case IND_SELECTED_TEXT:
			    		case IND_SELECTED_STYLE:
			    			break;
						default:
							// continue skips only the store into _propertyVal; the pair is already
							// in ret.
							if (!updateIndeces)
								continue;
					}
		    		_propertyVal[i] = _calcedVal[i];
		        }
			}
			_container.onPropertyChanges(ret);
            if(textChange) _container.revalidateIf();
		}
    }

	/**
	 * Orders the two ends by selection index, then joins the tail of the first run, the whole runs
	 * between and the head of the last run; runs "ab", "cd", "ef" from offset 1 in the first to
	 * offset 1 in the last give "bcde".
	 */
	private String _getSelectedText(TextSelectInfo selectStart, TextSelectInfo selectEnd, boolean bDisplayableText)
	{
		StringBuffer sb = new StringBuffer();
		int startIndex = calcAbsoluteIndex(selectStart);
		int endIndex = calcAbsoluteIndex(selectEnd);
		if (startIndex > endIndex)
		{
			TextSelectInfo temp = selectStart;
			selectStart = selectEnd;
			selectEnd = temp;
		}
		TextLine tl = selectStart.getTextLine();
		TextRun startTextRun = tl.getTextRun(selectStart.getRunInfoIndex());
		tl = selectEnd.getTextLine();
		TextRun endTextRun = tl.getTextRun(selectEnd.getRunInfoIndex());
		int startTextIndex = selectStart.getRunTextIndex();
		int endTextIndex = selectEnd.getRunTextIndex();
		String strText = null;
		if(startTextRun != endTextRun)
		{
			strText = startTextRun.getText(bDisplayableText);	// applies to each
			if(strText != null)
			{
				strText = strText.substring(startTextIndex);
				sb.append(strText);
			}
			TextRun currRun = startTextRun.getNext();
			while(currRun != _runTail && currRun != endTextRun)
			{
				strText = currRun.getText(bDisplayableText);
				if(strText != null)
				{
					sb.append(strText);
				}
				currRun = currRun.getNext();
			}
			strText = endTextRun.getText(bDisplayableText);
			if(strText != null)
			{
				strText = strText.substring(0, endTextIndex);
				sb.append(strText);
			}
		}
		else
		{
			strText = startTextRun.getText(bDisplayableText);
			if(strText != null)
			{
				sb.append(strText.substring(startTextIndex, endTextIndex));
			}
		}
		return sb.toString();
    }
    /**
     * The public form passes false for bDisplayableText; copying and the property refresh pass
     * true.
     */
    public String getSelectedText() { return getSelectedText(false); }
    String getSelectedText(boolean bDisplayableText){
	   synchronized(getListLock()) {
        return _getSelectedText(_selectStart, _selectEnd, bDisplayableText);
	}
    }
    // function for selecting entire text
    public boolean selectAll()
    {
    	TextLine firstLine = _lineHead.getNext();
    	TextLine textLine = null;
    	if(firstLine != null && firstLine != _lineTail)
    	{
    		textLine = firstLine;
    	}
    	if(textLine == null)return false;
        TextSelectInfo selectInfo = textLine.getFirstSelection();
        int startIndex = calcAbsoluteIndex(selectInfo);
        TextLine lastLine = _lineTail.getPrev();
        if(lastLine != null && lastLine != _lineHead)
        {
        	textLine = lastLine;
        }
        selectInfo = textLine.getLastSelection();
       	int endIndex = calcAbsoluteIndex(selectInfo);
       	doBeginSelect(startIndex);
       	doEndSelect(endIndex);
       	placeCursor();
       	return true;
    }
    /**
     * Stub for cursor movement; never moves the cursor.
     * @param shift interpretation of delta x
     * @param dx signed number of chars to move left or right
     * @param dy signed number of lines to move up or down
     * @param toBOW to start of word flag
	 * @return select changed flag
     */
    boolean moveCursor(boolean shift, int dx, int dy, boolean toBOW)
    {
	return false;
    }
    /**
     * Cuts text to what still fits under _maxIndex beside the current text: with a limit of 10 and
     * 8 characters present, "abcd" becomes "ab", and with no room left it becomes empty. insert
     * deletes the replaced range before this runs.
     */
    private String trunc(String in)
    {
    	if(_maxIndex == MAX)return in;
    	int textSize = calcTextSize();
		int max = _maxIndex - textSize;
		int len = in.length();
		if(len <= max)return in;
    	if(max <= 0)return "";
    	return in.substring(0, max);
    }
    /**
     * Sums the lengths of the run texts, the measure trunc compares with _maxIndex.
     */
    private int calcTextSize()
    {
    	int textSize = 0;
    	TextRun currRun = _runHead.getNext();
		String strText = null;
		while(currRun != _runTail)
		{
			if(currRun != null)
			{
				strText = currRun.getText();
				if(strText != null)
				{
					textSize+=strText.length();	
				}
			}
			currRun = currRun.getNext();
		}
		return textSize;
    }
    
    protected int insertTextAt(TextSelectInfo selectInfo, String newText)
    {
    	// Committed insert, so the length limit applies.
    	return insertTextAt(selectInfo, newText, true);
    }
    
    /**
     * Also calls relayout.
     */
    protected int insertTextAt(TextSelectInfo selectInfo, String newText, boolean bCommitted)
    {
    	int retIndex = -1;
    	if(bCommitted) {
    	newText = trunc(newText);
		}
		int endIndex = calcAbsoluteIndex(selectInfo);
		// Nothing to insert, for instance all of it cut by trunc: the position itself is returned,
		// still after a relayout.
		if(newText.length() == 0)
		{
			retIndex = endIndex;
		}
		else
		{
			TextLine tl = selectInfo.getTextLine();
			TextRun textRun = tl.getTextRun(selectInfo.getRunInfoIndex());
			if(textRun != null)
			{
				if(_tsHolder != null)
				{
					TextStyle style = _tsHolder.getTextStyle();
					Hashtable xmlTags = _tsHolder.getTags();
					TextRun newRun = new TextRun(xmlTags, style, newText);
					if(newRun != null)
					{
						Hashtable commands = _tsHolder.getCommands();
						if(commands != null)
						{
							String strCommand = (String)commands.get("onCommand");
							String strTooltip = (String)commands.get("tooltip");
							newRun.setupTextRun(strCommand, strTooltip);
						}
					}
					// The target run is split at the offset and the new run placed after its first
					// part; the text position of the split plus the new length gives the end, so a
					// split at text position 4 with "xyz" gives 7.
					int splitIndex = selectInfo.getRunTextIndex();
					textRun.splitAt(splitIndex);
					textRun.insertAfter(newRun);
					retIndex = calcAbsoluteRunIndex(selectInfo, splitIndex);
					retIndex+=newText.length();
					// The held style is used for this one insertion only.
					_tsHolder.cleanup();
					_tsHolder = null;
				}
				else
				{
					int insertIndex = selectInfo.getRunTextIndex();
					String strText = textRun.getText();
					String strEndText = strText.substring(insertIndex);
					StringBuffer sb = new StringBuffer();
					sb.append(strText.substring(0, insertIndex));
					sb.append(newText);
					sb.append(strEndText);
					strText = sb.toString();
					textRun.setText(strText);				
					// Run-local end offset, turned into a text position through the lines;
					// inserting "xy" at offset 3 of a run gives offset 5.
					retIndex = insertIndex + newText.length();
					retIndex = calcAbsoluteRunIndex(selectInfo, retIndex);
				}
			}
		}
		// Lines change with the text, so the text position becomes a selection index only after
		// the new layout.
		relayout();
		retIndex = findRunIndexSelection(retIndex);
		return retIndex;
    }
    /** 
     * Inserts the text, replacing any active selection.
     * Caller takes care of updating properties.
     */
    private boolean insert(String newText, boolean select, int action)
    {
		// Needs an editable control with a resolved selection; a range is deleted first and the
		// text goes in at its lower end.
		if(isEditable() && _selectEnd!=null)
		{
			boolean bReturn = false;
			int beforeStartIndex = calcAbsoluteIndex(_selectStart);
			int beforeEndIndex = beforeStartIndex;
			String strStartText = null;
			TextSelectInfo startSelect = _selectStart;
			if(_selectStart!=_selectEnd)
			{
				beforeEndIndex = calcAbsoluteIndex(_selectEnd);
				// The formatted text of the replaced range is saved for undo before it is deleted.
				strStartText = getTextForUndo();
				if(action == 6) action = 7;
				// May keep the style of the run after the range for the replacement, as
				// setupTextStyleHolder decides.
				_tsHolder = setupTextStyleHolder(beforeStartIndex, beforeEndIndex, _selectStart, _selectEnd);
				startSelect = deleteSelectedText(_selectStart, _selectEnd);
			}
			TextUndoAction undoAction = new TextUndoAction(this, action);
			if(strStartText!=null)undoAction.setStartText(strStartText);
			if(_tsHolder != null)undoAction.setTextStyleHolder(_tsHolder);
			undoAction.setSelectBefore(beforeStartIndex, beforeEndIndex);
			// Start of the insertion as a selection index, read before insertTextAt lays the text
			// out again.
			int afterStartIndex = calcAbsoluteIndex(startSelect);
			int afterEndIndex = insertTextAt(startSelect, newText);
			if(afterEndIndex!=-1)
			{
				// select true leaves the inserted text selected, otherwise a bare cursor follows
				// it.
				if(select)
				{
					doBeginSelect(afterStartIndex);
					doEndSelect(afterEndIndex);
				}
				else
				{
					doBeginSelect(afterEndIndex);
				}
				undoAction.setSelectAfter(afterStartIndex, afterEndIndex);
				undoAction.setEndText(newText);
				registerUndoAction(undoAction);
				// placeCursor also discards any _tsHolder still pending.
				placeCursor();
				bReturn = true;
			}
			// Counted as an edit even when insertTextAt returned -1.
			_changes++;
			return bReturn;
		}
        return false;
    }
    /**
     * Takes the lower end of the range; only when its run ends exactly at that index does it hold
     * the style of the run found at index + 1, otherwise it returns null.
     */
    protected TextStyleHolder setupTextStyleHolder(int beforeStartIndex, int beforeEndIndex, TextSelectInfo startInfo, TextSelectInfo endInfo)
	{
		TextStyleHolder tsReturn = null;
		TextSelectInfo startSelectInfo = null;
		if(beforeStartIndex > beforeEndIndex)startSelectInfo = endInfo;
		else startSelectInfo = startInfo;
		int runIndex = startSelectInfo.getRunInfoIndex();
		TextLine textLine = startSelectInfo.getTextLine();
		TextLineRunInfo runInfo = textLine.getTextRunInfo(runIndex);
		int endIndex = runInfo.getEndIndex();
		if(endIndex == beforeStartIndex)
		{	// text run ends in selection
			// return next text run style if exists
			TextSelectInfo selectInfo = findSelection(beforeStartIndex + 1);
			TextLine tl = selectInfo.getTextLine();
			TextRun textRun = tl.getTextRun(selectInfo.getRunInfoIndex());
			if(textRun != null)
			{
				tsReturn = new TextStyleHolder(textRun);
			}
		}
		return tsReturn;
	}
    /**
     * Inserts under the list lock and fires the change events.
     * @param action undo action type
     */
    boolean insertSyncd(String text, boolean select, int action)
    {
		boolean changed = false;
		synchronized(getListLock()) {
			changed = insert(text, select, action);
		}
			// Revalidation, republishing and the change event come after the lock is released.
			if (changed)
			{
				_container.revalidate();
				refreshAllProperties(); // do callback for property changes
				onTextChange(false);
			}
			else if(_selectionChanges > 0)
			{
				onSelectionChange();
			}
	    return true;
    }
    /**
     * Lays out again only when the move changed something, and fires the selection change after
     * the lock.
     */
    private boolean moveCursorSyncd(boolean shift, int dx, int dy, boolean toBOW)
    {
		boolean changed = false;
		synchronized(getListLock()) {
			changed = moveCursor(shift, dx, dy, toBOW);
		if(changed)relayout();
		}
		if(!changed)return false;
		onSelectionChange();
		return true;
    }
    /**
     * Returns whether text was deleted; without a deletion, a pending selection change is still
     * reported.
     */
    private boolean deleteOrBackSyncd(boolean backspace)
    {
	boolean bReturn = false;
	synchronized(getListLock()) {
			bReturn = handleDeleteOrBackspace(backspace);
	}
		if(bReturn)
	{
	    refreshAllProperties();
	    _container.revalidate();
	    onTextChange(false);
	}
	else if(_selectionChanges > 0)
	{
		onSelectionChange();
	}
	return bReturn;
    }
    /**
     * Switches the IME proxy on at the cursor.
     */
 	void imeOn()
    {
		// Any selection is deleted first, then the proxy is lined up with the cursor: the whole
		// component by default, or in multi-line controls a band around the cursor line, widened
		// when the container is scrolled.
		doDeleteSelected();
		if(_selectStart == null)
		{
			return;
		}
		TextLine textLine = _selectStart.getTextLine();
		_cursorRect = textLine.getCursorRect(getXOff2(), _selectStart.getY(), _selectStart);
		_selectStart.toProxy(_imeProxy);
		int x = 0;
		int y = 0;
		int w = _container.getWidth() + 1;
		int h = _container.getHeight() + 1;
		if(_canInsertLine && textLine != null)
		{
			y = _cursorRect.y - 2;
			h = textLine.getHeight() + 5;
			if(_container.isScrolled())
			{
				x-=3;
				w = _wide + 4;
			}
		}
		_imeProxy.big(x, y, w, h);
		_container.repaint();
    }

	// do commit
    void imeOff(boolean sync)
    {
			// Only a synchronous switch-off that brought text over fires the change event, lays
			// out again and repaints.
			if (sync && fromProxy())
			{
				onTextChange(false);
				relayout();
				_container.revalRepaint();
			}
		}

    /**
     * Move the chars in text area into main text area.
     */ 
    public boolean fromProxy()
    {
			boolean change = false;
			// Only text from the cursor onward is taken: the proxy's first (cursor text index
			// minus run start) characters are dropped, so index 7 in a run starting at 5 drops 2.
			// A run that can't be modified reports a change without inserting.
			String text = _imeProxy.getText();
			TextRun textRun = _selectStart.getTextRun();
			if(textRun.canModifyText())
			{		
				int textIndex = _selectStart.getTextIndex();
				int textRunIndex = _selectStart.getRunInfoIndex();
				TextLineRunInfo tlri = _selectStart.getTextLine().getTextRunInfo(textRunIndex);
				int startIndex = tlri.getStartRunIndex();
				textIndex-=startIndex;
				text = text.substring(textIndex);
				change = insertSyncd(text, false, 2);		
			}
			else
		{
				synchronized(getListLock()) {
				change = true;
		}
		}
			return change;
    }
    public void associateIme(boolean on, ApplicationContext appcon)
    {
		// Does nothing when the application context has no IME manager.
		ImeManager iman = appcon.getImeManager();
		if(null != iman)
			iman.associateComponent(this,on);
    }
	void removeUncommitted(boolean commit)
	{
		// Without commit the composed text is removed and the cursor returns to where it began;
		// with commit the cursor stays at the selection end. The anchors are cleared before
		// relayout, so doLayout does not resolve them again.
		if(_startUncommitted != null)
		{
			int newIndex = 0;
			if(!commit)
			{
				newIndex = calcAbsoluteIndex(_startUncommitted);
				if(_startUncommitted != _endUncommitted)
				{
					deleteSelectedText(_startUncommitted, _endUncommitted);
				}
			}
			else
			{
				newIndex = calcAbsoluteIndex(_selectEnd);
			}
			_startUncommitted = null;
			_endUncommitted = null;
			relayout();
			doBeginSelect(newIndex);
			refreshProperties(false, true);
			placeCursorForIME();
		}
		// Cleared even when no composition was active.
		_committingText = false;
	}
	private boolean initUncommitted(String text)
	{
		return true;
	}
	/**
	 * Selected text has been deleted and replaced with uncommitted.
	 */
	void setUncommittedText( String strUncommitted )
	{
		if(isEditable() && (_selectStart != null || _selectEnd != null))
		{
			// First piece of a composition: a selected range is deleted with an undo entry and the
			// anchor set at its lower end; with a bare cursor the anchor is the cursor.
			if(_startUncommitted == null)
			{
				if(_selectStart!=_selectEnd)
				{
					int action = 3;
					String strText = getTextForUndo();
					int startIndex = _selectStart.getRunTextIndex();
					startIndex = calcAbsoluteRunIndex(_selectStart, startIndex);
					int endIndex = _selectEnd.getRunTextIndex();
					endIndex = calcAbsoluteRunIndex(_selectEnd, endIndex);
					// The lower of the two text positions becomes the cursor after the deletion,
					// so 9 and 4 give 4.
					int newIndex = startIndex;
					if (endIndex < startIndex)
					{
						newIndex = endIndex;
					}
					startIndex = findRunIndexSelection(startIndex);
					endIndex = findRunIndexSelection(endIndex);
					newIndex = findRunIndexSelection(newIndex);
					TextUndoAction undoAction = new TextUndoAction(this, action);
					undoAction.setSelectBefore(startIndex, endIndex);
					undoAction.setStartText(strText);
					undoAction.setSelectAfter(newIndex, newIndex);
					registerUndoAction(undoAction);
					_startUncommitted = deleteSelectedText(_selectStart, _selectEnd);
				}
				else
				{
					_startUncommitted = _selectEnd;
				}
			}
			else if(_startUncommitted != _endUncommitted)
			{
				// Later pieces replace the composition text shown before.
				deleteSelectedText(_startUncommitted, _endUncommitted);
			}
			// Inserted with bCommitted false, so _maxIndex does not cut composition text.
			int newIndex = insertTextAt(_startUncommitted, strUncommitted, false);
			if(newIndex != -1)
			{
				_endUncommitted = findSelection(newIndex);
				if(_endUncommitted != null)
				{
					// The cursor sits at the end of the composition, and the container is
					// revalidated for the new text.
					_selectStart = _endUncommitted;
					_selectEnd = _endUncommitted;
					_cursorRect = null;
					_selectionState = true;
					_paintCursor = true;
					_cursorMoved = true;
					_container.revalidate();
					placeCursor();
				}
			}
		}
	}
	/**
	 * insert after delete selection
	 * also see insert
	 */
	void insertCommittedText( String committedText )
	{
		boolean bChange = false;
		// With a composition in progress the committed text replaces the composed text at its
		// anchor and both anchors collapse to its end; otherwise it is a normal insert at the
		// selection.
		if(_startUncommitted != null)
		{
			int action = 6;
			// The first commit since removeUncommitted records a different undo action code than
			// the later ones.
			if(!_committingText)
			{
				_committingText = true;
				action = 7;
			}
			if(_startUncommitted!=_endUncommitted)
			{
				deleteSelectedText(_startUncommitted, _endUncommitted);
			}
			int beforeStartIndex = calcAbsoluteIndex(_startUncommitted);
			int newIndex = insertTextAt(_startUncommitted, committedText);
			if(newIndex!=-1)
			{
				_startUncommitted = findSelection(newIndex);
				_endUncommitted = _startUncommitted;
				if(_endUncommitted != null)
				{
					_selectStart = _endUncommitted;
					_selectEnd = _endUncommitted;
					_cursorRect = null;
					_selectionState = true;
					_cursorMoved = true;
					_selectionChanges++;
					bChange = true;
					TextUndoAction undoAction = new TextUndoAction(this, action);
					undoAction.setSelectBefore(beforeStartIndex, beforeStartIndex);
					undoAction.setSelectAfter(beforeStartIndex, newIndex);
					undoAction.setEndText(committedText);
					registerUndoAction(undoAction);
				}
			}
		}
		else
		{
			bChange = insert(committedText, false, 2);
		}				
		if(bChange)
		{
			_container.revalidate();
			refreshAllProperties(); // do callback for property changes
			onTextChange(false);
		}
		if(_selectionChanges > 0)
		{
				onSelectionChange();
		}
	}
	void setUncommittedCursor(int offset)
			{
		synchronized(getListLock()) {
				// Offsets count from the composition start: a start at index 12 and an offset of 3
				// put the cursor at 15.
				int index = calcAbsoluteIndex(_startUncommitted);
				index+=offset;
				doBeginSelect(index);	// beginning of clause
			}
			}
	void endUncommittedSelection(int offset)
			{
		synchronized(getListLock()) {
				int index = calcAbsoluteIndex(_startUncommitted);
				index+=offset;
			// Moves only the selection end, so the clause between the two offsets is highlighted.
			doEndSelect(index);	// end of clause
			}
		}

	// enable showing of ime window where it should be
	Rectangle getImeCursorArea(int carIndex)
	{
		// Without a composition the IME gets a 1×1 rectangle at (1,1).
		Rectangle rect = new Rectangle(1,1,1,1);
			if(_startUncommitted != null)
			{
				int index = calcAbsoluteIndex(_startUncommitted);
				index+=carIndex;
				TextSelectInfo selectInfo = findSelection(index);
				TextLine textLine = selectInfo.getTextLine();
				rect = textLine.getCursorRect(getXOff2(), _selectStart.getY(), _selectStart);
				}
				return rect;
			}
	String getFromTo(int begInd, int endInd)
	{
		StringBuffer sb = new StringBuffer();
		// Joins run texts until endInd characters are collected, then drops the first begInd: runs
		// "abc" and "defg" with 1 and 5 give "bcde". -1 means from the start, or up to the
		// composition start.
		if(begInd == -1)begInd = 0;
		if(endInd == -1)endInd = calcAbsoluteIndex(_startUncommitted);
		int length = 0;
		TextRun currRun = _runHead.getNext();
		String strText = null;
		boolean bDone = false;
		while(currRun != _runTail && !bDone)
		{
			strText = currRun.getText();
			if(strText != null)
			{
				sb.append(strText);
				length+=strText.length();
				if(endInd <= length)
				{
					sb.setLength(endInd);
					bDone = true;
				}
			}
			currRun = currRun.getNext();
		}
		strText = sb.toString();
		if(begInd > 0)strText = strText.substring(begInd);
		return strText;
	}
    // functions for handling mouse events
    public boolean mouseDown(int x, int y, boolean ctrl, boolean shift)
	{
	_xPreferredCursor = 0;
		// Container coordinates become layout coordinates: x gains the horizontal scroll less the
		// left inset, y loses the top inset and alignment offset; with scroll 20 and inset 3, x 10
		// becomes 27.
		x+=getXOff();
		y-=getYOff();
		TextSelectInfo selectInfo = findSelection(x, y);
		if(selectInfo == null)return false;
		TextRun textRun = selectInfo.getTextRun();
		boolean bSelectable = isSelectable();
		boolean hasLink = false;
		if(textRun!=null)
			hasLink = textRun.isLink();
		if(!bSelectable && !hasLink)	// nothing to do
		{
			return false;
		}
		// A link fires its command even in a non-selectable control; selection handling follows
		// only when the control is selectable.
		if(hasLink)
		{
			String command = null;
			if(textRun!=null)command = textRun.getCommand();
			if(command!=null)
			{
				onLink(command);
			}
		}
		if (!bSelectable)
		{
			return false;
		}
		// Shift keeps the anchor and moves the end; without an anchor the click becomes both.
		if(shift)
		{
			_selectEnd = selectInfo;
			if(_selectStart == null)_selectStart = _selectEnd;
		}
		else
		{
			_selectStart = selectInfo;
			_selectEnd = _selectStart;
		}
		// Only editable controls show the cursor after a click; a read-only selection shows once a
		// drag makes a range.
		if (_selectStart!=null && isEditable())
			_selectionState = true;
		// Cleared so the next paint recomputes the cursor rectangle there and starts the blink
		// timer.
		_cursorRect = null;
		refreshProperties(false, true);
		return true;
	}
	public boolean mouseMove(int x, int y)
	{
		// Shows the hovered run's tooltip or hides the current one; always returns false.
		synchronized(getListLock()) {
			x+=getXOff();
			y-=getYOff();
		TextSelectInfo selectInfo = findSelection(x, y);
			if(selectInfo!=null)
		{
				TextRun textRun = selectInfo.getTextRun();
				String strTooltipText = null;
				if(textRun!=null)
					strTooltipText = textRun.getTooltipText();
				if(strTooltipText!=null)
				{
					showTooltip(strTooltipText, x, y);
				}
				else
		{
					hideTooltip();
				}
			}
		}
		return false;
	}
	public boolean mouseExited(int x, int y)
			{
		hideTooltip();
		return true;
	}
    public boolean mouseDrag(int x, int y)
	{
		if(!_focused || !isSelectable())return false;
		boolean bSetSelection = true;
		synchronized(getListLock()) {
			x+=getXOff();
			y-=getYOff();
			TextSelectInfo selectInfo = null;
			selectInfo = findSelection(x, y);
			if(selectInfo!=null)
		{
				int start = calcAbsoluteIndex(_selectStart);
				int end = calcAbsoluteIndex(selectInfo);
				// Dragging away from the anchor makes a range; returning to it collapses the
				// selection, which in a read-only control hides it and skips the property refresh.
				if(start!=end)
		{
					_selectEnd = selectInfo;
					_selectionState = true;
					_cursorRect = null;
					placeCursor();
			}
			else
				{
					_selectEnd = _selectStart;
					_cursorRect = null;
					if(!isEditable())
			{
						bSetSelection = false;
						_selectionState = false;
			}
			else
			{
			 		_selectionState = true;
			}
		}
		}
		}
		if(bSetSelection)refreshProperties(false, true);
		return true;
	}
	public boolean mouseReleased(int x, int y)
	{
		if(!_focused || !isSelectable())return false;
		boolean bReturn = false;
		// A click without a drag in a read-only control clears the selection and stops the blink;
		// editable controls keep their cursor. Returns true only in that case.
		if(!isEditable())
		{
			int start = -1;
			if(_selectStart!=null)
				start = calcAbsoluteIndex(_selectStart);
			int end = -1;
			if(_selectEnd!=null)
				end = calcAbsoluteIndex(_selectEnd);
			if(start == end)
			{
				clearSelection();
				setCursorBlinkTimer(false);
				_cursorRect = null;
				bReturn = true;
			}
		}
		return bReturn;
	}
	public boolean mouseExtraClick(int nClick, int x, int y)
	{
		if(!_focused || !isSelectable())return false;
		int startIndex = -1, endIndex = -1;
			boolean bReturn = false;
		synchronized(getListLock()) {
				x+=getXOff();
				y-=getYOff();
			TextSelectInfo selectInfo = findSelection(x, y);
			if(selectInfo!=null)
		{
				switch(nClick)
			{
					case 2:		// double click
						// Double click selects the word around the click, from the previous to the
						// next word boundary.
						int index = calcAbsoluteIndex(selectInfo);
						startIndex = calcNextWordIndex(selectInfo, index, true);
						endIndex = calcNextWordIndex(selectInfo, index, false);
						bReturn = true;
						break;
					case 3:		// triple click
						// Triple click selects the clicked line from its first to its last
						// position.
						TextLine textLine = selectInfo.getTextLine();
						if(textLine!=null)
				{
							selectInfo = textLine.getFirstSelection();
							startIndex = calcAbsoluteIndex(selectInfo);
							selectInfo = textLine.getLastSelection();
							endIndex = calcAbsoluteIndex(selectInfo);
							bReturn = true;
				}
				break;
				}
			}
			}
			if(bReturn)
		{
			doBeginSelect(startIndex);
			doEndSelect(endIndex);
			refreshProperties(false, true);
		}
		return bReturn;
	}

    public boolean keyType(char keyChar)
	{
		// Backspace and delete are handled through keyPress, so their typed characters and NUL are
		// ignored; other characters below space are refused except newline, which equals
		// VK_ENTER's value 10.
		switch(keyChar)
		{
			case KeyEvent.VK_BACK_SPACE:
			case KeyEvent.VK_DELETE:
			case '\0':
				return false;
			case KeyEvent.VK_ENTER:
			default:
				if(keyChar<' '&& keyChar!='\n')
				{
					return false;
				}
				// Each accepted character goes in as a one-character string, replacing any
				// selection.
				return insertSyncd(new String(new char[] {keyChar}), false, 6);
		}
    }
    private boolean acceptKeyPress(int keycode, boolean ctrl)
    {
		final int CURSORKEYS[] =
			{ KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT, KeyEvent.VK_DOWN, KeyEvent.VK_UP
					, KeyEvent.VK_HOME, KeyEvent.VK_END, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN
					, KeyEvent. VK_ENTER
			};
		for(int i=0; i<CURSORKEYS.length; ++i)
		{
			if(keycode==CURSORKEYS[i])
				return true;
		}
        if(isEditable() && (keycode==KeyEvent.VK_DELETE || keycode==KeyEvent.VK_BACK_SPACE))
			return true;
		// Ctrl Z,Y,X,V,A,C; only A and C when not editable
		return ctrl && -1!="ZYXVAC".indexOf(keycode, isEditable() ? 0 : 4/*only _A_C*/);
	}
	/**
     * onKeyDown
	 */
	public boolean keyPress(KeyEvent e)
	{
		// Keys are handled only while the control is focused and selectable.
		if(!showingSelection())return false;
		int keycode = e.getKeyCode();
		boolean ctrl=e.isControlDown();
		boolean shift=e.isShiftDown();
		// Escape is handled before the accept check.
		if(keycode==KeyEvent.VK_ESCAPE)
		{
			return handleEscape();
		}
		if(acceptKeyPress(keycode, ctrl))
		{
			switch(keycode)
			{
				case KeyEvent.VK_BACK_SPACE:
					return deleteOrBackSyncd(true);
				case KeyEvent.VK_ENTER:
					return handleEnterKeyPressed(e);
				case KeyEvent.VK_PAGE_UP:		// page moving up
					return handlePageUpPageDown(shift, true);
				case KeyEvent.VK_PAGE_DOWN:		// page moving down
					return handlePageUpPageDown(shift, false);
				case KeyEvent.VK_END:
					return handleEnd( shift, ctrl );
				case KeyEvent.VK_HOME:
					return handleHome( shift, ctrl );
				case KeyEvent.VK_LEFT:
				case KeyEvent.VK_RIGHT:
					return handleLeftRight( shift, ctrl, keycode==KeyEvent.VK_LEFT );
				case KeyEvent.VK_UP:
				case KeyEvent.VK_DOWN:
					return handleUpDown( shift, ctrl, keycode==KeyEvent.VK_UP );
				case KeyEvent.VK_DELETE:
					return deleteOrBackSyncd(false);
				case KeyEvent.VK_A:
					// selectAll leaves property updates to its caller, done here under the same
					// lock.
					synchronized(getListLock()) {
						boolean bReturn = selectAll();
								if (bReturn)
									refreshProperties(false, true);
							return bReturn;
							}
				case KeyEvent.VK_C:
				case KeyEvent.VK_X:
					boolean bCut = (keycode != KeyEvent.VK_C);
					return handleCutCopy(bCut);
				case KeyEvent.VK_V:
					return handlePaste();
				case KeyEvent.VK_Y:
				case KeyEvent.VK_Z:
					boolean bUndo = (keycode != KeyEvent.VK_Y);
					return handleUndoRedo(bUndo);
			}
		}
		return false; 
    }
    public boolean gotFocus()
	{
		_focused = true;
		if(isSelectable())
		{
			// The change count at focus lets lostFocus tell whether anything was edited during
			// this focus.
			_changesAtGotFocus = _changes;
			if(isEditable())
			{
				_xPreferredCursor = 0;
			// Only editable controls restore a stored cursor or selection when focus arrives.
			restoreSelectionIndeces();
		}
			if(_imeProxy!=null)
			{
				_textPreUndo = null;
			_imeProxy.requestFocus();
		}
			return true;
		}
        return false;
    }
    protected void restoreSelectionIndeces()
    {
		int cursor = -1;
		int endsel = -1;
			// Acts only when no selection exists. MAX resolves to the last position through
			// findSelection's clamping, and an end of -1 or MAX becomes the last position of the
			// last line; a policy outside 1 to 4 leaves both at -1, which findSelection treats as
			// 0.
			if(_selectStart == null)
			{
				switch(_focusSelectionPolicy)
		{
			case 1:		// from the beginning
						cursor = 0;
					endsel = 0;
				break;
			case 2:		// from the end
				cursor = MAX;
				endsel = MAX;
				break;
			case 3:		// whole text
				cursor = 0;
				endsel = MAX;
				break;
            case 4:		// stored indexes
				cursor = getCursorIndexRestore();
					endsel = getEndSelectIndexRestore(cursor);
				break;
		}
			_selectStart = findSelection(cursor);
				if(cursor != endsel)
		{
			if(endsel == -1 || endsel == MAX)
			{
				// selection runs through to the end of the text
				TextLine textLine = _lineTail.getPrev();
				if(textLine != null && textLine != _lineHead)
				{
							_selectEnd = textLine.getLastSelection();
				}
			}
			else
			{
						_selectEnd = findSelection(endsel);
					}
				}
				else
				{
					_selectEnd = _selectStart;
			}
				_cursorRect = null;
				_selectionState = true;
				_selectionState = true;
				// Reports the computed indexes without storing them as published values.
				refreshProperties(false, false);
        	}
    	}
    private int getCursorIndexRestore()
    {
		// Prefers the stored cursor index, then a stored text position converted to an index, then
		// 0.
		int cursor = getIntProperty(IND_CURSOR_INDEX, -1);
        if(cursor == -1)
    	{
			int textPosition = getIntProperty(IND_START_TEXT_POSITION, -1);
		if(textPosition != -1)
			{
				cursor = findRunIndexSelection(textPosition);
			}
			else
			{
				cursor = 0;
			}
		}
		return cursor;
	}
    private int getEndSelectIndexRestore(int startCursor)
    {
		// With neither an end index nor a text position, multi-line controls start with a bare
		// cursor and single-line ones select from the cursor to the end.
		int endsel = getIntProperty(IND_END_SELECT_INDEX, -1);
    	if(endsel == -1)
    	{
			int textPosition = getIntProperty(IND_END_TEXT_POSITION, -1);
			if(textPosition != -1)
			{
				endsel = findRunIndexSelection(textPosition);
			}
			else
			{
		        endsel = _canInsertLine ? startCursor : MAX;
			}
    	}
		return endsel;
    }
    // callback when main field loses focus
    public boolean lostFocus()
	{
		if(!_focused)return false; // Already lost focus
		_focused = false;
		// Any composition is committed before the edit check, and its deletion and reinsertion
		// count as an edit.
		handleUncommittedOnFocusLost();
		onEditMaybe();
		// A range survives the loss of focus only under text selection policy 1; a bare cursor is
		// always dropped.
		if(_selectStart == _selectEnd || _textSelectionPolicy != 1)
		{
			clearSelection();
		}
		_cursorRect = null;
		setCursorBlinkTimer(false);
		return true;
	}
	protected void handleUncommittedOnFocusLost()
	{
		boolean bChange = false;
		// A shown composition is taken out and put back as committed text, so it becomes an
		// undoable insert subject to the length limit, and the anchors are then cleared.
		if(_startUncommitted != null)
		{
			if(_startUncommitted != _endUncommitted)
			{
				int action = 7;
				String committedText = _getSelectedText(_startUncommitted, _endUncommitted, false);
				deleteSelectedText(_startUncommitted, _endUncommitted);
				int beforeStartIndex = calcAbsoluteIndex(_startUncommitted);
				int newIndex = insertTextAt(_startUncommitted, committedText);
				if(newIndex!=-1)
				{
					_startUncommitted = findSelection(newIndex);
					_endUncommitted = _startUncommitted;
					if(_endUncommitted != null)
					{
						_selectStart = _endUncommitted;
						_selectEnd = _endUncommitted;
						_cursorRect = null;
						_selectionState = true;
						_selectionChanges++;
						bChange = true;
						_startUncommitted = null;
						_endUncommitted = null;
						TextUndoAction undoAction = new TextUndoAction(this, action);
						undoAction.setSelectBefore(beforeStartIndex, beforeStartIndex);
						undoAction.setSelectAfter(beforeStartIndex, newIndex);
						undoAction.setEndText(committedText);
						registerUndoAction(undoAction);
					}
				}
			}
		}
		if(bChange)
			{
			_container.revalidate();
				refreshAllProperties(); // do callback for property changes
				onTextChange(false);
			placeCursorForIME();
			}
		// Where PlatformInfo.isJvm12Plus holds, the input method's composition is ended as well.
		if (PlatformInfo.isJvm12Plus()) {
			ImeManager imeManager = _container.getApplicationContext().getImeManager();
			if (null != imeManager)
				imeManager.endComposition(_container);
		}
			}
    // onKeyDown enter key
    private void onCommand()
	{
		// Enter in a single-line control selects all the text, publishes the properties and fires
		// text event 0.
		synchronized(getListLock()) {
			 selectAll();
        }
        refreshAllProperties(); // do callback for property changes
		_container.processNTextEvent(0);
		_textPreUndo = null;
	}
	private void onEditMaybe()
	{
		// Publishes the text and fires event 1 only when edits happened since focus was gained;
		// otherwise only the indexes are published.
		if(_changesAtGotFocus < _changes)
		{
			refreshProperties(true, false);
			_container.processNTextEvent(1);
            _container.revalidateIf();
		}
		else
		{
			refreshProperties(false, false);
		}
	}
	private void onTextChange(boolean forceRefresh)
	{
		// Runs only when forced or when a listener for event 2 exists. Unless forced, _cachedText
		// is put back to its value from before refreshProperties rebuilt it, and one more change
		// is counted.
		boolean refresh = forceRefresh || _container.hasNTextListener(2);
		if(refresh)
		{
			String undoText = _cachedText;
			refreshProperties(true, false);
			_container.processNTextEvent(2);
			if(!forceRefresh)
			{
                _cachedText = undoText;
				_changes++;
			}
		}
	}
	private void onSelectionChange()
	{
		// The event is fired even without a listener; only the property refresh depends on one.
		if(_container.hasNTextListener(3))
		{
			refreshProperties(false, false);
		}
		    _container.processNTextEvent(3);
		_selectionChanges = 0;
	}
    void onLink(String href)
	{
        // Editable controls print the link target instead of dispatching it.
        if (isEditable())
            System.out.println("editing disables dispatch="+href);
        else
		    _container.onCommand(href);
	}
	protected void showTooltip( String tooltipText, int xcenter, int y )
	{
		// Tooltip strings are compared by identity, so only a different String object replaces the
		// tooltip on show.
		if ( _lastTooltipText != tooltipText )
		{
			_lastTooltipText = tooltipText;
			_container.getPopupManager().hideTooltip();
			_container.getPopupManager().showTooltip(new Point(xcenter,y), _container,tooltipText);
		}
	}
	protected void hideTooltip()
		{
		if ( _lastTooltipText != null )
		{
			_lastTooltipText = null;
			_container.getPopupManager().hideTooltip();
		}
	}
    private void placeCursorForIME()
    {
		// Scrolls for position 0 first, then for the selection end.
		TextSelectInfo selectInfo = findSelection(0);
		doPlaceCursor(selectInfo);
        placeCursor();
    }
	private void placeCursor()
	{
		// A pending style from setSelectedStyle is dropped whenever the cursor is placed, so it
		// applies only to text inserted where it was set.
		if(_tsHolder != null)
		{
			_tsHolder.cleanup();
			_tsHolder = null;
		}
		doPlaceCursor(_selectEnd);
	}

	private void doPlaceCursor( TextSelectInfo selectInfo )
	{
		// Multi-line controls ask the container to scroll the cursor's vertical span into view;
		// single-line ones change their own horizontal scroll instead.
		if(selectInfo!=null)
		if(_canInsertLine)
		{
			TextLine textLine = selectInfo.getTextLine();
				Rectangle cursorRect = textLine.getCursorRect( getXOff2(), selectInfo.getY(), selectInfo );
				int top = cursorRect.y;
				int bottom = cursorRect.y+cursorRect.height;
				_container.showCursorInViewport(top, bottom);
		}
		else
		{
			Rectangle r = _container.getBounds();
				if ( r.height!=0 && r.width!=0 )
				{
					Insets insets = _container.getInsets();
					int extent = r.width-insets.right;
					TextLine textLine = selectInfo.getTextLine();
					int index = calcAbsoluteIndex(selectInfo);
					Rectangle cursorRect = textLine.getCursorRect(getXOff2(), selectInfo.getY(), selectInfo);
						int x = cursorRect.x + cursorRect.width;
						// Past the right edge: scroll by the overshoot, plus TEXT_SCROLL_OFFSET
						// when more than TEXT_SCROLL_INDEX positions follow; a cursor ending at
						// 130 with extent 120 and 10 positions left scrolls by 10 + 30 = 40.
						if(x > extent)
						{
							_xoffDueToHScroll+=x - extent;
							TextSelectInfo lastSelectInfo = textLine.getLastSelection();
							int lastIndex = calcAbsoluteIndex(lastSelectInfo);
							if(index + TEXT_SCROLL_INDEX < lastIndex)_xoffDueToHScroll+=TEXT_SCROLL_OFFSET;
						}
						else if(cursorRect.x < insets.left)
						{
							// Left of the inset: scroll back by the shortfall, plus
							// TEXT_SCROLL_OFFSET when the cursor is beyond index
							// TEXT_SCROLL_INDEX.
							_xoffDueToHScroll-=(insets.left - cursorRect.x);
							if(index > TEXT_SCROLL_INDEX)_xoffDueToHScroll-=TEXT_SCROLL_OFFSET;
						}
				}
		}
	}
	// does initial parse and layout
    public void doInitialLayout()
	{
		// Parsing comes first, since layout reads the runs; without a preferred width the lines
		// are laid out at MAXWIDE.
		doParse();
		int containerWidth = _container.getSetPreferredWidth();
		if(containerWidth == -1)
			containerWidth = MAXWIDE;
		doLayout(containerWidth);
	}
	// function for initial parsing of text into runs
	public void doParse()
	{
		synchronized(getListLock()) {
			// Old runs are discarded before parsing; the rich parser is tried only for rich
			// controls, and anything not parsed as rich is parsed as plain text with
			// _canInsertLine passed on.
			resetTextRuns();
		TextRunParser parser = new TextRunParser(this);
		if(parser!=null)
		{
			boolean bParsed = false;
			TextStyle ts = createCurrentTextStyle();
			if (isRich())
				bParsed = parser.doParse(_cachedText, ts, _runHead);
			if (!bParsed)
			{
					// This also runs when the rich parser was not tried, so a plain parse leaves
					// isRich false until reinitRichText.
					_richPossible = false; // rich parsing failed, fall back to plain text
				parser.parsePlainText(_cachedText, ts, _runHead, _canInsertLine);
			}
		}
	}
	}
	public void repaint()
	{
		if ( _container!=null )
			_container.repaint();
	}
	public void relayout()
	{
		// Lays out at the container's inner width, the bounds width less the left and right
		// insets.
		Insets insets = _container.getInsets();
		int width = _container.getBounds().width;
		width -= (insets.left+insets.right);
		doLayout(width);
	}
	public Dimension getWidthBasedPreferredSize(int width)
	{
		Dimension dReturn = null;
		if(width != _lastLayoutWidth)
		{
			synchronized(getListLock()) {
			TextLine textLineStart = new TextLine();		// Dummy lines
			TextLine currTextLine =  new TextLine();
			textLineStart.insertAfter(currTextLine);
			boolean bAutoWrap = isWrap();
			if(width < 0)
			{
				width = MAXWIDE;
			}
			for(TextRun currRun=_runHead.getNext(); currRun!=_runTail; currRun=currRun.getNext())
			{
				currTextLine = currRun.layoutRun(width, currTextLine, bAutoWrap);
			}
			boolean isButton = isButtonContainer();
			int height = 0;
			int calcWidth = 0;
			// The throwaway list has no tail sentinel, so the walk ends at null.
			for(TextLine currLine = textLineStart.getNext(); currLine!=null; currLine=currLine.getNext())
			{
				if(currLine.getWidth() > calcWidth)
				{
					calcWidth = currLine.getWidth();
				}
				if(isButton)
				{
					height+=currLine.getBoundsHeight();
				}
				else
				{
					height+=currLine.getHeight();
				}
			}
			dReturn = new Dimension(calcWidth, height);
			}
		}
		else
		{
			dReturn = getPreferredSize(width);
		}
        return dReturn;
	}
	/**
	 * Lays out the runs into text lines for the given width.
	 */
	public void doLayout(int width)
	{
		synchronized(getListLock()) {
		int startIndex = -1;
		int endIndex = -1;
		int uncommittedStart = -1;
		int uncommittedEnd = -1;
		// Selection and composition positions point into the old lines, so they are saved as
		// selection indexes and resolved again once the lines are rebuilt.
		if(_selectStart != null)
		{
			startIndex = calcAbsoluteIndex(_selectStart);
		}
		if(_selectEnd != null)
		{
			endIndex = calcAbsoluteIndex(_selectEnd);
		}
		if(_startUncommitted != null)uncommittedStart = calcAbsoluteIndex(_startUncommitted);
		if(_endUncommitted != null)uncommittedEnd = calcAbsoluteIndex(_endUncommitted);
		resetTextLines();
		TextLine currTextLine= new TextLine();
		_lineHead.insertAfter(currTextLine);
		boolean bAutoWrap = isWrap();
		for(TextRun currRun=_runHead.getNext(); currRun!=_runTail; currRun=currRun.getNext())
		{
			currTextLine = currRun.layoutRun(width, currTextLine, bAutoWrap);
		}
		int numRunsOnLine = currTextLine.getNumberOfRuns();
		// A last line that received no runs is unlinked and cleaned up.
		if(numRunsOnLine == 0)
		{
			// drop the empty last line
			TextLine prevLine = currTextLine.getPrev();
			TextLine nextLine = currTextLine.getNext();
			prevLine.setNext(nextLine);
			nextLine.setPrev(prevLine);
			currTextLine.cleanup();
			currTextLine = null;
		}
		setupTextAlign();
		if(startIndex > -1)
		{
				doBeginSelect(startIndex);
		}
		// A bare cursor is restored by doBeginSelect alone.
		if(endIndex > -1 && endIndex != startIndex)
		{
				doEndSelect(endIndex);
		}
		if(uncommittedStart > -1)
		{
			_startUncommitted = findSelection(uncommittedStart);
		}
		if(uncommittedEnd > -1)
		{
			_endUncommitted = findSelection(uncommittedEnd);
		}
		_lastLayoutWidth = width;
	}
	}
	/**
	 * Aligns the lines horizontally and computes the vertical alignment offset.
	 */
	protected void setupTextAlign()
	{
		_yoffDueToAlignment = 0;
		if(_container.needsAlignment())
		{
			Rectangle rBounds = _container.getBounds();
			int width = rBounds.width;
			if(width>0)
		{
				int textHeight = 0;
			    Insets insets = _container.getInsets();
				width -= (insets.left+insets.right);
				TextLine currLine = _lineHead.getNext();
				while(currLine != _lineTail)
				{
					currLine.setupTextAlign(width);
					textHeight+=currLine.getHeight();
					currLine = currLine.getNext();
				}
				int height = rBounds.height - insets.top - insets.bottom;
			// Offsets within the inner height: 100 high with 30 of text gives 35 for middle and 70
			// for end.
			switch(_verticalAlignment)
			{
					case ALIGN_MID:
						_yoffDueToAlignment = (int)((height/2)-(textHeight/2.0));
					break;
					case ALIGN_END:	// bottom
					_yoffDueToAlignment = height-textHeight;
					break;
					case ALIGN_BEG:						// top - default to top
				default:
					_yoffDueToAlignment = 0;
						break;
			}
		}
	}
	}

	/**
	 * Clear list of runs.  List should be empty but may not be.
	 */
	public void resetTextRuns()
	{
		// Cutting the last body run's link first makes the walk stop at null even if the links are
		// inconsistent; the sentinels are then joined again.
		_runTail.getPrev().setNext(null);
		TextRun next = null;
		for(TextRun currRun=_runHead.getNext(); currRun!=null && currRun!=_runTail; currRun=next)
		{
			next = currRun.getNext();
			currRun.cleanup();
		}
		_runHead.setNext(_runTail);
		_runTail.setPrev(_runHead);
	}
	/**
	 * Clear list of lines.  List should be empty but may not be.
	 */
	public void resetTextLines()
	{
		_lineTail.getPrev().setNext(null);
		TextLine next = null;
		for(TextLine currLine=_lineHead.getNext(); currLine!=null && currLine!=_lineTail; currLine=next)
		{
			next = currLine.getNext();
			currLine.cleanup();
		}
		_lineHead.setNext(_lineTail);
		_lineTail.setPrev(_lineHead);
	}
	private void vAlignUpdate()
	{
	}
	void grow(int xmax, int ymax, boolean last)
	{
	}
	/**
	 * see also setVerticalAlignment and setStartHorizontalAlignment
	 */
	public int getVerticalAlignmentOffset()
	{
		return _yoffDueToAlignment;
	}
	
	public int getHorizontalAlignmentOffset()
	{
		int offset = 0;
		TextLine currLine = _lineHead.getNext();
		if(currLine!=null)offset = currLine.getHorizontalAlignmentOffset();
		return offset; 
	}
    /**
     * Vertical offset.  Origin as in graphics.
     */
	int getYOff()
	{
		// Layout y is container y minus this value: the top inset plus the vertical alignment
		// offset.
		Insets insets = _container.getInsets();
		return insets.top+_yoffDueToAlignment;
	}
	/**
	 * Horizontal scroll offset.
	 */ 
	 int	 getXOff()
	{
		// With scroll 20 and left inset 3 this is 17, added to a mouse x; getXOff2 returns its
		// negative, the drawing origin.
		Insets insets = _container.getInsets();
		return _xoffDueToHScroll-insets.left;
	}
	/**
	 * Inverse of getXOff.  
	 * Origin as in graphics.
	 */
	int	 getXOff2()
	{
		Insets insets = _container.getInsets();
		return insets.left-_xoffDueToHScroll;
	}
	public FontMetrics getInitialFontMetrics()
	{
		return null;
	}
	/**
	 * Font metrics for the font, or null without a graphics context.
	 */
	 FontMetrics getFontMetrics(Font font)
	 {
		FontMetrics fm = null;
		Graphics g = getGraphics();
		if(g!=null)
		{
			fm = g.getFontMetrics(font);
		}
		return fm;
	}
    /**
     * Preferred size from the widest line and the summed line heights.
     */
    public Dimension getPreferredSize(int setWidth)
	{
		// Measures the displayed lines: widest line and summed heights, bounds heights for
		// buttons, then the minimums of minSize.
		synchronized(getListLock()) {
			int width = 0, height=0;
			boolean isButton = isButtonContainer();
			for(TextLine currLine=_lineHead.getNext(); currLine!=_lineTail; currLine=currLine.getNext())
				{
				if(currLine.getWidth() > width)
					{
					width = currLine.getWidth();
				}
				if(isButton)
					{
					height+=currLine.getBoundsHeight();
				}
				else
				{
					height+=currLine.getHeight();
			    }
			 }
			 return minSize(width, height);
		}
	}
	private boolean isButtonContainer()
	{
		return (_container instanceof NButton);
	}
	/**
	 * Default style for new runs, taken from the container's font plus the current start alignment
	 * and password flag.
	 */
	protected TextStyle createCurrentTextStyle()
	{
		return new TextStyle(_container.getFontName(), _container.getFontStyle(), _container.getFontSize(), null, _startHorizontalAlignment, _password, null, null);
	}
	public FontMetrics getFontMetrics()
    {
		TextStyle ts = createCurrentTextStyle();
		return ts.getFontMetrics();
    }
 	private Dimension minSize(int wide, int high)
	{
		// Editable controls and text fields are at least MINWIDE wide and one font line high, so
		// an empty field still gets a line of height.
		if(isEditable() || _container instanceof NTextField)
		{
			if(wide<MINWIDE)wide=MINWIDE;
			FontMetrics fm = getFontMetrics();
			int fontHeight = fm.getHeight();
			if(high<fontHeight)high=fontHeight;
		}
		return new Dimension( wide, high );
	}
    public Dimension paint(Graphics g, int xoff, int yoff, int wide, int high)
    {
		// Nothing is painted when both sizes are 0. The origin moves left by the horizontal scroll
		// and down by the vertical alignment; the composition overlay gets the unshifted origin
		// and applies both offsets itself.
		if(wide==0 && high==0)
			return null;
		if(_wide!=wide)
		{
			_wide = wide;
		}
		int x = xoff-_xoffDueToHScroll;
		int y = yoff+_yoffDueToAlignment;
		// _selectionState picks the painter that also draws the range and the cursor.
		if(_selectionState)
		{
			doSelectionPaint(g, x, y, wide);
		}
		else
		{
			doNormalPaint(g, x, y, wide);
		}
		if(_startUncommitted != null)
		{
			drawUncommitted(g, xoff, yoff, wide);
	    }
		return new Dimension(wide,high);
    }
	/**
	 * Paints the lines without selection. 
	 */
	protected void doNormalPaint(Graphics g, int x, int y, int wide)
	{
			Dimension d = _container.getSize();
			d.width = wide;
		int lineWidth = 0;
			for(TextLine currLine=_lineHead.getNext(); currLine!=_lineTail; currLine=currLine.getNext())
			{
					lineWidth = d.width;
					// y is advanced before painting, so each line is painted with the y of its
					// bottom; painting stops after the first line whose bottom passes the
					// component height.
					y+=currLine.getHeight();
					currLine.paint(g, this, lineWidth, x, y, false);
				if ( y > d.height )
					break;
        }
	}
	/**
	 * Assuming _selectStart and _selectEnd are never null.
	 * Walks all lines, painting the selection and the cursor.
	 */
	protected void doSelectionPaint(Graphics g, int x, int y, int wide)
	{
			Dimension d = _container.getSize();
			d.width = wide;
		TextLine startLine = _selectStart.getTextLine();
		TextLine endLine = _selectEnd.getTextLine();
		TextLine checkLine = null;
		TextLine cursorLine = endLine;
		TextSelectInfo startLineInfo = _selectStart;
		TextSelectInfo endLineInfo = _selectEnd;
		// state: 0 before the selection, 2 for the first line of a multi-line selection painted
		// from its start info and then 1 for fully selected lines, 3 for the last line painted up
		// to its end info, 4 for a selection within one line, 5 after the selection.
		int state = 0;
			int currHeight = 0;
			int lineWidth = 0;
			for(TextLine currLine=_lineHead.getNext(); currLine!=_lineTail; currLine=currLine.getNext())
			{
				lineWidth = d.width;
				currHeight = currLine.getHeight();
				y+=currHeight;
			// The cursor rectangle is computed lazily on the line holding the selection end, and
			// the blink timer is started then.
			if(_focused && cursorLine==currLine && _cursorRect==null)
			{
						_cursorRect = cursorLine.getCursorRect(getXOff2(), y, _selectEnd);
				setCursorBlinkTimer(true);
				}
				switch(state)
				{
					case 0:
						if(startLine!=endLine)
				{
					if(startLine==currLine)		// selection made forwards
					{
								checkLine = endLine;
						state = 2;
					}
					else if(endLine==currLine)	// selection made backwards
					{
								// Meeting the end line first means the end lies above the start,
								// so the start and end infos swap roles for painting.
								checkLine = startLine;
								startLineInfo = _selectEnd;
								endLineInfo = _selectStart;
						state = 2;
				}
					}
					else if(startLine==currLine)
					{
							state = 4;
			}
						break;
					case 1:
						// inside the selection
						if(currLine==checkLine)
			{
							// Reaching checkLine moves to state 3, which paints that line only up
							// to the end of the selection.
							state = 3;
						}
				}
			switch(state)
			{
						case 0:
						case 5:
						currLine.paint(g, this, lineWidth, x, y, false);
						break;
					case 1:
						currLine.paint(g, this, lineWidth, x, y, true);
				break;
					case 2:
						currLine.paint(g, this, lineWidth, x, y, false, startLineInfo);
						state = 1;
						break;
					case 3:
						currLine.paint(g, this, lineWidth, x, y, true, endLineInfo);
						state = 5;
						break;
					case 4:
						currLine.paint(g, this, lineWidth, x, y, startLineInfo, endLineInfo);
						state = 5;
						break;
					}
				if ( y > d.height )
					break;
			}
			if(_paintCursor && _cursorRect!=null)
			{
				boolean resetPaintMode = false;
				// A bare cursor is drawn in XOR mode against the background, so the bar inverts
				// what lies under it; the bar beside a range is drawn in the current colour.
				if(_selectStart==_selectEnd)
				{
					resetPaintMode=true;
					g.setXORMode(_container.getBackground());
				}
				g.fillRect(_cursorRect.x, _cursorRect.y, _cursorRect.width, _cursorRect.height);
				if(resetPaintMode)
					g.setPaintMode();
			}
	}
	protected void drawUncommitted(Graphics g, int xoff, int yoff, int wide)
	{
		Dimension d = _container.getSize();
		d.width = wide;
		int x = _startUncommitted.getX()+xoff-_xoffDueToHScroll;
		int y = _startUncommitted.getY()+yoff+_yoffDueToAlignment ;
		int startRunIndex = _startUncommitted.getRunInfoIndex();
		int startTextIndex = _startUncommitted.getTextIndex();
		int endRunIndex = _endUncommitted.getRunInfoIndex();
		int endTextIndex = _endUncommitted.getTextIndex();
		TextLine firstUncommitted = _startUncommitted.getTextLine();
		TextLine lastUncommitted = _endUncommitted.getTextLine();
		// A composition spanning lines is drawn in three parts: from its start offset on the first
		// line, whole middle lines, and up to its end offset on the last, with y growing by each
		// line's height.
		if(firstUncommitted != lastUncommitted)
		{
			firstUncommitted.drawUncommittedStart(g, y, startRunIndex, startTextIndex);
			TextLine currLine = firstUncommitted.getNext();
			while(currLine != lastUncommitted)
			{
				y+=currLine.getHeight();
				currLine.drawUncommitted(g, y);
				currLine = currLine.getNext();
			}
			y+=lastUncommitted.getHeight();
			lastUncommitted.drawUncommittedEnd(g, y, endRunIndex, endTextIndex);
		}
		else
		{
			firstUncommitted.drawUncommitted(g, x, y, startRunIndex, startTextIndex, endRunIndex, endTextIndex);
		}
	}
	/**
	 * TextCursorBlinkTimer.
	 * Enable=true or false for focus.
	 */
	public void setCursorBlinkTimer( boolean bOn )
	{
		// Blinking goes through the TextCursorBlinkTimer kept for this control.
		TextCursorBlinkTimer blinkTimer = TextCursorBlinkTimer.getCursorTimer(this);
		blinkTimer.setCursorTimer(bOn);
	}
	/**
	 * Cursor blinking driven by a ThreadHelper.
	 */
	public void setCursorOldMethod(boolean bOn)
	{
		if(bOn)
		{
			if(_cursorPaintThread == null)
			{
				try
				{
					InvocationParameters extraParams = new InvocationParameters();
						extraParams.setInterval(600L);
					// ThreadHelper is set up to call cursorUpdate by name with an interval of 600
					// ms; the NoSuchMethodException comes from that name lookup.
					_cursorPaintThread = new ThreadHelper(this, "cursorUpdate", null, extraParams);
					_paintCursor = true;
				}
				catch(NoSuchMethodException e)
				{
					e.printStackTrace();
				}
			}
		}
		else if(_cursorPaintThread != null)
		{
			// Turning off interrupts the thread and forgets it, so the next call with true creates
			// a new one.
			_cursorPaintThread.interrupt();
			_cursorPaintThread = null;
		}
	}
	// called by ThreadHelper by name
	public void cursorUpdate()
	{
		// Toggles the blink flag and repaints just the cursor rectangle, slightly taller than it.
		if(_paintCursor)_paintCursor = false;
		else _paintCursor = true;
		if(_cursorRect != null)
		{
			_container.repaint(_cursorRect.x, _cursorRect.y, _cursorRect.width, _cursorRect.height+5);
		}
	}

	/**
	 * Converts a text position into a selection index.
	 */
	protected int findRunIndexSelection(int runIndex)
	{
		// Walks the lines summing getRunIndexCount until the position falls within a line, which
		// then converts it; a position past the end gives the last index of the last line, and a
		// negative one is treated as 0.
		int retIndex = -1;
		int currCount = 0;
		int lineCount = 0;
		int nextCount = 0;
		TextLine currLine = _lineHead.getNext();
		TextLine textLine = null;
		if(runIndex < 0)runIndex = 0;
		while(currLine != _lineTail)
		{
			textLine = currLine;
			lineCount = currLine.getRunIndexCount();
			nextCount = currCount + lineCount;
			if(runIndex <= nextCount)
			{
				retIndex = textLine.findSelectionByRunIndex(runIndex, currCount);
				break;
			}
			currCount = nextCount;
			currLine = currLine.getNext();
		}
		if(retIndex == -1)
		{
			if( runIndex >= 0 )
				retIndex = textLine.getLastIndex();
			else
				retIndex = textLine.getFirstIndex();
		}
		return retIndex;
    }
    /**
     * retrieve TextSelectInfo for a selection index
     * index => line(x,y) => TextSelectInfo
     */
	protected TextSelectInfo findSelection(int index)
    {
		return findSelection(index, true);
    }
    /**
     * retrieve TextSelectInfo for a selection index
	 * index => line(x,y) => TextSelectInfo
     */
	protected TextSelectInfo findSelection(int index, boolean shiftLeft)
    {
		// Lines are counted with one extra index for each line end: with line counts 5 and 3,
		// index 8 is past 5, so the second line starts at 6 and is asked for 8 on base 6. yPos is
		// the bottom of the line. Past the end gives the last position; with no lines the result
		// is null.
		TextSelectInfo tsReturn = null;
		int currCount = 0;
		int lineCount = 0;
		int nextCount = 0;
		int yPos = 0;
		TextLine currLine = _lineHead.getNext();
		TextLine textLine = null;
		if(index < 0)index = 0;
		while(currLine != _lineTail)
		{
			textLine = currLine;
			yPos += currLine.getHeight();
			lineCount = currLine.getLineCount();
			nextCount = currCount + lineCount;
			if(index <= nextCount)
			{
				tsReturn = textLine.findSelectionByIndex(index, currCount, yPos, shiftLeft);
				break;
			}
			currCount = nextCount + 1;		// end of line counts as one index
			currLine = currLine.getNext();
		}
		if(tsReturn == null && textLine!=null)
		{
			if(index >= 0)
			{
				tsReturn = textLine.getLastSelection(yPos);
			}
			else
			{
				tsReturn = textLine.getFirstSelection(yPos);
			}
		}
		return tsReturn;
    }
    /**
     * retrieve TextSelectInfo for clicked x,y
     * xy =>line => TextSelectInfo
     */
    protected TextSelectInfo findSelection(int x, int y)
    {
		// Picks the first line whose bottom lies below y, so a negative y hits the first line and
		// a y below the text gives the last position of the last line; an exception prints the
		// coordinates and returns null.
		TextSelectInfo tsReturn = null;
		try {
			int height = 0;
			int currHeight = 0;
			TextLine currLine = _lineHead.getNext();
			TextLine lastLine = null;
			while(currLine != _lineTail)
			{
				currHeight = currLine.getHeight();
				height+=currHeight;
				lastLine = currLine;
				if(y < height)
				{
					tsReturn = lastLine.findSelection(x, height);
					break;
				}
				currLine = currLine.getNext();
			}
			
			if(tsReturn == null && lastLine!=null)
			{
				tsReturn = lastLine.getLastSelection(height);
			}
		} catch(Exception ex) {
			System.out.println("x) "+x+"y) "+y);
		}
			return tsReturn;
    }
	protected boolean handleDeleteOrBackspace(boolean backspace)
	{
		if(_selectEnd==null)return false;
		// Works in text positions: a bare cursor is widened by one position, left for backspace
		// and right for delete, so a cursor at 5 gives 4..5 or 5..6, and the cursor ends at the
		// lower end.
		int startIndex = _selectStart.getRunTextIndex();
		startIndex = calcAbsoluteRunIndex(_selectStart, startIndex);
		int endIndex = _selectEnd.getRunTextIndex();
		endIndex = calcAbsoluteRunIndex(_selectEnd, endIndex);
		// Backspace at position 0 with no range deletes nothing.
		if(startIndex == 0 && endIndex == 0 && backspace)return false;
		int action = 3;
		boolean bRecalcEnd = false;
		int newIndex = startIndex;
		if(startIndex != endIndex)
		{
			if (startIndex > endIndex)
			{
				newIndex = endIndex;
			}
		}
		else
		{
			if(backspace)
			{
				endIndex--;
				newIndex = endIndex;
				action = 4;
			}
			else
			{
				endIndex++;
				action = 5;
			}
			bRecalcEnd = true;
		}
		// The positions become selection indexes for the undo entry and the new cursor.
		startIndex = findRunIndexSelection(startIndex);
		endIndex = findRunIndexSelection(endIndex);
		newIndex = findRunIndexSelection(newIndex);
			if (bRecalcEnd)
		{
			_selectEnd = findSelection(endIndex);
		}
		String strText = getTextForUndo();
		// Nothing is deleted when getTextForUndo yields no text for the range.
		if(strText == null || strText.length() == 0)return false;
		TextUndoAction undoAction = new TextUndoAction(this, action);
		undoAction.setSelectBefore(startIndex, endIndex);
		undoAction.setStartText(strText);
		undoAction.setSelectAfter(newIndex, newIndex);
		registerUndoAction(undoAction);						// do this before calling doBeginSelect
		deleteSelectedText(_selectStart, _selectEnd);
		// Lines are rebuilt before the cursor is set, so its index resolves against the new
		// layout.
		relayout();
		doBeginSelect(newIndex);
		placeCursor();
		return true;
	}
	/**
	 * @return true if selection is possible
	 */
	protected boolean handleHome(boolean shift, boolean ctrl)
	{
		// Ctrl goes to the first position of the first line, otherwise of the cursor's line; shift
		// extends the selection instead of moving the cursor.
		if(_selectEnd==null)return false;
			TextLine textLine = null;
		if(ctrl)
		{
			TextLine firstLine = _lineHead.getNext();
			if(firstLine != null && firstLine != _lineTail)
			{
				textLine = firstLine;
			}
		}
		else
		{
				textLine = _selectEnd.getTextLine();
			}
		boolean bReturn = false;
			if(textLine!=null)
			{
				TextSelectInfo selectInfo = textLine.getFirstSelection();
			bReturn = selectNew(shift, selectInfo, true);
		}
		return bReturn;
	}
	/**
	 * @return true if selection is possible
	 */
	protected boolean handleEnd(boolean shift, boolean ctrl)
	{
		// Mirror of handleHome towards the last position of the cursor's line, or of the last line
		// with ctrl.
		if(_selectEnd==null)return false;
			TextLine textLine = null;
		if(ctrl)
		{
			TextLine lastLine = _lineTail.getPrev();
			if(lastLine != null && lastLine != _lineHead)
			{
				textLine = lastLine;
			}
		}
		else
		{
				textLine = _selectEnd.getTextLine();
			}
		boolean bReturn = false;
			if(textLine!=null)
			{
				TextSelectInfo selectInfo = textLine.getLastSelection();
			bReturn = selectNew(shift, selectInfo, true);
		}
		return bReturn;
	}
	/**
	 * @return true if selection is possible
	 */
	protected boolean handlePageUpPageDown(boolean shift, boolean bPageUp)
	{
		// Keeps the cursor's x and moves y by the container's page height; findSelection clamps a
		// y above the text to the first line and one below it to the last position.
		if(_selectEnd==null)return false;
		TextLine textLine = _selectEnd.getTextLine();
			int xPos = _selectEnd.getX();
			int yPos = _selectEnd.getY();
			int pageHeight = _container.getPageHeight();
			textLine.getHeight();
		if(bPageUp)
				{
				yPos-=pageHeight;
						}
		else
		{
				yPos+=pageHeight;
					}
			TextSelectInfo selectInfo = findSelection(xPos, yPos);
		return selectNew(shift, selectInfo, true);
	}

	/**
	 * @return true if selection is possible
	 */
	protected boolean handleLeftRight(boolean shift, boolean ctrl, boolean bLeft)
	{
		// Ctrl jumps to the previous or next word boundary, otherwise one index; findSelection
		// clamps -1 to 0 and an index past the end to the last position, and shift moves only the
		// selection end.
		if(_selectEnd==null)return false;
	_xPreferredCursor = 0;
			int index = calcAbsoluteIndex(_selectEnd);
			if(ctrl)
		{
				index = calcNextWordIndex(_selectEnd, index, bLeft);
		}
			else if(bLeft)
		{
				index--;
		}
			else
		{
				index++;
		}
			if(shift)
		{
				doEndSelect(index);
		}
			else
		{
				doBeginSelect(index);
		}
		refreshProperties(false, true);		// cursor and property moved
			placeCursor();
			return true;
	}
	/**
	 * @return true if selection is possible
	 */
	protected boolean handleUpDown(boolean shift, boolean ctrl, boolean bUp)
	{
		// Ctrl goes to the start of the current line, or of the previous line when already there,
		// or to the start of the next line. Otherwise the adjacent line is searched at the
		// cursor's x, or at the remembered preferred x if larger.
		if(_selectEnd==null)return false;
		boolean resetPreferredX = true;
			TextLine textLine = _selectEnd.getTextLine();
			TextSelectInfo selectInfo = null;
				if(ctrl)
		{
			boolean atStart = false;
							if(bUp)
							{
								atStart = textLine.isLineStart(_selectEnd);
								if(atStart)
			{
				textLine = textLine.getPrev();
				}
									}
							else
						{
					textLine = textLine.getNext();
						}
							selectInfo = textLine.getFirstSelection();
						}
						else
						{
							if(bUp)
							{
								TextLine lineTemp = textLine.getPrev();
								// On the first or last line the search stays on the current line.
								if(lineTemp != null && lineTemp != _lineHead)
									textLine = lineTemp;
							}
							else
							{
								TextLine lineTemp = textLine.getNext();
								if(lineTemp != null && lineTemp != _lineTail) 
									textLine = lineTemp;
							}
							if(textLine!=null)
							{
								int x = _selectEnd.getX();
								if(_xPreferredCursor > x)x = _xPreferredCursor;
								int yPos = textLine.calcYPos();
								selectInfo = textLine.findSelection(x, yPos);
								if(selectInfo==null)
				{
									_xPreferredCursor = x;
									resetPreferredX = false;
									selectInfo = textLine.getLastSelection(yPos);
				}
							}
				}
			return selectNew(shift, selectInfo, resetPreferredX);
				}
	protected boolean selectNew(boolean shift, TextSelectInfo selectInfo, boolean resetPreferredX)
					{
		boolean bReturn = false;
		// Applies a found position as a cursor move, or with shift as a selection-end move,
		// publishes the indexes and scrolls; null changes nothing.
		if(selectInfo!=null)
		{
							int newIndex = calcAbsoluteIndex(selectInfo);
							if(shift)
							{
								doEndSelect(newIndex);
							}
							else
							{
								doBeginSelect(newIndex);
							}
				refreshProperties(false, true);		// cursor and property move
				if(resetPreferredX)
				{
				_xPreferredCursor = 0;
				}
							placeCursor();
				bReturn = true;
						}
		return bReturn;
					}
	protected boolean handlePaste()
	{
		String text = _container.getApplicationContext().getClipboard().getClipboardContents();
		if (!_canInsertLine) // single line: keep only the first line
		{
			int iof = text.indexOf('\n');
			if (-1<iof)
			{
				// A CR before the LF is dropped too, so "ab\r\ncd" becomes "ab".
				if (iof>0 && text.charAt(iof-1)=='\r')
					iof--;
				text = text.substring(0, iof);
			}
		}
		boolean bReturn = false;
		// An empty clipboard text inserts nothing and returns false.
		if(text.length()>0)
			bReturn = insertSyncd(text, false, 1);
		return bReturn;
	}
	protected boolean handleCutCopy(boolean bCut)
	{
		boolean bReturn = false;
			// Password controls neither copy nor cut; a plain copy returns false even when it
			// copied, and only a cut that deleted returns true.
			if(!_password)
			{
			String selectedText = getSelectedText(true);
			if(selectedText.length()>0)
				{
				_container.getApplicationContext().getClipboard().setClipboardContents(selectedText);
					if(bCut)
					{
						bReturn = doDeleteSelected();
						if(bReturn)
							onTextChange(false);
					}
				}
			}
		return bReturn;
					}
	protected boolean handleUndoRedo(boolean bUndo)
	{
		boolean bReturn = false;
		// Ctrl+Z undoes and Ctrl+Y redoes; a successful step fires the text change.
		if(_undoRedoManager != null)
		{
			if(bUndo)
			{
				bReturn = _undoRedoManager.undo();
			}
			else
		{
				bReturn = _undoRedoManager.redo();
		}
			if(bReturn)
			onTextChange(false);
		}
		return bReturn;
					}
	protected boolean handleEscape()
	{
		// Reparses from _cachedText, dropping run contents not reflected in it, and lays out
		// again.
		doParse();
		relayout();
		return true;
	}

	protected boolean handleEnterKeyPressed( KeyEvent e )
	{
		boolean ret = true;
		// Single-line controls treat Enter as a command; multi-line ones consume the event and
		// insert a newline, since VK_ENTER's code is the character '\n'.
		if(!_canInsertLine)
		{
			onCommand();
		}
		else
		{
			// call function to add text to text component
            e.consume();
			ret = keyType((char)e.getKeyCode());
		}	
		return ret;
	}
	/**
	 * Turn index that relies on TextRun order to one in the current arrangement of lines.
	 */
	protected int calcAbsoluteRunIndex(TextSelectInfo selectInfo, int runTextIndex)
	{
		// Text position: the getRunIndexCount of each earlier line plus the line-local position,
		// with no extra index for line ends, unlike calcAbsoluteIndex.
		int absoluteIndex = 0;
		int runIndex = selectInfo.getRunInfoIndex();
		TextLine selectedLine = selectInfo.getTextLine();
		TextLine currLine = _lineHead.getNext();
		while(currLine != _lineTail)
		{
			if(currLine == selectedLine)
			{
				absoluteIndex+=currLine.calcAbsoluteRunIndex(runIndex, runTextIndex);
				break;
			}
			else
			{
				absoluteIndex+=currLine.getRunIndexCount();
			}
			currLine = currLine.getNext();
		}
		return absoluteIndex;
	}

	/**
	 * Selection index of the position across all lines.
	 */
	protected int calcAbsoluteIndex(TextSelectInfo selectInfo)
	{
		// Sums getLineCount + 1 for each earlier line plus the line-local index; earlier lines of
		// count 5 and 2 with a local index of 3 give 6 + 3 + 3 = 12. A position on no listed line
		// yields the total of all lines.
		int totalCount = 0;
		TextLine selectedLine = selectInfo.getTextLine();
		TextLine currLine = _lineHead.getNext();
		while(currLine != _lineTail)
		{
			if(currLine == selectedLine)
			{
				int runIndex = selectInfo.getRunInfoIndex();
				int textIndex = selectInfo.getTextIndex();
				totalCount += currLine.calcSelectIndex(runIndex, textIndex);
				break;
			}
			else
			{
				// '1' added for character at end of line
				totalCount+=(currLine.getLineCount()+1);
			}
			currLine = currLine.getNext();
		}
		return totalCount;
	}
	/** 
     * takes an index and returns the index of the word boundary before or after it
     */
    private int calcNextWordIndex( TextSelectInfo selectInfo, int startIndex, boolean bPrevious )
    {
		int index = startIndex;
		TextLine textLine = selectInfo.getTextLine();
		int runIndex = selectInfo.getRunInfoIndex();
		int textIndex = selectInfo.getTextIndex();
		// At a line start going back, or a line end going forward, the search moves into the
		// neighbouring line first; the line then finds the boundary.
		if(bPrevious)
		{
			boolean atLineStart = textLine.isLineStart(selectInfo);
			if(atLineStart)
			{
				TextLine prevLine = textLine.getPrev();
				if(prevLine != null && prevLine != _lineHead)
				{
					textLine = prevLine;
					TextSelectInfo ts = textLine.getLastSelection();
					if(ts != null)
					{
						runIndex = ts.getRunInfoIndex();
						textIndex = ts.getTextIndex();
					}
				}
			}
		}
		else
		{
			boolean atLineEnd = textLine.isLineEnd(selectInfo);
			if(atLineEnd)
			{
				TextLine nextLine = textLine.getNext();
				if(nextLine != null && nextLine != _lineTail)
				{
					textLine = nextLine;
					TextSelectInfo ts = textLine.getFirstSelection();
					if(ts != null)
					{
						runIndex = ts.getRunInfoIndex();
						textIndex = ts.getTextIndex();
					}
				}
			}
		}
		if(textLine != null)
		{
				index = textLine.calcNextWord(bPrevious, startIndex, runIndex, textIndex);
			}
		return index;
    }
    /**
     * Deletes the selected text and records an undo action.
     */
    private boolean doDeleteSelected()
    {
       // Deletes the range, lays out again, puts the cursor at the lower end and publishes the
       // indexes; the undo entry is registered after the deletion, and the result is true even for
       // a bare cursor.
       int startIndex = calcAbsoluteIndex(_selectStart);
       int endIndex = calcAbsoluteIndex(_selectEnd);
       int newIndex = startIndex;
       if(startIndex != endIndex)
       {
           if (startIndex > endIndex)
           {
				newIndex = endIndex;
           }
       }
       TextUndoAction undoAction = new TextUndoAction(this, 0);
       undoAction.setSelectBefore(startIndex, endIndex);
       undoAction.setStartText(getTextForUndo());
       deleteSelectedText(_selectStart, _selectEnd);
       relayout();
		doBeginSelect(newIndex);
		refreshProperties(false, true);
		undoAction.setSelectAfter(newIndex, newIndex);
		registerUndoAction(undoAction);
       return true;
	}
	protected TextSelectInfo deleteSelectedText(TextSelectInfo selectStart, TextSelectInfo selectEnd)
	{
		// Orders the ends, resolving the lower one again with shiftLeft false. Across runs, the
		// first run keeps its prefix, the last its suffix, runs between are unlinked and cleaned
		// up, and an edge run left empty goes too; when the removal reaches both sentinels the
		// first run is kept with the default style. Within one run the text is cut out, and an
		// emptied run is removed unless it is the first. Lines are not rebuilt here, so the
		// returned position resolves against the old ones.
		int startIndex = calcAbsoluteIndex(selectStart);
		int endIndex = calcAbsoluteIndex(selectEnd);
		if(startIndex > endIndex)
		{
			selectEnd = selectStart;
			selectStart = findSelection(endIndex, false);
			startIndex = endIndex;
		}
		else
			{
		 		selectStart = findSelection(startIndex, false);
			}
		TextLine tl = selectStart.getTextLine();
		TextRun startTextRun = tl.getTextRun(selectStart.getRunInfoIndex());
		int startTextIndex = selectStart.getRunTextIndex();
		tl = selectEnd.getTextLine();
		TextRun endTextRun = tl.getTextRun(selectEnd.getRunInfoIndex());
		int endTextIndex = selectEnd.getRunTextIndex();
		String strText = null;
		if(startTextRun != endTextRun)
		{
			TextRun cleanupStart = null;
			TextRun cleanupEnd = null;
			strText = startTextRun.getText();
			strText = strText.substring(0, startTextIndex);
			startTextRun.setText(strText);
			if(strText.length()>0)cleanupStart = startTextRun.getNext();
			else
			{
				cleanupStart = startTextRun;
			}
			strText = endTextRun.getText();
			strText = strText.substring(endTextIndex);
			endTextRun.setText(strText);
			if(strText.length()>0)cleanupEnd = endTextRun.getPrev();
			else
			{
				cleanupEnd = endTextRun;
			}
			if(startTextRun != cleanupEnd)
			{
				if(cleanupStart.getPrev() == _runHead && cleanupEnd.getNext() == _runTail)
				{
					cleanupStart._xmlTags = new Hashtable();
					cleanupStart._textStyle = createCurrentTextStyle();
					cleanupStart = cleanupStart.getNext();
				}
				TextRun prev = cleanupStart.getPrev();
				TextRun next = cleanupEnd.getNext();
				prev.setNext(next);
				next.setPrev(prev);
				// cleanup the unlinked text runs
				if(cleanupStart != cleanupEnd)
				{
					TextRun currRun = cleanupStart;
					while(currRun != cleanupEnd)
					{
						next = currRun.getNext();
						currRun.cleanup();
						currRun = next;
					}
				}
	      cleanupEnd.cleanup();
			}
		}
		else
		{
			strText = startTextRun.getText();
			StringBuffer sb = new StringBuffer();
			sb.append(strText.substring(0, startTextIndex));
			sb.append(strText.substring(endTextIndex));
			strText = sb.toString();
			TextRun prev = startTextRun.getPrev();
			TextRun next = startTextRun.getNext();
			if(strText.length() == 0 && prev != _runHead)
			{
				// remove run from list
				prev.setNext(next);
				next.setPrev(prev);
				startTextRun.setPrev(null);
				startTextRun.setNext(null);
				startTextRun.cleanup();
			}
			else
			{
				int startLength = startTextRun.getText().length();
				startTextRun.setText(strText);
				if((endTextIndex - startTextIndex) == startLength)
				{
					// whole run deleted: reset to the default style
					startTextRun._xmlTags = new Hashtable();
					startTextRun._textStyle = createCurrentTextStyle();
				}
				startTextRun.setText(strText);
		    }
		}
		_changes++;
		selectStart = findSelection(startIndex);
		return selectStart;
	}
	protected void registerUndoAction(TextUndoAction undoAction)
	{
		if(_undoRedoManager == null)
		{
			_undoRedoManager = new TextUndoRedoManager();
		}
		_undoRedoManager.pushUndoAction(undoAction);
	}
	/* selected text with formatting, for undo */
	private String getTextForUndo()
	{
		// Same walk as _getSelectedText, but each run piece passes through getFormattedText so the
		// saved text keeps its formatting.
		StringBuffer sb = new StringBuffer();
		TextSelectInfo selectStart = _selectStart, selectEnd = _selectEnd;
		int startIndex = calcAbsoluteIndex(selectStart);
		int endIndex = calcAbsoluteIndex(selectEnd);
		if(startIndex > endIndex)
		{
			selectEnd = selectStart;
			selectStart = findSelection(endIndex, false);
		}
		else
		{
			selectStart = findSelection(startIndex, false);
		}
		TextLine tl = selectStart.getTextLine();
		TextRun startTextRun = tl.getTextRun(selectStart.getRunInfoIndex());
		tl = selectEnd.getTextLine();
		TextRun endTextRun = tl.getTextRun(selectEnd.getRunInfoIndex());
		int startTextIndex = selectStart.getRunTextIndex();
		int endTextIndex = selectEnd.getRunTextIndex();
		String strText = null;
		if(startTextRun != endTextRun)
		{
			strText = startTextRun.getText();
			if(strText != null)
			{
				strText = strText.substring(startTextIndex);
				strText = startTextRun.getFormattedText(strText);
				sb.append(strText);
			}
			TextRun currRun = startTextRun.getNext();
			while(currRun != _runTail && currRun != endTextRun)
			{
				strText = currRun.getText();
				if(strText != null)
				{
					strText = currRun.getFormattedText(strText);
					sb.append(strText);
				}
				currRun = currRun.getNext();
			}
			strText = endTextRun.getText();
			if(strText != null)
			{
				strText = strText.substring(0, endTextIndex);
				strText = endTextRun.getFormattedText(strText);
				sb.append(strText);
			}
		}
		else
		{
			strText = startTextRun.getText();
			if(strText != null)
			{
				strText = strText.substring(startTextIndex, endTextIndex);
				strText = startTextRun.getFormattedText(strText);
				sb.append(strText);
			}
		}
		return sb.toString();
   }

	public boolean isPassword()
	{
		return _password;
	}

	public boolean canInsertLine()
	{
		return _canInsertLine;
	}

	/** The text of all runs without markup. */
	public String getPlainText()
	{
		StringBuffer sb = new StringBuffer();
		for (TextRun run = _runHead.getNext(); run != _runTail; run = run.getNext())
			sb.append(run.getPlainText());
		return sb.toString();
	}

	/** Text index under a point of the container, as a mouse press finds it. */
	public int getCursorIndexAt(int x, int y)
	{
		// Applies the same coordinate offsets as mouseDown before resolving the point.
		return calcAbsoluteIndex(findSelection(x + getXOff(), y - getYOff()));
	}

	/** Box of the character at an index: its cursor rectangle, as wide as the character. */
	public Rectangle getCharacterBounds(int index)
	{
		// The width becomes the gap to the next position when that position is on the same line
		// and further right, so x 40 and 47 give width 7; otherwise the cursor width stays.
		TextSelectInfo at = findSelection(index);
		Rectangle r = at.getTextLine().getCursorRect(getXOff2(), at.getY(), at);
		TextSelectInfo next = findSelection(index + 1);
		if (r != null && next.getTextLine() == at.getTextLine() && next.getX() > at.getX())
			r.width = next.getX() - at.getX();
		return r;
	}

	/** Font and colours of the run holding the character at an index. */
	public CharacterAttributes getAttributesAtIndex(int index)
	{
		// The background comes from the container; font, underline and colour come from the run's
		// style when it has one, otherwise those fields stay unset.
		CharacterAttributes attrs = new CharacterAttributes();
		attrs.setBackground(_container.getBackground());
		TextRun run = findSelection(index).getTextRun();
		if (run != null && run.getTextStyle() != null)
		{
			Font f = run.getTextStyle().getFontMetrics().getFont();
			attrs.setFontFamily(f.getFamily());
			attrs.setFontName(f.getName());
			attrs.setFontSize(f.getSize());
			attrs.setBold(f.isBold());
			attrs.setItalic(f.isItalic());
			attrs.setUnderline(run.getTextStyle().isUnderline());
			attrs.setForeground(run.getTextStyle().getColor());
		}
		return attrs;
	}
}
