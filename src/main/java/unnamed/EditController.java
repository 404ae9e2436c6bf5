package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.LabelBridge;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AttributeValueConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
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
 * Implement the rules and state machine for the text model and the inline
 * editor surface.
 */
public class EditController
{

  /**
   * The EditHost passed to the constructor; insets, bounds, fonts, colors, tooltips, listeners and
   * attribute dispatch all go through it.
   */
  EditHost host = null;

  // The word wrap indicator.
  protected boolean wordWrap = true;

  /**
   * Passed into each TextStyle built by createStyle; while set, copyText does nothing, so both cut
   * and copy are blocked.
   */
  boolean locked = false;

  /**
   * Handed to createStyle as one of the style fields of every default style.
   */
  String label = null;

  // the format type constant
  int formatType = -1;

  // Tri-state determines masking of generated text.
  private int triState = -1;

  /**
   * Tri-state int read by isMaskDefault through AttributeConverter, with the current
   * isTriStateOn() result passed as the default value.
   */
  private int maskDefault = -1;

  /**
   * True only when setSizeMode receives 0; passed to every Segment.layout call, both in
   * layoutLines and in the trial layout of getPreferredSize.
   */
  private boolean autoSize = true;

  /**
   * When false and wordWrap is also false, typeChar refuses a character whose width would push the
   * caret's line past the host's inner right edge.
   */
  private boolean clipText = true;

  // modulated triState response.
  private boolean pendingReset = true;

  // indicates that an edit session has been established.
  private boolean editing;

  // reference to the in-line editor component.
  public InlineEditor editor = null;

  /**
   * Start of the uncommitted composed text inserted by setPendingText; null when no composition is
   * in progress, and the same object as pendingEnd when the composed range is empty.
   */
  private TextPosition pendingStart;

  /**
   * End of the composed range; layoutLines saves both ends as view indexes and resolves them
   * again, because positions point to Line objects that each layout discards.
   */
  private TextPosition pendingEnd;

  /**
   * Together with editing, decides isEditable; setActive reports whether flipping it changed
   * isInteractive.
   */
  private boolean active = false;

  /**
   * The style used to determine underlines and strikethroughs.
   */
  private int style = 0;

  /**
   * An indication of how the text is vertically aligned.
   */
  private int align = 0;

  /**
   * Set by the first replacePending of a composition so that call records undo type 7 and later
   * calls type 6; cancelEdit clears it.
   */
  private boolean pendingFlag = false;

  /**
   * Set by setText when it drops still-composed text; while set, replacePending returns at once.
   * setPendingText and cancelEdit clear it.
   */
  private boolean replacing = false;

  /**
   * Indicates the case to display (0=mixed,1=upper,2=lower).
   */
  private int caseMode = 0;

  /**
   * The current pattern string (input mask).
   */
  private char[] pattern = null;

  /**
   * Indicates that a pending edit has been performed.
   */
  private boolean undoable = false;

  // Synch on lock object for data model changes.
  private Object lock = new Object();

  /**
   * Chooses between moving the caret at once and caching selection values in setCaretPosition,
   * setSelectionEnd and setSelectionRange; set by gainFocus and cleared by loseFocus.
   */
  public boolean focused = false;

  /**
   * The infoBar width given to the last paint call; layoutCaret uses it for the editor width when
   * the host has an info bar.
   */
  int gutter;

  /**
   * Vertical offset recomputed by layoutVertical from align; added to y when painting and to the
   * top inset for hit testing.
   */
  private int vScroll = 0;

  /**
   * Horizontal scroll in pixels, changed only by scrollTo when word wrap is off; subtracted from x
   * when painting and added to pointer x for hit testing.
   */
  private int hScroll = 0;

  /**
   * Remembered x for repeated up and down moves: moveUpDown stores the wanted x when the target
   * line is too short and uses it on the next move, so the caret returns to its column on a long
   * enough line; other moves reset it to 0.
   */
  int caretGoal = 0;

  /**
   * Encoded text of the field. It lags behind segment edits until syncText rebuilds it from the
   * segments, and rebuildSegments builds segments from it.
   */
  private String text = "";

  /**
   * Incremented by each segment edit; commitOrRestore compares it with savedEditCount to decide
   * whether losing focus reports the text.
   */
  private int editCount = 0;

  /**
   * Value of editCount at the last text report; setText resets both counters to 0.
   */
  private int savedEditCount = 0;

  /**
   * Counts selection moves since the last updateState; a positive count after an edit that changed
   * nothing makes the edit paths call clearPending so the selection is still reported.
   */
  private int selectionCount = 0;

  /**
   * Maximum length in segment characters enforced by truncate; the value 999999999 means no limit.
   */
  int limit = 999999999;

  /**
   * Sentinel segments; real segments sit between head and tail, and an empty field has head linked
   * straight to tail.
   */
  Segment head;

  Segment tail;

  /**
   * Sentinel lines around the laid-out Line list that layoutLines rebuilds.
   */
  Line lineHead;

  Line lineTail;

  /**
   * Anchor and moving end of the selection as positions on the current Line list; the same object
   * for a plain caret and null before any selection.
   */
  TextPosition selectionStart;

  TextPosition selectionEnd;

  /**
   * Caret phase toggled by blink; paintSelection fills the caret rectangle only while it is true.
   */
  boolean blinkOn;

  /**
   * Indicates that either the selection or the caret has been changed - rather
   * than the text.
   */
  boolean selectionChanged;

  /**
   * Cached caret rectangle; set to null whenever the selection moves so that paintSelection or
   * layoutCaret computes it again.
   */
  Rectangle selectionRect;

  /**
   * Override used for selected text and for applyBackground when finalVal is true; null falls back
   * to the host background.
   */
  private Color background = null;

  /**
   * Override used by applyForeground and for selected text; null falls back to the host
   * foreground.
   */
  private Color foreground = null;

  /**
   * Undo stack created lazily by recordEdit, so undoRedo does nothing until a first edit has been
   * recorded.
   */
  TokenHistory history = null;

  /**
   * Width last used by layoutLines; getPreferredSize measures the live lines only when asked for
   * this same width.
   */
  int cachedWidth = 0;

  /**
   * Tooltip text now shown; compared by reference in showTooltip and cleared by hideTooltip.
   */
  String hoverCommand = null;

  /**
   * Decides in loseFocus whether a non-empty selection survives losing focus: mode 2 always clears
   * it, mode 3 clears it unless force is true.
   */
  int commitMode = 2;

  /**
   * Selection mode used by selectDefault when focus arrives; the numbers are those of
   * setSelectionMode.
   */
  int defaultSelection = 4;

  /**
   * Value 1 or 2, swapped by toggleInsertMode; 2 makes typed characters overwrite and turns on the
   * replace and insert caret shapes.
   */
  int entryMode = 1;

  /**
   * With entryMode 2, value 2 draws a replace rectangle and 3 an insert rectangle in caretRect;
   * other values draw the normal caret.
   */
  int highlightMode = 1;

  boolean modeToggleAllowed = true;

  /**
   * Style and attributes for the next inserted text; insertTextAt consumes and releases it, and
   * scrollToCaret drops it.
   */
  PendingEdit pendingEdit = null;

  // 0=text, 1=selection start, 2=selection end, 3=selected text, 4=format,
  // 5=selection start offset, 6=selection end offset, 7=text length
  public static final String[] ATTRIBUTE_NAMES = { EditorStrings.TEXT,
      EditorStrings.SELECTION_START, EditorStrings.SELECTION_END,
      EditorStrings.SELECTED_TEXT, EditorStrings.FORMAT,
      EditorStrings.SELECTION_START_OFFSET, EditorStrings.SELECTION_END_OFFSET,
      EditorStrings.TEXT_LENGTH };

  /**
   * Values last sent to the host, indexed as ATTRIBUTE_NAMES; while unfocused or deferred they
   * also hold the cached selection that setSelectionMode(4) restores.
   */
  private String[] appliedValues = new String[8];

  /**
   * Values computed by updateState; fireChanges sends only slots that are non-null and differ from
   * appliedValues. The text slot starts as the empty string and the others as null.
   */
  private String[] pendingValues = { "", null, null, null, null, null, null,
      null };

  private Object getLock()
  {
    return lock;
  }

  /**
   * Links each pair of sentinels to each other so both lists start empty; no segments exist until
   * rebuildSegments runs and no lines until layoutLines runs.
   */
  public EditController(EditHost editHost)
  {
    this.host = editHost;

    head = new Segment("Head");
    tail = new Segment("Tail");
    head.setNext(tail);
    tail.setPrevious(head);

    lineHead = new Line();
    lineTail = new Line();
    lineHead.setNext(lineTail);
    lineTail.setPrevious(lineHead);

    selectionStart = null;
    selectionEnd = null;
    blinkOn = false;
    selectionChanged = false;
  }

  public AttributeValueConverter getConverter()
  {
    return host.getValueConverter();
  }

  public boolean isEditing()
  {
    return editing;
  }

  private boolean isEditable()
  {
    return (active || isEditing());
  }

  /**
   * Indicate whether the text is interactive - combination of focused and
   * editable.
   */
  private boolean isInteractive()
  {
    return isEditable() && focused;
  }

  /**
   * Returns true only when the change of active flips the interactive state; an unfocused field
   * returns false either way.
   */
  public boolean setActive(boolean b)
  {
    boolean change = isInteractive();
    active = b;
    return change != isInteractive();
  }

  /**
   * Calls with the current value return early, so an editor is never created twice. Entering edit
   * mode creates the InlineEditor only when PlatformInfo.isJvm11() is true, so editing can go on
   * with editor null; leaving it closes and drops the editor.
   */
  public void setEditing(boolean b)
  {
    if (editing == b)
    {
      return;
    }
    editing = b;
    if (editing)
    {
      if (PlatformInfo.isJvm11())
      {
        editor = new InlineEditor(this, host);
      }
    }
    else
    {
      if (editor != null)
      {
        editor.close();
      }
      editor = null;
    }
  }

  /**
   * Set the case-mode.
   * 
   * @param mode
   *          0=mixed,1=upper,2=lower.
   */
  public void setCaseMode(int mode)
  {
    caseMode = mode;
  }

  /**
   * A null or empty string leaves any earlier pattern unchanged.
   */
  public void setPattern(String maskString)
  {
    if (maskString != null && maskString.length() > 0)
    {
      pattern = maskString.toCharArray();
    }
  }

  /**
   * Returns false for an empty mask, so an empty pattern never forces a case in applyCase; a mask
   * such as "^^^" with '^' gives true.
   */
  private static boolean allCharsEqual(char[] mask, char ch)
  {
    if (mask.length == 0)
    {
      return false;
    }
    for (int i = 0; i < mask.length; i++)
    {
      if (mask[i] != ch)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns whether the value changed, so the caller can decide whether to rebuild; the style
   * value feeds createStyle.
   */
  public boolean setStyle(int newStyle)
  {
    boolean change = false;
    if (style != newStyle)
    {
      style = newStyle;
      change = true;
    }
    return change;
  }

  /**
   * Returns whether the alignment changed; layoutVertical reads it as 1 for center and 2 for
   * bottom.
   */
  public boolean setAlign(int newAlign)
  {
    boolean change = false;
    if (align != newAlign)
    {
      align = newAlign;
      change = true;
    }
    return change;
  }

  public void setWordWrap(boolean flag)
  {
    this.wordWrap = flag;
  }

  public boolean isWordWrap()
  {
    return wordWrap;
  }

  public void setLocked(boolean flag)
  {
    this.locked = flag;
  }

  public boolean isLocked()
  {
    return locked;
  }

  public void setLabel(String lab)
  {
    label = lab;
  }

  public void setFormatType(int t)
  {
    formatType = t;
  }

  /**
   * Apply the command ordinal:
   * <ul>
   * <li>1 = paste;
   * <li>2 = cut;
   * <li>3 = copy;
   * <li>4 = undo;
   * <li>5 = redo;
   * <li>6 = delete;
   * </ul>
   */
  public void applyCommand(int ordinal)
  {
    // Paste, cut, copy and delete first call setSelectionMode(4), which rebuilds the selection
    // from the cached appliedValues before acting; undo and redo use the history only.
    switch (ordinal)
    {
    case 1: // paste
      setSelectionMode(4);
      pasteText();
      break;
    case 2: // cut
      setSelectionMode(4);
      copyText(true);
      break;
    case 3: // copy
      setSelectionMode(4);
      copyText(false);
      break;
    case 4: // undo
      undoRedo(true);
      break;
    case 5: // redo
      undoRedo(false);
      break;
    case 6: // delete
      setSelectionMode(4);
      deleteSelection(false);
      break;
    default:
      break;
    }
  }

  /**
   * Reopens masking: isTriStateOn answers from triState again until rebuildSegments next fails to
   * build masked segments.
   */
  public void resetTriState()
  {
    triState = -1;
    pendingReset = true;
  }

  public void setTriState(int value)
  {
    this.triState = value;
  }

  /**
   * Masking applies only while pendingReset is true; once rebuildSegments clears it this returns
   * false until resetTriState.
   */
  public boolean isTriStateOn()
  {
    boolean on = false;
    if (pendingReset)
    {
      on = AttributeConverter.toBooleanFromTriStateInt(triState, false);
    }
    return on;
  }

  public void setMaskDefault(int value)
  {
    maskDefault = value;
  }

  /**
   * The tri-state result of isTriStateOn is the fallback passed to the converter; the answer is
   * handed to every Segment.layout call.
   */
  public boolean isMaskDefault()
  {
    boolean on = AttributeConverter.toBooleanFromTriStateInt(maskDefault,
        isTriStateOn());
    return on;
  }

  public boolean isActive()
  {
    return active;
  }

  /**
   * Records the value as applied so it is not reported back; unless load is set, equal text
   * returns early. Still-composed text is deleted and the host told the editor closed, then the
   * counters and scroll offsets reset. Segments are not rebuilt here; refresh does that.
   */
  public void setText(String text, boolean load)
  {
    synchronized (getLock())
    {
      if (text == null)
      {
        text = "";
      }
      appliedValues[0] = text;
      if (!load && text.equals(this.text))
      {
        return;
      }
      if (pendingStart != null && pendingStart != pendingEnd)
      {
        deleteRange(pendingStart, pendingEnd);
        pendingStart = null;
        pendingEnd = null;
        replacing = true;
        notifyCommitted();
      }
      this.text = text;
      savedEditCount = 0;
      editCount = 0;
      hScroll = 0;
      vScroll = 0;
    }
  }

  /**
   * Rebuild the segment list and calculate the width.
   */
  public void refresh(boolean clearSelection)
  {
    // A focused field loses focus first unless the caller clears the selection, so composed text
    // is committed before segments are replaced. Deferred hosts skip both rebuilding and layout.
    if (focused && !clearSelection)
    {
      leaveEditing();
    }
    if (!host.isDeferred())
    {
      rebuildSegments();
      updateWidth();
    }
  }

  /**
   * Uses the segments only when the host is not deferred and at least one segment exists;
   * otherwise the stored text is returned. Each segment is converted with the current tri-state
   * masking.
   */
  private String buildText()
  {
    String res = this.text;
    if (!host.isDeferred() && head.getNext() != tail)
    {
      boolean m = isTriStateOn();
      StringBuffer seg_accum = new StringBuffer();
      for (Segment seg = head.getNext(); seg != tail; seg = seg.getNext())
      {
        seg_accum.append(seg.toText(m));
      }
      return seg_accum.toString();
    }
    return res;
  }

  public String getText()
  {
    synchronized (getLock())
    {
      return syncText();
    }
  }

  /**
   * Overwrites the stored text with the segment text, so callers hold the lock; getText and
   * updateState do.
   */
  private String syncText()
  {
    text = buildText();
    return text;
  }

  /**
   * Joins each segment's plain text under the lock, unlike getText, which joins the masked text.
   */
  public String getPlainText()
  {
    StringBuffer seg_accum = new StringBuffer();
    synchronized (getLock())
    {
      for (Segment seg = head.getNext(); seg != tail; seg = seg.getNext())
      {
        seg_accum.append(seg.toPlainText(true));
      }
    }
    return seg_accum.toString();
  }

  /**
   * With finalVal true the passed color is replaced by the override or the host background; the
   * result always passes through host.adjustColor.
   */
  protected void applyBackground(Graphics g, Color bg, boolean finalVal)
  {
    if (finalVal)
    {
      if (this.background != null)
      {
        bg = this.background;
      }
      else
      {
        bg = host.getBackground();
      }
    }
    g.setColor(host.adjustColor(bg));
  }

  /**
   * The fg argument does not take part: the override or the host foreground is set.
   */
  protected void applyForeground(Graphics g, Color fg)
  {
    Color color;
    if (this.foreground != null)
    {
      color = this.foreground;
    }
    else
    {
      color = host.getForeground();
    }
    g.setColor(color);
  }

  /**
   * Set the offset of the active caret.
   * 
   * @param offset
   *          Character offset
   */
  public void setCaretPosition(int offset, boolean clear)
  {
    // When focused the caret moves at once, is reported and scrolled into view; a negative offset
    // is ignored.
    if (focused)
    {
      boolean changed = false;
      if (offset >= 0 && !host.isDeferred())
      {
        synchronized (getLock())
        {
          changed = selectStart(offset);
        }
      }
      if (changed)
      {
        updateState(false, true);
        scrollToCaret();
      }
    }
    else
    {
      // Unfocused: the offset is cached as applied; if the position found for it has a different
      // view index, that corrected index is queued and reported.
      appliedValues[1] = String.valueOf(offset);
      TextPosition mark = getPosition(offset);
      if (!host.isDeferred())
      {
        if (mark != null)
        {
          int m = indexOf2(mark);
          if (m != offset)
          {
            pendingValues[1] = String.valueOf(m);
            updateState(false, false);
          }
        }
      }
      else if (appliedValues[2] == null)
      {
        appliedValues[2] = String.valueOf(offset);
      }
      // scroll to the cached selection
      if (mark != null)
      {
        scrollTo(mark);
      }
    }
  }

  /**
   * Set the end offset of the selection.
   * 
   * @param offset
   *          Character offset
   */
  public void setSelectionEnd(int offset)
  {
    // Focused fields move the end at once; unfocused ones scroll to the position and cache the end
    // for setSelectionMode(4).
    if (focused)
    {
      boolean changed = false;
      if (!host.isDeferred())
      {
        synchronized (getLock())
        {
          changed = selectEnd(offset);
        }
      }
      if (changed)
      {
        updateState(false, true);
        scrollToCaret();
      }
    }
    else
    {
      // scroll to the cached selection
      TextPosition mark = getPosition(offset);
      if (mark != null)
      {
        scrollTo(mark);
      }
      appliedValues[2] = String.valueOf(offset);
    }
  }

  /**
   * Collapses the selection to a caret at offset and counts the move. If no position is found,
   * which happens only without lines, selectionStart becomes null and false is returned.
   */
  public boolean selectStart(int offset)
  {
    boolean change = false;
    selectionStart = getPosition(offset);
    if (selectionStart != null)
    {
      selectionEnd = selectionStart;
      selectionRect = null;
      selectionChanged = true;
      blinkOn = true;
      selectionCount++;
      change = true;
    }
    return change;
  }

  /**
   * Moves only the selection end and counts the move; selectionStart stays as the anchor.
   */
  public boolean selectEnd(int offset)
  {
    boolean change = false;
    selectionEnd = getPosition(offset);
    if (selectionEnd != null)
    {
      selectionRect = null;
      selectionChanged = true;
      blinkOn = true;
      selectionCount++;
      change = true;
    }
    return change;
  }

  /**
   * Drops both ends and stops the caret blink phase; selectionChanged is cleared so paint draws
   * plain lines.
   */
  public void clearSelection()
  {
    selectionChanged = false;
    selectionStart = null;
    selectionEnd = null;
    blinkOn = false;
  }

  /**
   * Set selection start and end from raw string offsets (segments).
   * 
   * @param raw
   *          segment offset
   */
  public void setSelectionRange(int raw, boolean clear)
  {
    // Raw offsets are converted to view indexes with toViewIndex. A laid-out unfocused field
    // queues and reports both view and raw values, filling the end slots from the start only when
    // still null; a deferred host only caches the raw start.
    if (focused)
    {
      setCaretPosition(toViewIndex(raw), false);
    }
    else if (!host.isDeferred())
    {
      int cursor = toViewIndex(raw);
      pendingValues[1] = String.valueOf(cursor);
      if (pendingValues[2] == null)
      {
        pendingValues[2] = String.valueOf(cursor);
      }
      pendingValues[5] = String.valueOf(raw);
      if (pendingValues[6] == null)
      {
        pendingValues[6] = String.valueOf(raw);
      }
      updateState(false, false);
      appliedValues[1] = String.valueOf(cursor);
      if (appliedValues[2] == null)
      {
        appliedValues[2] = String.valueOf(cursor);
      }
    }
    else
    {
      appliedValues[5] = String.valueOf(raw);
      if (appliedValues[6] == null)
      {
        appliedValues[6] = String.valueOf(raw);
      }
    }
  }

  /**
   * Set the raw end offset of the selection.
   * 
   * @param offset
   *          Character offset
   */
  public void setSelectionEndIndex(int offset)
  {
    // Mirrors setSelectionRange for the end only: focused moves at once, unfocused queues and
    // reports, deferred caches the raw offset.
    if (focused)
    {
      setSelectionEnd(toViewIndex(offset));
    }
    else if (!host.isDeferred())
    {
      int cursor = toViewIndex(offset);
      pendingValues[2] = String.valueOf(cursor);
      pendingValues[6] = String.valueOf(offset);
      updateState(false, false);
      appliedValues[2] = String.valueOf(cursor);
    }
    else
    {
      appliedValues[6] = String.valueOf(offset);
    }
  }

  /**
   * Return the view start position of the selection.
   */
  public int getSelectionStart()
  {
    // Reads the last computed value in pendingValues, not the applied one; -1 when absent or not a
    // number.
    return parseStoredInt(1, -1);
  }

  /**
   * Return the view end position of the selection.
   */
  public int getSelectionEnd()
  {
    return parseStoredInt(2, -1);
  }

  /**
   * Return the raw start offset of the selection.
   */
  public int getSelectionStartOffset()
  {
    return parseStoredInt(5, -1);
  }

  /**
   * Return the raw end offset of the selection.
   */
  public int getSelectionEndOffset()
  {
    return parseStoredInt(6, -1);
  }

  public void setLimit(int limit)
  {
    this.limit = limit;
  }

  public int getLimit()
  {
    return limit;
  }

  /**
   * Insert text at the active caret and notify synchronously.
   * 
   * @param text
   *          String to insert.
   */
  public void commitText(String text)
  {
    // The insertion runs under the lock, but notification runs outside it, wrapped in a push and
    // pop of ThreadBasedSynchronizer state so the pop happens even if notifying throws. Passing
    // sync true makes commitAndNotify fire event 2 even without a listener and keep the rebuilt
    // text.
    boolean change;
    synchronized (getLock())
    {
      change = replaceSelection(text, true, 2);
      if (change)
      {
        repaintView();
      }
    }
    if (change)
    {
      try
      {
        ThreadBasedSynchronizer.pushSynchronizationState(true);
        commitAndNotify(true);
      }
      finally
      {
        ThreadBasedSynchronizer.popSynchronizationState(true);
      }
    }
  }

  /**
   * Apply a format change to the selection or prepare it for the next insert.
   */
  public void applyTextChange(String value)
  {
    // A null or empty value does nothing, and a value equal to the format already reported returns
    // early. The range comes from the cached applied selection, with a missing start read as 0.
    if (value != null && value.length() >= 1)
    {
      if (value.equals(pendingValues[4]))
      {
        return;
      }
      int start = parseIntAt(1, 0);
      if (start == -1)
      {
        start = 0;
      }
      // With no cached end a wrapping field uses the start, giving an empty range; a single-line
      // field uses 999999999, which below means the end of the last line.
      int end = parseIntAt(2, wordWrap ? start : 999999999);

      Segment first = null;
      TextPosition firstPos = getPosition(start);
      if (firstPos != null)
      {
        first = firstPos.getLine();
      }

      // A non-empty range over existing text is restyled in place; an empty range falls through to
      // storing a pending style for the next insertion.
      if (start != end && (firstPos != null || text.length() != 0))
      {
        TextPosition lastPos = null;
        if (end != -1 && end != 999999999)
        {
          lastPos = getPosition(end);
        }
        else
        {
          Line m2 = lineTail.getPrevious();
          if (m2 != null && m2 != lineHead)
          {
            lastPos = m2.getLastPosition();
          }
        }

        if (firstPos == null && lastPos == null)
        {
          return;
        }

        // Recording the format as pending keeps the same value from being applied twice in a row.
        pendingValues[4] = value;

        // x and y are caret offsets inside their segments and serve as the split points.
        int x = firstPos.getCaretX();
        Segment last = first;
        int y = x;
        if (lastPos != firstPos)
        {
          last = lastPos.getLine();
          y = lastPos.getCaretX();
        }

        // Undo type 8 stores the old encoded text of the range and the format value applied over
        // it.
        UndoEntry entry = new UndoEntry(this, 8);
        entry.setStart(start);
        entry.setEnd(end);
        entry.setRemovedText(getRangeText(firstPos, lastPos));
        entry.setInsertedText(value);
        entry.setOffsetStart(start);
        entry.setOffsetEnd(end);
        recordEdit(entry);

        Segment first2;
        // A backwards selection puts the start after the end; each branch splits at the later
        // point first, so the earlier x still refers to the same characters when the same segment
        // is split twice.
        if (start > end)
        {
          first.split(x);
          last.split(y);
          if (last == first)
          {
            first = last.getNext();
          }
          Segment next = last.getNext();
          last = first;
          first2 = next;
        }
        else
        {
          last.split(y);
          first.split(x);
          if (last == first)
          {
            last = first.getNext();
          }
          first2 = first.getNext();
        }
        Segment last2 = last.getNext();
        // Restyles every segment from first2 up to but not including last2, then merges equal
        // neighbours so restyling does not leave runs of identical segments.
        for (Segment t = first2; t != last2; t = t.getNext())
        {
          t.applyStyle(value, getConverter());
        }
        relinkSegments(first2, last2);
        editCount++;
        updateWidth();
        updateState(true, false);
        return;
      }

      // With an empty range the format is not applied to text but kept as pendingEdit, built from
      // a copy of the style, attributes, command and tooltip of the segment at the caret, or from
      // a fresh default style when none is found.
      String command = null;
      String tooltip = null;
      Hashtable atts;
      TextStyle applied;
      if (first != null)
      {
        command = first.getCommand();
        tooltip = first.getTooltip();
        atts = first.getAttributes();
        applied = (TextStyle) first.getStyle().clone();
      }
      else
      {
        applied = createStyle();
        atts = new Hashtable();
      }
      Hashtable tags = applied.applyFormat(value, atts, command, tooltip,
          getConverter());
      pendingEdit = new PendingEdit(applied, atts, tags);
    }
  }

  /**
   * Merge neighbouring segments of equal style in the modified range.
   */
  protected void relinkSegments(Segment seg0, Segment seg1)
  {
    // Moves the stop one past seg1 so the segment after the range is also checked, then merges
    // each segment into its left neighbour when styles are equal; styles A,B,B,A with the middle
    // two restyled to A collapse into one segment as the left one absorbs each in turn.
    if (seg1 != tail)
    {
      seg1 = seg1.getNext();
    }
    Segment boundry = seg0;
    while (boundry != seg1)
    {
      // merge on the left
      Segment m = mergeSegments(boundry.getPrevious(), boundry);
      boundry = m.getNext();
    }
    if (seg1 != tail)
    {
      mergeSegments(seg1, seg1.getNext());
    }
  }

  /**
   * Never merges a sentinel. On a merge the right segment is unlinked and released and the left
   * one returned; otherwise right is returned, so callers can continue from the result's next
   * segment either way.
   */
  protected Segment mergeSegments(Segment left, Segment right)
  {
    Segment result = right;

    if (left != head && right != tail
        && left.getStyle().equals(right.getStyle()))
    {
      StringBuffer merged = new StringBuffer();
      merged.append(left.getText());
      merged.append(right.getText());
      left.setText(merged.toString());

      Segment tt = right.getNext();
      left.setNext(tt);
      tt.setPrevious(left);

      right.release();
      result = left;
    }
    return result;
  }

  public void setBackground(Color c)
  {
    background = c;
  }

  public Color getBackground()
  {
    return background;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public Color getForeground()
  {
    return foreground;
  }

  /**
   * Reads appliedValues, unlike parseStoredInt, which reads pendingValues; null, empty or
   * non-numeric values give deflt.
   */
  private int parseIntAt(int index, int deflt)
  {
    String val = appliedValues[index];
    if (val != null && val.length() > 0)
    {
      try
      {
        return Integer.parseInt(val);
      }
      catch (NumberFormatException e)
      {
      }
    }
    return deflt;
  }

  /**
   * Parse the pending <code>int</code> attribute value.
   * 
   * @param index
   *          the index of the attribute
   * @param deflt
   *          the default value (substituted when null, empty or invalid)
   */
  private int parseStoredInt(int index, int deflt)
  {
    String val = pendingValues[index];
    if (val != null && val.length() > 0)
    {
      try
      {
        return Integer.parseInt(val);
      }
      catch (NumberFormatException e)
      {
      }
    }
    return deflt;
  }

  public void refreshAll()
  {
    updateState(true, true);
  }

  /**
   * Update the values of the pending array.
   */
  public void updateState(boolean text, boolean force)
  {
    // For each existing selection end, slots 1 and 2 get the view index from indexOf2 and slots 5
    // and 6 the raw offset from offsetOf, all under the lock.
    synchronized (getLock())
    {
      int start = -1;
      if (selectionStart != null)
      {
        String val = "";
        int index = indexOf2(selectionStart);
        if (index != -1)
        {
          val = String.valueOf(index);
        }
        pendingValues[1] = val;

        int x = selectionStart.getCaretX();
        start = offsetOf(selectionStart, x);
        if (start != -1)
        {
          val = String.valueOf(start);
        }
        pendingValues[5] = val;
      }

      int end = -1;
      if (selectionEnd != null)
      {
        String val = "";
        int index = indexOf2(selectionEnd);
        if (index != -1)
        {
          val = String.valueOf(index);
        }
        pendingValues[2] = val;

        int x = selectionEnd.getCaretX();
        end = offsetOf(selectionEnd, x);
        if (end != -1)
        {
          val = String.valueOf(end);
        }
        pendingValues[6] = val;
      }

      // The text is rebuilt from segments only when asked, since syncText overwrites the stored
      // text.
      if (text)
      {
        pendingValues[0] = syncText();
      }

      // Selected text is computed only for a non-empty range with both raw offsets known; a caret
      // gives the empty string.
      if (start != end && start != -1 && end != -1)
      {
        pendingValues[3] = getSelectedTextWith(true);
      }
      else
      {
        pendingValues[3] = "";
      }
      pendingValues[4] = getBlockText();
      pendingValues[7] = computeLength();

      // Clearing the counter marks the selection as reported, so the edit paths no longer call
      // clearPending.
      selectionCount = 0;
    }

    // fireChanges runs after the lock is released, so host callbacks do not run while it is held.
    fireChanges(text, force);
  }

  /**
   * Sums the character counts of the laid-out lines, so the length follows the last layout rather
   * than the stored text.
   */
  private String computeLength()
  {
    int sum = 0;
    for (Line line = lineHead.getNext(); line != lineTail; line = line
        .getNext())
    {
      sum += line.getCharCount();
    }
    return String.valueOf(sum);
  }

  /**
   * Return the format of the segment at the start of the selection.
   */
  public String getBlockText()
  {
    // For a range the format is read at the lower end, found with getPositionWithin(..., false);
    // no selection or a segment without style gives the empty string.
    String styles = "";
    if (selectionStart != null)
    {
      TextPosition start = selectionStart;
      if (selectionEnd != null && selectionStart != selectionEnd)
      {
        int pos1 = indexOf2(selectionStart);
        int pos2 = indexOf2(selectionEnd);
        if (pos2 > pos1)
        {
          start = getPositionWithin(pos1, false);
        }
        else
        {
          start = getPositionWithin(pos2, false);
        }
      }

      Segment m = start.getLine();
      if (m != null)
      {
        TextStyle attributes = m.getStyle();
        if (attributes != null)
        {
          styles = attributes.getFormat();
        }
      }
    }
    return styles;
  }

  public void setSizeMode(int mode)
  {
    // Only mode 0 turns automatic sizing on; any other mode turns it off.
    autoSize = 0 == mode;
  }

  public void setClipText(boolean flag)
  {
    this.clipText = flag;
  }

  public void setCommitMode(int mode)
  {
    commitMode = mode;
  }

  public void setDefaultSelection(int mode)
  {
    defaultSelection = mode;
  }

  public void setEntryMode(int mode)
  {
    entryMode = mode;
  }

  public void setModeToggleAllowed(boolean allowed)
  {
    modeToggleAllowed = allowed;
  }

  public void setHighlightMode(int mode)
  {
    highlightMode = mode;
  }

  /**
   * A null pending value never counts as a change, so unset slots are not sent.
   */
  private boolean hasPendingChange(int index)
  {
    String val = pendingValues[index];
    return val != null && !val.equals(appliedValues[index]);
  }

  /**
   * Dispatch the changed attribute name/value pairs to the host.
   */
  private final void fireChanges(boolean withText, boolean force)
  {
    // Does nothing unless editable. A first pass from slot 7 down counts changed slots to size the
    // name/value array; it stops one below first, so index++ restarts the second pass at first.
    // With withText false slot 0 is skipped.
    if (isEditable())
    {
      boolean textChanged = false;
      int first = withText ? 0 : 1;
      int count = 0;
      int index = 8;
      while (--index >= first)
      {
        if (hasPendingChange(index))
        {
          count++;
        }
      }
      if (count == 0)
      {
        return;
      }
      String[] pairs = new String[count + count];
      int n = 0;
      index++;
      for (; index < 8; index++)
      {
        if (hasPendingChange(index))
        {
          pairs[n++] = ATTRIBUTE_NAMES[index];
          pairs[n++] = pendingValues[index];
          // Selection slots 1, 2, 5 and 6 are sent but marked applied only when force is true, so
          // without force they are sent again on the next call; text, selected text, format and
          // length are always marked applied.
          switch (index)
          {
          case 0:
            textChanged = true;
            break;
          case 1:
          case 2:
          case 5:
          case 6:
            if (force)
            {
              appliedValues[index] = pendingValues[index];
            }
            continue;
          case 3:
          case 4:
          case 7:
            break;
          default:
            continue;
          }
          appliedValues[index] = pendingValues[index];
        }
      }
      host.dispatchAttributes(pairs);
      // fireTextChanged follows the attribute dispatch only when the text slot was among the
      // changes.
      if (textChanged)
      {
        host.fireTextChanged();
      }
    }
  }

  /**
   * Calculate the range of text between 2 positions.
   */
  private String selectedTextBetween(TextPosition pend0, TextPosition pend1,
      boolean raw)
  {
    // Orders the two positions by view index, then takes the tail of the first segment from its
    // caret x, whole middle segments and the head of the last segment; one segment yields the
    // substring between the two x values. Missing positions give the empty string.
    StringBuffer accuBuff = new StringBuffer();
    if (pend0 != null && pend1 != null)
    {
      if (indexOf2(pend0) > indexOf2(pend1))
      {
        TextPosition swap = pend0;
        pend0 = pend1;
        pend1 = swap;
      }

      Segment m0 = pend0.getModel().getSegment(pend0.getLineIndex());
      Segment m1 = pend1.getModel().getSegment(pend1.getLineIndex());

      int x0 = pend0.getCaretX();
      int x1 = pend1.getCaretX();
      if (m0 != m1)
      {
        String token = m0.toPlainText(raw);
        if (token != null)
        {
          accuBuff.append(token.substring(x0));
        }
        // subsequent segments
        for (Segment m = m0.getNext(); m != tail && m != m1; m = m.getNext())
        {
          String token2 = m.toPlainText(raw);
          if (token2 != null)
          {
            accuBuff.append(token2);
          }
        }
        String token2 = m1.toPlainText(raw);
        if (token2 != null)
        {
          accuBuff.append(token2.substring(0, x1));
        }
      }
      else
      {
        // same segment
        String token = m0.toPlainText(raw);
        if (token != null)
        {
          accuBuff.append(token.substring(x0, x1));
        }
      }
    }
    return accuBuff.toString();
  }

  public String getSelectedText()
  {
    return getSelectedTextWith(false);
  }

  /**
   * raw is passed to toPlainText; updateState and copyText pass true, getSelectedText false.
   */
  String getSelectedTextWith(boolean raw)
  {
    synchronized (getLock())
    {
      return selectedTextBetween(selectionStart, selectionEnd, raw);
    }
  }

  /**
   * Selects from the first position of the first line to the last position of the last line and
   * scrolls there; returns false when no line exists, and does not report the change itself.
   */
  public boolean selectAll()
  {
    Line s = null;
    Line m = lineHead.getNext();
    if (m != null && m != lineTail)
    {
      s = m;
    }
    if (s == null && m != null)
    {
      return false;
    }
    int j = indexOf2(s.getFirstPosition());
    m = lineTail.getPrevious();
    if (m != null && m != lineHead)
    {
      s = m;
    }
    int k = indexOf2(s.getLastPosition());
    selectStart(j);
    selectEnd(k);
    scrollToCaret();
    return true;
  }

  /**
   * Cut the text to the remaining room below the limit.
   */
  private String truncate(String s)
  {
    // Keeps at most limit minus the current segment length; with limit 10 and 8 characters
    // present, "abcd" becomes "ab", and a full field gives "".
    if (limit == 999999999)
    {
      return s;
    }
    int room = limit - getTotalLength();
    if (s.length() <= room)
    {
      return s;
    }
    if (room <= 0)
    {
      return "";
    }
    return s.substring(0, room);
  }

  /**
   * Counts stored segment characters, which truncate compares against the limit.
   */
  private int getTotalLength()
  {
    int length = 0;
    for (Segment seg = head.getNext(); seg != tail; seg = seg.getNext())
    {
      if (seg != null)
      {
        String token = seg.getText();
        if (token != null)
        {
          length += token.length();
        }
      }
    }
    return length;
  }

  /**
   * Insert the character string at the given position, within the limit.
   */
  protected int insertAtCursor(TextPosition position, String text)
  {
    return insertTextAt(position, text, true);
  }

  /**
   * Insert the character string at the given position.
   */
  protected int insertTextAt(TextPosition position, String text, boolean clip)
  {
    // Returns the view index just past the inserted text. With a pendingEdit the text becomes a
    // new segment after a split at the caret, taking the pending style, and the pendingEdit is
    // released; otherwise it is spliced into the current segment and takes that style. Empty text
    // returns the caret's own index.
    int index = -1;
    if (clip)
    {
      text = truncate(text);
    }
    int start = offsetOf(position, position.getCaretX());
    if (text.length() == 0)
    {
      index = start;
    }
    else
    {
      Segment segment = position.getModel().getSegment(
          position.getLineIndex());
      if (segment != null)
      {
        if (pendingEdit != null)
        {
          TextStyle style = pendingEdit.getStyle();
          Hashtable map = pendingEdit.getAttributes();
          Segment m = new Segment(map, style, text);
          if (m != null)
          {
            Hashtable localEvents = pendingEdit.getActions();
            if (localEvents != null)
            {
              m.setActions((String) localEvents.get("onCommand"),
                  (String) localEvents.get("tooltip"));
            }
          }
          int x = position.getCaretX();
          segment.split(x);
          segment.insertAfter(m);
          index = offsetOf(position, x) + text.length();
          pendingEdit.release();
          pendingEdit = null;
        }
        else
        {
          int x = position.getCaretX();
          String token = segment.getText();
          String suffixToken = token.substring(x);
          StringBuffer bf = new StringBuffer();
          bf.append(token.substring(0, x));
          bf.append(text);
          bf.append(suffixToken);
          segment.setText(bf.toString());
          index = offsetOf(position, x + text.length());
        }
      }
    }
    // Relaying the lines is what lets the returned offset be converted by toViewIndex and resolved
    // by the caller.
    updateWidth();
    return toViewIndex(index);
  }

  /**
   * Works only while editing with a selection end. A range or a digit overwrite is deleted first,
   * keeping its encoded text for undo and, for a range, the style at its start as pendingEdit.
   * Slash masks then refill the span with placeholders and decimal masks with formatDisplay. The
   * text is inserted, the selection set around it or the caret put after it, and an UndoEntry
   * recorded.
   */
  private boolean replaceSelection(String text, boolean select, int ex)
  {
    if (isEditing() && selectionEnd != null)
    {
      boolean change = false;
      boolean replaceFound = isReplacingDigit(ex, text);

      // x and y are view indexes of the selection before the change and become the undo entry's
      // before range.
      int x = indexOf2(selectionStart);
      int y = x;

      String before = null;
      TextPosition position = selectionStart;

      if (selectionStart != selectionEnd || replaceFound)
      {
        TextPosition reverse0 = position;
        TextPosition reverse1 = selectionEnd;

        y = indexOf2(reverse1);
        if (selectionStart != selectionEnd)
        {
          pendingEdit = buildPendingEdit(x, y, position, reverse1);
        }
        if (replaceFound)
        {
          // An overwrite at a caret widens the range one character to the right, so the typed
          // character replaces the one after the caret; a caret at 3 deletes from 3 to 4.
          if (y < x)
          {
            reverse0 = getPosition(x);
          }
          else
          {
            reverse1 = getPosition(y + (y == x ? 1 : 0));
          }
        }
        before = getRangeText(reverse0, reverse1);
        // Once text is being removed, an entry of type 6 is recorded as type 7.
        if (ex == 6)
        {
          ex = 7;
        }
        position = deleteRange(reverse0, reverse1);

        if (hasSlashMask())
        {
          int iX = indexOf2(reverse0);
          int i1 = indexOf2(reverse1);
          if (i1 < iX)
          {
            int i = i1;
            i1 = iX;
            iX = i;
          }
          // Placeholders cover pattern slots from the start of the span plus the new text's length
          // up to its end, so slots the new text fills are not padded twice.
          String data = placeholderText(iX + text.length(), i1);
          if (data != null && data.length() > 0)
          {
            insertAtCursor(position, data);
            position = getPosition(iX);
          }
        }
        else if (hasDecimalMask())
        {
          int iX = indexOf2(reverse0);
          int i1 = indexOf2(reverse1);
          if (i1 < iX)
          {
            int i = i1;
            i1 = iX;
            iX = i;
          }
          String data = formatDisplay(this.text, iX, i1, false, replaceFound,
              text);
          if (data != null && data.length() > 0)
          {
            insertAtCursor(position, data);
            position = getPosition(iX);
          }
        }
      }
      UndoEntry entry = new UndoEntry(this, ex);
      if (before != null)
      {
        entry.setRemovedText(before);
      }
      if (pendingEdit != null)
      {
        entry.setPendingEdit(pendingEdit);
      }
      entry.setBeforeRange(x, y);

      // The caret index is taken before insertion, so it becomes the start of the after range and
      // of the selection when select is set.
      int caret = indexOf2(position);
      int end = insertAtCursor(position, text);
      if (end != -1)
      {
        if (select)
        {
          selectStart(caret);
          selectEnd(end);
        }
        else
        {
          selectStart(end);
        }
        entry.setAfterRange(caret, end);
        entry.setInsertedText(text);
        recordEdit(entry);
        scrollToCaret();
        change = true;
      }
      editCount++;
      return change;
    }
    return false;
  }

  /**
   * Decides whether a typed character overwrites instead of inserts. Overwrite entry mode with
   * type 6 always does. For numeric fields with a pattern and a caret, the caret is mapped onto
   * the pattern; a '0' slot overwrites after the point or when the digits fill the pattern, a
   * minus sign never does, and other slots overwrite when the text fills the pattern or when '.'
   * is typed onto an existing '.'.
   */
  protected boolean isReplacingDigit(int type, String oa)
  {
    boolean replacing = false;
    // overstrike mode
    if (entryMode == 2 && type == 6)
    {
      replacing = true;
    }
    if (!replacing && formatType == 1 && pattern != null)
    {
      int x0 = indexOf2(selectionStart);
      if (x0 == indexOf2(selectionEnd))
      {
        int offset = 0;
        // The caret's distance from the text's point, moved onto the pattern's point, gives the
        // slot: text 12.5 with caret 3 and pattern 000.00 gives 3 + (3 - 2) = 4.
        int xP = text.indexOf(".");
        if (xP != -1)
        {
          offset = x0 - xP;
        }
        int pos = x0;
        int dotOffset = getDecimalIndex();
        if (dotOffset != -1)
        {
          pos = dotOffset + offset;
        }
        if (pattern[pos] == '0')
        {
          if (oa.equals("-"))
          {
            replacing = false;
          }
          else if (x0 > xP)
          { // behind the decimal place
            replacing = true;
          }
          else
          {
            // A minus sign takes no pattern slot, so it is left out of the length compared with
            // the pattern.
            int length = text.length();
            if (text.indexOf("-") != -1)
            {
              length--;
            }
            if (length == pattern.length)
            {
              replacing = true;
            }
          }
        }
        else if (text != null)
        {
          int length = text.length();
          if (length == pattern.length)
          {
            replacing = true;
          }
          else if (length > x0 && text.charAt(x0) == '.' && oa.equals("."))
          {
            replacing = true;
          }
        }
      }
    }
    return replacing;
  }

  /**
   * Returns a PendingEdit copied from the segment holding the character after the lower end, but
   * only when that lower end is the start offset of its run, so text typed over a range starting a
   * styled run keeps that style. Equal indexes return null.
   */
  protected PendingEdit buildPendingEdit(int iX0, int iX1,
      TextPosition reverse0, TextPosition order2)
  {
    PendingEdit edit = null;
    TextPosition tp;
    if (iX0 > iX1)
    {
      tp = order2;
      iX0 = iX1;
    }
    else
    {
      if (iX0 == iX1)
      {
        return null;
      }
      tp = reverse0;
    }
    int x = tp.getLineIndex();
    if (tp.getModel().getRun(x).getStartOffset() == iX0)
    {
      TextPosition mark = getPosition(iX0 + 1);
      Segment model = mark.getModel().getSegment(mark.getLineIndex());
      if (model != null)
      {
        edit = new PendingEdit(model);
      }
    }
    return edit;
  }

  /**
   * Always returns true, even when nothing changed. On a change it hides the popup, reports the
   * state, reformats masked numbers and fires event 2; an edit that changed nothing after
   * selection moves still reports the selection through clearPending.
   */
  public boolean commitEdit(String text, boolean selectTail, int commitReason)
  {
    boolean change;
    synchronized (getLock())
    {
      change = replaceSelection(text, selectTail, commitReason);
    }
    if (change)
    {
      host.hidePopup();
      refreshAll();
      if (pattern != null)
      {
        formatNumber(false);
      }
      commitAndNotify(false);
    }
    else if (selectionCount > 0)
    {
      // restore previous selection
      clearPending();
    }
    return true;
  }

  /**
   * Delete the selected text.
   */
  private boolean deleteSelection(boolean backspace)
  {
    // Returns whether text was removed. formatNumber is skipped for slash masks, whose
    // placeholders deleteBackward already inserted, and the host's afterDelete runs before event 2
    // is fired.
    boolean change;
    synchronized (getLock())
    {
      change = deleteBackward(backspace);
    }

    if (change)
    {
      refreshAll();
      if (pattern != null && !hasSlashMask())
      {
        formatNumber(true);
      }
      host.afterDelete();
      commitAndNotify(false);
    }
    else if (selectionCount > 0)
    {
      clearPending();
    }
    return change;
  }

  /**
   * Deletes the selected range first, then sets the caret rectangle, lets the caret position apply
   * itself to the editor and places the editor over the caret's line, or over the whole host when
   * not wrapping, before repainting. Expects the editor to exist.
   */
  void layoutCaret()
  {
    deleteSelected();
    if (selectionStart == null)
    {
      return;
    }
    Line m = selectionStart.getModel();
    selectionRect = m.getCaretRect(getRightOffset(), selectionStart.getTag(),
        selectionStart);
    selectionStart.applySelection(editor);
    int x = 0;
    int y = 0;
    int width = host.getWidth() + 1;
    int height = host.getHeight() + 1;
    if (wordWrap && m != null)
    {
      y = selectionRect.y - 2;
      height = m.getHeight() + 5;
      // With an info bar the editor starts three pixels further left and is only as wide as the
      // gutter plus four.
      if (host.hasInfoBar())
      {
        x -= 3;
        width = gutter + 4;
      }
    }
    editor.placeEditor(x, y, width, height);
    repaintView();
  }

  /**
   * Commits only when load is set and commitEntry reports a change, then relays and tells the
   * host.
   */
  void commitIfChanged(boolean load)
  {
    if (load && commitEntry())
    {
      commitAndNotify(false);
      updateWidth();
      host.dispatchChange();
    }
  }

  /**
   * Reads the editor's text and commits the part from the caret's character index relative to the
   * start of its run: editor text "hello" with the run starting at char 2 and the caret at char 4
   * commits from index 2, "llo". A non-editable line reports a change without editing.
   */
  public boolean commitEntry()
  {
    String text = editor.getText();
    boolean change;
    if (selectionStart.getLine().isEditable())
    {
      int x = selectionStart.getCharIndex();
      int m = selectionStart.getLineIndex();
      change = commitEdit(text.substring(x
          - selectionStart.getModel().getRun(m).getStartChar()), false, 2);
    }
    else
    {
      synchronized (getLock())
      {
        change = true;
      }
    }
    return change;
  }

  /**
   * Forwards the focus change to the context's command handler when one exists.
   */
  public void notifyListener(boolean b, ClientContext context)
  {
    CommandHandler h = context.getCommandHandler();
    if (null != h)
    {
      h.focusChanged(this, b);
    }
  }

  /**
   * Ends a composition. Unless close is set, the composed text is removed, the caret returns to
   * its start and, if setPendingText deleted a selection, the last undo entry is undone to restore
   * it; with close the caret goes to the selection end and the text stays.
   */
  void cancelEdit(boolean close)
  {
    replacing = false;
    if (pendingStart != null)
    {
      int caret;
      if (!close)
      {
        caret = indexOf2(pendingStart);
        if (pendingStart != pendingEnd)
        {
          deleteRange(pendingStart, pendingEnd);
        }
      }
      else
      {
        caret = indexOf2(selectionEnd);
      }

      pendingStart = null;
      pendingEnd = null;

      updateWidth();

      selectStart(caret);
      updateState(false, true);
      resetSelection();

      if (undoable && !close)
      {
        history.undo();
      }
    }
    if (undoable)
    {
      undoable = false;
    }
    pendingFlag = false;
  }

  /**
   * Get the text in the pending range.
   */
  private String getPendingText()
  {
    // Returns null without a composition, otherwise the plain text of the composed range.
    if (pendingStart != null)
    {
      return selectedTextBetween(pendingStart, pendingEnd, false);
    }
    return null;
  }

  /**
   * Lower case wins when both apply; a pattern made only of '^' forces lower case and only of '!'
   * upper case whatever caseMode says.
   */
  private String applyCase(String input)
  {
    if (this.caseMode == 2 || (pattern != null && allCharsEqual(pattern, '^')))
    {
      return input.toLowerCase();
    }
    if (this.caseMode == 1 || (pattern != null && allCharsEqual(pattern, '!')))
    {
      return input.toUpperCase();
    }
    return input;
  }

  /**
   * Shows in-progress composed text. On the first call a selected range is deleted and recorded as
   * undo type 3 with undoable set, so cancelEdit can restore it; later calls replace the previous
   * composed text. The text is inserted without the length limit and the caret moves to its end.
   */
  void setPendingText(String s)
  {
    if (!isEditing())
    {
      return;
    }
    if (selectionStart == null && selectionEnd == null)
    {
      return;
    }
    // Repeating the current composed text is ignored, so it is not deleted and inserted again.
    if (s.equals(getPendingText()))
    {
      return;
    }
    replacing = false;

    s = applyCase(s);

    if (pendingStart == null)
    {
      if (selectionStart != selectionEnd)
      {
        int type = 3;

        String text = getRangeText(selectionStart, selectionEnd);
        int x = selectionStart.getCaretX();
        int offset0 = offsetOf(selectionStart, x);

        x = selectionEnd.getCaretX();
        int offset1 = offsetOf(selectionEnd, x);

        int min = offset0;
        if (offset1 < offset0)
        {
          min = offset1;
        }

        int raw0 = toViewIndex(offset0);
        int raw1 = toViewIndex(offset1);
        int raw = toViewIndex(min);

        UndoEntry entry = new UndoEntry(this, type);
        entry.setBeforeRange(raw0, raw1);
        entry.setRemovedText(text);
        entry.setAfterRange(raw, raw);
        recordEdit(entry);

        pendingStart = deleteRange(selectionStart, selectionEnd);
        undoable = true;
      }
      else
      {
        pendingStart = selectionEnd;
      }
    }
    else if (pendingStart != pendingEnd)
    {
      deleteRange(pendingStart, pendingEnd);
    }

    int x = pendingStart.getCaretX();
    int start = offsetOf(pendingStart, x);
    int end = insertTextAt(pendingStart, s, false);
    if (end != -1)
    {
      // Both ends are looked up again because insertTextAt relaid the lines, and older positions
      // point into discarded lines.
      pendingStart = getPosition(toViewIndex(start));
      pendingEnd = getPosition(end);
      if (pendingEnd != null)
      {
        selectionStart = pendingEnd;
        selectionEnd = pendingEnd;
        selectionRect = null;
        selectionChanged = true;
        blinkOn = true;

        host.hidePopup();

        scrollToCaret();
      }
    }
  }

  /**
   * Commits composed text: with a composition the composed range is replaced by the text inserted
   * within the limit and recorded as type 7 the first time and 6 later; without one it goes
   * through replaceSelection like typing. On change the state is reported, event 2 fired and the
   * view scrolled back.
   */
  void replacePending(String s)
  {
    if (replacing)
    {
      return;
    }
    boolean change = false;
    s = applyCase(s);

    if (pendingStart != null)
    {
      int type = 6;
      if (!pendingFlag)
      {
        pendingFlag = true;
        type = 7;
      }
      if (pendingStart != pendingEnd)
      {
        deleteRange(pendingStart, pendingEnd);
      }
      int caret = indexOf2(pendingStart);
      int position = insertAtCursor(pendingStart, s);
      if (position != -1)
      {
        selectionStart = getPosition(position);
        pendingEnd = pendingStart;
        if (selectionStart != null)
        {
          selectionEnd = selectionStart;
          selectionRect = null;
          selectionChanged = true;
          selectionCount++;
          change = true;

          UndoEntry entry = new UndoEntry(this, type);
          entry.setBeforeRange(caret, caret);
          entry.setAfterRange(caret, position);
          entry.setInsertedText(s);
          recordEdit(entry);
        }
      }
      pendingStart = null;
      pendingEnd = null;
    }
    else
    {
      change = replaceSelection(s, false, 2);
    }

    if (change)
    {
      undoable = false;
      host.hidePopup();
      refreshAll();
      commitAndNotify(false);
      resetSelection();
    }

    if (selectionCount > 0)
    {
      clearPending();
    }
  }

  /**
   * Moves the caret dir characters from pendingStart, so a composition must be in progress.
   */
  void advanceStart(int dir)
  {
    synchronized (getLock())
    {
      selectStart(indexOf2(pendingStart) + dir);
      scrollToCaret();
    }
  }

  /**
   * Moves the selection end dir characters from pendingStart, keeping the anchor.
   */
  void advanceEnd(int dir)
  {
    synchronized (getLock())
    {
      selectEnd(indexOf2(pendingStart) + dir);
      scrollToCaret();
    }
  }

  /**
   * Without a composition returns a one-pixel rectangle at (1,1); otherwise the caret rectangle of
   * the line dir characters from pendingStart, computed with selectionStart's tag and position.
   */
  Rectangle getCaretBounds(int dir)
  {
    Rectangle caret = new Rectangle(1, 1, 1, 1);
    if (pendingStart != null)
    {
      caret = getPosition(indexOf2(pendingStart) + dir).getModel()
          .getCaretRect(getRightOffset(), selectionStart.getTag(),
              selectionStart);
    }
    return caret;
  }

  /**
   * Joins segment text and cuts it at end, then drops the first start characters; -1 for start
   * means 0 and for end the index of pendingStart. Segments "ab" and "cde" with start 1 and end 4
   * give "bcd".
   */
  String getTextRange(int start, int end)
  {
    StringBuffer s = new StringBuffer();
    if (start == -1)
    {
      start = 0;
    }
    if (end == -1)
    {
      end = indexOf2(pendingStart);
    }
    int accum = 0;
    for (Segment node = head.getNext(); node != tail; node = node.getNext())
    {
      String token = node.getText();
      if (token != null)
      {
        s.append(token);
        accum += token.length();
        if (end <= accum)
        {
          s.setLength(end);
          break;
        }
      }
    }
    String result = s.toString();
    if (start > 0)
    {
      result = result.substring(start);
    }
    return result;
  }

  /**
   * Coordinates are relative to the top and left inset of the component; the
   * left offset is the horizontal scrolling.
   */
  public boolean placeCaret(int x, int y, boolean extend, boolean dragging)
  {
    // Converts the point to text coordinates and runs a segment's command before any editing. A
    // field that is not editable returns false without moving the caret; dragging moves only the
    // selection end, otherwise the selection collapses at the point.
    caretGoal = 0;
    TextPosition mark = getPositionAt(x + getLeftOffset(), y - getTopInset());
    Segment m = null;
    if (mark != null)
    {
      m = mark.getLine();
    }

    boolean modelView = isEditable();
    boolean on = false;
    if (m != null)
    {
      on = m.hasCommand();
    }
    if (!modelView && !on)
    {
      return false;
    }
    // dispatch before editing
    if (on)
    {
      String command = null;
      if (m != null)
      {
        command = m.getCommand();
      }
      if (command != null)
      {
        reportEdit(command);
      }
    }
    if (!modelView)
    {
      return false;
    }

    if (dragging)
    {
      selectionEnd = mark;
      if (selectionStart == null)
      {
        selectionStart = selectionEnd;
      }
    }
    else
    {
      selectionStart = mark;
      selectionEnd = selectionStart;
    }
    if (selectionStart != null && isEditing())
    {
      selectionChanged = true;
    }
    selectionRect = null;
    updateState(false, true);
    return true;
  }

  /**
   * Handle the tooltip of the segment under the pointer.
   */
  public boolean handleMousePress(int x, int y)
  {
    // Only shows or hides the tooltip of the segment under the pointer; always returns false so
    // the press is still handled elsewhere.
    synchronized (getLock())
    {
      int clickX = x + getLeftOffset();
      int clickY = y - getTopInset();

      TextPosition target = getPositionAt(clickX, clickY);
      if (target != null)
      {
        Segment model = target.getLine();
        String s = null;
        if (model != null)
        {
          s = model.getTooltip();
        }
        if (s != null)
        {
          showTooltip(s, clickX, clickY);
        }
        else
        {
          hideTooltip();
        }
      }
    }
    return false;
  }

  public boolean handleMouseExit(int x, int y)
  {
    hideTooltip();
    return true;
  }

  /**
   * Extend the selection to the pointer position.
   */
  public boolean handleMouseDrag(int x, int y)
  {
    // Dragging back onto the anchor collapses the selection, and outside edit mode that case sends
    // no update.
    if (focused && isEditable())
    {
      boolean dispatch = true;
      synchronized (getLock())
      {
        int dragX = x + getLeftOffset();
        int dragY = y - getTopInset();
        TextPosition position = getPositionAt(dragX, dragY);
        if (position != null)
        {
          if (indexOf2(selectionStart) != indexOf2(position))
          {
            selectionEnd = position;
            selectionChanged = true;
            selectionRect = null;
            scrollToCaret();
          }
          else
          {
            selectionEnd = selectionStart;
            selectionRect = null;
            if (!isEditing())
            {
              dispatch = false;
              selectionChanged = false;
            }
            else
            {
              selectionChanged = true;
            }
          }
        }
      }
      if (dispatch)
      {
        updateState(false, true);
      }
      return true;
    }
    return false;
  }

  public boolean handleMouseRelease(int x, int y)
  {
    if (!focused || !isEditable())
    {
      return false;
    }
    boolean change = false;
    if (!isSelectable())
    {
      int s = -1;
      if (selectionStart != null)
      {
        s = indexOf2(selectionStart);
      }
      int e = -1;
      if (selectionEnd != null)
      {
        e = indexOf2(selectionEnd);
      }
      if (s == e)
      {
        clearSelection();
        setCaretVisible(false);
        selectionRect = null;
        change = true;
      }
    }
    return change;
  }

  /**
   * Two clicks select the word around the point, except in format types 1 and 6, which select the
   * whole line as three clicks do; the selection is applied after the lock is released.
   */
  public boolean handleDoubleClick(int count, int x, int y)
  {
    if (!focused || !isEditable())
    {
      return false;
    }
    int s = -1;
    int e = -1;
    boolean dispatch = false;
    synchronized (getLock())
    {
      TextPosition ts = getPositionAt(x + getLeftOffset(), y - getTopInset());
      if (ts != null)
      {
        switch (count)
        {
        case 2:
        {
          if (formatType != 1 && formatType != 6)
          {
            // select the word
            int i = indexOf2(ts);
            s = adjustCaret(ts, i, true);
            e = adjustCaret(ts, i, false);
            dispatch = true;
            break;
          }
          Line model = ts.getModel();
          if (model != null)
          {
            s = indexOf2(model.getFirstPosition());
            e = indexOf2(model.getLastPosition());
            dispatch = true;
          }
          break;
        }
        case 3:
        {
          Line model = ts.getModel();
          if (model != null)
          {
            s = indexOf2(model.getFirstPosition());
            e = indexOf2(model.getLastPosition());
            dispatch = true;
          }
          break;
        }
        default:
          break;
        }
      }
    }
    if (dispatch)
    {
      selectStart(s);
      selectEnd(e);
      updateState(false, true);
    }
    return dispatch;
  }

  /**
   * Rejects NUL, backspace and delete codes and control characters other than newline, applies
   * caseMode, filters through the pattern and, when neither clipping nor wrapping, rejects a
   * character that would overflow the visible width; the rest commits as a one-character edit of
   * type 6.
   */
  public boolean typeChar(char ch)
  {
    switch (ch)
    {
    case (char) 0:
    case (char) KeyEvent.VK_BACK_SPACE:
    case (char) KeyEvent.VK_DELETE:
      return false;
    default:
      break;
    }
    if (ch < ' ' && ch != '\n')
    {
      return false;
    }
    switch (caseMode)
    {
    case 1:
      ch = Character.toUpperCase(ch);
      break;
    case 2:
      ch = Character.toLowerCase(ch);
      break;
    default:
      break;
    }

    if (pattern != null)
    {
      ch = filterChar(ch);
      if (ch == 0)
      {
        return false;
      }
    }

    if (!this.clipText && !wordWrap)
    {
      Rectangle bounds = host.getBounds();
      if (bounds.height != 0 && bounds.width != 0)
      {
        Insets insets = host.getInsets();
        int dimension = bounds.width - insets.right;
        int width = getFontMetrics().charWidth(ch);
        if (selectionStart.getModel().getLineWidth() + width > dimension)
        {
          return false;
        }
      }
    }

    return commitEdit(new String(new char[] { ch }), false, 6);
  }

  /**
   * True when any of the first s characters is a digit, checked only for s strictly between 0 and
   * the point index.
   */
  private boolean hasDigitBefore(String text, int s, int dotIndex)
  {
    boolean digit = false;
    if (text != null && s > 0 && s < dotIndex)
    {
      char[] buffer = text.toCharArray();
      for (int i = 0; i < s; ++i)
      {
        if (Character.isDigit(buffer[i]))
        {
          return true;
        }
      }
    }
    return digit;
  }

  /**
   * Build the mask characters that replace a removed decimal range.
   */
  private String formatDisplay(String text, int s, int e, boolean add,
      boolean adjustPortion, String data)
  {
    // Walks the span s to e of the text, mapping each index onto the pattern through the decimal
    // point, and emits filler that keeps the number's shape: '.' when adding or when the inserted
    // data has no point, '0' for fraction slots when adding, and '0' for slots past the inserted
    // data while no digit precedes. Sign and leading dollar positions are skipped; nothing is
    // produced unless both text and pattern have a point.
    StringBuffer b = new StringBuffer();
    int decimalIndex = getDecimalIndex();

    if (decimalIndex != -1)
    {
      int dotIndex = text.indexOf(".");
      if (dotIndex != -1)
      {
        boolean dotRange = false;
        if (s <= dotIndex && dotIndex <= e)
        {
          dotRange = true;
        }
        boolean digit = hasDigitBefore(text, s, dotIndex);
        boolean leadingDollar = hasDollarMask();

        int minusIndex = text.indexOf("-");
        int plusIndex = text.indexOf("+");

        int dotIndex2 = data.indexOf(".");
        int width2 = data.length();
        int compare = -1;

        int digit2 = 0;
        char[] buffer = data.toCharArray();
        for (int i = s; i < e; ++i)
        {
          if ((i == 0 && leadingDollar) || i == minusIndex || i == plusIndex)
          {
            continue;
          }
          // posA is the offset from the text's point and posB the matching pattern slot; text
          // 12.34 with pattern 00.00 and i 3 gives posA 1 and posB 3.
          int posA = i - dotIndex;
          int posB = decimalIndex + posA;
          // compare follows the position in the inserted data: aligned on its point when it has
          // one, otherwise counted up from -1 once per slot visited.
          if (dotIndex2 != -1)
          {
            compare = dotIndex2 + posA;
          }
          else
          {
            compare++;
          }
          if (!digit && digit2 < buffer.length
              && Character.isDigit(buffer[digit2]))
          {
            digit = true;
          }
          ++digit2;
          if (posB < pattern.length)
          {
            char ch = pattern[posB];
            switch (ch)
            {
            case '.':
              if (add || dotIndex2 == -1)
              {
                b.append(ch);
              }
              break;
            case '0':
              boolean altTest = (!add && !adjustPortion && dotRange && dotIndex2 == -1);
              if ((posB > decimalIndex && (add || altTest))
                  || (compare >= width2 && !digit))
              {
                b.append(ch);
              }
              break;
            default:
              break;
            }
          }
        }
      }
    }
    return b.toString();
  }

  /**
   * Build the placeholder characters that replace a removed masked range.
   */
  private String placeholderText(int s, int e)
  {
    // Builds filler for pattern slots s to e-1: '(', ')', '-' and '/' are copied, date letters
    // become '0', and digit slots get the fill character only for type 2 or 6 patterns holding a
    // separator or made only of '0'. Fill is '0' for type 6 and a space for type 2, so pattern
    // 00/00 under type 2 over 0..5 gives "  /  ".
    StringBuffer b = new StringBuffer();

    String fill = " ";
    boolean zeroFill = false;
    if (formatType == 2 || formatType == 6)
    {
      if (formatType == 6)
      {
        fill = "0";
      }
      boolean zerosOnly = true;
      for (int i = 0; i < pattern.length; ++i)
      {
        char ch = pattern[i];
        if (ch == '-' || ch == '/' || ch == '(' || ch == ')')
        {
          zeroFill = true;
          break;
        }
        if (ch != '0')
        {
          zerosOnly = false;
        }
      }
      if (!zeroFill)
      {
        zeroFill = zerosOnly;
      }
    }
    for (int i = s; i < e; ++i)
    {
      char ch = pattern[i];
      switch (ch)
      {
      case '0':
      case '#':
        if (zeroFill)
        {
          b.append(fill);
        }
        break;
      case '(':
      case ')':
      case '-':
      case '/':
        b.append(ch);
        break;
      case 'M':
      case 'm':
      case 'D':
      case 'd':
      case 'Y':
      case 'y':
        b.append("0");
        break;
      default:
        break;
      }
    }
    return b.toString();
  }

  /**
   * Scans buffer from s to e inclusive; returns false at a digit other than ch, true otherwise,
   * and true at once when an index falls outside the buffer.
   */
  private boolean hasOtherDigit(int s, int e, char[] buffer, char ch)
  {
    for (int i = s; i <= e; ++i)
    {
      if (i < 0 || i >= buffer.length)
      {
        return true;
      }
      if (Character.isDigit(buffer[i]) && ch != buffer[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Reformat the text against the numeric pattern.
   */
  private void formatNumber(boolean value)
  {
    // Rebuilds the stored text to fit the pattern, then rebuilds segments and moves the caret by
    // the number of characters formatting added before it. Numeric text has a sign at index 0 or 1
    // removed first and put back later.
    String sign = "-";
    int signIndex = -1;
    boolean hasDigit = false;

    // Accommodate the sign and remove it from the input data.
    if (isNumeric())
    {
      int index = text.indexOf("-");
      if (index != 0 && index != 1)
      {
        int plus = text.indexOf("+");
        if (plus == 0 || plus == 1)
        {
          sign = "+";
          signIndex = plus;
        }
      }
      else
      {
        signIndex = index;
      }
      if (signIndex != -1)
      {
        StringBuffer data = new StringBuffer();
        data.append(text.substring(0, signIndex));
        if ((signIndex + 1) < text.length())
        {
          data.append(text.substring(signIndex + 1));
        }
        text = data.toString();
      }
    }
    char[] buffer = text.toCharArray();

    // the first decimal point
    int dotIndex = text.indexOf(".");
    // the last decimal point
    int dotIndex2 = text.lastIndexOf(".");
    // Extra points are dropped along with what lies between the first and last one: "1.2.3"
    // becomes "1.3".
    if (dotIndex != -1 && dotIndex != dotIndex2)
    {
      StringBuffer data = new StringBuffer();
      data.append(text.substring(0, dotIndex + 1));
      if ((dotIndex2 + 1) < text.length())
      {
        data.append(text.substring(dotIndex2 + 1));
      }
      buffer = data.toString().toCharArray();
    }

    int stop = buffer.length;
    // A trailing '%' is left out of the scan; the pattern's own '%' is appended again near the
    // end.
    if (stop > 0 && buffer[stop - 1] == '%')
    {
      --stop;
    }

    int pos = getSelectionMin();

    // The integer part is scanned right to left from the slot before the pattern's point, or from
    // the pattern's last slot, or for fixed masks from the text's last index, and newText is built
    // reversed.
    int last = stop - 1;
    int start = 0;
    int maskPos = pattern.length - 1;
    if (isFixedMask())
    {
      maskPos = last;
    }
    int decimalIndex = getDecimalIndex();
    if (decimalIndex != -1)
    {
      maskPos = decimalIndex - 1;
      if (dotIndex != -1)
      {
        last = dotIndex - 1;
      }
    }

    int position = 0;
    StringBuffer newText = new StringBuffer();
    boolean abort = false;
    // Digits fill '0' and '#' slots, ',' slots put grouping commas between digits, and literal
    // slots such as '$', '%', '(', ')' and '-' are emitted. position counts commas added before
    // the caret and subtracts commas dropped. Under a non-fixed mask a '0' reached after a digit,
    // with no other digit left of it, ends the scan, dropping leading zeros.
    for (int i = last; i >= start && !abort; --i)
    {
      boolean p = true; // process next
      char ch = buffer[i];
      if (maskPos < 0)
      {
        break;
      }
      switch (pattern[maskPos])
      {
      case '0':
      case '#':
        if (!Character.isDigit(ch) && (!isFixedMask() || ch != ' '))
        {
          if (ch == ',')
          {
            --position;
          }
          p = false;
          break;
        }
        if (Character.isDigit(ch))
        {
          if (ch != '0')
          {
            newText.append(ch);
          }
          else
          {
            if (!isFixedMask() && hasDigit
                && hasOtherDigit(start, i, buffer, '0'))
            {
              abort = true;
              break;
            }
            newText.append(ch);
          }
          hasDigit = true;
          break;
        }
        newText.append(ch);
        break;
      case '$':
        newText.append("$");
        break;
      case '%':
        newText.append("%");
        break;
      case '(':
        newText.append("(");
        break;
      case ')':
        newText.append(")");
        break;
      case ',':
        if (ch == ',')
        {
          newText.append(",");
          break;
        }
        if (Character.isDigit(ch))
        {
          if (!isFixedMask() && hasDigit
              && hasOtherDigit(start, i, buffer, '0'))
          {
            abort = true;
            break;
          }
          hasDigit = true;
          if (position >= 0 || value)
          {
            position++;
            newText.append(",");
            newText.append(ch);
            --maskPos;
            break;
          }
          newText.append(ch);
          if (i > 0)
          {
            position++;
            if (Character.isDigit(buffer[i - 1]))
            {
              newText.append(",");
            }
          }
          break;
        }
        p = false;
        break;
      case '-':
        newText.append("-");
        break;
      case 'a':
        if (Character.isLetterOrDigit(ch))
        {
          newText.append(ch);
          break;
        }
        p = false;
        break;
      default:
        newText.append(ch);
        break;
      }
      if (p)
      {
        --maskPos;
      }
    }

    // add the leading mask characters
    boolean appliedSign = false;
    // Remaining leading pattern slots add '$', preceded by the removed sign, and '0' only in cases
    // tied to the caret or sign; a '$' counts in position unless the text had a '$' before the
    // caret.
    for (int i = maskPos; i >= 0; --i)
    {
      char ch = pattern[i];
      switch (ch)
      {
      case '$':
        if (signIndex != -1)
        {
          appliedSign = true;
          newText.append(sign);
        }
        newText.append(ch);
        int dollarIndex = text.indexOf("$");
        if (dollarIndex != -1 && pos > dollarIndex)
        {
          break;
        }
        position++;
        break;
      case '0':
        if ((value && maskPos == pos) || signIndex == maskPos)
        {
          newText.append("0");
        }
        break;
      case 'M':
      case 'm':
      case 'D':
      case 'd':
      case 'Y':
      case 'y':
        if (value && maskPos == pos)
        {
          newText.append("0");
        }
        break;
      default:
        break;
      }
    }

    // A sign at index 0 that was not placed before a '$' is appended here, which puts it first
    // after the reverse.
    if (!appliedSign && signIndex == 0)
    {
      appliedSign = true;
      newText.append(sign);
    }
    // StringBuffer.reverse works in place, so newText and reversedText are the same buffer from
    // here on.
    StringBuffer reversedText = newText.reverse();

    // With a point in the pattern, the input's fraction is appended unchanged; if the text had no
    // point, a caret at the point slot gets '.' and a caret before it gets the pattern's '.' and
    // '0' fraction slots. A restored sign moves both point indexes one to the right.
    if (decimalIndex != -1)
    {
      // update to accommodate sign
      if (appliedSign)
      {
        decimalIndex++;
        if (dotIndex != -1)
        {
          dotIndex++;
        }
      }
      if (dotIndex != -1)
      {
        for (int i = last + 1; i < stop; ++i)
        {
          reversedText.append(buffer[i]);
        }
        if (pos == dotIndex && (pos + position) == decimalIndex && !value)
        {
          ++position;
        }
      }
      else if (pos == decimalIndex && !value)
      {
        reversedText.append(".");
        ++position;
      }
      else if (pos < decimalIndex)
      {
        for (int i = decimalIndex; i < pattern.length; ++i)
        {
          char ch = pattern[i];
          switch (ch)
          {
          case '.':
          case '0':
            reversedText.append(ch);
            ++position;
            break;
          default:
            break;
          }
        }
      }
    }

    if (getPercentIndex() != -1)
    {
      reversedText.append("%");
    }

    // A '/' or '-' slot at the caret is appended when the text ends exactly there, and the caret
    // steps past it either way.
    if (pos < pattern.length)
    {
      char ch = pattern[pos];
      switch (ch)
      {
      case '/':
      case '-':
        if (reversedText.length() == pos)
        {
          reversedText.append(ch);
        }
        ++position;
        break;
      default:
        break;
      }
    }

    String display = reversedText.toString();
    // Segments are rebuilt only when the formatted text differs, but the caret shift applies
    // whenever position is non-zero.
    if (!display.equals(text))
    {
      text = display;
      rebuildSegments();
      updateWidth();
    }
    if (position != 0)
    {
      selectStart(pos + position);
      scrollToCaret();
    }
  }

  /**
   * Index of the first '.' in the pattern, or -1 with no pattern or no point.
   */
  private int getDecimalIndex()
  {
    if (pattern != null)
    {
      for (int i = 0; i < pattern.length; ++i)
      {
        if (pattern[i] == '.')
        {
          return i;
        }
      }
    }
    return -1;
  }

  private int getPercentIndex()
  {
    if (pattern != null)
    {
      for (int i = 0; i < pattern.length; ++i)
      {
        if (pattern[i] == '%')
        {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Format types 2 and 6 count as fixed masks: spaces pass digit slots and the leading-zero cut in
   * formatNumber is off.
   */
  private boolean isFixedMask()
  {
    return formatType == 2 || formatType == 6;
  }

  /**
   * Format types 2 to 6 always count as slash masks; other types only when the pattern has a '/';
   * no pattern gives false.
   */
  private boolean hasSlashMask()
  {
    boolean slash = false;
    if (pattern != null)
    {
      if (formatType != 2 && formatType != 3 && formatType != 6
          && formatType != 4 && formatType != 5)
      {
        for (int i = 0; i < pattern.length; ++i)
        {
          if (pattern[i] == '/')
          {
            return true;
          }
        }
      }
      else
      {
        slash = true;
      }
    }
    return slash;
  }

  /**
   * Lower of the two selection ends as a view index, or -1 without a selection start.
   */
  private int getSelectionMin()
  {
    int pos = -1;
    if (selectionStart != null)
    {
      pos = indexOf2(selectionStart);
      if (selectionEnd != null)
      {
        int p = indexOf2(selectionEnd);
        if (p < pos)
        {
          pos = p;
        }
      }
    }
    return pos;
  }

  private boolean hasDecimalMask()
  {
    boolean decimal = false;
    if (pattern != null)
    {
      for (int i = pattern.length - 1; i >= 0; --i)
      {
        if (pattern[i] == '.')
        {
          decimal = true;
        }
      }
    }
    return decimal;
  }

  private String stripDollars(String text)
  {
    StringBuffer b = new StringBuffer();
    if (text != null)
    {
      char[] buffer = text.toCharArray();
      for (int i = 0; i < buffer.length; ++i)
      {
        char ch = buffer[i];
        if (ch != '$')
        {
          b.append(ch);
        }
      }
    }
    return b.toString();
  }

  private boolean hasDollar(String text)
  {
    boolean dollar = false;
    if (text != null)
    {
      char[] buffer = text.toCharArray();
      for (int i = 0; i < buffer.length; ++i)
      {
        if (buffer[i] == '$')
        {
          dollar = true;
        }
      }
    }
    return dollar;
  }

  private boolean hasDollarMask()
  {
    boolean dollar = false;
    if (pattern != null)
    {
      for (int i = 0; i < pattern.length; ++i)
      {
        if (pattern[i] == '$')
        {
          dollar = true;
        }
      }
    }
    return dollar;
  }

  /**
   * Accepts a digit for a decimal pattern: anywhere when the text has no point; before or at the
   * point only if the text's point lies left of the pattern's; after it only while the fraction
   * fits, so pattern 0.00 and text "1.5" accept because 3 - 2 = 1 is at most 4 - 2 = 2. Returns 0
   * when the pattern has no point.
   */
  private char digitFor(int pos, int dotIndex, int length, char ch)
  {
    char digit = (char) 0;
    int x = getDecimalIndex();
    if (x > -1)
    {
      if (dotIndex > -1)
      {
        if (pos <= dotIndex)
        {
          if (dotIndex < x)
          {
            digit = ch;
          }
        }
        else if (pos > dotIndex
            && length - (dotIndex + 1) <= pattern.length - (x + 1))
        {
          digit = ch;
        }
      }
      else
      {
        digit = ch;
      }
    }
    return digit;
  }

  /**
   * Is the component data a number?
   */
  private boolean isNumeric()
  {
    boolean numeric = false;
    if (formatType == 1)
    {
      numeric = true;
    }
    return numeric;
  }

  /**
   * Filter the text against the pattern string. Used for pasted clipboard
   * text.
   * 
   * @param input
   *          The character string to insert.
   */
  private String filterText(String input)
  {
    // Filters pasted text: the selected part is left out of the text it is compared with, and the
    // paste is matched slot by slot through matchChar from the caret, or aligned on the pattern's
    // point when the paste has one, stopping once the text would reach the pattern length. Dollar
    // signs are stripped first, and a sign is kept only at the start.
    String result = input;
    if (pattern != null && text != null)
    {
      StringBuffer b = new StringBuffer();
      if (input != null)
      {
        int s = 0;
        int dotIndex = 0;
        int length = 0;
        boolean dollar = false;
        if (text != null)
        {
          String data = text;
          if (selectionStart != null)
          {
            s = indexOf2(selectionStart);
            if (selectionEnd != null)
            {
              int e = indexOf2(selectionEnd);
              if (s != e)
              {
                if (e < s)
                {
                  int p = s;
                  s = e;
                  e = p;
                }
                // data is the text as it will be once the selection is replaced, so length counts
                // only characters that remain.
                data = text.substring(0, s) + text.substring(e);
              }
            }
          }
          if (isNumeric())
          {
            int minus = data.indexOf("-");
            int plus = data.indexOf("+");
            dollar = hasDollar(data);
            length = data.length();
            if (minus != -1 || plus != -1)
            {
              --length;
            }
            dotIndex = data.indexOf(".");
            int decimalIndex = getDecimalIndex();
            // A caret after the text's point is moved onto the matching slot after the pattern's
            // point.
            if (decimalIndex > -1 && dotIndex != -1 && s > dotIndex)
            {
              s = decimalIndex + (s - dotIndex);
            }
          }
        }
        int stop = 0;
        int maskPos = s;

        String data = stripDollars(input);
        char[] buffer = data.toCharArray();

        // When the remaining text is shorter than the pattern the paste is scanned from the start;
        // a point in it realigns the slot so it lands on the pattern's point, so pattern 000.00
        // and paste "1.5" start at slot 3 - 1 = 2.
        if (length < pattern.length)
        {
          stop = buffer.length;
          int minus = data.indexOf("-");
          int plus = data.indexOf("+");
          if (formatType == 1)
          {
            if (minus != -1 || plus != -1)
            {
              ++stop;
            }
            int index = data.indexOf(".");
            if (index != -1)
            {
              if (minus != -1)
              {
                --index;
              }
              int decimalIndex = getDecimalIndex();
              if (decimalIndex != -1)
              {
                maskPos = decimalIndex - index;
              }
            }
          }
        }
        else if (hasSlashMask() && data.length() == pattern.length)
        {
          // replace the whole content
          maskPos = 0;
          length = 0;
          stop = pattern.length;
        }
        else if (formatType == 1)
        {
          int index = data.indexOf(".");
          if (index != -1)
          {
            if (data.indexOf("-") != -1)
            {
              --index;
            }
            int decimalIndex = getDecimalIndex();
            if (decimalIndex != -1)
            {
              maskPos = decimalIndex - index;
            }
          }
        }
        // Each accepted character advances the slot, one more over a ',' slot, and grows length,
        // so the loop ends once the pattern is full.
        for (int i = 0; i < stop && length < pattern.length; ++i)
        {
          char ch = buffer[i];
          if (formatType == 1 && (ch == '-' || ch == '+'))
          {
            // a sign only occurs at the beginning of the number string
            if (hasDollarMask())
            {
              if ((dollar && i == 1) || (!dollar && i == 0))
              {
                b.append(ch);
              }
            }
            else if (i == 0)
            {
              b.append(ch);
            }
          }
          else if (matchChar(ch, maskPos, length, dotIndex) != 0)
          {
            if (pattern[maskPos] == ',')
            {
              ++maskPos;
              ++length;
            }
            ++maskPos;
            ++length;
            if (dotIndex != -1)
            {
              ++dotIndex;
            }
            b.append(ch);
          }
        }
      }
      result = b.toString();
    }
    return result;
  }

  /**
   * Filter a typed character against the pattern at the caret.
   */
  private char filterChar(char ch)
  {
    // Returns the character to insert or 0 to reject it. The caret is mapped onto the pattern
    // through the decimal point and adjusted for a sign. In numeric fields '-' and '+' are allowed
    // only at the start, after '$' when the text has one, and only one sign. A full non-slash text
    // accepts only overwriting digits or a point; otherwise the pattern slot at the caret decides.
    char result = ch;
    if (pattern != null)
    {
      int position = 0;
      int dotIndex = 0;
      boolean minus = false;
      boolean plus = false;
      boolean dollar = false;
      int length = 0;
      int decimalIndex = getDecimalIndex();
      if (text != null)
      {
        String data = text;
        if (selectionStart != null)
        {
          position = indexOf2(selectionStart);
          if (selectionEnd != null)
          {
            int e = indexOf2(selectionEnd);
            if (position != e)
            {
              if (e < position)
              {
                int p = position;
                position = e;
                e = p;
              }
              data = text.substring(0, position) + text.substring(e);
            }
          }
        }
        minus = data.indexOf("-") != -1;
        plus = data.indexOf("+") != -1;
        dollar = hasDollar(data);
        length = data.length();
        dotIndex = data.indexOf(".");

        if (isNumeric())
        {
          if (decimalIndex > -1)
          {
            if (dotIndex != -1 && position > dotIndex)
            {
              position = decimalIndex + (position - dotIndex);
              if (minus || plus)
              {
                --dotIndex;
                --length;
              }
            }
            else if (minus || plus)
            {
              --position;
              --dotIndex;
              --length;
            }
          }
          else if (minus || plus)
          {
            --position;
            --length;
          }
        }
      }
      if (isNumeric())
      {
        if (ch == '-')
        {
          if (!plus)
          {
            if (hasDollarMask())
            {
              if (!minus
                  && ((dollar && position == 1) || (!dollar && position == 0)))
              {
                return ch;
              }
            }
            else if (position == 0 && !minus)
            {
              return ch;
            }
          }
          return (char) 0;
        }
        if (ch == '+')
        {
          if (!minus)
          {
            if (hasDollarMask())
            {
              if (!plus
                  && ((dollar && position == 1) || (!dollar && position == 0)))
              {
                return ch;
              }
            }
            else if (position == 0 && !plus)
            {
              return ch;
            }
          }
          return (char) 0;
        }
      }
      // The text already fills the pattern, so only a digit or point landing on a matching slot,
      // as an overwrite, gets through.
      if (!hasSlashMask() && length == pattern.length)
      {
        if (position < pattern.length)
        {
          switch (pattern[position])
          {
          case '0':
          case '#':
            if (Character.isDigit(ch))
            {
              return ch;
            }
            if (ch == '.' && decimalIndex > position)
            {
              return ch;
            }
            break;
          case '.':
            if (ch == '.')
            {
              return ch;
            }
            break;
          default:
            break;
          }
        }
        return (char) 0;
      }

      // A caret outside the pattern accepts nothing.
      if (position >= 0 && position < pattern.length)
      {
        char ch2 = pattern[position];
        switch (ch2)
        {
        case '!':
          result = Character.toUpperCase(ch);
          break;
        // A digit under a decimal mask is checked by digitFor; '.' is accepted on the text's
        // existing point or when the pattern has a point further right.
        case '0':
        case '#':
          result = (char) 0;
          if (Character.isDigit(ch))
          {
            if (hasDecimalMask())
            {
              result = digitFor(position, dotIndex, length, ch);
              break;
            }
            result = ch;
            break;
          }
          if (ch == '.')
          {
            if (dotIndex != -1 && position == dotIndex)
            {
              result = ch;
              break;
            }
            for (int i = position + 1; i < pattern.length; ++i)
            {
              if (pattern[i] == '.')
              {
                result = ch;
                break;
              }
            }
          }
          break;
        case '$':
          if (ch != '$')
          {
            result = (char) 0;
            if (Character.isDigit(ch))
            {
              result = ch;
            }
          }
          break;
        case '%':
        case '-':
        case '.':
        case '/':
          if (ch != ch2)
          {
            result = (char) 0;
          }
          break;
        case ',':
          result = (char) 0;
          if (ch == ',' && !Character.isDigit(ch))
          {
            break;
          }
          result = ch;
          break;
        // A second day digit after '3' must be 0 or 1 and any second day digit must be a digit; a
        // first day digit must be 0 to 3, so "3" then "5" is rejected.
        case 'D':
        case 'd':
          if (position > 0
              && (pattern[position - 1] == 'D' || pattern[position - 1] == 'd'))
          {
            if (text.charAt(position - 1) == '3' && ch != '0' && ch != '1')
            {
              result = (char) 0;
              break;
            }
            if (!Character.isDigit(ch))
            {
              result = (char) 0;
            }
            break;
          }
          if (ch != '0' && ch != '1' && ch != '2' && ch != '3')
          {
            result = (char) 0;
          }
          break;
        // After a first month digit '1' only 0, 1 or 2 follow, so 13 is rejected; after '0' any
        // digit; a first month digit must be 0 or 1.
        case 'M':
        case 'm':
          if (position > 0
              && (pattern[position - 1] == 'M' || pattern[position - 1] == 'm'))
          {
            char previous = text.charAt(position - 1);
            if (previous == '0' && !Character.isDigit(ch))
            {
              result = (char) 0;
              break;
            }
            if (previous == '1' && ch != '0' && ch != '1' && ch != '2')
            {
              result = (char) 0;
            }
            break;
          }
          if (ch != '0' && ch != '1')
          {
            result = (char) 0;
          }
          break;
        case 'Y':
        case 'y':
          if (!Character.isDigit(ch))
          {
            result = (char) 0;
          }
          break;
        case '^':
          result = Character.toLowerCase(ch);
          break;
        case 'a':
          if (!Character.isLetterOrDigit(ch))
          {
            result = (char) 0;
          }
          break;
        default:
          break;
        }
      }
      else
      {
        result = (char) 0;
      }
    }
    return result;
  }

  /**
   * Slot check for pasted text: the same slot rules as filterChar, but date letters accept any
   * digit and there is no caret mapping; a full non-slash text rejects everything.
   */
  private char matchChar(char ch, int pos, int length, int dotIndex)
  {
    char result = ch;
    if (!hasSlashMask() && length == pattern.length)
    {
      return 0;
    }
    if (pos >= 0 && pos < pattern.length)
    {
      char ch2 = pattern[pos];
      switch (ch2)
      {
      case '!':
        result = Character.toUpperCase(ch);
        break;
      case '0':
      case '#':
        result = (char) 0;
        if (Character.isDigit(ch))
        {
          result = ch;
          break;
        }
        if (ch == '.' && dotIndex == -1)
        {
          for (int i = pos + 1; i < pattern.length; ++i)
          {
            if (pattern[i] == '.')
            {
              result = ch;
              break;
            }
          }
        }
        break;
      case '$':
        if (ch != '$')
        {
          result = (char) 0;
          if (Character.isDigit(ch))
          {
            result = ch;
          }
        }
        break;
      case '%':
      case '-':
      case '.':
      case '/':
        if (ch != ch2)
        {
          result = (char) 0;
        }
        break;
      case ',':
        result = (char) 0;
        if (ch == ',' && !Character.isDigit(ch))
        {
          break;
        }
        result = ch;
        break;
      case 'D':
      case 'M':
      case 'Y':
      case 'd':
      case 'm':
      case 'y':
        if (!Character.isDigit(ch))
        {
          result = (char) 0;
        }
        break;
      case '^':
        result = Character.toLowerCase(ch);
        break;
      case 'a':
        if (!Character.isLetterOrDigit(ch))
        {
          result = (char) 0;
        }
        break;
      default:
        break;
      }
    }
    else
    {
      result = (char) 0;
    }
    return result;
  }

  /**
   * Test if the AWT key event constant is handled by the controller.
   * 
   * @param code
   *          the key code
   * @param ctrl
   *          control-key down
   */
  private boolean isNavigationKey(int code, boolean ctrl)
  {
    // Arrows, Home, End, Page Up, Page Down, 155 (labelled INSERT in handleKeyPress) and Enter
    // always count; Delete and Backspace only while editing.
    int[] nevents = new int[] { KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT,
        KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_HOME, KeyEvent.VK_END,
        KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN, 155, KeyEvent.VK_ENTER };
    for (int i = 0; i < nevents.length; i++)
    {
      if (code == nevents[i])
      {
        return true;
      }
    }
    if (isEditing()
        && (code == KeyEvent.VK_DELETE || code == KeyEvent.VK_BACK_SPACE))
    {
      return true;
    }
    // Control shortcuts are looked up in "ZYXVAC"; starting at index 4 when not editing leaves
    // only A and C, select all and copy.
    return ctrl && -1 < "ZYXVAC".indexOf(code, isEditing() ? 0 : 4);
  }

  /**
   * Shift or Control keys are ignored unless the field is interactive, and Escape always cancels
   * by rebuilding from the stored text. Other keys reach a handler only when isNavigationKey
   * accepts them, and each handler's result says whether the key was used.
   */
  public boolean handleKeyPress(KeyEvent event)
  {
    int code = event.getKeyCode();
    boolean ctrlHeld = event.isControlDown();
    boolean shiftHeld = event.isShiftDown();
    if (!isInteractive() && shiftHeld)
    {
      return false;
    }
    if (!isInteractive() && ctrlHeld)
    {
      return false;
    }
    if (code == KeyEvent.VK_ESCAPE)
    {
      return cancel();
    }

    if (isNavigationKey(code, ctrlHeld))
    {
      switch (code)
      {
      case KeyEvent.VK_BACK_SPACE:
        return deleteSelection(true);
      case KeyEvent.VK_ENTER:
        return handleEnter(event);
      case KeyEvent.VK_PAGE_UP:
        return pageMove(shiftHeld, true);
      case KeyEvent.VK_PAGE_DOWN:
        return pageMove(shiftHeld, false);
      case KeyEvent.VK_END:
        return moveToEnd(shiftHeld, ctrlHeld);
      case KeyEvent.VK_HOME:
        return moveToStart(shiftHeld, ctrlHeld);
      case KeyEvent.VK_LEFT:
        return moveLeftRight(shiftHeld, ctrlHeld, true);
      case KeyEvent.VK_UP:
        return moveUpDown(shiftHeld, ctrlHeld, true);
      case KeyEvent.VK_RIGHT:
        return moveLeftRight(shiftHeld, ctrlHeld, false);
      case KeyEvent.VK_DOWN:
        return moveUpDown(shiftHeld, ctrlHeld, false);

      // ACCELERATORS
      case KeyEvent.VK_A:
        synchronized (getLock())
        {
          boolean change = selectAll();
          if (change)
          {
            updateState(false, true);
          }
          return change;
        }
      case KeyEvent.VK_C:
      case KeyEvent.VK_X:
        // X cuts and C copies; further down, Z undoes and Y redoes.
        return copyText(code != KeyEvent.VK_C);
      case KeyEvent.VK_V:
        return pasteText();
      case KeyEvent.VK_Y:
      case KeyEvent.VK_Z:
        return undoRedo(code != KeyEvent.VK_Y);
      case KeyEvent.VK_DELETE:
        return deleteSelection(false);
      case 155: // INSERT
        return toggleInsertMode(event);
      default:
        break;
      }
    }
    return false;
  }

  /**
   * A field counts as selectable while editing or editable, or when the host is a selectable
   * field.
   */
  public boolean isSelectable()
  {
    return (isEditing() || isEditable() || host.isSelectableField());
  }

  /**
   * Handle edit focus.
   */
  public boolean gainFocus()
  {
    // focused is set before selectDefault so the default selection is reported for a focused
    // field; the InlineEditor, when present, then requests focus.
    focused = true;
    if (isSelectable())
    {
      this.caretGoal = 0;
      selectDefault();
    }
    if (editor != null)
    {
      editor.requestFocus();
    }
    return true;
  }

  /**
   * Acts only without a selection. A field that is not editable uses mode 1, the caret at the
   * start, unless the mode is 2.
   */
  protected void selectDefault()
  {
    if (selectionStart == null)
    {
      int mode = defaultSelection;
      if (!isEditable() && mode != 2)
      {
        mode = 1;
      }
      setSelectionMode(mode);
      selectionRect = null;
      selectionChanged = true;
      updateState(false, true);
    }
  }

  /**
   * Select by mode: 1=left, 2=right, 3=all, 4=stored selection.
   */
  private void setSelectionMode(int mode)
  {
    // Mode 1 puts the caret at 0, 2 at the end, 3 selects everything, 4 restores the cached
    // applied selection; other modes give -1, which resolves to index 0. An end of 999999999 takes
    // the last line's last position.
    int sel_start = -1;
    int sel_end = -1;
    switch (mode)
    {
    case 1:
      sel_start = 0;
      sel_end = 0;
      break;
    case 2:
      sel_start = 999999999;
      sel_end = 999999999;
      break;
    case 3:
      sel_start = 0;
      sel_end = 999999999;
      break;
    case 4:
      sel_start = getDefaultStart();
      sel_end = getDefaultEnd(sel_start);
      break;
    default:
      break;
    }
    selectionStart = getPosition(sel_start);
    if (sel_start != sel_end)
    {
      if (sel_end != -1 && sel_end != 999999999)
      {
        selectionEnd = getPosition(sel_end);
      }
      else
      {
        Line m = lineTail.getPrevious();
        if (m != null && m != lineHead)
        {
          selectionEnd = m.getLastPosition();
        }
      }
    }
    else
    {
      selectionEnd = selectionStart;
    }
  }

  /**
   * Prefers the cached view start, then the cached raw start converted with toViewIndex, then 0.
   */
  private int getDefaultStart()
  {
    int sel_start = parseIntAt(1, -1);
    if (sel_start == -1)
    {
      int offset = parseIntAt(5, -1);
      if (offset != -1)
      {
        sel_start = toViewIndex(offset);
      }
      else
      {
        sel_start = 0;
      }
    }
    return sel_start;
  }

  /**
   * Falls back like getDefaultStart, but with neither value a wrapping field collapses onto the
   * start and a single-line field selects to the end.
   */
  private int getDefaultEnd(int sel_start)
  {
    int sel_end = parseIntAt(2, -1);
    if (sel_end == -1)
    {
      int offset = parseIntAt(6, -1);
      if (offset != -1)
      {
        sel_end = toViewIndex(offset);
      }
      else
      {
        sel_end = wordWrap ? sel_start : 999999999;
      }
    }
    return sel_end;
  }

  /**
   * Control has lost focus.
   * 
   * @param force
   *          keep the selection for commit mode 3
   * @return T/F focused
   */
  public boolean loseFocus(boolean force)
  {
    // Commits composed text and reports the text if it was edited, otherwise the selection, then
    // clears the selection for a plain caret, for commit mode 2, or for mode 3 unless force is
    // set; a call while already unfocused returns false.
    if (!focused)
    {
      return false;
    }
    focused = false;

    commitPendingChange();
    commitOrRestore();

    if (selectionStart == selectionEnd || commitMode == 2
        || (commitMode == 3 && !force))
    {
      clearSelection();
    }
    selectionRect = null;
    setCaretVisible(false);

    return true;
  }

  public boolean leaveEditing()
  {
    return loseFocus(false);
  }

  /**
   * Commit on blur/focus stop.
   */
  protected void commitPendingChange()
  {
    // Reinserts composed text as ordinary text within the length limit and records undo type 7;
    // the host is told the editor closed whether or not anything was committed.
    boolean apply = false;

    if (pendingStart != null && pendingStart != pendingEnd)
    {
      int reason = 7;
      String text = selectedTextBetween(pendingStart, pendingEnd, false);
      deleteRange(pendingStart, pendingEnd);
      int caret = indexOf2(pendingStart);
      int position = insertAtCursor(pendingStart, text);
      if (position != -1)
      {
        pendingStart = getPosition(position);
        pendingEnd = pendingStart;
        if (pendingEnd != null)
        {
          selectionStart = pendingEnd;
          selectionEnd = pendingEnd;
          selectionRect = null;
          selectionChanged = true;
          selectionCount++;
          apply = true;

          pendingStart = null;
          pendingEnd = null;

          UndoEntry entry = new UndoEntry(this, reason);
          entry.setBeforeRange(caret, caret);
          entry.setAfterRange(caret, position);
          entry.setInsertedText(text);
          recordEdit(entry);
        }
      }
    }

    if (apply)
    {
      host.hidePopup();
      refreshAll();
      commitAndNotify(false);
      resetSelection();
    }
    notifyCommitted();
  }

  /**
   * Notify the editor listener that the edit window has been removed.
   */
  protected void notifyCommitted()
  {
    // Tells the context's command handler only when PlatformInfo.isJvm12Plus() is true and a
    // handler exists.
    if (PlatformInfo.isJvm12Plus())
    {
      CommandHandler h = host.getContext().getCommandHandler();
      if (null != h)
      {
        h.editorClosed(host);
      }
    }
  }

  /**
   * Used on the enter event of a single line field.
   */
  private void resetOnEscape()
  {
    // Selects all text, reports it and fires event 0.
    synchronized (getLock())
    {
      selectAll();
    }
    refreshAll();
    host.fireEvent(0);
  }

  /**
   * Report the text if it was edited, otherwise only the selection.
   */
  private void commitOrRestore()
  {
    // After an unreported edit the text is reported, event 1 and fireTextChanged fired, and the
    // count marked as saved; otherwise only the selection is reported.
    if (savedEditCount < editCount)
    {
      updateState(true, false);
      host.fireEvent(1);
      host.fireTextChanged();
      savedEditCount = editCount;
    }
    else
    {
      updateState(false, false);
    }
  }

  /**
   * Update the state and notify the listeners of the change.
   * 
   * @param sync
   *          notify even without a registered listener
   */
  private void commitAndNotify(boolean sync)
  {
    // Without sync the stored text is put back after reporting and editCount bumped, so the next
    // focus loss still finds an unsaved edit and reports the text again.
    if (sync || host.hasListener(2))
    {
      String text = this.text;
      updateState(true, false);
      host.fireEvent(2);
      if (!sync)
      {
        this.text = text;
        editCount++;
      }
    }
  }

  /**
   * Event 3 is fired even without a listener, but the state is recomputed only when one exists;
   * the move counter is reset either way.
   */
  private void clearPending()
  {
    if (host.hasListener(3))
    {
      updateState(false, false);
    }
    host.fireEvent(3);
    selectionCount = 0;
  }

  /**
   * Dispatch the command of a segment.
   */
  void reportEdit(String command)
  {
    // Segment commands reach the host only outside edit mode; while editing they are printed to
    // standard output instead.
    if (isEditing())
    {
      System.out.println("editing disables dispatch=" + command);
    }
    else
    {
      host.dispatchCommand(command);
    }
  }

  protected void showTooltip(String tip, int x, int y)
  {
    // The comparison is by reference, so an equal but distinct string shows the tooltip again.
    if (hoverCommand != tip)
    {
      hoverCommand = tip;
      host.getTooltipManager().setActiveTooltip(null);
      host.getTooltipManager().showTooltip(new Point(x, y), host, tip);
    }
  }

  protected void hideTooltip()
  {
    if (hoverCommand != null)
    {
      hoverCommand = null;
      host.getTooltipManager().setActiveTooltip(null);
    }
  }

  private void resetSelection()
  {
    scrollTo(getPosition(0));
    scrollToCaret();
  }

  /**
   * Drops any pending style first, so moving the caret abandons a format chosen for the next
   * insertion.
   */
  private void scrollToCaret()
  {
    if (pendingEdit != null)
    {
      pendingEdit.release();
      pendingEdit = null;
    }
    scrollTo(selectionEnd);
  }

  /**
   * Wrapping fields ask the host to scroll the caret's line into view. Single-line fields set
   * hScroll to 0 when the line fits, otherwise push it so the caret is inside, adding 30 pixels
   * when more than five characters lie beyond the caret, or subtracting 30 past index 5 when
   * scrolling back.
   */
  private void scrollTo(TextPosition position)
  {
    if (position != null)
    {
      if (wordWrap)
      {
        Rectangle rect = caretRect(position.getModel(), position.getTag(),
            position);
        int top = rect.y;
        int bottom = rect.y + rect.height;
        host.scrollToVisible(top, bottom);
      }
      else
      {
        Rectangle bounds = host.getBounds();
        if (bounds.height != 0 && bounds.width != 0)
        {
          Insets insets = host.getInsets();
          int dimension = bounds.width - insets.right;
          Line model = position.getModel();
          int n = indexOf2(position);
          Rectangle rect = caretRect(model, position.getTag(), position);
          int epic = rect.x + rect.width;
          if (model.getLineWidth() <= dimension)
          {
            hScroll = 0;
          }
          else if (epic > dimension)
          {
            hScroll += epic - dimension;
            if ((n + 5) < indexOf2(model.getLastPosition()))
            {
              hScroll += 30;
            }
          }
          else if (rect.x < insets.left)
          {
            hScroll -= insets.left - rect.x;
            if (n > 5)
            {
              hScroll -= 30;
            }
          }
        }
      }
    }
  }

  public void refreshLayout()
  {
    this.rebuildSegments();
    int width = host.getWrapWidth();
    if (width == -1)
    {
      // getWrapWidth returning -1 means no wrapping, laid out at 2222 pixels.
      width = 2222; // no wrap
    }
    this.layoutLines(width);
  }

  /**
   * Rebuild the segments from the text, encoded against the active pattern.
   */
  public void rebuildSegments()
  {
    // Clears all segments and builds them from the stored text with the default style; masked
    // building is tried first while the tri-state is on, and when it fails pendingReset is cleared
    // so masking stays off until resetTriState. Lines are not relaid here.
    synchronized (getLock())
    {
      clearSegments();
      TextSaver builder = new TextSaver(this);
      if (builder != null)
      {
        boolean done = false;
        TextStyle style = createStyle();
        if (isTriStateOn())
        {
          done = builder.buildMasked(this.text, style, this.head);
        }
        if (!done)
        {
          this.pendingReset = false;
          builder.build(this.text, style, this.head, wordWrap);
        }
      }
    }
  }

  public void repaintView()
  {
    if (host != null)
    {
      host.repaint();
    }
  }

  /**
   * Lays out with the host's width minus the left and right insets.
   */
  public void updateWidth()
  {
    Insets insets = host.getInsets();
    layoutLines(host.getBounds().width - (insets.left + insets.right));
  }

  /**
   * For a width other than the last layout width, lays the segments out on a throwaway line list
   * so the live lines stay untouched; otherwise measures the live lines. The size is the widest
   * line by the sum of line heights, wrapped heights for multi-line hosts; a negative width lays
   * out unwrapped.
   */
  public Dimension getPreferredSize(int width)
  {
    if (width != cachedWidth)
    {
      synchronized (getLock())
      {
        Line first = new Line();
        Line seed = new Line();
        first.link(seed);

        boolean oTri = isMaskDefault();
        if (width < 0)
        {
          width = 2222; // no wrap
        }
        for (Segment seg = head.getNext(); seg != tail; seg = seg.getNext())
        {
          seed = seg.layout(width, seed, oTri, autoSize);
        }
        boolean crlf = isMultiLine();
        int y = 0;
        int x0 = 0;
        for (Line m = first.getNext(); m != null; m = m.getNext())
        {
          if (m.getLineWidth() > x0)
          {
            x0 = m.getLineWidth();
          }
          if (crlf)
          {
            y += m.getWrappedHeight();
          }
          else
          {
            y += m.getHeight();
          }
        }
        return new Dimension(x0, y);
      }
    }
    return getSizeForWidth(width);
  }

  /**
   * Layout the lines for painting from the rebuilt segments.
   */
  public void layoutLines(int w)
  {
    // Saves the selection and composition ends as view indexes, discards and rebuilds the lines
    // from the segments at the width minus the host's reserved width, then resolves the saved
    // indexes into positions on the new lines. An empty trailing line is removed, and cachedWidth
    // records the width used.
    synchronized (getLock())
    {
      int width = w - host.getReservedWidth();
      int raw00 = -1;
      int raw10 = -1;
      int raw01 = -1;
      int raw11 = -1;

      if (selectionStart != null)
      {
        raw00 = indexOf2(selectionStart);
      }
      if (selectionEnd != null)
      {
        raw10 = indexOf2(selectionEnd);
      }
      if (pendingStart != null)
      {
        raw01 = indexOf2(pendingStart);
      }
      if (pendingEnd != null)
      {
        raw11 = indexOf2(pendingEnd);
      }
      clearLines();

      Line m = new Line();
      lineHead.link(m);

      boolean oTri = isMaskDefault();
      for (Segment line = head.getNext(); line != tail; line = line.getNext())
      {
        m = line.layout(width, m, oTri, autoSize);
      }
      if (m.getCharCount() == 0)
      {
        // drop the empty trailing line
        Line alpha = m.getPrevious();
        Line omega = m.getNext();
        alpha.setNext(omega);
        omega.setPrevious(alpha);
        m.release();
      }
      layoutVertical();
      // selectStart resets selectionEnd too, so the end is applied again only when it differed
      // from the start.
      if (raw00 > -1)
      {
        selectStart(raw00);
      }
      if (raw10 > -1 && raw10 != raw00)
      {
        selectEnd(raw10);
      }
      if (raw01 > -1)
      {
        pendingStart = getPosition(raw01);
      }
      if (raw11 > -1)
      {
        pendingEnd = getPosition(raw11);
      }
      cachedWidth = width;
    }
  }

  /**
   * Adjust the top offset for alignment.
   */
  protected void layoutVertical()
  {
    // Sets each line's available width and totals the heights; center alignment with 100 pixels
    // available and 60 of text gives 50 - 30 = 20, bottom gives 40. The offset goes negative when
    // the text is taller.
    vScroll = 0;
    if (host.hasVerticalAlignment())
    {
      Rectangle bounds = host.getBounds();
      int d1 = bounds.width;
      if (d1 > 0)
      {
        int height = 0;
        Insets inset = host.getInsets();
        int width = d1 - (inset.left + inset.right);
        for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
        {
          m.setAvailableWidth(width);
          height += m.getHeight();
        }
        int pad = bounds.height - inset.top - inset.bottom;
        switch (align)
        {
        case 1:// center
          vScroll = (int) ((pad / 2) - (height / 2.0));
          return;
        case 2:// bottom
          vScroll = pad - height;
          return;
        default:
          vScroll = 0;
          return;
        }
      }
    }
  }

  /**
   * Release the segments.
   */
  public void clearSegments()
  {
    // Cuts the list after the last real segment so the walk stops there, releases each segment,
    // then links the sentinels to each other.
    tail.getPrevious().setNext(null);
    Segment m = head.getNext();
    while (m != null && m != tail)
    {
      Segment m2 = m.getNext();
      m.release();
      m = m2;
    }
    head.setNext(tail);
    tail.setPrevious(head);
  }

  /**
   * Release the lines.
   */
  public void clearLines()
  {
    // Same as clearSegments for the line list.
    lineTail.getPrevious().setNext(null);
    Line m = lineHead.getNext();
    while (m != null && m != lineTail)
    {
      Line m2 = m.getNext();
      m.release();
      m = m2;
    }
    lineHead.setNext(lineTail);
    lineTail.setPrevious(lineHead);
  }

  public int getVerticalOffset()
  {
    return vScroll;
  }

  public int getFirstLineHeight()
  {
    int height = 0;
    Line line = lineHead.getNext();
    if (line != null)
    {
      height = line.getTextHeight();
    }
    return height;
  }

  /**
   * Pointer y minus this gives y in line coordinates, both in placeCaret and the mouse handlers.
   */
  int getTopInset()
  {
    return host.getInsets().top + vScroll;
  }

  /**
   * Added to pointer x to get x in line coordinates; getRightOffset is its negative and goes into
   * caret rectangles.
   */
  int getLeftOffset()
  {
    Insets insets = host.getInsets();
    return hScroll - insets.left;
  }

  int getRightOffset()
  {
    return host.getInsets().left - hScroll;
  }

  /**
   * Calculate the bounds of the laid out text.
   */
  public Dimension getSizeForWidth(int width)
  {
    // Measures the live lines: width is the widest line, height the sum of line heights, wrapped
    // heights for multi-line hosts.
    int x0 = 0;
    int y = 0;
    synchronized (getLock())
    {
      boolean crlf = isMultiLine();
      for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
      {
        if (m.getLineWidth() > x0)
        {
          x0 = m.getLineWidth();
        }
        if (crlf)
        {
          y += m.getWrappedHeight();
        }
        else
        {
          y += m.getHeight();
        }
      }
    }
    return new Dimension(x0, y);
  }

  /**
   * True only for ActionMenuItem hosts that are not ActionMenuLabel.
   */
  private boolean isMultiLine()
  {
    boolean multiline = false;
    if (host instanceof ActionMenuItem && !(host instanceof ActionMenuLabel))
    {
      multiline = true;
    }
    return multiline;
  }

  /**
   * Create a local style for use in estimating sizes.
   */
  protected TextStyle createStyle()
  {
    // The default style from the host's font and colors plus style, locked and label; used for new
    // segments and for font metrics.
    return new TextStyle(host.getStyleFont(), host.getStyleForeground(),
        host.getStyleBackground(), null, null, style, locked, label, null,
        null);
  }

  public FontMetrics getFontMetrics()
  {
    return createStyle().getFontMetrics();
  }

  /**
   * Skips painting when both infoBar and barHeight are 0. After a selection change the selection
   * painter runs, otherwise plain lines; composed text is marked on top.
   */
  public void paint(Graphics g, int x, int y, int infoBar, int barHeight)
  {
    if (infoBar == 0 && barHeight == 0)
    {
      return;
    }
    if (gutter != infoBar)
    {
      gutter = infoBar;
    }
    int left = x - hScroll;
    int top = y + vScroll;

    if (selectionChanged)
    {
      paintSelection(g, left, top, infoBar);
    }
    else
    {
      paintLines(g, left, top, infoBar);
    }
    if (pendingStart != null)
    {
      paintPending(g, x, y, infoBar);
    }
  }

  protected int maxLineWidth()
  {
    int maxWidth = 0;
    for (Line line = lineHead.getNext(); line != lineTail; line = line
        .getNext())
    {
      if (line.textWidth > maxWidth)
      {
        maxWidth = line.textWidth;
      }
    }
    return maxWidth;
  }

  /**
   * Lines with alignMode 0 are shifted against the widest line: center by half the difference,
   * rounded, right by all of it; a 41-pixel line centered in 100 gets (int)(50 - 20 + 0.5) = 30.
   * Painting stops after the first line below the host's height.
   */
  protected void paintLines(Graphics g, int x, int y, int infoBar)
  {
    Dimension size = this.host.getSize();
    size.width = infoBar;
    int maxWidth = maxLineWidth();
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      int width = size.width;
      y += m.getHeight();
      int xOffset = 0;
      if (m.alignMode == 0)
      {
        int raw = m.textWidth;
        if (maxWidth != raw)
        {
          int ex = m.getAlignment();
          if (ex == 1)
          {
            double d = raw / 2;
            xOffset = (int) (maxWidth / 2 - d + 0.5);
          }
          else if (ex == 2)
          {
            xOffset = maxWidth - raw;
          }
        }
      }
      m.paint(g, this, width, x + xOffset, y, false);
      if (y > size.height)
      {
        break;
      }
    }
  }

  /**
   * Selectable hosts show the selection only while editing; other hosts always do.
   */
  protected boolean canPaintSelection()
  {
    boolean selectable = host.isSelectableField();
    return !selectable || (selectable && isEditing());
  }

  /**
   * Paint the lines with the selection and the caret.
   */
  protected void paintSelection(Graphics g, int x, int y, int infoBar)
  {
    // Walks the lines with a small state machine: 0 before the selection, 2 paints the first
    // selected line from its position, 1 whole middle lines, 3 the last line up to its position, 4
    // a selection on one line, 5 after it. When the end lies above the start the two are swapped
    // so painting still runs top to bottom.
    Dimension size = host.getSize();
    size.width = infoBar;

    Line line0 = selectionStart.getModel();
    Line line1 = selectionEnd.getModel();

    Line last = null;
    TextPosition position = selectionStart;
    TextPosition exit = selectionEnd;
    int state = 0;
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      int width = size.width;
      y += m.getHeight();
      // The caret rectangle is computed once, on the end's line, while focused and allowed to show
      // the selection, and the caret blinker is switched on then.
      if (focused && line1 == m && selectionRect == null
          && canPaintSelection())
      {
        selectionRect = selectionRect(line1, y, selectionStart, selectionEnd);
        setCaretVisible(true);
      }

      switch (state)
      {
      case 0:
        if (line0 != line1)
        {
          if (line0 == m)
          {
            last = line1;
            state = 2;
            break;
          }
          if (line1 == m)
          {
            last = line0;
            position = selectionEnd;
            exit = selectionStart;
            state = 2;
          }
          break;
        }
        if (line0 == m)
        {
          state = 4;
        }
        break;
      case 1:
        if (m == last)
        {
          state = 3;
        }
        break;
      default:
        break;
      }
      switch (state)
      {
      case 0:
      case 5:
        m.paint(g, this, width, x, y, false);
        break;
      case 1:
        m.paint(g, this, width, x, y, true);
        break;
      case 2:
        m.paintPartial(g, this, width, x, y, false, position);
        state = 1;
        break;
      case 3:
        m.paintPartial(g, this, width, x, y, true, exit);
        state = 5;
        break;
      case 4:
        m.paintRange(g, this, width, x, y, position, exit);
        state = 5;
        break;
      default:
        break;
      }
      if (y > size.height)
      {
        break;
      }
    }

    // A caret, or a highlighted range in overwrite mode with replace or insert highlighting, is
    // filled in XOR mode against the host background, and paint mode is restored afterwards.
    if (blinkOn && selectionRect != null && canPaintSelection())
    {
      boolean xor = false;
      if (selectionStart == selectionEnd)
      {
        xor = true;
        g.setXORMode(host.getBackground());
      }
      else if (entryMode == 2 && (highlightMode == 2 || highlightMode == 3))
      {
        int x0 = indexOf2(selectionEnd);
        int y0 = indexOf2(selectionStart);
        TextPosition min = selectionEnd;
        if (x0 < y0)
        {
          min = selectionStart;
        }
        applyBackground(g, min.getLine().getStyle().getBackground(), false);
        xor = true;
        g.setXORMode(host.getBackground());
      }
      g.fillRect(selectionRect.x, selectionRect.y, selectionRect.width,
          selectionRect.height);
      if (xor)
      {
        g.setPaintMode();
      }
    }
  }

  /**
   * In overwrite mode with replace or insert highlighting, a range draws its marker at its higher
   * end.
   */
  protected Rectangle selectionRect(Line model, int y,
      TextPosition selectionStart, TextPosition selectionEnd)
  {
    TextPosition pp = selectionEnd;
    if (entryMode == 2)
    {
      switch (highlightMode)
      {
      case 2: // replace
      case 3: // insert
        if (selectionStart != selectionEnd)
        {
          int a = indexOf2(selectionEnd);
          if (indexOf2(selectionStart) > a)
          {
            pp = selectionStart;
          }
        }
        break;
      default:
        break;
      }
    }
    return caretRect(model, y, pp);
  }

  /**
   * Chooses the replace, insert or normal caret shape from entryMode and highlightMode; y is
   * passed through as the line's y.
   */
  protected Rectangle caretRect(Line model, int y, TextPosition termin)
  {
    Rectangle rect;
    if (entryMode == 2)
    {
      switch (highlightMode)
      {
      case 2: // replace
        rect = model.getReplaceRect(getRightOffset(), y, termin);
        break;
      case 3: // insert
        rect = model.getInsertRect(getRightOffset(), y, termin);
        break;
      default:
        rect = model.getCaretRect(getRightOffset(), y, termin);
        break;
      }
    }
    else
    {
      rect = model.getCaretRect(getRightOffset(), y, termin);
    }
    return rect;
  }

  /**
   * Marks the composed range: across lines from the start index on the first line, every middle
   * line, and up to the end index on the last; on one line only between the two indexes.
   */
  protected void paintPending(Graphics g, int x, int y, int infoBar)
  {
    host.getSize().width = infoBar;

    int px = pendingStart.getLength() + x - hScroll;
    int py = pendingStart.getTag() + y + vScroll;
    int oStart = pendingStart.getLineIndex();
    int i0 = pendingStart.getCharIndex();
    int oEnd = pendingEnd.getLineIndex();
    int i1 = pendingEnd.getCharIndex();
    Line line0 = pendingStart.getModel();
    Line line1 = pendingEnd.getModel();
    if (line0 != line1)
    {
      line0.paintPendingStart(g, py, oStart, i0);
      for (Line m = line0.getNext(); m != line1; m = m.getNext())
      {
        py += m.getHeight();
        m.paintPendingLine(g, py);
      }
      line1.paintPendingEnd(g, py + line1.getHeight(), oEnd, i1);
      return;
    }
    line0.paintPendingRange(g, px, py, oStart, i0, oEnd, i1);
  }

  public void setCaretVisible(boolean visible)
  {
    CaretBlinker.getInstance(this).setVisible(visible);
  }

  /**
   * The caret turns on only while editing; only its rectangle plus 5 pixels below is repainted.
   */
  public void blink()
  {
    if (blinkOn)
    {
      blinkOn = false;
    }
    else
    {
      blinkOn = isEditing();
    }
    if (selectionRect != null)
    {
      host.repaint(selectionRect.x, selectionRect.y, selectionRect.width,
          selectionRect.height + 5);
    }
  }

  /**
   * Convert the raw offset to a view offset (chars) and correct at boundaries.
   * 
   * @param raw
   *          supplied character offset
   * @return view offset
   */
  protected int toViewIndex(int raw)
  {
    // Walks lines adding raw lengths until the offset falls within one, which converts it; beyond
    // the end the last line's end index is used. Negative input counts as 0, and with no lines -1
    // is returned.
    int offset = -1;
    int index0 = 0;
    Line last = null;
    if (raw < 0)
    {
      raw = 0;
    }
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      last = m;
      int index1 = index0 + m.getRawLength();
      if (raw <= index1)
      {
        offset = last.toViewIndex(raw, index0);
        break;
      }
      index0 = index1;
    }
    if (offset == -1 && last != null)
    {
      if (raw >= 0)
      {
        offset = last.getEndIndex();
      }
      else
      {
        offset = last.getStartIndex();
      }
    }
    return offset;
  }

  public Rectangle getCharBounds(int offset)
  {
    Rectangle r = null;
    TextPosition position = getPosition(offset);
    if (position != null)
    {
      r = position.getModel().getCharRect(getRightOffset(), position.getTag(),
          position);
    }
    return r;
  }

  /**
   * Return the styles at the specified character index.
   */
  public StyleInfo getStyleAt(int index)
  {
    // Fills StyleInfo from the segment's font, decoration and colors, using the selection colors
    // when the index lies in the selection; bold and emphasis both come from the font's bold flag.
    StyleInfo info = new StyleInfo();
    TextStyle attributes = null;

    boolean selected = isInSelection(index);

    TextPosition position = getPosition(index);
    if (position != null)
    {
      attributes = position.getLine().getStyle();
    }
    if (attributes != null)
    {
      Font f = attributes.getFont();
      if (f != null)
      {
        info.setFamily(f.getFamily());
        info.setFontName(f.getName());
        info.setSize(f.getSize());
        info.setBold(f.isBold());
        info.setEmphasis(f.isBold());
      }
      info.setDecoration(attributes.getDecoration());
      Color fg = resolveForeground(selected, attributes.getBackground(),
          attributes.getForeground());
      if (fg != null)
      {
        info.setForeground(fg);
      }
      Color bg = resolveBackground(selected, attributes.getBackground());
      if (bg != null)
      {
        info.setBackground(bg);
      }
    }
    return info;
  }

  /**
   * Selected text takes the foreground override or the host foreground; otherwise the style's own
   * color is kept when present.
   */
  protected Color resolveForeground(boolean selected, Color defaultFG,
      Color style)
  {
    Color temp = style;
    if (selected)
    {
      if (foreground != null)
      {
        temp = foreground;
      }
      else
      {
        temp = host.getForeground();
      }
    }
    else if (temp == null)
    {
      temp = host.getBackground();
    }
    return temp;
  }

  /**
   * Selected text takes the background override or the host background; the result passes through
   * host.adjustColor.
   */
  protected Color resolveBackground(boolean selected, Color c)
  {
    if (selected)
    {
      if (background != null)
      {
        c = background;
      }
      else
      {
        c = host.getBackground();
      }
    }
    return host.adjustColor(c);
  }

  /**
   * Half-open range from the lower to the higher end, so the character at the higher index is
   * outside and a caret selects nothing.
   */
  protected boolean isInSelection(int offset)
  {
    boolean in = false;
    if (selectionStart != null && selectionEnd != null)
    {
      int x0 = indexOf2(selectionStart);
      int x1 = indexOf2(selectionEnd);
      if (x1 < x0)
      {
        if (offset >= x1 && offset < x0)
        {
          in = true;
        }
      }
      else if (offset >= x0 && offset < x1)
      {
        in = true;
      }
    }
    return in;
  }

  /**
   * Get the index for the specified point.
   * 
   * @param x
   *          x position
   * @param y
   *          y position
   * @return The index of the character at the given point, or 0
   */
  public int getIndexAt(int x, int y)
  {
    // Returns 0 when no position is found.
    TextPosition position = getPositionAt(x, y);
    int offset = 0;
    if (position != null)
    {
      offset = indexOf2(position);
    }
    return offset;
  }

  protected TextPosition getPosition(int viewPosition)
  {
    return getPositionWithin(viewPosition, true);
  }

  /**
   * Counts one extra index per line break, matching indexOf2, and passes sense to
   * Line.getPosition. Lines of view length 3 and 4 put index 5 in the second line with index0 4.
   * Past the end the last line's end position is returned; null only without lines.
   */
  protected TextPosition getPositionWithin(int raw, boolean sense)
  {
    TextPosition position = null;
    int index0 = 0;
    int y = 0;
    Line last = null;
    if (raw < 0)
    {
      raw = 0;
    }
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      last = m;
      y += m.getHeight();
      int index1 = index0 + m.getViewLength();
      if (raw <= index1)
      {
        position = last.getPosition(raw, index0, y, sense);
        break;
      }
      index0 = index1 + 1; // the line break
    }
    if (position == null && last != null)
    {
      if (raw >= 0)
      {
        position = last.getEndPosition(y);
      }
      else
      {
        position = last.getStartPosition(y);
      }
    }
    return position;
  }

  /**
   * Transform y to a line and then resolve x.
   */
  protected TextPosition getPositionAt(int x, int y)
  {
    // Picks the first line whose bottom lies below y and resolves x there; below the last line the
    // end position is used. Exceptions are caught and the coordinates printed, returning what was
    // found so far.
    TextPosition position = null;
    try
    {
      int y0 = 0;
      Line last = null;
      for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
      {
        y0 += m.getHeight();
        last = m;
        if (y < y0)
        {
          position = last.getPositionAt(x, y0);
          break;
        }
      }
      if (position == null && last != null)
      {
        position = last.getEndPosition(y0);
      }
      return position;
    }
    catch (Exception e)
    {
      System.out.println("x) " + x + "y) " + y);
    }
    return position;
  }

  /**
   * A range is removed as it is. For a caret, backspace extends one character left and delete one
   * right, over one more when the pattern slot there is ','; slots count from the pattern's end,
   * so pattern 0,000 with text "1,234" and caret 2 finds ',' at slot 1 on backspace and removes
   * "1,".
   */
  protected boolean deleteBackward(boolean back)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    int before = selectionStart.getCaretX();
    int start = offsetOf(selectionStart, before);
    int after = selectionEnd.getCaretX();
    int end = offsetOf(selectionEnd, after);
    // Backspace at the very start does nothing.
    if (start == 0 && end == 0 && back)
    {
      return false;
    }

    int type = 3;
    int min_x2 = start;
    boolean notify = false;
    if (start != end)
    {
      if (start > end)
      {
        min_x2 = end;
      }
    }
    else
    {
      if (back)
      {
        --end;
        if (pattern != null)
        {
          int length = text.length();
          int position = pattern.length - (length - end);
          if (pattern[position] == ',')
          {
            --end;
          }
        }
        min_x2 = end;
        type = 4;
      }
      else
      {
        if (pattern != null)
        {
          int length = text.length();
          int position = pattern.length - (length - end);
          if (position < pattern.length && pattern[position] == ',')
          {
            ++end;
          }
        }
        ++end;
        type = 5;
      }
      notify = true;
    }

    int min = toViewIndex(start);
    int max = toViewIndex(end);
    if (notify)
    {
      // Only the single-character case moves the end; a range keeps both ends.
      selectionEnd = getPosition(max);
    }
    int resetAccelerator = 0;
    String removed = getRangeText(selectionStart, selectionEnd);
    if (removed != null && removed.length() != 0)
    {
      TextPosition position = deleteRange(selectionStart, selectionEnd);
      // Masked fields refill the removed span: slash masks with placeholders, inserted at the
      // start with the caret moved one right when the pattern is all '0', and decimal masks with
      // formatDisplay in adding mode. Either makes the undo type 7 with the same before and after
      // range.
      if (hasSlashMask())
      {
        if (max < min)
        {
          int i = max;
          max = min;
          min = i;
        }
        String data = placeholderText(min, max);
        if (data != null && data.length() > 0)
        {
          type = 7;
          if (pattern != null && allCharsEqual(pattern, '0'))
          {
            resetAccelerator = 1;
            insertAtCursor(getPosition(0), data);
          }
          else
          {
            insertAtCursor(position, data);
          }
        }
      }
      else if (hasDecimalMask())
      {
        if (max < min)
        {
          int i = max;
          max = min;
          min = i;
        }
        String data = formatDisplay(text, min, max, true, false, "");
        if (data != null && data.length() > 0)
        {
          type = 7;
          insertAtCursor(position, data);
        }
      }
      updateWidth();

      // The caret lands at the lower raw offset converted to a view index.
      int index = toViewIndex(min_x2);
      UndoEntry entry = new UndoEntry(this, type);
      entry.setBeforeRange(min, max);
      entry.setRemovedText(removed);
      if (type == 7)
      {
        entry.setAfterRange(min, max);
      }
      else
      {
        entry.setAfterRange(index, index);
      }
      recordEdit(entry);

      selectStart(index + resetAccelerator);
      scrollToCaret();
      return true;
    }
    return false;
  }

  /**
   * With Control the target is the first line, otherwise the end's own line; Shift extends the
   * selection instead of moving the caret.
   */
  protected boolean moveToStart(boolean dragging, boolean wholeText)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    Line m = null;
    if (wholeText)
    {
      Line m2 = lineHead.getNext();
      if (m2 != null && m2 != lineTail)
      {
        m = m2;
      }
    }
    else
    {
      m = selectionEnd.getModel();
    }
    boolean change = false;
    if (m != null)
    {
      change = moveCaretTo(dragging, m.getFirstPosition(), true);
    }
    return change;
  }

  /**
   * With Control the target is the last line, otherwise the end's own line; Shift extends the
   * selection.
   */
  protected boolean moveToEnd(boolean dragging, boolean wholeText)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    Line m = null;
    if (wholeText)
    {
      Line m2 = lineTail.getPrevious();
      if (m2 != null && m2 != lineHead)
      {
        m = m2;
      }
    }
    else
    {
      m = selectionEnd.getModel();
    }
    boolean change = false;
    if (m != null)
    {
      change = moveCaretTo(dragging, m.getLastPosition(), true);
    }
    return change;
  }

  /**
   * Moves by the host's page height above or below the end, keeping its x.
   */
  protected boolean pageMove(boolean dragging, boolean up)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    int x = selectionEnd.getLength();
    int y = selectionEnd.getTag();
    int height = host.getPageHeight();
    if (up)
    {
      y = y - height;
    }
    else
    {
      y = y + height;
    }
    return moveCaretTo(dragging, getPositionAt(x, y), true);
  }

  /**
   * Control jumps to a word boundary through adjustCaret; otherwise one view index, which
   * getPosition clamps to the text at both ends.
   */
  protected boolean moveLeftRight(boolean dragging, boolean wordwise,
      boolean left)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    caretGoal = 0;
    int index = indexOf2(selectionEnd);
    if (wordwise)
    {
      index = adjustCaret(selectionEnd, index, left);
    }
    else if (left)
    {
      --index;
    }
    else
    {
      ++index;
    }
    if (dragging)
    {
      selectEnd(index);
    }
    else
    {
      selectStart(index);
    }
    updateState(false, true);
    scrollToCaret();
    return true;
  }

  /**
   * Control moves to the start of the previous line, or of the current one when not already there,
   * or to the start of the next line. Otherwise the caret goes to the same x on the neighbouring
   * line, staying put at the edges; on a shorter line it takes the end and keeps the wanted x in
   * caretGoal.
   */
  protected boolean moveUpDown(boolean dragging, boolean wholeText, boolean up)
  {
    if (selectionEnd == null)
    {
      return false;
    }
    boolean reset = true;
    Line m = selectionEnd.getModel();
    TextPosition position = null;
    if (wholeText)
    {
      if (up)
      {
        if (m.isAtStart(selectionEnd))
        {
          m = m.getPrevious();
        }
      }
      else
      {
        m = m.getNext();
      }
      position = m.getFirstPosition();
    }
    else
    {
      if (up)
      {
        Line m2 = m.getPrevious();
        if (m2 != null && m2 != lineHead)
        {
          m = m2;
        }
      }
      else
      {
        Line m2 = m.getNext();
        if (m2 != null && m2 != lineTail)
        {
          m = m2;
        }
      }
      if (m != null)
      {
        int x = selectionEnd.getLength();
        if (caretGoal > x)
        {
          x = caretGoal;
        }
        int y = m.getBaseY();
        position = m.getPositionAt(x, y);
        if (position == null)
        {
          caretGoal = x;
          reset = false;
          position = m.getEndPosition(y);
        }
      }
    }
    return moveCaretTo(dragging, position, reset);
  }

  /**
   * Returns false for a null position; otherwise moves or extends, reports, and clears caretGoal
   * when reset is set.
   */
  protected boolean moveCaretTo(boolean dragging, TextPosition position,
      boolean reset)
  {
    boolean change = false;
    if (position != null)
    {
      int offset = indexOf2(position);
      if (dragging)
      {
        selectEnd(offset);
      }
      else
      {
        selectStart(offset);
      }
      updateState(false, true);
      if (reset)
      {
        caretGoal = 0;
      }
      scrollToCaret();
      change = true;
    }
    return change;
  }

  /**
   * Applies caseMode, turns CRLF into LF for wrapping fields or keeps only the first line
   * otherwise, filters through the pattern, and commits as type 1; empty results are not
   * committed.
   */
  protected boolean pasteText()
  {
    String text = host.getContext().getClipboard().getContents();

    switch (this.caseMode)
    {
    case 1:
      text = text.toUpperCase();
      break;
    case 2:
      text = text.toLowerCase();
      break;
    default:
      break;
    }

    if (wordWrap)
    {
      StringBuffer b = new StringBuffer();
      String token0 = "\r\n";
      for (int mark = text.indexOf(token0); mark != -1; mark = text
          .indexOf(token0))
      {
        b.append(text.substring(0, mark));
        b.append('\n');
        text = text.substring(mark + token0.length());
      }
      b.append(text);
      text = b.toString();
    }
    else
    { // strip to the first line
      int raw = text.indexOf('\n');
      if (-1 < raw)
      {
        if (raw > 0 && text.charAt(raw - 1) == '\r')
        {
          --raw;
        }
        text = text.substring(0, raw);
      }
    }
    if (pattern != null)
    {
      text = filterText(text);
      // A full-length slash-masked paste selects the whole text so it replaces it.
      if (hasSlashMask() && text.length() == pattern.length)
      {
        selectionStart = getPosition(0);
        selectionEnd = getPosition(pattern.length);
      }
    }
    boolean change = false;
    if (text.length() > 0)
    {
      change = commitEdit(text, false, 1);
    }
    return change;
  }

  /**
   * Copies the raw selected text; with removal it also deletes it and reports. Locked fields do
   * nothing, and an empty selection returns false without touching the clipboard.
   */
  protected boolean copyText(boolean removal)
  {
    boolean change = false;
    if (!locked)
    {
      String text = getSelectedTextWith(true);
      if (text.length() > 0)
      {
        host.getContext().getClipboard().setContents(text);
        if (removal)
        {
          change = deleteSelected();
          if (change)
          {
            refreshAll();
            commitAndNotify(false);
          }
        }
      }
    }
    return change;
  }

  /**
   * Undo/redo the last action.
   */
  protected boolean undoRedo(boolean undo)
  {
    // Returns false until an edit has created the history; a successful step fires event 2.
    boolean change = false;
    if (history != null)
    {
      if (undo)
      {
        change = history.undo();
      }
      else
      {
        change = history.redo();
      }
      if (change)
      {
        commitAndNotify(false);
      }
    }
    return change;
  }

  /**
   * Discards segment edits by rebuilding from the stored text and relaying; always reports the key
   * as used.
   */
  protected boolean cancel()
  {
    rebuildSegments();
    updateWidth();
    return true;
  }

  /**
   * Toggle insert mode.
   */
  protected boolean toggleInsertMode(KeyEvent e)
  {
    // Swaps entryMode between 1 and 2 and sends the new mode name to the host; the caret rectangle
    // is cleared so the new shape is drawn. Does nothing when toggling is not allowed.
    boolean change = false;
    if (modeToggleAllowed)
    {
      String[] values = new String[2];
      values[0] = EditorStrings.TEXT_ENTRY_MODE;
      if (entryMode == 1)
      {
        entryMode = 2;
        values[1] = LabelBridge.TEXT_ENTRY_MODE_NAMES[1];
      }
      else
      {
        entryMode = 1;
        values[1] = LabelBridge.TEXT_ENTRY_MODE_NAMES[0];
      }
      selectionRect = null;
      host.dispatchAttributes(values);
      change = true;
    }
    return change;
  }

  /**
   * Single-line fields select all and fire event 0; wrapping fields consume the key and type its
   * code, which for VK_ENTER is '\n', as a character.
   */
  protected boolean handleEnter(KeyEvent e)
  {
    boolean rc = true;
    if (!wordWrap)
    {
      resetOnEscape();
    }
    else
    {
      e.consume();
      rc = typeChar((char) e.getKeyCode());
    }
    return rc;
  }

  /**
   * Add the offset of the target position to the lengths of the preceding
   * lines.
   */
  protected int offsetOf(TextPosition mark, int x)
  {
    // Raw offset: sums the raw lengths of earlier lines with nothing for line breaks, then adds
    // the offset inside the line; indexOf2 instead adds one per break.
    int offset = 0;
    int index = mark.getLineIndex();
    Line boundry = mark.getModel();
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      if (m == boundry)
      {
        offset += m.getOffset(index, x);
        break;
      }
      offset += m.getRawLength();
    }
    return offset;
  }

  /**
   * Return the view index of the position.
   */
  protected int indexOf2(TextPosition mark)
  {
    // View index: sums the view lengths of earlier lines plus one per line break, then adds the
    // index within the line, so lines of length 3 and 4 with a position reported at 2 in the
    // second give 3 + 1 + 2 = 6.
    int offset = 0;
    Line cursor = mark.getModel();
    for (Line m = lineHead.getNext(); m != lineTail; m = m.getNext())
    {
      if (m == cursor)
      {
        offset += m.getIndex(mark.getLineIndex(), mark.getCharIndex());
        break;
      }
      offset += m.getViewLength() + 1;
    }
    return offset;
  }

  /**
   * At the start of a line moving left, or its end moving right, the search continues from the
   * neighbouring line's last or first position; the boundary itself comes from
   * Line.findWordBoundary.
   */
  private int adjustCaret(TextPosition current, int target, boolean left)
  {
    Line line = current.getModel();
    int s = current.getLineIndex();
    int c = current.getCharIndex();
    if (left)
    {
      if (line.isAtStart(current))
      {
        Line line2 = line.getPrevious();
        if (line2 != null && line2 != lineHead)
        {
          line = line2;
          TextPosition position = line.getLastPosition();
          if (position != null)
          {
            s = position.getLineIndex();
            c = position.getCharIndex();
          }
        }
      }
    }
    else if (line.isAtEnd(current))
    {
      Line line2 = line.getNext();
      if (line2 != null && line2 != lineTail)
      {
        line = line2;
        TextPosition position = line.getFirstPosition();
        if (position != null)
        {
          s = position.getLineIndex();
          c = position.getCharIndex();
        }
      }
    }
    if (line != null)
    {
      target = line.findWordBoundary(left, target, s, c);
    }
    return target;
  }

  /**
   * Removes the selection, leaves the caret at the lower end, reports and records undo type 0;
   * returns true even for an empty range.
   */
  private boolean deleteSelected()
  {
    int x = indexOf2(selectionStart);
    int y = indexOf2(selectionEnd);
    int index = x;
    if (x != y && x > y)
    {
      index = y;
    }
    UndoEntry entry = new UndoEntry(this, 0);
    entry.setBeforeRange(x, y);
    entry.setRemovedText(getRangeText(selectionStart, selectionEnd));
    deleteRange(selectionStart, selectionEnd);

    updateWidth();

    selectStart(index);
    updateState(false, true);
    entry.setAfterRange(index, index);
    recordEdit(entry);

    return true;
  }

  /**
   * Removes text between two positions in either order and returns the position at the lower
   * index. Across segments the first is cut at its caret x, the last trimmed before its caret x,
   * and whole segments between are unlinked and released, as are emptied end segments. When no
   * segment would remain, one is kept with a default style so later inserts have a segment.
   * Increments editCount.
   */
  protected TextPosition deleteRange(TextPosition startPos, TextPosition endPos)
  {
    int x = indexOf2(startPos);
    int y = indexOf2(endPos);
    TextPosition reverse0;
    if (x > y)
    {
      endPos = startPos;
      reverse0 = getPositionWithin(y, false);
      x = y;
    }
    else
    {
      reverse0 = getPositionWithin(x, false);
    }
    Segment m0 = reverse0.getModel().getSegment(reverse0.getLineIndex());
    int y0 = reverse0.getCaretX();
    Segment m1 = endPos.getModel().getSegment(endPos.getLineIndex());
    int y1 = endPos.getCaretX();
    if (m0 != m1)
    {
      String token = m0.getText().substring(0, y0);
      m0.setText(token);
      Segment first;
      if (token.length() > 0)
      {
        first = m0.getNext();
      }
      else
      {
        first = m0;
      }

      String token1 = m1.getText().substring(y1);
      m1.setText(token1);
      Segment last;
      if (token1.length() > 0)
      {
        last = m1.getPrevious();
      }
      else
      {
        last = m1;
      }
      if (m0 != last)
      {
        if (first.getPrevious() == head && last.getNext() == tail)
        {
          // keep one segment with the default style
          first.attributes = new Hashtable();
          first.style = createStyle();
          first = first.getNext();
        }
        Segment mp = first.getPrevious();
        Segment mn = last.getNext();
        mp.setNext(mn);
        mn.setPrevious(mp);
        if (first != last)
        {
          Segment next;
          for (Segment t = first; t != last; t = next)
          {
            next = t.getNext();
            t.release();
          }
        }
        last.release();
      }
    }
    else
    {
      String token = m0.getText();
      StringBuffer bf = new StringBuffer();
      bf.append(token.substring(0, y0));
      bf.append(token.substring(y1));
      token = bf.toString();
      Segment p = m0.getPrevious();
      Segment m = m0.getNext();
      // An emptied segment is unlinked and released unless it is the first one, which stays to
      // hold later text.
      if (token.length() == 0 && p != head)
      {
        p.setNext(m);
        m.setPrevious(p);
        m0.setPrevious(null);
        m0.setNext(null);
        m0.release();
      }
      else
      {
        int length = m0.getText().length();
        m0.setText(token);
        // A segment emptied completely keeps its place but gets a fresh default style and
        // attributes.
        if (y1 - y0 == length)
        {
          m0.attributes = new Hashtable();
          m0.style = createStyle();
        }
      }
    }
    editCount++;
    return getPosition(x);
  }

  /**
   * Creates the history on the first recorded edit.
   */
  private void recordEdit(UndoEntry value)
  {
    if (history == null)
    {
      history = new TokenHistory();
    }
    history.add(value);
  }

  /**
   * Return the encoded text between two positions.
   */
  private String getRangeText(TextPosition pend0, TextPosition pend1)
  {
    // Like selectedTextBetween but returns segment text passed through encode with the current
    // tri-state, which is what undo entries store.
    StringBuffer accuBuff = new StringBuffer();
    int x = indexOf2(pend0);
    int y = indexOf2(pend1);
    TextPosition reverse0;
    TextPosition reverse1 = pend1;
    if (x > y)
    {
      reverse1 = pend0;
      reverse0 = getPositionWithin(y, false);
    }
    else
    {
      reverse0 = getPositionWithin(x, false);
    }
    Segment m0 = reverse0.getModel().getSegment(reverse0.getLineIndex());
    Segment m1 = reverse1.getModel().getSegment(reverse1.getLineIndex());

    int x0 = reverse0.getCaretX();
    int x1 = reverse1.getCaretX();
    if (m0 != m1)
    {
      String token = m0.getText();
      if (token != null)
      {
        accuBuff.append(m0.encode(token.substring(x0), isTriStateOn()));
      }
      for (Segment m = m0.getNext(); m != tail && m != m1; m = m.getNext())
      {
        String token2 = m.getText();
        if (token2 != null)
        {
          accuBuff.append(m.encode(token2, isTriStateOn()));
        }
      }
      String token2 = m1.getText();
      if (token2 != null)
      {
        accuBuff.append(m1.encode(token2.substring(0, x1), isTriStateOn()));
      }
    }
    else
    {
      String token = m0.getText();
      if (token != null)
      {
        accuBuff.append(m0.encode(token.substring(x0, x1), isTriStateOn()));
      }
    }
    return accuBuff.toString();
  }

  /**
   * Ignores null or equal text; otherwise replaces it, resets scrolling, rebuilds and relays
   * segments and reports the state without counting an edit.
   */
  public void setTextSilently(String text)
  {
    if (text != null && this.text != null && !text.equals(this.text))
    {
      this.text = text;
      hScroll = 0;
      vScroll = 0;
      rebuildSegments();
      updateWidth();
      updateState(true, false);
    }
  }

  /**
   * Clears both scroll offsets without relaying.
   */
  public void resetOffsets()
  {
    hScroll = 0;
    vScroll = 0;
  }
}
