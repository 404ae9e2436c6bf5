/*
 * A Swing layered pane that stacks panels in layers, hands repaint requests to the application's
 * RepaintManager when one exists, and paints itself by hand. Painting clips to the pane's area and
 * can draw into a cached off-screen image that is then copied to the screen. The order is
 * background, border, visual-editor backdrop, own component, children, then overlays. Children are
 * painted from the last index to the first, each clipped to its bounds plus any NPanel shadow and
 * translated to its own origin. The pane's transparency flag is pushed onto NPanel children only
 * while each one paints.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.visualeditor.VisualEditor;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLayeredPane;

public class SwingLayeredPane extends JLayeredPane implements LayeredPane {

	/**
	 * Must be non-null: repaint and paintVisualEditorBackdrop dereference it without a check.
	 */
	private ApplicationContext _appContext = null;
	/**
	 * When true, paintChildren marks each NPanel child transparent just for the duration of its
	 * paint call.
	 */
	private boolean _renderTransparent;
	/**
	 * Only a request; getUseBuffer honours it only for an opaque pane when IS_JVM_ABOVE_1_3 is
	 * true.
	 */
	private boolean _useBuffer = false;
	/**
	 * Evaluated once at class load; it gates both the buffering decision and the reflective
	 * compatible-image path in getBuffer.
	 */
	private static final boolean IS_JVM_ABOVE_1_3 =
			PlatformInfo.isJvmPlus("1.4");
	/**
	 * Cached off-screen image, reused across paints until the pane's size changes (see getBuffer).
	 */
	private Image _buffer = null;
	private Font _font;
	
    public SwingLayeredPane(ApplicationContext appContext) {
        super();
		_appContext = appContext;
		// setBasePane later casts getLayout() to NWindowLayout, so replacing this layout makes
		// that call throw ClassCastException.
		setLayout(new NWindowLayout());
	}

	/* (non-Javadoc)
	 * @see javax.swing.JComponent#remove(int)
	 */
	public void remove(int index) {
		// Container.remove(Component) delegates to remove(int), so removals by component also get
		// the revalidate and repaint that follow.
		super.remove(index);
		revalidate();
		repaint();
	}

	public void removePopupFromLayer(Component component) {
        // Goes through the remove(int) override, so the layout is redone and the area repainted
        // once the popup is gone.
        remove(component);
	}

	public void setBasePane(NPanel basePane) {
        // The layer is assigned before add so the base pane is placed in the default layer; the
        // layout is then told which child is the base pane.
        setLayer(basePane, LayeredPane.DEFAULT_LAYER);
        add(basePane, LayeredPane.DEFAULT_LAYER);
        ((NWindowLayout)getLayout()).setBasePane(basePane);
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.component.LayeredPane#setLayer(java.awt.Component, java.lang.Integer)
	 */
	public void setLayer(Component c, Integer layer) {
		// Position -1 puts the component at the end of its layer's ordering.
		setLayer(c, layer.intValue(), -1);
	}

	public void setLayer(Component c, Integer layer, int posInLayer) {
		setLayer(c, layer.intValue(), posInLayer);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#repaint(long, int, int, int, int)
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		// With a RepaintManager from the context, the request goes there with this pane as target
		// and tm is dropped; otherwise the standard Swing path runs.
		RepaintManager rm = _appContext.getRepaintManager();
		if (rm == null) {
			super.repaint(tm, x, y, width, height);
		}
		else {
			rm.repaint(this, x, y, width, height);
		}
	}
	
	/**
	 * Bypasses the RepaintManager and forwards the rectangle in parent coordinates. Example:
	 * bounds at (10,20) sized 100x50 and a request (-5,5,200,30) become (10,25,100,30), since
	 * negative offsets clamp to 0 and sizes clamp to the pane's full size.
	 */
	public void awtRepaint(long tm, int x, int y, int width, int height) {
		Component parent = getParent();
	    if (parent != null) {
		    Rectangle r = getBounds();
	    	
		    // Translate the coordinates to the parent's
		    x = r.x + (x < 0 ? 0 : x);
		    y = r.y + (y < 0 ? 0 : y);
		    width = (width > r.width) ? r.width : width;
		    height = (height > r.height) ? r.height : height;
	    	
		    // An NPanel parent receives awtRepaint so the request keeps bypassing the
		    // RepaintManager up the chain; any other parent gets a normal repaint.
		    if (parent instanceof NPanel) {
		    	((NPanel)parent).awtRepaint(tm, x, y, width, height);
		    }
		    else {
		    	parent.repaint(tm, x, y, width, height);
		    }
	    }
	}

	/**
	 * @see com.obnonor.client.component.NPanel#setRenderTransparent(boolean)
	 */
	public void setRenderTransparent(boolean renderTransparent) {
		_renderTransparent = renderTransparent;
	}

	/**
	 * @see com.obnonor.client.component.NPanel#shouldRenderTransparent()
	 */
	public boolean shouldRenderTransparent() {
		return _renderTransparent;
	}
	
	/**
	 * @see com.obnonor.client.component.NPanel#setUseBuffer(boolean)
	 */
	public void setUseBuffer(boolean useBuffer) {
		_useBuffer = useBuffer;
	}
	
	/**
	 * @see com.obnonor.client.component.NPanel#getUseBuffer()
	 */
	public boolean getUseBuffer() {
		// Buffering takes effect only when requested, the pane is opaque, and the JVM check
		// passed.
		return _useBuffer && isOpaque() && IS_JVM_ABOVE_1_3;
	}
        
	public void paint(Graphics g) {
		paint(g, getUseBuffer());
	}
	
	void paint(Graphics g, boolean isImageBufferingDesired) {
		Rectangle r = getBounds();

		// A zero or negative size paints nothing and leaves the incoming Graphics untouched.
		if (r.width <= 0 || r.height <= 0) {
    		return;
  		}

  		int width = r.width;
		int height = r.height;

		Graphics gfx = g;
  		// The clip becomes the pane's own area intersected with the incoming clip. Example: a
  		// 200x100 pane with clip (150,50,100,100) gives (150,50,50,50).
  		Rectangle gfxRect = gfx.getClipBounds();
  		Rectangle drawRect = new Rectangle(0, 0, width, height);
  		if (gfxRect != null) {
    		drawRect = drawRect.intersection(gfxRect);
  		}
  		gfx.setClip(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
  	
		Image img = null;
  		// When buffering, all drawing goes to the cached image under the same clip, and the result
  		// is copied to g afterwards.
  		if (isImageBufferingDesired){
  			img = getBuffer();
  	
  			if (img == null) {
    			return;
  			}
			gfx = img.getGraphics();
    		gfx.setClip(drawRect.x, drawRect.y, drawRect.width, drawRect.height);			
  		}

		// getFont may return null when there is no explicit font and no parent.
		gfx.setFont(getFont());

		// Order matters: the backdrop lands under the component and children, and the overlays are
		// drawn last so they appear on top.
		try {
			paintBackground(gfx);
			paintBorder(gfx);
            paintVisualEditorBackdrop(gfx);
			paintComponent(gfx);
			paintChildren(gfx);
            paintVisualEditorOverlays(gfx);

  			// The image is copied at the origin and only its Graphics is disposed; the image
  			// itself stays cached for the next paint.
  			if (isImageBufferingDesired){
	    		g.drawImage(img, 0, 0, this);
    			gfx.dispose();
  			}

  			// Restores the caller's clip; with no original clip, the clip set above remains in
  			// place.
  			if (gfxRect != null) {
    			g.setClip(gfxRect.x, gfxRect.y, gfxRect.width, gfxRect.height);
  			}
		}
		catch(Exception e) {
			// Painting failures are printed and swallowed, so the remaining steps of the try block
			// are skipped for that paint.
			e.printStackTrace();
		}
	}
    
	/**
	 * Empty hook; subclasses override it to draw before the border.
	 */
	protected void paintBackground(Graphics g) {}

    protected void paintVisualEditorOverlays(Graphics g) {}

    /**
     * The backdrop is drawn only when the session has a display service and that service has a
     * visual editor.
     */
    protected void paintVisualEditorBackdrop(Graphics g) {
        DisplayService displayAdapter = _appContext.getSession().getDisplayService();
        if (displayAdapter != null) {
            VisualEditor visualEditor = displayAdapter.getVisualEditor();
            if (visualEditor != null) {
                visualEditor.paintBackground(g, this);
            }
        }
    }
    
	protected void paintChildren(Graphics g) {
		// Holding the tree lock keeps the child list from changing while it is being iterated.
		synchronized(getTreeLock()) {
  			Rectangle gfxRect = g.getClipBounds();
  			int nNumChildren = getComponentCount();

  			// draw children in reverse order so that lower layers
  			// are drawn first
  			for (int i = nNumChildren - 1; i >= 0; i--) {
    			// Grab the next child
    			Component child = getComponent(i);
    
    			// Only paint visible and lightweight components
    			if (!(child.isLightweight() && child.isVisible())) {
      				// Heavyweight children render through their own native peers, so only visible
      				// lightweight children are painted here.
      				continue;
    			}
    	
                // getBounds returns a new Rectangle, so widening it for the shadow leaves the
                // child unchanged. Example: a 100x40 NPanel with shadow offset 4 is treated as
                // 104x44.
                Rectangle componentBounds = child.getBounds();
                if (child instanceof NPanel) {
                    componentBounds.width += ((NPanel)child).getNBorder().getShadowOffset();
                    componentBounds.height += ((NPanel)child).getNBorder().getShadowOffset();
                }
                
                // create a bounding box around the component itself
                Rectangle drawRect = new Rectangle(componentBounds.x, componentBounds.y, componentBounds.width, componentBounds.height);

                // Continue to next child if this component does not
                // need to be re-painted
                if (gfxRect != null && !gfxRect.intersects(componentBounds)) {
                    continue;
                }

                if (gfxRect != null) {
                    // if there is a clip window, intersect it with the drawRect
                    drawRect = gfxRect.intersection(drawRect);
                }

            // setting the clipping rectangle specifies the maximum region we can paint
            // in, and translating the g by child.x offset the graphics so the we can paint
            // at the child's coordinates.

            g.setClip(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
            // The clip is set in pane coordinates first; translating then lets the child paint
            // from its own origin at (0,0).
            g.translate(componentBounds.x, componentBounds.y);
            // Transparency is reset to false after painting, not to the child's previous value.
            if (shouldRenderTransparent() && child instanceof NPanel) {
                ((NPanel) child).setRenderTransparent(true);
            }
            child.paint(g);
            if (shouldRenderTransparent() && child instanceof NPanel) {
                ((NPanel) child).setRenderTransparent(false);
            }
            // Undoing the translation and restoring the clip keeps each child's painting from
            // leaking into the next.
            g.translate(-componentBounds.x, -componentBounds.y);
            if (gfxRect != null) {
                g.setClip(gfxRect.x, gfxRect.y, gfxRect.width, gfxRect.height);
            }
  			}
		}
	}
	
	/**
	 * Same clipping and translation as one iteration of paintChildren, but without the visibility,
	 * lightweight, tree-lock or transparency handling.
	 */
	protected void paintChild(Graphics g, Component child) {
  		Rectangle gfxRect = g.getClipBounds();

        Rectangle componentBounds = child.getBounds();
        if (child instanceof NPanel) {
            componentBounds.width += ((NPanel)child).getNBorder().getShadowOffset();
            componentBounds.height += ((NPanel)child).getNBorder().getShadowOffset();
        }

        // Skip this child if it does not
        // need to be re-painted
        if (gfxRect != null && !gfxRect.intersects(componentBounds)) {
            return;
        }
        
        Rectangle drawRect = new Rectangle(componentBounds.x, componentBounds.y, componentBounds.width, componentBounds.height);
        if (gfxRect != null) {
            // if there is a clip window, intersect it with the drawRect
            drawRect = gfxRect.intersection(drawRect);
        }

        g.setClip(drawRect.x, drawRect.y, drawRect.width, drawRect.height);
        g.translate(componentBounds.x, componentBounds.y);
        child.paint(g);
        g.translate(-componentBounds.x, -componentBounds.y);

  		if (gfxRect != null) {
    		g.setClip(gfxRect.x, gfxRect.y, gfxRect.width, gfxRect.height);
  		}
	}
	
	/**
	 * Returns the cached image, creating a new one only when there is none or the pane's size
	 * differs from the image's.
	 */
	private Image getBuffer() {
		Dimension size = getSize();

		// A zero size yields null, and paint then aborts.
		if (size.height == 0 || size.width == 0) {
			return null;
		}

		if (_buffer == null || _buffer.getWidth(
				null) != size.width || _buffer.getHeight(null) != size.height) {
			_buffer = null;
			if (IS_JVM_ABOVE_1_3) {
				if (NPanel.s_createCompatibleImage != null) {				
					try {
						// Uses reflective handles stored as statics on NPanel: this pane's
						// graphics configuration creates an image sized to the pane.
						Object gc = NPanel.s_getGraphicsConfiguration.invoke(
								this, null);
						_buffer = (Image)NPanel.s_createCompatibleImage.invoke(
								gc, new Integer(size.width),
								new Integer(size.height), new Integer(3));
	                    } catch (InvocationTargetException ex) {
                            // lets do nothing, we will use classic offscreen rendering
	                    } catch (IllegalAccessException ex) {
			   				// lets do nothing, we will use classic offscreen
							// rendering
						}
				}

				// Falls back to createImage when the reflective handles are absent or invoking
				// them failed.
				if (_buffer == null) {
					_buffer = createImage(size.width, size.height);
				}
			} else {
				_buffer = createImage(size.width, size.height);
			}

			// Runs only right after a reallocation, so the dropped image can be reclaimed.
			System.gc();
		}
			
		return _buffer;
	}
	
	/**
	 * @see com.obnonor.client.component.NPanel#isFocusTraversable()
	 */
	public boolean isFocusTraversable() {
		// Keeps the pane out of focus traversal.
		return false;
	}

	/**
	 * @see java.awt.Component#getFont()
	 */
	public Font getFont() {
		// An explicit font wins; otherwise the parent's font is used, or null when detached.
		if(_font != null) {
			return _font;
		}

		if(getParent() == null) {
			return null;
		}

        return getParent().getFont();
	}

	/**
	 * Returns the font from its parent. If the parent is null, returns null.
	 * 
	 */
	public Font getParentFont() {
		// Unlike getFont, this ignores any font set on the pane itself.
		if(getParent() == null) {
			return null;
		}

        return getParent().getFont();
	}
}
