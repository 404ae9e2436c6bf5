/*
 * Paints and drives the scrolling body of a tree table whose rows, columns, renderers and
 * selection state live in the owning NTreeTable. Painting walks the visible rows depth-first from
 * the root data, advancing one shared y position, and places each cell's renderer component in
 * column screen order; it also draws tree lines, handle images, grid lines and a footer pinned to
 * the bottom of the viewport. Mouse events are hit-tested by the same row walk (pointToRow,
 * pointToColumnIndex), forwarded to the cell's renderer component, and then turned into
 * expand/collapse, drag, selection or editing. Key events move the active row or column, and
 * keyPressed then rebuilds row, column and cell selection by comparing the state before and after
 * the key. The tree handle size only grows as images load, and painting, indentation and
 * hit-testing all share it.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NCombobox;
import com.obnonor.client.component.NDragOutline;
import com.obnonor.client.component.NEditor;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.displayservice.image.ImageEntryObserver;
import com.obnonor.client.stylesheet.Style;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class NTreeTableView extends NPanel implements KeyListener {
	/**
	 * Owning table that supplies rows, columns, renderers, editors and selection state; the
	 * constructor registers this view as a key listener on it.
	 */
	protected NTreeTable _table;
	/**
	 * Set by the first press handled in rowPressed and cleared on mouse enter or when a move
	 * reaches a different cell; while set, a press with a click count above one skips the
	 * selection block.
	 */
	private boolean _processedCellPress = false;

	/**
	 * Hidden until a footer row exists; paintFooterPanel then shows it and reshapes it to the
	 * bottom of the viewport on each paint.
	 */
	NPanel _footerPanel;

	// dynamic image loading support
	protected Dimension _maxTreeHandleSize = new Dimension(0, 0);
	/**
	 * Passed as the image observer when reading handle image sizes, so that dimensions arriving
	 * later still enlarge _maxTreeHandleSize.
	 */
	private RowImageListener _rowImageListener;

	/**
	 * Set when a draggable row is pressed and cleared by rowDraggingCancelled at the end of every
	 * rowReleased; while it is non-null, drag motion creates or moves the drag outline instead of
	 * extending a selection.
	 */
	protected NRow _draggingRow = null;
	/**
	 * Cell under the last press or move, kept by retargetMouseEvent; a release is delivered to
	 * this cell even if the pointer has left it, and mouse exit clears both fields.
	 */
	protected NRow _retargetRow;
	protected NColumn _retargetColumn;

	NTreeTableView(ApplicationContext ac, NTreeTable table) {
		super(ac);
		_table = table;
		_table.addKeyListener(this);

		_footerPanel = new NPanel(ac);
		_footerPanel.setVisible(false);
		add(_footerPanel);

		// The listener keeps the table's tree lock and hands it out through getTreeLock.
		_rowImageListener = new RowImageListener(table.getTreeLock());
	}

	public void addNotify() {
		super.addNotify();
		// Deferred to the UI update queue: children are invalidated and their preferred sizes
		// recomputed, last to first, and only then is this view revalidated, so the layout reads
		// the fresh child sizes.
		getApplicationContext().getUiUpdateQueue().invokeLater(new Runnable() {
			public void run() {
				for(int i = getComponentCount() - 1; i >= 0; i--) {
					Component comp = getComponent(i);
					comp.invalidate();
					comp.getPreferredSize();
				}
				NTreeTableView.this.revalidate();
			}
		});
	}
	// Visual Editor Support
	protected void paintVisualEditorBackdrop(Graphics gOld) {
	}

	/**
	 * Does nothing here; it is a hook that a subclass may override to place an editor for a column
	 * value.
	 */
	protected void positionEditor(Component editor, NColumn column, Object value) {
	}

	/**
	 * Returns the cached size while the view is valid; otherwise it recomputes under the tree
	 * lock: height is the recursive height of the root row data plus the footer row's, and width
	 * is the sum of every column's width.
	 */
	public Dimension getPreferredSize() {
		if (_preferredSize != null && isValid())
			return _preferredSize;

		synchronized (getTreeLock()) {
			_preferredSize = new Dimension(0, 0);
			// Runs before any getRowHeight call made by the height sums below.
			_table.calculateAllRowDimensions();
			_preferredSize.height += getPreferredHeightRecursive(_table.getRootRowData());
			if (_table.getFooterRow() != null)
				_preferredSize.height += getPreferredHeightRecursive(_table.getFooterRow());
			for (int i = 0; i < _table.getColumnCount(); i++) {
				NColumn column = _table.getColumn(i);
				// Passes false as the second width argument, whereas painting and hit-testing pass
				// true.
				_preferredSize.width += _table.getColumnWidth(column, false);
			}

			return _preferredSize;
		}
	}

	public void doLayout() {
		// Unless the user did the last scroll, the active row is scrolled into view before the
		// children are laid out.
		if (!_table.lastScrolledByUser())
			_table.scrollToActiveRow();

		super.doLayout();
	}

	/**
	 * This is simply the sum of the preferred heights
	 * of all rows showing.
	 */
	protected int getPreferredHeightRecursive(NRow data) {
		// A hidden row hides its whole subtree. Example: a visible expanded row of height 20 with
		// visible children of 18 and 15 and one hidden child gives 53; the same row collapsed
		// gives 20.
		if (!data.isVisible())
			return 0;

		int dataHeight = _table.getRowHeight(data);

		if (!data.isExpanded())
			return dataHeight;

		for (int i = 0; i < data.getChildCount(); i++) {
			dataHeight += getPreferredHeightRecursive(data.getChild(i));
		}
		return dataHeight;
	}

	/**
	 * Draws one vertical line after each column except the last, in screen order, stopping at the
	 * first line right of the clip. The position starts at -1 so each line lands on the last pixel
	 * of its column. Example: widths 50, 30, 40 with nothing locked give lines at x 49 and 79.
	 */
	protected void paintVerticalLines(Graphics g, Color vertLineColor, Rectangle clip, int top, int bottom) {
		if (vertLineColor == null)
			return;

		g.setColor(vertLineColor);

		int lastVertLinePos = -1;
		int vertLinePos = -1;
		int colCount = _table.getColumnCount() ;
		for(int i = 0 ; i < colCount - 1 ; i++) {
			NColumn iColumn = _table.getColumnOnScreen(i) ;
			vertLinePos += _table.getColumnWidth(iColumn,true);
			// A locked column is shifted by this view's x location (negative when scrolled right),
			// so its line stays fixed in the viewport; the shift is undone after drawing so the
			// running position stays in view coordinates.
			if(iColumn.isLocked()) {
				vertLinePos -= getLocation().x ;	
			} else {
				// Unlocked columns whose line falls left of the clip are skipped but still add
				// their width.
				if(vertLinePos < clip.x)
					continue;
			}
			if(vertLinePos > clip.x + clip.width)
				return ;
				
			if(vertLinePos > lastVertLinePos) { // don't do it twice
				g.drawLine(vertLinePos, top, vertLinePos, bottom);
				lastVertLinePos = vertLinePos ;
			}
			// restore the origin for a locked column
			if(iColumn.isLocked()) {
				vertLinePos += getLocation().x;	
			} 				
		}		
	}
	
	/**
	 * Works out the vertical span to draw for the current clip: from the clip top to the bottom of
	 * the last showing data row, not the footer. A second span can then extend the lines down to
	 * the top of the footer.
	 */
	protected void paintVerticalLines(Graphics g, Color vertLineColor) {
		if (vertLineColor == null)
			return;

		int top;
		int bottom;
		Rectangle clip = g.getClipBounds();

		top = clip.y;
		bottom = clip.y + clip.height;

		// The footer can be the last showing descendant; stepping back makes the span end at the
		// last data row.
		NRow endData = _table.getRootRowData().getLastDescendantShowing();
		NRow footerData = _table.getFooterRow();
		
		if (endData == footerData)
			endData = endData.getPreviousShowing();
                
		int footerHeight = 0;
		
		if ((footerData != null) && (footerData.isVisible())) {
				Rectangle footerBound = _table.getRowBounds(footerData);
				footerHeight = footerBound.height;
				int footerPosY = _table.getViewport().getSize().height - footerBound.height - getLocation().y;
		}

		// If the last showing row is the root data itself, there are no data rows, and bottom
		// collapses to the clip top so that only the extended span below can be drawn.
		if (endData != _table.getRootRowData()) {
			Rectangle lastRowBound = _table.getRowBounds(endData);
			// To cover the remaining bottom space when the last row in a table doesn't 
			// extend the entire height
			bottom = Math.min(lastRowBound.y + lastRowBound.height - 1, bottom);
                        
			// NGridTableView instances skip the data-area lines here, but they still get the
			// extended span below.
			if(! (this instanceof NGridTableView)) {
				paintVerticalLines(g,vertLineColor,clip,top,bottom) ;
			}
		} else {
			bottom = clip.y ;
		}
		// if an extended area (past last data or footer row)
		// isn't painted on yet (ie. does not end with the viewport being painted)
		// then do so.
		if (_table._extendVerticalLines && bottom + footerHeight < clip.y + clip.height) {
			// Example: a clip from y 0 with height 300, bottom 119 and a footer of 22 paints the
			// extended span from 119 to 278.
			paintVerticalLines(g,vertLineColor,clip,bottom,clip.y + clip.height - footerHeight) ;
		}		
	}

	/**
	 * Paints one row and then, if it is expanded, its children depth-first, moving p.y down by
	 * each row's height; the root data is never painted itself. It returns how many rows were
	 * counted, including rows above the clip, and stops once p.y passes the clip bottom.
	 * tabPosBase is the row's position in that depth-first count, and it sets the tab order of
	 * panel cells.
	 */
	int paintRowRecursive(Graphics g, NRow data, Point p, boolean doAlternateBgPaint, boolean isVisualEditor, int tabPosBase) {
		boolean isTop = _table._alignRowImagesToTop;

		int dataPainted = 0;

		if (!data.isVisible()) {
			return 0;
		}
		NColumn column = null;
		Object value = null;
		// In visual editor mode the clip is the whole view rather than the graphics clip.
		Rectangle clip =		(!isVisualEditor ? g.getClipBounds()
										  : new Rectangle(0, 0, _bounds.width, _bounds.height)) ;

		int rowHeight = _table.getRowHeight(data);
		// The alternate-row flag is stored on the row before its cells are rendered.
		data.setIsAlternateRow(doAlternateBgPaint);
		int heavyWeightColumnCount = _table.getColumnCount() ;
		int availableWidth = getWidth();
		int lockedEdge = 0 ;

		if((data != _table.getRootRowData())) {
			// A row whose bottom lies above the clip is not painted, but it still advances p.y and
			// the count further down.
			if ((p.y + rowHeight) >= clip.y) {
				int depth = data.getDepth();
				// Indentation is 20 pixels per depth level; rowPressed and isInTreeIcon use the
				// same factor, so all three must change together.
				int xStart = depth * 20;
				boolean isInEditor = false ;

				NCellRendererContext context = 
					new NCellRendererContext(_table, null, null, null,false);

				// In normal painting every row goes through the cell loop; in visual editor mode
				// only rows that have heavyweights do.
				if (!isVisualEditor ||data.hasHeavyweights()) {
					isInEditor = true;
				}

				// Check for first visible and locked columns for coord wrapper & draw, respectively, for x position
				int firstVisible = 0 ;
 				// lockedEdge sums the widths of the leading locked columns in screen order, up to
 				// the first unlocked one; it caps the width of a custom editor later.
 				for(int i = 0 ; i < heavyWeightColumnCount ; i++) {
 					NColumn locatedColumn = _table.getColumnOnScreen(i) ;
 					if(!locatedColumn.isLocked()) {
 						break ;
 					} else {
 						lockedEdge += locatedColumn.getWidth() ;
 					}
 				}
				NColumn firstVisibleColumn = null;
				// firstVisible is the screen index of the first visible column, which carries the
				// tree lines, the handle image and the background pattern; if no column is visible
				// it stays 0.
				for(int i = 0 ; i < heavyWeightColumnCount ; i++) {
					firstVisibleColumn = _table.getColumnOnScreen(i);
					if(firstVisibleColumn.isVisible() )  {
						firstVisible = i;
						break ;
					}
				}
 				// Paint each column
				for (int i = heavyWeightColumnCount - 1; i >= 0 && isInEditor; i--) {
					column = _table.getColumnOnScreen(i) ;
					int cellWidth = _table.getColumnWidth(column, true);

					availableWidth -= cellWidth;
					if(column.isLocked()) {
						// A locked column is moved by the view's x location so it stays fixed
						// while the view scrolls, and its back panel fills the full view height
						// behind it. Every path that goes on to the next column adds the location
						// back.
						availableWidth -= getLocation().x ;
						if(!isVisualEditor) {
							NPanel bgPanel = column.getBackPanel() ;
							bgPanel.setVisible(true);
							bgPanel.setBounds(availableWidth, 0, cellWidth, getHeight());
						} 
					} 
					// Reduce painting for out of view columns
					if(availableWidth + cellWidth < clip.x) {
						// Locked Column may be already accounted for in location bounds
						if(_table._hasLockedColumns) {
							if(column.isLocked()) {
								availableWidth += getLocation().x ;
							}
							continue;
						}
						// Once a column lies fully left of the clip, every column further left
						// does too when nothing is locked, so the loop ends; with locked columns,
						// a shifted column further left can still be visible, so the loop
						// continues.
						break;
					} else if(availableWidth > clip.x + clip.width) {
						// A column starting right of the clip is skipped, and the loop moves on to
						// the columns to its left.
						if(column.isLocked()) {
							availableWidth += getLocation().x ;
						}
						continue;						
					}
					
					// Renderer lookup and cell values use the column's model index, while the loop
					// runs over screen positions.
					int columnIndex = _table.getColumnIndex(column);
					NCellRenderer cellRenderer = _table.getRenderer(data, columnIndex);
					if (cellRenderer == null)
						continue;

					value = data.getValue(columnIndex);

					// The table's background pattern is filled only over the first visible
					// column's cell, and only when it is set and not transparent.
					if ((!isVisualEditor) && (i == firstVisible)) {
						Object backgroundPaint =  _table.getBackgroundPattern();

						if ((backgroundPaint != null) && (backgroundPaint != Style.TRANSPARENT_COLOR)) {
							NPanel.paintRect(g,
									 availableWidth,
									 p.y,
									 cellWidth - 1,
									 rowHeight - 1,
									 new int[]{0, 0, 0, 0},
									 backgroundPaint);
						}
					}
					int coordWrapper = 0;
					// When the first visible column is locked, its right limit is moved by the
					// absolute view x location so the tree-line limits match the shifted drawing
					// coordinates.
					if(firstVisibleColumn.isLocked()) {
						coordWrapper = Math.abs(getLocation().x) ;
					}
					// Tree lines are drawn only for rows whose parent is not the root data, so
					// top-level rows get none.
					if (_table.getTreeLineColor() != null && i == firstVisible && !isVisualEditor) {
						g.setColor(_table.getTreeLineColor());
						// draw lines for tree
						NRow parent = data.getParent();
						if ((parent != null) && (parent != _table.getRootRowData())) {
							Image img = getImage(data);
							int imgWidth = 0;
							if (img != null) {
								imgWidth = img.getWidth(this);
							}
							int imgHeight = _maxTreeHandleSize.height;
							int columnLimiter = _table.getColumnWidth(firstVisibleColumn, true) ;
							// Example: left edge 0, depth 2 (xStart 40), handle 16x16 and image
							// width 16: end = 0+40-16+16-1 = 39 and origin = 0+40-20+8 = 28. The
							// branch runs from 28 to 39, capped at the first column's width plus
							// coordWrapper.
							int treeBranchTargetEnd = availableWidth + xStart - imgWidth + _maxTreeHandleSize.width - 1;
							int treeBranchTargetOrigin = availableWidth + xStart - 20 + (_maxTreeHandleSize.width / 2);
							int treeBranchOrigin = Math.min(treeBranchTargetEnd,treeBranchTargetOrigin);
							int treeBranchEnd = Math.min(Math.max(treeBranchTargetEnd,treeBranchTargetOrigin),columnLimiter + coordWrapper);

							// With top alignment the branch sits half the handle height below the
							// row top; otherwise it sits at the middle of the row.
							if (isTop) {
								// Horizontal line branch/stem to row if applicable			
								if (treeBranchOrigin <= columnLimiter + coordWrapper) {
									g.drawLine(treeBranchOrigin,
											 p.y + imgHeight / 2,
											 treeBranchEnd,
											 p.y + imgHeight / 2);
								}												
							} else {
								if (treeBranchOrigin <= columnLimiter + coordWrapper) {
									g.drawLine(treeBranchOrigin,
											 p.y + (rowHeight / 2),
											 treeBranchEnd,
											 p.y + (rowHeight / 2));
								}
							}

							// Vertical line branch/stem up to the parent if applicable
							Rectangle parentBounds = getRowBounds(parent);
							int parentRowHeight = _table.getRowHeight(parent);
							// The stem shares the branch origin x and runs up to the parent row's
							// middle plus half the handle height and one pixel. getRowBounds walks
							// every showing row above the parent to find its y.
							int parentStemX = availableWidth + xStart - 20 + (_maxTreeHandleSize.width / 2);

							if (isTop) {
								// Draw parent stem if applicable
								if (parentStemX <= columnLimiter + coordWrapper) {
									g.drawLine(parentStemX,
											 p.y + imgHeight / 2,
											 parentStemX,
											 parentBounds.y + 1 + imgHeight);
								}
							} else {
								if (parentStemX <= columnLimiter + coordWrapper) {
									// Need to Draw to parent position
									g.drawLine(parentStemX,
											 p.y + (rowHeight / 2),
											 parentStemX,
											 parentBounds.y + (parentRowHeight / 2) + 1 + _maxTreeHandleSize.height / 2);
								}							
							}
						}
					}
					
					// In the first visible column, the renderer starts after the indentation and
					// the handle, and cellWidth shrinks by the same amount. Example: xStart 40 and
					// a handle 16 wide put the renderer 56 pixels into the cell and make it 56
					// pixels narrower.
					if ((i == firstVisible)) {				
						availableWidth += xStart;
						cellWidth -= xStart;

						Image img = getImage(data);
						if (img != null) {
							int xLoc = availableWidth;
							// The image is centred vertically using the largest handle height, or
							// placed at the row top when top alignment is on.
							int yLoc = p.y + ((rowHeight - _maxTreeHandleSize.height) / 2);
							if (isTop) {
								yLoc = p.y;
							}
							// In normal painting the image is drawn only while its horizontal
							// midpoint still fits inside the first visible column.
							if (!isVisualEditor ) { // Not to be painted in VE
								// ie. there is room
								if((xLoc + _maxTreeHandleSize.width / 2) <= _table.getColumnWidth(firstVisibleColumn, true) + coordWrapper)
									g.drawImage(img,
													xLoc,
													yLoc,
													this);
						    }
						}
						
						availableWidth += _maxTreeHandleSize.width;
						cellWidth -= _maxTreeHandleSize.width;
					}
					// In visual editor mode only values that are themselves Components get
					// positioned; the location offset is restored before skipping so later columns
					// stay aligned.
					if (isVisualEditor &&
						!(value instanceof Component)) {
						if(column.isLocked()) {
							availableWidth += getLocation().x ;
						}						
						continue; // prevent cast errors.
					}
					// One context serves every cell of the row; its fields are overwritten for
					// each cell before the renderer is asked for a component.
					context._row = data;
					context._column = column;
					context._value = value;
					context._isAlternateRow = doAlternateBgPaint;
					Component comp = cellRenderer.getComponent(context);

					// A heavyweight renderer's component is deregistered from the row before its
					// bounds change and painting happens, and registered again at the end of the
					// cell.
					if (cellRenderer.isHeavyweightRenderer()) {
						context._row.deregisterHeavyWeightListener(comp);
					}

					_table.getComponent(cellRenderer, context);
					
					boolean customEditor = false;
					// When this cell is being edited, the table's current editor takes the place
					// of the renderer component; with locked columns its width is capped at the
					// viewport width minus the locked edge.
					if (_table._currentEditor != null
						&& !isVisualEditor
						&& new NTreeTable.CellLocation(data, column).equals(_table._editorLocation)) {
						customEditor = true;
						comp = (Component) _table._currentEditor;
					}
					if(customEditor && _table._hasLockedColumns) {
						int availWidth = _table.getViewport().getWidth() - lockedEdge ;
						if(cellWidth > availWidth)
							cellWidth = availWidth ;
					}
					// One pixel is left off the width and height so the vertical and horizontal
					// grid lines on the last pixel stay visible.
					comp.setBounds(availableWidth, p.y, cellWidth - 1, rowHeight - 1);

					/* If the component is heavyweight or we are painting a custom editor (in the
					 table's home pane), expect the component to be painted. */
					if (cellRenderer.isHeavyweightRenderer() || customEditor) {
						// A heavyweight or custom editor component is validated immediately before
						// it is painted.
						if (!isVisualEditor) {
							getApplicationContext().getRepaintManager().validateImmediately(comp);
						}
						// Tab order is row position times column count plus screen index. Example:
						// 5 columns, row position 3 and screen index 2 give 17, so order goes row
						// by row and then column by column.
						if (comp instanceof NPanel) {
							if(isVisualEditor || customEditor) {
								((NPanel) comp).setTabOrderInternal(tabPosBase * heavyWeightColumnCount + i);
							}
						}
					}
					// Components are painted here through paintChild; paintChildren blocks
					// repaints meanwhile, so the setBounds calls above do not trigger repaints of
					// this view.
					if (!isVisualEditor && comp.isVisible()) {
						paintChild(g, comp);
					}

					if (cellRenderer.isHeavyweightRenderer()) {
						context._row.registerHeavyWeightListener(comp);
					}
					if(column.isLocked()) {
						availableWidth += getLocation().x ;
					}
				}

				// Each row's horizontal line spans the clip on the row's last pixel row.
				if (_table.getHorizontalLineColor() != null && !isVisualEditor) {
					g.setColor(_table.getHorizontalLineColor());
					g.drawLine(clip.x, p.y + rowHeight - 1, clip.x + clip.width, p.y + rowHeight - 1);
				}
			}
		}

		// p.y is advanced and the row counted even when it was above the clip.
		if (data != _table.getRootRowData()) {
			p.y += rowHeight;

			++dataPainted;
		}

		if ((p.y) > (clip.y + clip.height)) {
			// stop the recursive paint if we are off the screen
			return dataPainted;
		} //stop recursive Paint
		if (data.isExpanded()) {
			// Each child starts with the opposite parity of doAlternateBgPaint. After a child
			// subtree, parity flips only if that subtree counted an odd number of rows, so the
			// painted rows alternate down the screen. Example: parent true, first child false; if
			// that child counts 1 row, the next child gets true.
			for (int i = 0; i < data.getChildCount(); ++i) {
				// * Give back the number of rows painted to account for long composite
				// rows with alternate colors
				int rowsPaintedInChild = paintRowRecursive(g, data.getChild(i), p, !doAlternateBgPaint, isVisualEditor, tabPosBase + dataPainted);

				dataPainted += rowsPaintedInChild;
				if ((rowsPaintedInChild % 2) == 1) {
					doAlternateBgPaint = !doAlternateBgPaint;
				}

				if ((p.y) > (clip.y + clip.height)) {
					// stop the recursive paint if we are off the screen
					return dataPainted;
				} //stop recursive Paint

			}
		}

		return dataPainted;
	}

	/**
	 * Moving away from the table itself is always allowed; when leaving an editor, the move is
	 * refused if the focus manager reports a veto.
	 */
	private boolean canTraverseFromEditor(boolean editor) {
		if (!editor) {
			return true;
		}
		return (!getFocusManager().wasFocusVetoed(null, null));
	}

	/**
	 * Horizontal move for Right, Left and Tab; it returns true only when the active column or row
	 * changed. Without an active row, the first showing row becomes active. The cell moves to the
	 * next or previous visible column; at either end it wraps to the adjacent showing row, and
	 * wrapping needs horizontal wrap and cell selection mode.
	 */
	private boolean traverse(boolean forward, Component source) {
		boolean lastEditor = false;
		// Any source other than the table counts as leaving an editor, which triggers the veto
		// check.
		if (!_table.equals(source))
			lastEditor = true;

		NRow activeRow = _table.getActiveRow();
		if (activeRow == null) {
			activeRow = _table.getRootRowData().getNextShowing();
			_table.setActiveRow(activeRow);
		}

		if (activeRow == null)
			return false;

		// Forward expands the active row and backward collapses it, before any column move; in row
		// selection mode that is the whole effect.
		activeRow.setExpanded(forward);
		if ((_table._selectionMode & NTreeTable.SELECTION_ROW) != 0)
			return false;

		NColumn targetColumn = null;
		NColumn currentColumn = _table.getActiveColumn();

		if (currentColumn != null) {
			targetColumn = forward ? getNextShowingColumn(currentColumn, activeRow) : getPreviousShowingColumn(currentColumn, activeRow);
		}

		if (targetColumn != null) {
			if (!canTraverseFromEditor(lastEditor))
				return false;

			_table.setActiveColumn(targetColumn);
		} else {
			NRow iterRow = (activeRow == null ? _table.getRootRowData() : activeRow);
			NRow targetRow = forward ? iterRow.getNextShowing() : iterRow.getPreviousShowing();
			if (!_table._wrapHorizontal)
				return false; // can't wrap

			// getPreviousShowing on the first row can reach the root data, which counts as having
			// no target.
			if (targetRow == null || targetRow == _table.getRootRowData())
				return false;

			if ((_table._selectionMode & NTreeTable.SELECTION_CELL) == 0)
				return false;
			if (!canTraverseFromEditor(lastEditor))
				return false;
			_table.setActiveRow(targetRow);
			// Wrapping forward lands on screen position 0 and wrapping backward on the last screen
			// position.
			_table.setActiveColumn(forward ? _table.getColumnOnScreen(0) : (_table.getColumnOnScreen(_table.getColumnCount() - 1)));
		}

		return true;
	}

	/**
	 * Vertical move for Up, Down and Enter; it is disabled in column selection mode. Without an
	 * active row, forward goes to the first showing row and backward to the last showing
	 * descendant. Past the top or bottom, with vertical wrap and cell mode, it moves to the next
	 * or previous visible column and jumps to the first or last row.
	 */
	protected boolean verticalTraverse(boolean forward, Component source) {
		boolean lastEditor = false;
		if (!(source instanceof NTreeTable))
			lastEditor = true;
		NRow sourceRow = _table.getActiveRow();
		NColumn sourceColumn = _table.getActiveColumn();
		if ((_table._selectionMode & NTreeTable.SELECTION_COLUMN) != 0)
			return false;
		if (sourceRow == null) {
			if (!canTraverseFromEditor(lastEditor))
				return false;

			// current position is defaulted to start and forward will go to first, reverse to last.
			_table.setActiveRow(forward ? _table.getRootRowData().getNextShowing() : _table.getRootRowData().getLastDescendantShowing());
			return true;
		}
		// The row and column hooks let a subclass choose targets; here they just follow the
		// showing order.
		NRow targetRow = forward ? getNextShowingRow(sourceRow, sourceColumn) : getPreviousShowingRow(sourceRow, sourceColumn);
		if (targetRow != null && targetRow != _table.getRootRowData()) {
			if (!canTraverseFromEditor(lastEditor))
				return false;
			_table.setActiveRow(targetRow);
		} else {
			if (!_table._wrapVertical || (_table._selectionMode & NTreeTable.SELECTION_CELL) == 0)
				return false;
			NColumn targetColumn = null;
			if (sourceColumn != null) {
				targetColumn = forward ? getNextShowingColumn(sourceColumn, sourceRow) : getPreviousShowingColumn(sourceColumn, sourceRow);
			}
			if (targetColumn == null) {
				return false;
			}
			if (!canTraverseFromEditor(lastEditor))
				return false;

			_table.setActiveColumn(targetColumn);
			// A wrap to the next column restarts at the first row; a wrap to the previous column
			// starts at the last row.
			_table.setActiveRow(forward ? _table.getRootRowData().getNextShowing() : _table.getRootRowData().getLastDescendantShowing());
		}
		return true;
	}

	/**
	 * While true, repaint requests for this view are dropped.
	 */
	private boolean _blockRepaint = false;

	/** While set, repaints of this view are dropped, e.g. while cells are placed for painting. */
	protected void setBlockRepaint(boolean block) {
		_blockRepaint = block;
	}

	public void repaint(long time, int x, int y, int width, int height) {
		if (!_blockRepaint)
			super.repaint(time, x, y, width, height);
	}

	protected void paintChildren(Graphics gOld) {
		// Repaints are blocked while cells are positioned and painted, so that child bounds
		// changes do not trigger repaints of this view; order matters: rows first, then the footer
		// over them, then the vertical lines on top.
		setBlockRepaint(true);
		paintRowRecursive(gOld, _table.getRootRowData(), new Point(0, 0), true, false, 0);
		paintFooterPanel(gOld);
		paintVerticalLines(gOld, _table.getVerticalLineColor());
		setBlockRepaint(false);
	}

	/**
	 * The footer's y is the viewport height minus the footer height minus this view's y location,
	 * which is negative when scrolled down. Example: viewport 400, footer 22, location y -150
	 * gives 528, so the footer stays at the viewport bottom.
	 */
	private void paintFooterPanel(Graphics g) {
		NRow footerRow = _table.getFooterRow();
		if (footerRow == null)
			return;
		_footerPanel.setVisible(true);
		int rowHeight = _table.getRowHeight(footerRow);
		
		int footerPosY = _table.getViewport().getSize().height - rowHeight - getLocation().y ;
		_footerPanel.reshape(0, footerPosY, getSize().width, rowHeight) ;
		paintFooter(g);
	}

	private void paintFooter(Graphics g) {
		NRow footerRow = _table.getFooterRow();
		if (footerRow == null)
			return;

		int rowHeight = _table.getRowHeight(footerRow);
						
		int footerPosY = _table.getViewport().getSize().height - rowHeight -  getLocation().y;
		// The footer row is painted by the same recursion at the pinned position and starts with
		// non-alternate parity.
		paintRowRecursive(g, footerRow, new Point(0,footerPosY), false, false, 0);
		// paint horizontal line
		if (_table.getHorizontalLineColor() != null) {
			g.setColor(_table.getHorizontalLineColor());
			Rectangle clip = g.getClipBounds();
			// The separator is drawn one pixel above the footer, across the clip.
			g.drawLine(clip.x, footerPosY - 1, clip.x + clip.width, footerPosY - 1);
		}

	}

	/**
	 * Builds clipboard text under the tree lock. In row selection mode it writes one line per
	 * selected row with visible columns in screen order, separated by tabs; in cell selection mode
	 * it writes one cell's text per line. Text that is empty or only whitespace is not copied.
	 */
	private void copySelectedText() {
		synchronized (getTreeLock()) {
			if (_table.getColumnCount() <= 0)	return;

			StringBuffer newTextBlock = new StringBuffer();
			if (_table.isSelectionMode(NTreeTable.SELECTION_ROW)) {
				Vector selectedRows = _table.getSelectedRows();
				for (int i = 0; i < selectedRows.size(); i++) {
					if (i > 0) {
						newTextBlock.append("\n");
					}
					NRow data = (NRow) selectedRows.elementAt(i);
					// prefix starts as the interned empty string and switches to a tab after the
					// first visible column, so "A", "B", "C" become "A\tB\tC". The identity
					// comparison works because both sides are the same interned instance.
					String prefix = "".intern() ;
					for (int j = 0; j < _table.getColumnCount(); j++) {
						NColumn column=_table.getColumnOnScreen(j);
						if(!column.isVisible()) continue;
						newTextBlock.append(prefix);
						if( prefix==("".intern())) {
							prefix="\t";	
						}
					
						newTextBlock.append(_table.getCellText(data,column));
					}
				}
			} else if (_table.isSelectionMode(NTreeTable.SELECTION_CELL)) {
				Vector selectedDataPositions = _table.getSelectedValueObjects();
				for (int i = 0; i < selectedDataPositions.size(); i++) {
					if (i > 0) {
						newTextBlock.append("\n");
					}
					NTreeTable.CellLocation loc = (NTreeTable.CellLocation) selectedDataPositions.elementAt(i);
					newTextBlock.append(_table.getCellText(loc._row,loc._column));
				}
			}

			String selectedString = newTextBlock.toString();

			if (selectedString.trim().length() > 0) {
				getApplicationContext().getClipboard().setClipboardContents(selectedString);
			}
		}
	}

	/**
	 * Already consumed events are ignored. The active row and column are recorded first, the key
	 * then moves them, and the block after the switch rebuilds selection from the difference.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.isConsumed()) {
			return;
		}

		NRow focusRow_before = _table.getActiveRow();
		NColumn focusColumn_before = _table.getActiveColumn();

		switch (e.getKeyCode()) {
			case KeyEvent.VK_RIGHT:
				// When the key comes from an editor, arrows navigate only if quick-edit navigation
				// on arrows is enabled; after a successful move that started outside the table,
				// focus returns to the table.
				if (((e.getSource() instanceof NEditor) && !_table.shouldQuickEditNavOnArrows()))
					break;
				if (traverse(true, (Component) e.getSource()) && e.getSource() != _table) {
					_table.requestFocus();
				}
				break;

			case KeyEvent.VK_LEFT:
				if (((e.getSource() instanceof NEditor) && !_table.shouldQuickEditNavOnArrows()))
					break;
				if (traverse(false, (Component) e.getSource()) && e.getSource() != _table) {
					_table.requestFocus();
				}
				break;

			case KeyEvent.VK_TAB:
				// Tab navigates between cells only when quick-edit navigation on Tab is enabled
				// and no Ctrl, Alt or Meta is held; Shift reverses. The event is consumed only
				// when the move happened.
				if (_table.shouldQuickEditNavOnTab() && !e.isControlDown() && !e.isAltDown() && !e.isMetaDown()) {
					_table.resetEditorQuickEditMode();
					if (traverse(!e.isShiftDown(), (Component) e.getSource())) {
						_table.requestFocus() ;
						e.consume();
					}
				}
				break;

			case KeyEvent.VK_ENTER:
				// In quick edit mode Enter moves down (Shift moves up). Activation then fires for
				// the row that was active before the key, paired with the now-active column; the
				// event is consumed only under active tracking.
				if (_table.isQuickEditMode()) {
					_table.resetEditorQuickEditMode();
					if (verticalTraverse(!e.isShiftDown(), (Component) e.getSource())) {
						_table.requestFocus();
					}
				}
				if (focusRow_before != null) {
					_table.fireOnActivation(focusRow_before, true);
					_table.fireOnActivation(new NTreeTable.CellLocation(focusRow_before, _table.getActiveColumn()), true);
				}
				if (_table._activeTracking) {
					e.consume();
				}
				break;

			case KeyEvent.VK_UP:
				// Up and Down are handled from the table itself or from any source that is neither
				// a combo box nor a tree table. A failed move consumes the event, and an editor
				// source gives focus back to the table only when the move succeeded.
				if ((e.getSource() == _table) || (!(e.getSource() instanceof NCombobox) && !(e.getSource() instanceof NTreeTable))) {
					if (!verticalTraverse(false, (Component)e.getSource()))
						e.consume() ;

					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();  
						if(! e.isConsumed())
							_table.requestFocus();
					}
				}
				break;

			case KeyEvent.VK_DOWN:
				if ((e.getSource() == _table) || (!(e.getSource() instanceof NCombobox) && !(e.getSource() instanceof NTreeTable))) {
					if(! verticalTraverse(true, (Component) e.getSource()) )
						e.consume() ;					
					if (e.getSource() instanceof NEditor) {
						_table.resetEditorQuickEditMode();
						if(!e.isConsumed())
							_table.requestFocus();
					}
				}
				break;

			case KeyEvent.VK_PAGE_UP :
				// Page keys are ignored from combo boxes and other tree tables. From an editor
				// they stop if focus was vetoed. Otherwise the active row becomes the row at the
				// active row's top moved by the scroll bar's block increment; if no row is there,
				// it falls back to the first (Page Up) or last (Page Down) showing row.
				if ((e.getSource() instanceof NCombobox) || (e.getSource() instanceof NTreeTable && !e.getSource().equals(_table)))
					break ;

				if(e.getSource() instanceof NEditor) {
					if(getFocusManager().wasFocusVetoed(null, e))
						return ;
				}

				if(focusRow_before == null) {
					_table.setActiveRow(_table.getRootRowData().getNextShowing()) ;
				} else {
					int outerRowHeight = _table.getVerticalScrollBar().getBlockIncrement();
				    Rectangle startBounds = getRowBounds(focusRow_before) ;
				    // Example: active row at y 400 and block increment 300 select the row covering
				    // y 100.
				    startBounds.y -= outerRowHeight ;
				    NRow outerRow = pointToRow(new Point( startBounds.x, startBounds.y)) ;
				    if(outerRow == null) {
				    	_table.setActiveRow(_table.getRootRowData().getNextShowing()) ;
				    } else {
				    	_table.setActiveRow(outerRow) ;
				    }			
				}
				if(e.getSource() instanceof NEditor) {
					_table.resetEditorQuickEditMode();
					_table.requestFocus() ;
				}								
				break ;
			case KeyEvent.VK_PAGE_DOWN :
				if ((e.getSource() instanceof NCombobox) || (e.getSource() instanceof NTreeTable && !e.getSource().equals(_table)))
					break ;

				if(e.getSource() instanceof NEditor) {
					if(getFocusManager().wasFocusVetoed(null, e))
						return ;
				}				

				if(focusRow_before == null) {
					_table.setActiveRow(_table.getRootRowData().getNextShowing()) ;
				} else {
					int outerRowHeight = _table.getVerticalScrollBar().getBlockIncrement();
				    Rectangle startBounds = getRowBounds(focusRow_before) ;
				    startBounds.y += outerRowHeight ;
				    NRow outerRow = pointToRow(new Point( startBounds.x, startBounds.y)) ;
				    if(outerRow == null) {
				    	_table.setActiveRow(_table.getRootRowData().getLastDescendantShowing()) ;
				    } else {
				    	_table.setActiveRow(outerRow) ;
				    }			
				}		
				if(e.getSource() instanceof NEditor) {
					_table.resetEditorQuickEditMode();
					_table.requestFocus() ;
				}														
				break ;
			
			case KeyEvent.VK_HOME :
				if ((e.getSource() instanceof NCombobox) || (e.getSource() instanceof NTreeTable && !e.getSource().equals(_table)))
					break ;

				if(e.getSource() instanceof NEditor) {
					if(getFocusManager().wasFocusVetoed(null, e))
						return ;
				}								
				
				// Home goes to the first showing row and End to the last showing descendant, with
				// the same source and veto checks as the page keys.
				_table.setActiveRow(_table.getRootRowData().getNextShowing()) ;
				if(e.getSource() instanceof NEditor) {
					_table.resetEditorQuickEditMode();
					_table.requestFocus() ;
				}								
				break ;							
			case KeyEvent.VK_END :
				if ((e.getSource() instanceof NCombobox) || (e.getSource() instanceof NTreeTable && !e.getSource().equals(_table)))
					break ;
				if(e.getSource() instanceof NEditor) {
					if(getFocusManager().wasFocusVetoed(null, e))
						return ;
				}							
				
				_table.setActiveRow(_table.getRootRowData().getLastDescendantShowing()) ;
				if(e.getSource() instanceof NEditor) {
					_table.resetEditorQuickEditMode();
					_table.requestFocus() ;
				}								
				
				break ;
								
			case KeyEvent.VK_F2 : 
				// F2 from an editor toggles quick edit mode while the table is in quick edit mode.
				if(_table.isQuickEditMode() && (e.getSource() instanceof NEditor)) {
					_table.setEditorQuickEditMode(! _table._currentEditorIsInQuickEditMode) ;
				} 
				break ;
			default :
				// Ctrl+C copies the selection unless an editor has the key; any other key asks the
				// table for a matching row, which becomes active with the column at model index 0.
				if (e.getKeyCode() == KeyEvent.VK_C && e.isControlDown() && !(e.getSource() instanceof NEditor)) {
					copySelectedText();
					break;
				}
				NRow matchingItem = _table.findMatchingRow(e);
				if (matchingItem != null) {
					_table.setActiveRow(matchingItem);
					_table.setActiveColumn(_table.getColumn(0));
				}
		}

		// Shift with a navigation key, in multi-selection with column or cell mode, extends the
		// cell range from the shift anchor to the new active cell; row selection is not touched in
		// this branch.
		if (((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0)
			&& (e.getKeyCode() == KeyEvent.VK_RIGHT
				|| e.getKeyCode() == KeyEvent.VK_LEFT
				|| e.getKeyCode() == KeyEvent.VK_UP
				|| e.getKeyCode() == KeyEvent.VK_DOWN
				|| e.getKeyCode() == KeyEvent.VK_PAGE_UP
				|| e.getKeyCode() == KeyEvent.VK_PAGE_DOWN
				|| e.getKeyCode() == KeyEvent.VK_HOME
				|| e.getKeyCode() == KeyEvent.VK_END)
			&& _table.isSelectionMode(NTreeTable.SELECTION_MULTI)
			&& (_table.isSelectionMode(NTreeTable.SELECTION_COLUMN) || _table.isSelectionMode(NTreeTable.SELECTION_CELL))) {
			// select range of cells
			_table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn()));
			_table.fireOnColumnSelectionChanged(true);
			_table.fireOnCellSelectionChanged(true);

		} else if (focusRow_before != _table.getActiveRow()) {
			if (_table.getActiveRow() != null
				&& focusRow_before != _table.getActiveRow()) {
				// A changed active row with Shift extends the row range from the anchor row;
				// without Shift the new row becomes the anchor and the only selected row.
				if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
					// = Select range of rows
					_table.selectRowRange(_table._shiftRootRow, _table.getActiveRow());
					_table.fireOnRowSelectionChanged(true);
				} else {
					// clear rows
					_table._shiftRootRow = _table.getActiveRow();
					_table.clearSelectedRows();

					_table.setActiveRow(_table._shiftRootRow);
					if (_table._shiftRootRow != null)
						_table._shiftRootRow.setSelected(true);

					_table.fireOnRowSelectionChanged(true);

				}
			}

			// also clear cells, because selecting a new row means
			// selecting a new cell too
			_table.clearSelectedCells();
			// After any row change, the cell selection is reset to the active cell, which also
			// becomes the new cell anchor.
			_table._shiftRootCell = new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn());
			_table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
			_table.fireOnCellSelectionChanged(true);

		} else if (focusColumn_before != _table.getActiveColumn()) {
			// A changed column replaces the column selection with the active column and resets the
			// cell selection and anchor the same way.
			if (_table.getActiveColumn() != null
				&& focusColumn_before != _table.getActiveColumn()) {
				// clear columns
				_table.clearSelectedColumns();

				_table.getActiveColumn().setSelected(true);
				_table.fireOnColumnSelectionChanged(true);
			}

			// also clear cells, because selecting a new column means
			// selecting a new cell too
			_table.clearSelectedCells();
			_table._shiftRootCell = new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn());
			_table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
			_table.fireOnCellSelectionChanged(true);

		}

		// The base handler runs last, after navigation and selection are done.
		super.keyPressed(e);
	}

	protected NRow getNextShowingRow(NRow current, NColumn column) {
		// Extra parameters for extending context
		return current.getNextShowing();
	}
	protected NRow getPreviousShowingRow(NRow current, NColumn column) {
		// Extra parameters for extending context
		return current.getPreviousShowing();
	}
	/**
	 * Searches screen positions after current for the first visible column and returns null past
	 * the end; a null or unknown current makes the search start at position 0. Example: screen
	 * order A, hidden B, C, with current A, returns C.
	 */
	protected NColumn getNextShowingColumn(NColumn current, NRow row) {
		// Extra parameters for extending context
		int currColIdx  = 0 ;
		if(current != null) {
			currColIdx = _table._screenOrderColumns.indexOf(current);
			++currColIdx ;
		}
		for(int i = currColIdx ; i < _table.getColumnCount() ; ++i) {
			NColumn iterColumn = _table.getColumnOnScreen(i) ;
			if(iterColumn.isVisible())
				return iterColumn ;
		}
		return null ;

	}

	/**
	 * Searches screen positions before current, going left, for a visible column; a null current
	 * searches from position 0, and an unknown current yields null.
	 */
	protected NColumn getPreviousShowingColumn(NColumn current, NRow row) {
		// Extra parameters for extending context
		int currColIdx  = 0 ;
		if(current != null) {
			currColIdx = _table._screenOrderColumns.indexOf(current);
			--currColIdx ;
		}		
		for(int i = currColIdx ; i >= 0 ; --i) {
			NColumn iterColumn = _table.getColumnOnScreen(i) ;
			if(iterColumn.isVisible())
				return iterColumn ;
		}
		return null ;
	}

	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
	}
	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
	}

	/**
	 * A press on the current editor switches quick edit mode on for the right button and off for
	 * the others. When the mode changes and arrow navigation is enabled, editing restarts on the
	 * active cell.
	 */
	public void mousePressed(MouseEvent e) {
		if(e.getSource() == _table._currentEditor) {
			boolean qEditMouse = 0 != (e.getModifiers() & InputEvent.BUTTON3_MASK) ;
			if(qEditMouse != _table._currentEditorIsInQuickEditMode) {
				_table.setEditorQuickEditMode(qEditMouse) ;
				if(_table.shouldQuickEditNavOnArrows())
					_table.startEditing(_table.getActiveRow(),_table.getColumnIndex(_table.getActiveColumn())) ;
			}
		}
		super.mousePressed(e);
	}

	/**
	 * Under active tracking the row under the pointer becomes active (null below the last row),
	 * accessibility is told about the selection change, and the view repaints.
	 */
	public void mouseMoved(MouseEvent e) {
		if (_table.isActiveTracking()) {
			NRow target = pointToRow(e.getPoint());
			_table.setActiveRow(target);
			_table.fireAccessibleTableSelectionChange();
			repaint();
		}
		super.mouseMoved(e);
	}

	protected void processMouseEvent(MouseEvent e) {
		// Outside a modal dialog or under a glass pane, every event except a mouse exit returns
		// early, and only releases are processed.
		if ((isOutsideModalDialog() || isUnderGlassPane()) && e.getID() != MouseEvent.MOUSE_EXITED) {
			// mouse exit always goes through; otherwise only the release is handled here
			if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// The release still reaches the pressed cell and ends any drag or selection
				// through rowReleased.
				boolean dispatched = retargetMouseEvent(e);
				if (!e.isConsumed()) {
					rowReleased(e);
				}
				// Make this look like a release outside the node so that
				// drop will be canceled, but the mouse release will still work
				MouseEvent ev = e;
				if (!e.isPopupTrigger()) {
					ev =
						new MouseEvent(
							this,
							e.getID(),
							e.getWhen(),
							e.getModifiers(),
							-1,
							-1,
							e.getClickCount(),
							e.isPopupTrigger());
				}
				// The base class gets the release only if no cell component took it, and then at
				// (-1, -1) unless it is a popup trigger.
				if (!dispatched) {
					super.processMouseEvent(ev);
				}
			}
			return;
		}

		boolean dispatched = false;

		if (isEnabled()) {

			// Click, press and release are first forwarded to the cell component through
			// retargetMouseEvent, and the cell events then fire for the cell recorded there.
			switch (e.getID()) {

				case MouseEvent.MOUSE_CLICKED :
					{
						dispatched = retargetMouseEvent(e);

						if (_retargetRow != null && _retargetColumn != null)
							_table.fireOnCellClick(e, _retargetRow, _retargetColumn, _retargetRow.getValue(_table.getColumnIndex(_retargetColumn)));
						break;
					}

				case MouseEvent.MOUSE_PRESSED :
					{
						dispatched = retargetMouseEvent(e);

						if (_retargetRow != null && _retargetColumn != null)
							_table.fireOnCellMouseDown(e, _retargetRow, _retargetColumn, _retargetRow.getValue(_table.getColumnIndex(_retargetColumn)));

						// Row handling is skipped when the cell component consumed the event.
						if (!e.isConsumed()) {
							rowPressed(e);
						}
						break;
					}

				case MouseEvent.MOUSE_RELEASED :
					{
						dispatched = retargetMouseEvent(e);

						if (_retargetRow != null && _retargetColumn != null)
							_table.fireOnCellMouseUp(e, _retargetRow, _retargetColumn, _retargetRow.getValue(_table.getColumnIndex(_retargetColumn)));

						if (!e.isConsumed()) {
							rowReleased(e);
						}
						break;
					}

				case MouseEvent.MOUSE_ENTERED :
					_processedCellPress = false;
					break;

				case MouseEvent.MOUSE_EXITED :
					_retargetRow = null;
					_retargetColumn = null;
					break;

			} // end switch

		}
		// The base class sees the event only when no cell component received it.
		if (!dispatched) {
			super.processMouseEvent(e);
		}

	}

	protected void processMouseMotionEvent(MouseEvent e) {
		// Motion events are dropped entirely while outside a modal dialog.
		if (isOutsideModalDialog()) {
			return;
		}

		boolean dispatched = false;
		switch (e.getID()) {
			case MouseEvent.MOUSE_MOVED :
				dispatched = retargetMouseEvent(e);
				if (!e.isConsumed()) {
					mouseMoved(e);
				}
				break;

			case MouseEvent.MOUSE_DRAGGED :
				// rowDragged returns true only during a row drag, which keeps the base class from
				// seeing those drag events.
				dispatched = rowDragged(e);
				break;

		}
		if (!dispatched) {
			super.processMouseMotionEvent(e);
		}

	}
	/**
	 * The cursor point goes unchanged to pointToRow, which measures from the top of this view. A
	 * droppable row yields an outline the size of the row, placed at the row's screen position;
	 * otherwise the result is null.
	 */
	public NDragOutline getDropTarget(int cursorScreenX, int cursorScreenY) {
		NRow targetRow = pointToRow(new Point(cursorScreenX, cursorScreenY));
		if (targetRow != null && targetRow.isDroppable()) {
			Rectangle r = getRowBounds(targetRow);

			return NDragOutline.createOutline(
				targetRow,
				new Point(cursorScreenX, cursorScreenY),
				false,
				getDragPane(),
				new Dimension(r.width, r.height),
				new Point(
					getLocationOnScreen().x + r.x,
					getLocationOnScreen().y + r.y),
				-1);
		} else {
			return null;
		}
	}

	/**
	 * With a dragging row, the first drag event selects the row if needed and starts a drag
	 * outline that keeps the pointer's offset within the row, and later events move that outline;
	 * it returns true. Otherwise, when drag selection is 1, the left or middle button is down and
	 * bit 2 of the selection mode is set, the row and cell ranges grow from their anchors to the
	 * cell under the pointer.
	 */
	private boolean rowDragged(MouseEvent e) {
		if (_draggingRow != null) {
			NDragOutline outline = getCurrentDragOutline();

			if (outline == null) {
				if (!_draggingRow.isSelected()) {
					// select the dragged row if it isn't already
					_draggingRow.setSelected(!_draggingRow.isSelected(), false);
					_table.fireOnRowSelectionChanged(true);
				}

				Rectangle r = getRowBounds(_draggingRow);

				NDragOutline ghostDraggable =
					NDragOutline.createOutline(
						_draggingRow,
						new Point(e.getX() - r.x, e.getY() - r.y),
						true,
						getDragPane(),
						new Dimension(r.width, r.height),
						new Point(
							getLocationOnScreen().x + r.x,
							getLocationOnScreen().y + r.y),
						-1);
				ghostDraggable.startDrag(e);
			} else {
				Rectangle r = getRowBounds(_draggingRow);
				outline.setRelativeLocation(e.getX() - r.x, e.getY() - r.y);
			}
			return true;
		} else { // end dragging row
			if (_table.getDragSelectionEnabled() == 1) {
				// Only bother with this in a drag selection enabled table
				boolean qeVertSelectionDisable =
					(0 != (e.getModifiers() & InputEvent.BUTTON3_MASK));
				boolean mouseFocusReleaseIsPlainClick =
					((e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK))
						== 0);
				if (!qeVertSelectionDisable
					&& ((_table._selectionMode
						& 2)
						!= 0)) {
					NColumn keyColumn = _table._activeColumn;
					NRow targetRow = pointToRow(e.getPoint());
					NColumn targetColumn = null;
					if (targetRow != null) {
						// dragging over data
						int index = pointToColumnIndex(e.getPoint());
						targetColumn = _table.getColumn(index);

						// The range extension needs both an active column and a row anchor;
						// without them, dragging over data changes nothing.
						if ((keyColumn != null)
							&& _table._shiftRootRow != null) {
							_table.selectRowRange(_table._shiftRootRow, targetRow);
							_table.fireOnRowSelectionChanged(true);

							_table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(targetRow, targetColumn));
							_table.fireOnColumnSelectionChanged(true);

							_table.setActiveRow(targetRow);
							_table.setActiveColumn(targetColumn);

							if ((_table.isSelectionMode(NTreeTable.SELECTION_CELL)
								|| _table.isSelectionMode(NTreeTable.SELECTION_COLUMN))
								&& _table.isSelectionMode(NTreeTable.SELECTION_MULTI)) {
								_table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(targetRow, targetColumn));
								_table.fireOnCellSelectionChanged(true);
							}
						}
					} 
				}
			}
		} // end else
		
		return false;
	}

	/**
	 * A running drag outline ends the drag. Otherwise, on a release over an active row (not with
	 * the right button, and with bit 2 of the selection mode set), a plain release narrows a
	 * multi-row selection to the released row unless the rows form one selected group. Drag
	 * selection 1 then extends the ranges to the release point, while 0 or -1 narrows column and
	 * cell multi-selection to the active cell. Without an active row, the table restores its
	 * previous one.
	 */
	private void rowReleased(MouseEvent e) {
		NDragOutline outline = getCurrentDragOutline();

		if (outline != null) {
			outline.endDrag(e);
		} else {

			NRow selectedRow = _table._activeRow;
			// outline being null indicates that a drag wasn't in effect and that the row was released.
			if (selectedRow != null) {
				boolean qeVertSelectionDisable = (0 != (e.getModifiers() & InputEvent.BUTTON3_MASK));
				boolean mouseFocusReleaseIsPlainClick = (0 == (e.getModifiers() & (InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK)));

				if (!qeVertSelectionDisable
					&& ((_table._selectionMode
						& 2)
						!= 0)) {
					if (selectedRow.isSelected()) {
						// only on a plain release, so a multi-selection can still be dragged
						if (mouseFocusReleaseIsPlainClick
							&& _table._selectedRows.size() > 1
							&& !_table.isRowInOneSelectedRowGroup(selectedRow)) {
							_table.clearSelectedRows();
							selectedRow.setSelected(true);
							_table.setActiveRow(selectedRow);
							_table.fireOnRowSelectionChanged(true);
						}
					}

					NColumn keyColumn = _table._activeColumn;
					int dragSelectionEnabled =
						_table.getDragSelectionEnabled();
					// Any value of the drag setting other than -1, 0 and 1 does nothing here.
					if (dragSelectionEnabled != -1
						&& dragSelectionEnabled != 0) {
						if (dragSelectionEnabled == 1) {
							NRow targetRow = pointToRow(e.getPoint());
							if (targetRow != null) {
								int index = pointToColumnIndex(e.getPoint());
								NColumn targetColumn =
									_table.getColumn(index);

								if ((keyColumn != null)
									&& mouseFocusReleaseIsPlainClick
									&& _table._shiftRootRow != null) {
									_table.selectRowRange(_table._shiftRootRow, targetRow);
									_table.fireOnRowSelectionChanged(true);

									_table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(targetRow, targetColumn));
									_table.fireOnColumnSelectionChanged(
										true);

									_table.setActiveRow(targetRow);
									_table.setActiveColumn(targetColumn);

									if ((_table.isSelectionMode(NTreeTable.SELECTION_CELL)
										|| _table.isSelectionMode(NTreeTable.SELECTION_COLUMN))
										&& _table.isSelectionMode(NTreeTable.SELECTION_MULTI)) {
										_table.selectCellRange(_table._shiftRootCell,new NTreeTable.CellLocation(targetRow, targetColumn));
										_table.fireOnCellSelectionChanged(true);
									}

								}
							}
						}
					} else if (keyColumn != null) {
						if (keyColumn.isSelected()
							&& mouseFocusReleaseIsPlainClick
							&& _table._selectedColumns.size() > 1) {
							_table.clearSelectedColumns();
							keyColumn.setSelected(true);
							_table.fireOnColumnSelectionChanged(true);
						}

						NTreeTable.CellLocation cellPos = new NTreeTable.CellLocation(selectedRow, keyColumn);
						if (_table.isCellSelected(cellPos)
							&& (mouseFocusReleaseIsPlainClick)
							&& _table._selectedValueObjects.size() > 1) {
							_table.clearSelectedCells();
							_table.addSelectedCell(selectedRow, keyColumn, true);
							_table.fireOnCellSelectionChanged(true);

						}
					}
				}
			} else {
				_table.restoreActiveRow();
			}
		}
		// Every release clears the dragging row, whether or not a drag happened.
		rowDraggingCancelled();		
	}

	
	public void rowDraggingCancelled() {
		_draggingRow = null;
	}

	/**
	 * A press below the last row clears the active row. A press on a tree handle toggles expansion
	 * of a row with children on the left button; presses inside the indentation are ignored.
	 * Otherwise the press updates row, column and cell selection, sets the active cell, fires
	 * activation on a left double click or a single click under active tracking, and may start
	 * editing.
	 */
	protected void rowPressed(MouseEvent e) {
		if (_table.getColumnCount() == 0) {
			return;
		}
		NRow row =  pointToRow(e.getPoint());

		if (row == null) { // click below last visible row
			_table.setActiveRow(null);
			return;
		}

		// Only the first press while no drag is pending records the row as a drag candidate.
		if (_draggingRow == null && row.isDraggable()) {
			_draggingRow = row;
		}

		if (isInTreeIcon(e, row, pointToColumnIndex(e.getPoint()))) {
			// Click on tree node
			if (row.getChildCount() > 0
				&& NPanel.isLeftMouseButton(e)) {
				row.setExpanded(
					!row.isExpanded());
			}
		} else {
			// A left double click edits unless the table is in quick edit mode, where a press on
			// an already selected cell edits instead.
			boolean doEdit = ( e.getClickCount() == 2 && NPanel.isLeftMouseButton(e)&&! _table.isQuickEditMode());

			// ignore clicks within the tree indentation
			int nodeDepth = row.getDepth();
			if ((e.getPoint().x < nodeDepth * 20)) {
				return;
			}

			int columnIndex = pointToColumnIndex(e.getPoint());
			NColumn column = _table.getColumn( columnIndex );

			// The second press of a double click on the same cell skips the selection changes, so
			// the first click's selection stands.
			if (!_processedCellPress
				|| e.getClickCount() == 1) {
				_processedCellPress = true;						

				// A right-button press on a row, column or cell that is already selected leaves
				// that selection unchanged.
				boolean shouldFocusReset = ((e.getModifiers() & InputEvent.BUTTON3_MASK) > 0) ;

				if (!shouldFocusReset || !row.isSelected()) {
					// Without Shift the pressed row and cell become the anchors for later Shift
					// ranges.
					if ((e.getModifiers() & KeyEvent.SHIFT_MASK) == 0)	{ // new anchor start
						_table._shiftRootRow = row;
						_table._shiftRootCell = new NTreeTable.CellLocation(row, column);
					}

					// Ctrl toggles the row, or only selects it under active tracking; Shift
					// selects the row and cell range from the anchors; a plain press makes the row
					// the only selection.
					if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
						if(! _table._activeTracking) {
							row.setSelected(!row.isSelected(),false);
							_table.fireOnRowSelectionChanged(true);
						} else {
							row.setSelected(true) ;
							_table.fireOnRowSelectionChanged(true);									
						}
					} else if (
						(e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
						_table.selectRowRange(_table._shiftRootRow, row);
						_table.fireOnRowSelectionChanged(true);

						_table.selectCellRange( _table._shiftRootCell,
							new NTreeTable.CellLocation(row, column));
						_table.fireOnColumnSelectionChanged(true);
					} else {
						if(!row.isSelected()) {
							_table.clearSelectedRows();
							row.setSelected(true);
							_table.fireOnRowSelectionChanged(true);
						} else {
							// Pressing the only selected row changes nothing, but it can still
							// fire a selection change when the table asks for that on every press.
							if(_table._alwaysFireOnStateChangeWhenMousePressed && _table._selectedRows.size() == 1) {
								_table.fireOnRowSelectionChanged(true);
							}
						}
	            	}			
				}
		
				_table.setActiveRow(row);
				_table.setActiveColumn(column);	
		
				if (column != null) {

					// Column selection follows the same pattern: Ctrl toggles, and a plain press
					// replaces the selection or optionally fires again.
					boolean colSelected = column.isSelected();
					if (!shouldFocusReset || !colSelected) {

						if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
							// multi key selection -> ctrl
							column.setSelected(!colSelected);
							_table.fireOnColumnSelectionChanged(true);
						} else {
							if(!colSelected) {
								_table.clearSelectedColumns();
								column.setSelected(true);
								_table.fireOnColumnSelectionChanged(true);
							} else {
								if(_table._alwaysFireOnStateChangeWhenMousePressed)
									_table.fireOnColumnSelectionChanged(true);
							}
							
						}
					}

				}

				// handle cell selection
				boolean cellSelected = _table.isCellSelected(new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn()));
				// A Shift range of cells needs multi-selection, cell or column mode and an
				// existing cell anchor; otherwise Shift falls through to the plain case.
				if ((!shouldFocusReset || !cellSelected)) {

					if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0) {
						if (cellSelected)
							_table.removeSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
						else
							_table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);

						_table.fireOnCellSelectionChanged(true);
					} else if (
						(e.getModifiers() & KeyEvent.SHIFT_MASK) > 0
							&& (_table.isSelectionMode(NTreeTable.SELECTION_CELL)
								|| _table.isSelectionMode(NTreeTable.SELECTION_COLUMN))
							&& _table.isSelectionMode(NTreeTable.SELECTION_MULTI)
							&& _table._shiftRootCell != null) {
						_table.selectCellRange(_table._shiftRootCell, new NTreeTable.CellLocation(row, column));
						_table.fireOnCellSelectionChanged(true);
					} else {
						
						if(!cellSelected) {
							_table.clearSelectedCells();
							_table.addSelectedCell(_table.getActiveRow(), _table.getActiveColumn(), true);
							_table._shiftRootCell = new NTreeTable.CellLocation( row,column);
						
							_table.fireOnCellSelectionChanged(true);								
						} else {
							if(_table._alwaysFireOnStateChangeWhenMousePressed)									
								_table.fireOnCellSelectionChanged(true);
						}								
					}
				}  	
				if(cellSelected && _table.isQuickEditMode() ) {		 
					doEdit = true ;				
				}
			}
		
			// A double click with a button other than the left one does not fire activation.
			if ((e.getClickCount() == 2 && NPanel.isLeftMouseButton(e)) || (e.getClickCount() == 1 && _table.isActiveTracking())) {
				_table.fireOnActivation(_table.getActiveRow(), true);
				_table.fireOnActivation(new NTreeTable.CellLocation(_table.getActiveRow(), _table.getActiveColumn()), true);
			}
			if(doEdit) {
				_table.startEditing(row, columnIndex) ;
			}	
		}
	}

	/**
	 * Returns true when the x position falls on the tree handle: only in the first visible column
	 * (compared by model index), between depth*20 and depth*20 plus the handle width, inclusive.
	 * Example: depth 1 and a handle 16 wide hit for x from 20 to 36.
	 */
	protected boolean isInTreeIcon(MouseEvent evt, NRow row, int columnIndex) {
		Object cellValue = null;
		int firstVisibleColumnIndex = 0 ;
		for(int i =0 ; i < _table.getColumnCount(); ++i) {
			NColumn column = _table.getColumnOnScreen(i) ;
			if(column.isVisible()) {
				firstVisibleColumnIndex = _table.getColumnIndex(column) ;
				break ;
			}
		}
		// Click on tree node ?
		if (columnIndex != firstVisibleColumnIndex) {
			return false;
		}

		int nodeDepth = row.getDepth();
		int imgWidth = _maxTreeHandleSize.width;
	   int clickXLocation = evt.getPoint().x ;
	   // With locked columns, x is moved by the view location to match the shifted painting of the
	   // first column.
	   if(_table._hasLockedColumns)
			clickXLocation += getLocation().x ;	   
	   
		// A leaf row with no default leaf image has a zero-width handle, so only x exactly at the
		// indentation counts.
		if (row.getChildCount() == 0 && _leafImage == null) {
			imgWidth = 0;
		}
		if ((clickXLocation
			>= nodeDepth * 20)
			&& (clickXLocation
				<= ((nodeDepth * 20) + imgWidth))) {
			return true;
		}
		return false;
	}				

	/**
	 * Forwards a mouse event to the renderer component of the cell under the pointer and returns
	 * whether the cell took the event, so the caller can skip the base class. A press resets and
	 * then records the target cell, a move records it, and a release goes to the cell recorded at
	 * the press. A release with no recorded cell, an empty table, no row hit, or a tree handle hit
	 * returns false.
	 */
	protected boolean retargetMouseEvent(MouseEvent e) {
		NRow oldRetargetRow = _retargetRow;
		NColumn oldRetargetColumn = _retargetColumn;
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			_retargetRow = null;
			_retargetColumn = null;
		} else if (
			e.getID() == MouseEvent.MOUSE_RELEASED
				&& (_retargetRow == null || _retargetColumn == null)) {
			// release with nothing pressed
			return false;
		}

		if (_table.getColumnCount() == 0) {
			return false;
		}

		Point relativePos = new Point(e.getX(), e.getY());
		NRow mouseRow =  pointToRow(relativePos);
		if (mouseRow == null) {
			return false;
		}

		int mouseColumnIndex = pointToColumnIndex(relativePos);
		// Handle clicks are left to rowPressed for expand and collapse.
		if (isInTreeIcon(e, mouseRow, mouseColumnIndex)) {
			return false;
		} else {
			if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_MOVED) {
				_retargetRow = mouseRow;
				_retargetColumn = _table.getColumn(mouseColumnIndex);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// release goes to the cell that was pressed
				mouseRow = _retargetRow;
				mouseColumnIndex = _table.getColumnIndex(_retargetColumn);
			}
		}

		// A missing or heavyweight renderer still counts as dispatched, but nothing is forwarded
		// to it.
		NCellRenderer renderer = _table.getRenderer(mouseRow, mouseColumnIndex);
		if (renderer == null) {
			return true;
		}

		if (renderer.isHeavyweightRenderer()) {
			return true;
		} else {

			Object value = mouseRow.getValue(mouseColumnIndex);
			NCellRendererContext context = new NCellRendererContext(_table, mouseRow, _table.getColumn(mouseColumnIndex), value, false);

			// The shared lightweight component is moved to the cell's bounds so it handles the
			// event as that cell.
			Component retargetComp = _table.getComponent(renderer, context);
			if (!renderer.isHeavyweightRenderer()) {
				Rectangle cellBounds = _table.getCellBounds(context.getRow(), context.getColumn());
				retargetComp.setLocation(cellBounds.x, cellBounds.y);
			}

			// When a move reaches a different cell, the component gets a synthetic enter event
			// first, and the double-click guard in rowPressed is reset.
			if (e.getID() == MouseEvent.MOUSE_MOVED
				&& retargetComp.isVisible()
				&& oldRetargetRow != null
				&& oldRetargetColumn != null
				&& (oldRetargetRow != _retargetRow
					|| oldRetargetColumn != _retargetColumn)) {
				_processedCellPress = false;
				retargetComp.dispatchEvent( new MouseEvent( retargetComp, MouseEvent.MOUSE_ENTERED, e.getWhen(), e.getModifiers(), relativePos.x,
						relativePos.y,	e.getClickCount(), e.isPopupTrigger()));
			}

			// The copy keeps this view's x and y. If the component consumes it, the original event
			// is consumed too, which stops rowPressed and rowReleased from running.
			InputEvent ee =
				new MouseEvent(
					retargetComp,
					e.getID(),
					e.getWhen(),
					e.getModifiers(),
					relativePos.x,
					relativePos.y,
					e.getClickCount(),
					e.isPopupTrigger());
			if (retargetComp.isVisible()) {
				retargetComp.dispatchEvent(ee);
			}
			if (ee.isConsumed()) {
				e.consume();
			}
			return true;
		}
	}
	protected NRow pointToRow(Point pos) {
		return pointToRow(pos, _table.getRootRowData());
	}
	
	/**
	 * Invalidates the row found at the component's top-left position, if any.
	 */
	public void reportHeavyWeightRevalidate(Component comp) {
		NRow targetRow = pointToRow(comp.getLocation());
		if(targetRow != null) {
			targetRow.invalidate();
		}
	}	
	
	/**
	 * Returns the model index of the screen column containing pos.x, or the column count minus one
	 * past the last column. Widths are subtracted from pos.x in place, so the caller's Point
	 * changes. Example: widths 50, 30, 40 and x 65 give 15 after the first column, so the second
	 * column is returned.
	 */
	protected int pointToColumnIndex(Point pos) {
		for(int i = 0 ; i <  _table.getColumnCount() ; i++) {
			NColumn column = _table.getColumnOnScreen(i);
			// A locked column is measured in the view-location-shifted coordinates used when
			// painting it.
			if(column.isLocked()) {
				pos.x += getLocation().x ;	
			}
			if(pos.x < _table.getColumnWidth(column,true)) {
				return _table.getColumnIndex(column) ;	
			}
			pos.x -= _table.getColumnWidth(column,true) ;
			if(column.isLocked()) {
				pos.x -= getLocation().x ;	
			}								
		}
		return _table.getColumnCount() - 1 ;
	}

	/**
	 * Returns the visible row whose height band contains pos.y, subtracting each earlier row's
	 * height from pos.y in place; the root data takes no height here. Example: top-level rows of
	 * 20 and 20 with y 25 leave 5 after the first row and return the second. Hidden rows and
	 * collapsed subtrees are skipped, and a y below all rows gives null.
	 */
	private NRow pointToRow(Point pos, NRow rowIter) {
		if (!rowIter.isVisible())
			return null;
		if (rowIter != _table.getRootRowData()) {
			if ((pos.y) < _table.getRowHeight(rowIter)) {
				return rowIter;
			} else {
				pos.y -= _table.getRowHeight(rowIter);
			}
		}

		if (rowIter.isExpanded()) {
			for (int i = 0; i < rowIter.getChildCount(); ++i) {
				NRow childFound = pointToRow(pos, rowIter.getChild(i));
				if (childFound != null) {
					return childFound;
				}
			}
			return null;
		} else {
			return null;
		}
	}

    // dynamic image loading support

    protected void rowImageSet(Image img) {
        // Reading the size through the listener lets unknown dimensions (reported as -1) arrive
        // later without shrinking the maximum; layout and paint are then refreshed for the new
        // handle size.
        if (img != null) {
            synchronized(_maxTreeHandleSize) {
                _maxTreeHandleSize.width = Math.max(_maxTreeHandleSize.width, img.getWidth(_rowImageListener));
                _maxTreeHandleSize.height = Math.max(_maxTreeHandleSize.height, img.getHeight(_rowImageListener));
            }
        }
        revalidate();
        repaint();
    }        
    
	private Image _leafImage;
	/**
	 * The default images are used when a row sets none; each setter can only enlarge the shared
	 * handle size, never reduce it.
	 */
	public void setLeafImage(Image image) {
		_leafImage = image;
                rowImageSet(image);
	}

	private Image _expandedImage;
	public void setExpandedImage(Image image) {
		_expandedImage = image;
                rowImageSet(image);		
	}

	private Image _collapsedImage;
	public void setCollapsedImage(Image image) {
		_collapsedImage = image;
                rowImageSet(image);		
	}

	/**
	 * A row with no children uses the leaf image, an expanded row the expanded image, and any
	 * other row the collapsed image; an image set on the row overrides the view default.
	 */
	private Image getImage(NRow childData) {
		if (childData.getChildCount() <= 0) {
			return childData.getLeafImage() == null ? _leafImage : childData.getLeafImage();
		}
		if (childData.isExpanded()) {
			return childData.getExpandedImage() == null ? _expandedImage : childData.getExpandedImage();
		}

		return childData.getCollapsedImage() == null ? _collapsedImage : childData.getCollapsedImage();
	}

	/**
	 * The y position is the sum of the heights of every showing row before this one, walking
	 * getPreviousShowing until the root data or null; x is 0 and the width is the view's. Example:
	 * two showing rows of 20 above a row give y 40.
	 */
	public Rectangle getRowBounds(NRow data) {
		Rectangle result = new Rectangle(0, 0, 0, 0);
		result.height = _table.getRowHeight(data);
		while (true) {
			data = data.getPreviousShowing();
			if (data != null && data == _table.getRootRowData())
				break;
			if(data == null)
				break ;
			result.y += _table.getRowHeight(data);
		}
		result.x = 0;
		result.width = getWidth();
		return result;
	}

	/**
	 * Returns the bounds of a column in this view.
	 * @param column 	the column to measure
	 * @param virtualXOnlyIfLocked	whether an unlocked column is shifted by the width of the locked columns
	 * @return	Rectangle containing origin and length of the column
	 */
	public Rectangle getColumnBounds(NColumn column, boolean virtualXOnlyIfLocked) {
		// x is the sum of the widths of the screen columns before the target; each parent-locked
		// column is moved by the view location so it stays fixed, and lockedOffset totals the
		// parent-locked widths up to and including the target. The loop ends when
		// getColumnOnScreen returns null or the target is reached.
		Rectangle result = new Rectangle(0, 0, 0, 0);
		result.width = _table.getColumnWidth(column,true);
		int lockedOffset = 0 ;
		int iterWidth = 0 ;
		for(int i = 0 ; ; i++) {
			NColumn iter = _table.getColumnOnScreen(i) ;
			if(iter == null)
				break ;
			iterWidth = _table.getColumnWidth(iter,true) ;

			if(iter.isParentLocked()) {
				result.x -= getLocation().x ;
				lockedOffset += iterWidth  ;
			} 
			if(column == iter)
				break ;
		
			result.x += iterWidth ;	
			if(iter.isParentLocked()) {
				result.x += getLocation().x ;
			}
		}
		
		// For an unlocked column with the flag set: if it starts under the locked area, it is
		// moved left by the locked width and given width 1; if it cannot fit beside the locked
		// columns in the viewport, it is only moved left.
		if(! column.isParentLocked() && virtualXOnlyIfLocked) {
			int columnWidth = _table.getColumnWidth(column,true) ;
			if(result.x + getLocation().x < lockedOffset) {
				result.x -= lockedOffset ;
				result.width = 1 ;
			} else if(columnWidth + lockedOffset > _table.getViewport().getSize().width) {
				result.x -= lockedOffset ;
			}
		}
		result.y = 0 ;
		result.height = getHeight() ;
		return result;
	}   
	
	/**
	 * Image observer that grows the shared handle size as image dimensions arrive; it holds the
	 * table's tree lock and returns it through getTreeLock.
	 */
	private class RowImageListener implements ImageEntryObserver {
		private Object _treeLock;
		public RowImageListener(Object treeLock) {
			_treeLock = treeLock;
		}
        public boolean imageUpdate(
        		Image img,
            int infoflags,
            int x,
            int y,
            int width,
            int height) {
            synchronized (_maxTreeHandleSize) {
                if ((infoflags & ImageObserver.WIDTH) > 0) {
                    _maxTreeHandleSize.width =
                        Math.max(_maxTreeHandleSize.width, width);
                }
                if ((infoflags & ImageObserver.HEIGHT) > 0) {
                    _maxTreeHandleSize.height =
                        Math.max(_maxTreeHandleSize.height, height);
                }
            }
            // Returning false once the image is complete, failed or aborted tells the image
            // producer that no more updates are needed.
            if ((infoflags
                    & (ImageObserver.ERROR
                    | ImageObserver.ABORT
                    | ImageObserver.ALLBITS))
                    > 0) {
                return false;
            } else {
                return true;
            }
        }
        public void entryImageUpdated() {
        }
		/**
		 * Entry sizes arriving from the image service are folded into the same running maximum.
		 */
		public void entrySizeAvailable(int width, int height) {
			_maxTreeHandleSize.width =
				Math.max(_maxTreeHandleSize.width, width);
			_maxTreeHandleSize.height =
				Math.max(_maxTreeHandleSize.height, height);
		}
		public Object getTreeLock() {
			return _treeLock;
		}
	}		                                	
}
