/*
 * Holds one laid-out line as an ordered list of LayoutFragment runs and links it to neighbouring
 * lines through prev and next. Adding runs grows the line's width and height; alignContent then
 * derives an x offset from the first run's style. Most hit-testing methods, caret and position
 * methods add that offset, so it should be set after the runs are complete. Hit-testing methods
 * map x values to character indices and TextPosition objects, and caret and position methods do
 * the reverse. The paint methods draw runs plainly, split around a caret, or with a selection
 * highlight, and a separate group draws dotted bars under runs. After release the run list is
 * null, and most methods then throw NullPointerException.
 */
package unnamed;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.StringCharacterIterator;
import java.util.Vector;

public class LineRow 
{
    /**
     * Sum of the widths of all runs added. It is never reduced.
     */
    int width = 0;
    /**
     * Height of the tallest run added so far.
     */
    int height = 0;
    /**
     * X shift set by alignContent, added to painted x and to the x of returned positions.
     */
    int offset = 0; 

    /**
     * Runs in left-to-right order. Index i here is the run index that TextPosition calls its line
     * index.
     */
    Vector runs;
    LineRow prev = null; 
    LineRow next = null; 

    public LineRow() {
		runs = new Vector(); 
    }

    /**
     * Unlinks only this line. Neighbours that point to it keep their references.
     */
    public void release() {
		if (runs != null) {
			runs.removeAllElements();
			runs = null;
		}

		next = null;
		prev = null;
    }

    public LineRow getNext() {
		return next;
    }

    public void setNext(LineRow r) {
		next = r;
    }

    public LineRow getPrev() {
		return prev;
    }

    public void setPrev(LineRow r) {
		prev = r;
    }

    /**
     * Links newPrev in directly before this line: the old prev, then newPrev, then this line. Any
     * links newPrev already had are overwritten without updating its former neighbours.
     */
    public void insertAfter(LineRow newPrev) {
		LineRow toBeHeadsPrev =  getPrev();
		if (toBeHeadsPrev != null) {
			toBeHeadsPrev.setNext(newPrev);
		}
		newPrev.setPrev(toBeHeadsPrev);
		newPrev.setNext(this);
		setPrev(newPrev);
    }

    public int getWidth() {
		return width;
    }

    public int getHeight() {
		return height;
    }

    /**
     * A line whose runs have a total length of zero reports zero visible height, whatever its
     * height field says.
     */
    public int getVisibleHeight() {
		int h = 0;
		if (getLeadingSum() > 0) {
			h = height;
		}
		return h;
    }

    public int getRunCount() {
		int size = 0;
		if (runs != null) {
			size = runs.size();
		}
		return size;
    }

    /**
     * Width adds up and height takes the maximum. For example, runs of width 30 and height 12,
     * then width 40 and height 16, leave width 70 and height 16.
     */
    public void addRun(LayoutFragment run) {
		runs.addElement(run);
		int h = run.getHeight();
		if (h > height) {
			height = h;
		}
		width += run.getWidth();
    }
    
    public HtmlNode getRunContent(int idx) {
		HtmlNode node = null;
		// Out-of-range indexes and null entries both give null rather than an exception.
		if (idx >= 0 && idx < runs.size()) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(idx);
			if (run != null) {
				node = run.getNode();
			}
		}
		return node;
    }

    /**
     * Adds getLength of every run. It is zero for an empty line.
     */
    public int getLeadingSum() {
		int sum = 0;
		int total = 0;
		LayoutFragment run = null;
		int size = runs.size();
		for (int i=0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			sum += run.getLength();
		}
		return sum;
    }

    public TextPosition getEndPosition()  {
		// getDepth walks the whole prev chain on every call.
		int line_depth = getDepth();
		return getEndPositionAt(line_depth);
    }

    /**
     * The x is the sum of all run widths plus offset. For widths 30 and 40 with offset 5 it is 75.
     * With no runs the run index is -1 and the character offset is 0.
     */
    public TextPosition getEndPositionAt(int line_depth) {
		int size = runs.size();
		TextPosition p_pos = null;

		int sum = 0;
		int run_width = 0;
		int last_rn_end = 0;
		LayoutFragment run =  null;
		for (int i=0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			run_width = run.getWidth();
			int n = run.getEnd();
			sum += run_width;
			if (i == size - 1) {
				last_rn_end = n;
			}
		}
		sum += offset;
		p_pos = new TextPosition(this, size-1, last_rn_end, sum, line_depth);
		return p_pos;
    } 

    public LayoutFragment getRun(int idx) {
		int size = runs.size();
		LayoutFragment r = null;
		if ((idx < 0) || (idx >= size))  {
			return r;
		}
		r = (LayoutFragment)runs.elementAt(idx);
		return r;
    }
    
	public TextPosition getStartPosition() {
		int line_depth = getDepth();
		return getStartPositionAt(line_depth);
	}

    /**
     * Returns null when there are no runs. Otherwise the position is at the first run's start,
     * with x equal to offset.
     */
    public TextPosition getStartPositionAt(int line_depth) {
		TextPosition p_pos = null;
		if (runs.size() > 0) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(0);
			if (run != null) {
				int start = run.getStart();
				p_pos = new TextPosition(this, 0, start, offset, line_depth);
			}
		}
		return p_pos;
    }

    /**
     * Expects at least one run, since run 0 is read whenever the position is on run 0.
     */
    public boolean isAtStart(TextPosition pos) {
		boolean ret = false;
		int line_pos = pos.getLineIndex();
		if (line_pos == 0) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(line_pos);
			int offset_pos = pos.getOffset();
			if (offset_pos == (run.getStart())) {
				ret = true;
			}
		}
		return ret;
    }

    public boolean isAtEnd(TextPosition pos) {
		boolean ret = false;
		int line_pos = pos.getLineIndex();
		if ((line_pos == runs.size() - 1)) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(line_pos);
			int offset_pos = pos.getOffset();
			if (offset_pos == run.getEnd()) {
				ret = true;
			}
		}
		return ret;
    }

    /**
     * Adds the display lengths of the runs before idx, then the distance from run idx's display
     * start. For display lengths 5 and 7, idx 2 and a display start of 12 with abs_offset 13, the
     * result is 13.
     */
    public int getXOfRun(int idx, int abs_offset) {
		LayoutFragment run = null;
		int x = 0;
		for(int i=0; i < idx; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			x += run.getDisplayLength();
		}
		if (idx >= 0) {
			run = (LayoutFragment)runs.elementAt(idx);
			x += abs_offset - run.getDisplayStart();
		}
		return x;
    }
    
    public int advanceIndex(boolean ret_start, int pos, int line_pos, int offset) {
		LayoutFragment run = (LayoutFragment)runs.elementAt(line_pos); 
		HtmlNode node = run.getNode();
		int ret = pos; 
		// An image cannot be split, so its index is returned unchanged. Text runs defer to
		// BoundaryScanner over the whole run list.
		if (!node.isImage()) {
			BoundaryScanner scanner = new BoundaryScanner(runs);
			if (scanner != null) {
				ret = scanner.findBoundary(ret_start, pos, line_pos, offset); 
			}
		}
		return ret;
    }
    
    /**
     * Returns 0 when the line has no runs, as does getFirstRunStart.
     */
    public int getLastRunEnd() {
		int size = runs.size();
		LayoutFragment run = null;
		int ret = 0;
		if (size > 0) {
			run = (LayoutFragment)runs.elementAt(size-1); 
			int end = run.getEnd();
			ret =  end; 
		}
		return ret;
	}
    
    public int getFirstRunStart() {
		LayoutFragment run = null;
		int ret = 0;
		if (runs.size() > 0) {
			run = (LayoutFragment)runs.elementAt(0);
			if (run != null) {
				int beg = run.getStart();
				ret =  beg;
			}
		}
		return ret;
	}

    /**
     * Walks display lengths from startXOffset, and the first run whose right edge is at or past
     * xPtr takes the hit. For lengths 5 and 8 starting at 0, xPtr 7 gives the second run's start
     * plus 2. A point past the last run gives -1.
     */
    public int getCharIndexAt(int xPtr, int startXOffset) {
		LayoutFragment run = null;
		int charIndex = -1;

		int pos = startXOffset;
		int adv = 0;
		int size = runs.size();
		for (int i = 0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			adv = run.getDisplayLength();
			int right = pos + adv;
			if (xPtr <= right) {
				charIndex = run.getStart() + xPtr - pos;
				break;
			}
			pos += adv;
		}   
		return charIndex;
    }

    public int getTotalAdvance() {
		int sum = 0;
		int total = 0;
		LayoutFragment run = null;
		int size = runs.size();
		for (int i=0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			sum += run.getDisplayLength();
		}
		return  sum;
    }

    /**
     * Measures xPtr in characters (end minus start per run) from abs_start. A point exactly on a
     * run boundary goes to the next run, unless upper_bias keeps it at the end of the earlier run.
     * With lengths 4 and 6 and xPtr 4, that is run 1 at offset 0 in the first case and run 0 at
     * offset 4 in the second. Past the end the result is null.
     */
    public TextPosition getPositionAt(int xPtr, int abs_start, int line_depth, boolean upper_bias) {
		LayoutFragment run = null;
		TextPosition ret = null;
		int run_beg = 0;
		int run_end = 0;
		int pen_x = abs_start;
		int run_idx = 0;
		int delta_x = 0;
		int size = runs.size();
		int extra = 0;
		for (int i=0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			run_beg = run.getStart();
			run_end = run.getEnd() - run_beg;
			int right = pen_x + run_end;
			if ((xPtr < right) || ((upper_bias) && (xPtr == right))) {
				int idx = run_beg + xPtr - pen_x; 
				int left = offset;
				// The pixel x is the x of idx inside the run, plus the widths of earlier runs and
				// the line offset.
				int delta = run.getXForIndex(idx); 
				delta += left; 
				delta += delta_x; 
				ret = new TextPosition(this, i, idx, delta, line_depth);
				break;
			}
			pen_x += run_end;
			delta_x += run.getWidth();
		}
		return ret;
    }

	public TextPosition getPositionForX(int adjusted_bkgn, int line_depth) {
		LayoutFragment run = null;
		TextPosition ret = null;
		int run_in_line = 0;
		int run_width = 0;
		// Removing offset makes xVal relative to the first run's left edge. A point on a run
		// boundary is resolved in the left run because the test uses less-than-or-equal.
		int xVal = adjusted_bkgn - offset;

		int size = runs.size();
		for (int i=0; i < size; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			run_width = run.getWidth();
			run_in_line += run_width;
			if (xVal <= run_in_line) {
				int start = run_in_line - run_width;
				ret = getPositionInRun(xVal, line_depth, start, i, run);
				break;
			}
		}
		return ret;	
	}

	/**
	 * For an image, the caret goes after it once xVal passes the rounded half width. For text,
	 * characters are measured with FontMetrics until one's midpoint lies right of xVal. With
	 * widths 8 and 8 from pen_x 0 and xVal 10, the caret lands before the second character at
	 * pen_x 8.
	 */
	protected TextPosition getPositionInRun(int xVal, int line_depth, int start, int runIndex, LayoutFragment run) {
		int pen_x = start + getExtraWidth();
		HtmlNode node = null;
		FontStyle font = null;
		java.awt.FontMetrics fMetric = null;
		// -1 until a character boundary has been found
		int charIdx = -1;
		char c = 0;
		int beg_pos = 0;
		String txt = null; 
		int adv = 0;
		int i = 0;
		int runIdx = runIndex;
		if (xVal > pen_x) {
			node = run.getNode();
			if (node.isImage()) {
				beg_pos = run.getStart();
				charIdx = beg_pos;
				if (xVal >  pen_x + (int)(run.getWidth() / 2.0 + .5)) {
					++charIdx;
				}
			}
			else {
				txt = run.getText(); 
				int size = txt.length();
				if (size > 0) {
					font = run.getStyle();
					fMetric = font.createFont2(); 

					StringCharacterIterator sIter;
					sIter = new StringCharacterIterator(txt);
					for (c = sIter.first(); c != java.text.CharacterIterator.DONE; c = sIter.next()) {
						adv = fMetric.charWidth(c);
						// the caret goes before a character when the point lies left of its middle
						int d = (int)(adv / 2.0 +.5);
							// i counts the characters measured, including the current one, which
							// is why one is subtracted below.
							++i;
						if (d + pen_x > xVal) {
							charIdx = run.getStart() + i - 1;
							// A hit on the first character of a run moves the run index back to
							// the previous run, while charIdx stays at this run's start.
							if ((i == 1) && (runIdx > 0)) {
								--runIdx;
							}
							break;
						}
						pen_x += adv;
					}
				}
				// No midpoint lay past xVal, so the caret goes after the last character and pen_x
				// is at the text's right end.
				if (charIdx == -1) {
					charIdx = run.getStart() + i;
				}
			}
		}
		else {
			charIdx = run.getStart();
		}
		return new TextPosition(this, runIdx, charIdx, pen_x + offset, line_depth);

	}

    /**
     * Added to a run's left edge in getPositionInRun. It is 0 here and can be overridden by a
     * subclass.
     */
    protected int getExtraWidth() {
		return 0;
	}

	/**
	 * Gives the width from offset to the end of run runIdx, plus the full widths of all later
	 * runs.
	 */
	public int getWidthFromRun(int runIdx, int offset) {
		LayoutFragment run = (LayoutFragment)runs.elementAt(runIdx);
		int width = 0;
		width += run.getWidthFrom(offset);
		if (runIdx + 1 < runs.size()) {
			int size = runs.size();
			for (int i= runIdx + 1; i < size; ++i) {
				run = (LayoutFragment)runs.elementAt(i);
				width += run.getWidth();
			}
		}
		return width;
	}

    /**
     * Character-count counterpart of getXOfRun, using getLength and getStart in place of display
     * values.
     */
    public int getOffsetForIndex(int idx, int abs_offset) {
		int sum = 0;
		LayoutFragment run = null;
		for (int i=0; i < idx; ++i) {
			run = (LayoutFragment)runs.elementAt(i);
			sum += run.getLength();
		}
		if (idx >= 0) {
			run = (LayoutFragment)runs.elementAt(idx);
			sum += abs_offset - run.getStart();
		}
		return sum;
	}

    /**
     * Sums the heights of this line and every line before it through prev, so the value grows as
     * the line sits later in the chain.
     */
    public int getDepth() {
		int y = 0;
		LineRow line = this;
		while (line != null) {
			y += line.getHeight();
			line = line.getPrev();
		}
		return y;
	}
	
	/**
	 * Returns a one-pixel-wide box as tall as the run at the position's index, with its bottom at
	 * depth. The result is null for a negative index.
	 */
	public Rectangle getCaretBounds(int width, int depth, TextPosition p_pos) {
		int idx = p_pos.getLineIndex();
		Rectangle r = null;
		if (idx >= 0) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(idx);
			int h = run.getHeight();
			int start = p_pos.getLineStart() + width;
			r = new Rectangle(start, depth - h, 1, h); 
		}
		return r;
	}

	public void alignContent(int width) {
		// 1 centers the line, 2 aligns it right, anything else aligns it left
		switch(getAlignment()) {
		case 1:
			int line_width = getWidth();
			// Each half is truncated before the 0.5 is added, so width 201 and line width 70 give
			// 100 - 35 = 65.
			offset = (int)(width / 2 - line_width / 2 + .5);
			break;

		case 2:
			line_width = getWidth();
			// Becomes negative when the line is wider than width.
			offset = width - line_width;
			break;

		default:
			offset = 0;
			break;
		}
	}
    
    /**
     * Taken from the first run's style. An empty line or a null style gives 0, which is left
     * alignment.
     */
    protected int getAlignment() {
		int alignent = 0;
		if (runs.size() > 0) {
			LayoutFragment run = (LayoutFragment)runs.elementAt(0);
			FontStyle font = run.getStyle();
			if (font != null) {
				alignent = font.getAlignment();
			}
		}
		return alignent;
	}

	protected int getOffset() {
		return offset;
	}

	/**
	 * The parameter depth is used as the starting x, and line_depth is the baseline row. Text sits
	 * at line_depth minus the run's descent, and images are drawn with their top at line_depth
	 * minus their height.
	 */
	public void paint(Graphics g, TextEditor editor, int width, int depth, int line_depth, boolean highlight_bkgn) {
		int pen_x = 0;  
		int run_size = 0;
		int base = 0;
		int size = runs.size(); 
		LayoutFragment run = null;
		final int margin = 1;
		HtmlNode node = null;
		FontStyle font = null;
		String text;

		pen_x += depth;
		pen_x += offset; 

		for (int idx=0; idx < size; ++idx) {
			run = (LayoutFragment)runs.elementAt(idx);
			node = run.getNode();
			if (node.isImage()) {
				node.paint(g, pen_x, line_depth - run.getHeight()); 
			}
			else {
				base = line_depth - run.getDescent();
				font = run.getStyle();
				g.setFont(font.createFont());
				if (highlight_bkgn) {
					run_size = run.getHeight();
					int y_pos = base - run_size;
					y_pos += run.getDescent();
					editor.applyForeground(g, font.getColor());
					g.fillRect(pen_x, y_pos, run.getWidth(), run_size);
				}
				editor.applyBackground(g, font.getColor(), highlight_bkgn);
				boolean underline = font.isUnderline() | run.isUnderlined();
				text = run.getText();
				if (text != null) {
					g.drawString(text, pen_x, base);
				}
				if (underline) {
					g.drawLine(pen_x, base+margin, pen_x + run.getWidth(), base+margin);
				}
			}
			pen_x += run.getWidth();
		}
	}
													   
	/**
	 * The run at the caret's run index is split at the caret, and paintSplitRun flips the
	 * highlight state. Every later run is painted in the flipped state, so with highlight_bkgn
	 * false the highlight runs from the caret to the end of the line.
	 */
	public void paintWithCaret(Graphics g, TextEditor pane, int width, int depth, int line_depth, boolean highlight_bkgn, TextPosition p_pos) {
		int pen_x = 0;  
		int r_width = 0;
		int base = 0;
		int size = runs.size(); 
		LayoutFragment run = null;
		final int margin = 1;
		HtmlNode node = null;
		FontStyle font = null;
		String text;
		boolean hl = false;
		pen_x += depth;
		pen_x += offset; 
		boolean underline = false;
		hl = highlight_bkgn; 
		int run_idx = p_pos.getLineIndex(); 
		for (int idx=0; idx < size; ++idx) {
			run = (LayoutFragment)runs.elementAt(idx);
			node = run.getNode();
			if (node.isImage()) {
				node.paint(g, pen_x, line_depth - run.getHeight()); 
			}
			else {
				base = line_depth - run.getDescent();
				text = run.getText();
				r_width = run.getWidth();
				font = run.getStyle();
				underline = font.isUnderline();
				g.setFont(font.createFont());
				if (run_idx == idx) {
					hl = paintSplitRun(g, pen_x, base, p_pos.getOffset(), hl, pane, run);
				}
				else {
					java.awt.Color text_color = font.getColor();
					if (hl) {
						FontMetrics fm = g.getFontMetrics();
						int x = pen_x;
						int h = run.getHeight();
						int y = base - h;
						y += fm.getDescent();
						pane.applyForeground(g, text_color);
						g.fillRect(x, y, r_width, h);
					}
					pane.applyBackground(g, text_color, hl);
					g.drawString(text, pen_x, base);
					if (underline) {
						g.drawLine(pen_x, base+margin, pen_x + r_width, base+margin);
					}
				}
			}
			pen_x += run.getWidth();
		}
	}

	public void paintSelection(Graphics g, TextEditor editor, int width, int depth, int line_depth, TextPosition startPos, TextPosition endPos) {
		int pen_x = 0;  

		int size = runs.size(); 
		LayoutFragment run = null;
		final int margin = 1;
		HtmlNode node = null;
		FontStyle font = null;
		String text;

		int first = startPos.getLineIndex();
		int last = endPos.getLineIndex();
		int ptr = startPos.getOffset();
		int aim = endPos.getOffset();
		int tmp = 0;

		// An empty selection is painted as a plain line.
		if (first == last) {
			if (ptr == aim) {
				paint(g, editor, width, depth, line_depth, false);
				return;
			}
		}
		pen_x = depth;
		pen_x += offset; 

		// Orders the bounds so that first and ptr hold the earlier end.
		if ((last < first) || ((last == first) && (aim < ptr))) {
			tmp = first;
			first = last;
			last = tmp;
			tmp = ptr;
			ptr = aim;
			aim = tmp;
		}
		int runIdx = 0;
		boolean highlight_bkgn = false;
		int base = 0;
		boolean underline;
		// idx and runIdx advance together, so they are always equal.
		for (int idx= runIdx; idx < size; ++idx, ++runIdx) {
			run = (LayoutFragment)runs.elementAt(idx);
			node = run.getNode();
			if (node.isImage()) {
				node.paint(g, pen_x, line_depth - run.getHeight()); 
			}
			else {
				base = line_depth - run.getDescent();
				int descent = 0;

				text = run.getText();
				font = run.getStyle();
				g.setFont(font.createFont());
				editor.applyBackground(g, font.getColor(), highlight_bkgn);
				underline = font.isUnderline() | run.isUnderlined();
				// The highlight starts off, is switched on by the split at the first run, and is
				// switched off by the split at the last run. Runs in between are filled as
				// highlighted.
				if ((idx == first) && (idx == last)) {
					paintSelectedRun(g, pen_x, base, ptr, aim, editor, run);
				}
				else if ((runIdx == first)) {
					highlight_bkgn = paintSplitRun(g, pen_x, base, ptr, highlight_bkgn, editor, run);
				}
				else if ((runIdx == last)) {
					highlight_bkgn = paintSplitRun(g, pen_x, base, aim, highlight_bkgn, editor, run);
				}
				else {
					Color color = font.getColor();
					if (highlight_bkgn) {
						FontMetrics fm = g.getFontMetrics();
						int x = pen_x;
						int h = run.getHeight();
						int y = base - h;
						descent = fm.getDescent();
						y += descent;
						editor.applyForeground(g, color);
						g.fillRect(x, y, run.getWidth(), h);
					}
					editor.applyBackground(g, color, highlight_bkgn);
					g.drawString(text, pen_x, base);
					if (underline) {
						g.drawLine(pen_x, base + margin, pen_x + run.getWidth(), base + margin);
					}
				}
			}
			pen_x += run.getWidth();
		}
	}

	/**
	 * ptr and aim are absolute offsets within this run, and they need start ≤ ptr ≤ aim ≤ start +
	 * text length, or substring throws. For start 10, text "hello world", ptr 12 and aim 15, the
	 * prefix is "he" and the highlighted part is "llo". The whole text is drawn first, then the
	 * selected part is filled and redrawn over it.
	 */
	protected void paintSelectedRun(Graphics g, int pen_x, int base, int ptr, int aim, TextEditor editor, LayoutFragment run) {
		FontMetrics fm = g.getFontMetrics();
		FontStyle font = run.getStyle();
		int lim = run.getStart();
		int start = ptr - lim;
		int end = aim - lim;
		String txt = run.getText();
		String prefix = txt.substring(0, start);
		String sufix = txt.substring(start, end);
		int run_width = fm.stringWidth(sufix);
		int run_size = fm.stringWidth(txt);
		start = fm.stringWidth(prefix);
		boolean underline = font.isUnderline() | run.isUnderlined();
		Color c =  font.getColor();
		editor.applyBackground(g, c, false);
		g.drawString(txt, pen_x, base);
		if (underline) {
			g.drawLine(pen_x, base+1, pen_x+run_size, base+1);
		}
		pen_x += start;
		int x = pen_x;
		int height = run.getHeight();
		int y = base - height;
		y += fm.getDescent(); 
		editor.applyForeground(g, font.getColor());
		g.fillRect(x, y, run_width, height);
		editor.applyBackground(g, c, true);
		g.drawString(sufix, pen_x, base);
		if (underline) {
			g.drawLine(pen_x, base+1, pen_x + run_width, base+1);
		}
	}

	/**
	 * For text "abcdef" with start 20 and abs_offset 23, "abc" is drawn in the incoming state and
	 * "def" in the flipped one. The flipped state is returned so later runs can continue it.
	 */
	protected boolean paintSplitRun(Graphics g, int pen_x, int base, int abs_offset, boolean highlight_bkgn, TextEditor pane, LayoutFragment run) {
		FontMetrics fm = g.getFontMetrics();
		FontStyle font = run.getStyle();
		String txt = run.getText();
		boolean underline = font.isUnderline() | run.isUnderlined();
		int lim = run.getStart(); 
		int jet = abs_offset - lim; 
		String first = txt.substring(0, jet);
		int w0 = fm.stringWidth(first); 
		String second = txt.substring(jet);
		int w1 = fm.stringWidth(second); 
		int x = pen_x; 
		int h = run.getHeight();
		int y = base - h;
		y += fm.getDescent();
		if (highlight_bkgn) {
			pane.applyForeground(g, font.getColor());
			g.fillRect(x, y, w0, h);
		}
		pane.applyBackground(g, font.getColor(), highlight_bkgn);
		g.drawString(first, x, base);
		if (underline) {
			g.drawLine(x, base+1, x+w0, base+1);
		}
		x += w0;
		highlight_bkgn = !highlight_bkgn;
		if (highlight_bkgn) {
			pane.applyForeground(g, font.getColor());
			g.fillRect(x, y, w1, h);
		}
		pane.applyBackground(g, font.getColor(), highlight_bkgn);
		g.drawString(second, x, base);
		if (underline) {
			g.drawLine(x, base+1, x + w1, base+1);
		}
		return highlight_bkgn;
	}

	/**
	 * Draws a bar from abs_offset in run idx to the end of the line.
	 */
	public void paintFromRun(Graphics g, int depth, int idx, int abs_offset) {
		int size = runs.size();
		for (int i = idx; i < size; ++i) {
			if (i == idx) {
				paintPartialRun(g, depth, true, i, abs_offset);
			}
			else {
				paintFullRun(g, depth, i);
			}
		}
	}

	/**
	 * Draws bars under every run before idx, then under run idx up to abs_offset.
	 */
	public void paintToRun(Graphics g, int depth, int idx, int abs_offset) {
		for (int i=0; i < idx; ++i) {
			paintFullRun(g, depth, i);
		}
		paintPartialRun(g, depth, false, idx, abs_offset);
	}

	public void paintAllRuns(Graphics g, int depth) {
		int size = runs.size();
		for (int i=0; i < size; ++i) {
			paintFullRun(g, depth, i);
		}
	}
	
	/**
	 * Within one run, only the segment between ptr and aim is barred, starting at x = width.
	 * Across runs, the bar covers the right part of the first run, every run in between and the
	 * left part of the last run.
	 */
	public void paintRange(Graphics g, int width, int depth, int first, int ptr, int last, int aim) {
		if (first == last) {
			paintRunSegment(g, width, depth, first, ptr, aim);
			return;
		}
		int runIdx = first;
		paintPartialRun(g, depth, true, runIdx, ptr);

		if (runIdx + 1 < last) {
			for (int i = runIdx + 1; i < last; ++i) {
				paintFullRun(g, depth, i);
			}
		}
		paintPartialRun(g, depth, false, last, aim);
	}

	protected void paintPartialRun(Graphics g, int depth, boolean left, int runIdx, int abs_offset) {
		LayoutFragment run = (LayoutFragment)runs.elementAt(runIdx);
		int beg_x = 0; 
		int end_x = run.getXForIndex(abs_offset); 
		// When left is true, the bar starts at the run's x for abs_offset and is as long as
		// getWidthFromRun. Otherwise it goes from 0 to that x. Neither case adds offset.
		if (left) {
			beg_x += end_x;
			end_x = getWidthFromRun(runIdx, abs_offset);
		}
		drawHorizontalBar(g, beg_x, depth, beg_x + end_x);
	}
	
	protected void paintRunSegment(Graphics g, int pen_x, int depth, int runIdx, int ptr, int aim) {
	  	LayoutFragment run  = (LayoutFragment)runs.elementAt(runIdx);
		int lim = run.getStart();
		String segm = run.getText();
		// The text between ptr and aim is measured by the run itself, so its width matches the
		// run's own font.
		String txt = segm.substring(ptr - lim, aim - lim);
		int end_x = pen_x + run.getTextWidth(txt);
		drawHorizontalBar(g, pen_x, depth, end_x);
	}

	protected void paintFullRun(Graphics g, int depth, int runIdx) {
		LayoutFragment run = (LayoutFragment)runs.elementAt(runIdx);
		int beg_x = 0;
		// The x is the sum of the widths of earlier runs, without offset.
		for (int i = 0; i < runIdx; ++i) {
			beg_x += ((LayoutFragment)runs.elementAt(i)).getWidth();
		}
		drawHorizontalBar(g, beg_x, depth, beg_x + run.getWidth());
	}

	// dotted line: one pixel on every second column
	protected void drawHorizontalBar(Graphics g, int beg_x, int depth, int end_x) {
		// The bar is drawn one pixel above depth.
		--depth;
		while (beg_x < end_x) {
			// The pre-increment draws at beg_x + 1 and the post-increment then skips a column.
			// From 0 to 5 the points land at 1, 3 and 5, so a point can fall on end_x itself.
			g.drawLine(++beg_x, depth, beg_x++, depth);
		}
	}
}
