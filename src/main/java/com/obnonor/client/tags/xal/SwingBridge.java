/*
 * Hosts a Swing component tree inside the client's container bridge and connects its components to
 * this bridge's key, mouse and container listeners, and to the application's global event listener
 * and popup manager. setUiComponent sets up this wiring, componentAdded and componentRemoved keep
 * it in step as child containers come and go, and unload removes it. Mouse listeners already on a
 * registered container are taken off and kept in _htListeners, so they receive press, click and
 * release events only when this bridge replays them after its own focus handling. Size, tab order
 * and mouse-passing attributes are handled here, and changes in the active state become client
 * events that carry the opposite component's id.
 */
package com.obnonor.client.tags.xal;

import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.SwingBridgeFocusListener;
import com.obnonor.client.tags.SwingBridgeFocusTask;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * Bridge that hosts a Swing component tree and hooks its key, mouse,
 * container, popup and global event handling into the client.
 */
public abstract class SwingBridge extends ContainerBridge implements ContainerListener, SwingBridgeFocusListener {
    
    /**
     * Hold the last measures read from the width and height attributes, with -1 meaning not set
     * yet; the preferred size is only set once both are positive.
     */
    private int _setHeight = -1, _setWidth = -1 ;
    /**
     * When true, mousePressed defers focus handling to a queued SwingBridgeFocusTask instead of
     * calling the focus manager directly.
     */
    private boolean _passMouseEventsToParent = false;

    /**
     * Maps a container to the MouseListener array taken off it in registerAllInternalListeners;
     * the mouse callbacks look up the event source here to replay the event to those listeners.
     */
    Hashtable _htListeners = new Hashtable();
    
    //.........................
    public void setUiComponent( java.awt.Container component ) {
        super.setUiComponent( component );
        // The wiring walks the tree as it is now; containers added later are picked up by
        // componentAdded, because registerContainerListener puts this bridge on every container in
        // the tree.
        registerAllInternalListeners( component );
    }
    
    /**
     * Non-null while a focus task queued by mousePressed is pending; onBridgeFocusChange clears it
     * so the next press queues a new task.
     */
    private SwingBridgeFocusTask _swingBridgeFocusTask = null;
    
    //.........................
    public void addKeyListener( Container comp ) {
        // Recursion covers the whole tree: each container adds this bridge to itself on entry, and
        // children that are not containers get it directly in the loop.
        comp.addKeyListener( this );
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    addKeyListener( (Container)c );
                } else {
                    c.addKeyListener( this );
                }
            }
        }
    }
    public void removeKeyListener( Container comp ) {
        // Mirrors addKeyListener over the tree as it is now, so a component that left the tree
        // before this call keeps the listener.
        comp.removeKeyListener( this );
        Component[] cs = comp.getComponents();
        if( cs != null && cs.length > 0 ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    removeKeyListener( (Container)c );
                } else {
                    c.removeKeyListener( this );
                }
            }
        }
    }
    public void keyReleased(java.awt.event.KeyEvent e) {
    }
    //.........................
    public void keyPressed(java.awt.event.KeyEvent e) {
        // copy the event with the bridge's ui component as its source
        //  for the shortcut manager
        KeyEvent newKeyEvt = new KeyEvent(
            getUiComponent(),
            e.getID(),
            e.getWhen(),
            e.getModifiers(),
            e.getKeyCode(),
            e.getKeyChar()
            );
        
        ((ClientSessionImpl)getSession()).getApplicationContext()
            .getShortcutManager().keyPressed( newKeyEvt );
        
        ((ClientSessionImpl)getSession()).getApplicationContext()
            .getFocusManager().keyPressed( e );
        
    }
    public void addMouseListener( Container comp ) {
        // This bridge becomes a mouse listener on every component in the tree, so its
        // mousePressed, mouseClicked and mouseReleased run for each of them.
        comp.addMouseListener( this );
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    addMouseListener( (Container)c );
                } else {
                    c.addMouseListener( this );
                }
            }
        }
    }
    public void removeMouseListener( Container comp ) {
        comp.removeMouseListener( this );
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    removeMouseListener( (Container)c );
                } else {
                    c.removeMouseListener( this );
                }
            }
        }
    }
    
    /**
     * Every component in the tree, containers and leaves alike, is registered with the
     * application's global event listener.
     */
    public void registerGlobalEventListener( Container comp ) {
        ((ClientSessionImpl)getSession()).getApplicationContext()
                .getGlobalEventListener().register( comp );
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    registerGlobalEventListener( (Container)c );
                } else {
                    ((ClientSessionImpl)getSession()).getApplicationContext()
                            .getGlobalEventListener().register( c );
                }
            }
        }
    }
    public void unregisterGlobalEventListener( Container comp ) {
        ((ClientSessionImpl)getSession()).getApplicationContext()
                .getGlobalEventListener().unregister( comp );
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    unregisterGlobalEventListener( (Container)c );
                } else {
                    ((ClientSessionImpl)getSession()).getApplicationContext()
                            .getGlobalEventListener().unregister( c );
                }
            }
        }
    }
    //.........................
    public void registerContainerListener( Container comp ) {
        // Only containers take a container listener, so leaves are skipped; componentAdded then
        // fires for children added anywhere in the tree.
        comp.addContainerListener(this);
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    registerContainerListener( (Container)c );
                }
            }
        }
    }
    public void unregisterContainerListener( Container comp ) {
        comp.removeContainerListener(this);
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    unregisterContainerListener( (Container)c );
                }
            }
        }
    }
    //.........................
    protected void registerWithPopupManager( Container comp ) {
        ((ClientSessionImpl)getSession()).getApplicationContext()
                .getPopupManager().register( comp );
        // Registers the whole tree with the popup manager, using the same container-then-children
        // walk as the other registrations.
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    registerWithPopupManager( (Container)c );
                } else {
                    ((ClientSessionImpl)getSession()).getApplicationContext()
                            .getPopupManager().register( c );
                }
            }
        }
    }
    //.........................
    public void unload() {
        // With no ui component there is nothing to deregister, and only the parent's unload runs.
        if( getUiComponent() != null ) {
            // deregister with the internal components to avoid
            //  memory leaks
            deregisterAllInternalListeners( getUiComponent() );
        }
        // The parent unloads only after the listeners are gone from the tree.
        super.unload();
    }
    //.........................
    protected void unregisterWithPopupManager( Container comp ) {
        ((ClientSessionImpl)getSession()).getApplicationContext()
            .getPopupManager().unregister( comp );
        // Undoes registerWithPopupManager for the tree as it is at the time of this call.
        Component[] cs = comp.getComponents();
        if( cs != null ) {
            for( int i = 0; i < cs.length; i++ ) {
                Component c = cs[ i ];
                if( c instanceof Container ) {
                    unregisterWithPopupManager( (Container)c );
                } else {
                   ((ClientSessionImpl)getSession()).getApplicationContext()
                       .getPopupManager().unregister( c );
                }
            }
        }
    }
    //.........................
    public void attributeSet( AttributeChangeEvent e )
            throws AttributeConversionException {
        // Names are compared with ==, so the event's name must be the same String instance as the
        // token constant; an equal but distinct string falls through to super.attributeSet.
        String name = e.getName();
        String value = e.getNewValue();

        // Assumes the ui component is a JComponent; any other Container fails this cast.
        JComponent component = (JComponent)this.getUiComponent();
        if( name == XalTokens.WIDTH ) {
            // Example: width measures 200 while height is still -1, so the component becomes 200
            // wide and its preferred size is left alone; when a height of 100 arrives, the
            // preferred size becomes 200x100.
            _setWidth = XalAttributeConverter.getAttributeValueConverter()
                .getMeasure( value );
            component.setSize( _setWidth, component.getBounds().height );
            if( _setHeight > 0 && _setWidth > 0 ) {
                component.setPreferredSize( new Dimension(
                    _setWidth, _setHeight ) );
            }
        } else
        if( name == XalTokens.HEIGHT ) {
            _setHeight = XalAttributeConverter.getAttributeValueConverter()
                .getMeasure( value );
            // The current width is kept from the bounds, so only the height changes here.
            component.setSize( component.getBounds().width, _setHeight );
            if( _setHeight > 0 && _setWidth > 0 ) {
                component.setPreferredSize( new Dimension(
                    _setWidth, _setHeight ) );
            }
        } else
        if( name == XmlTokens.TAB_ORDER ) {
            // Unlike the name check, the value is compared with equals, so any string equal to the
            // NONE token matches.
            if( XmlTokens.NONE.equals( value ) ) {
                // -99 takes the component out of the tab order
                component.putClientProperty( XmlTokens.TAB_ORDER,
                                             new Integer(-99) );
            } else {
                // Any other value is converted to an integer and stored as the component's
                // tab-order client property.
                component.putClientProperty( XmlTokens.TAB_ORDER, new Integer(
                    AttributeConverter.toInteger( value ) ) );
            }
        } else
        if( name == XmlTokens.SWING_BRIDGE_PASS_MOUSE_EVENTS ) {
            // Only stores the flag; it takes effect on the next mousePressed.
            _passMouseEventsToParent = AttributeConverter.toBoolean( value );
        } else {
            // Any attribute not matched above is handled by the parent bridge.
            super.attributeSet( e );
        }
    }
    /**
     * Takes over the container's existing mouse listeners (they are
     * replayed from this bridge) and registers the container listener,
     * global event listener, popup manager, key listener and mouse
     * listener on the container and all of its descendants.
     */
    public void registerAllInternalListeners( Container comp ) {
        // Only the listeners on comp itself are captured; its descendants keep their own listeners
        // and also get this bridge, unless they later arrive through componentAdded.
        MouseListener[] listeners = this.getMouseListeners( comp );
        if( listeners != null && listeners.length > 0 ) {
            // The array is stored before removal, in its original order, which mousePressed,
            // mouseClicked and mouseReleased use to replay events.
            _htListeners.put( comp, listeners );
            for( int i=listeners.length-1; i>=0; ) {
                comp.removeMouseListener( listeners[i] );
                i--;
            }
        }
        // The listeners are captured above before this bridge is added as a mouse listener, so it
        // is not among the stored ones.
        this.registerContainerListener( comp );
        this.registerGlobalEventListener( comp );
        this.registerWithPopupManager( comp );
        this.addKeyListener( comp );
        this.addMouseListener( comp );
    }
    protected MouseListener[] getMouseListeners(Container comp) {
        // The empty array is the result for JVMs older than 1.4, for any reflection failure and
        // for a result that is not a MouseListener array.
        MouseListener[] listeners = new MouseListener[0];
        if( !PlatformInfo.isJvmPlus("1.4")) {
            return listeners;
        }
        // use reflection
        try {
            // Looks up Component.getMouseListeners reflectively, so nothing is called directly on
            // JVMs that lack it.
            Method m = comp.getClass().getMethod("getMouseListeners", null );
            Object result = m.invoke(comp,null);
            if( result != null && result instanceof MouseListener[] ) {
                return (MouseListener[])result;
            }
        } catch (Exception e) { }
        return listeners;
    }
    public void deregisterAllInternalListeners( Container component ) {
        // Removes the registrations in the reverse order of registerAllInternalListeners; the
        // entries in _htListeners are left as they are.
        this.removeMouseListener( component );
        this.removeKeyListener( component );
        this.unregisterWithPopupManager( component );
        this.unregisterGlobalEventListener( component );
        this.unregisterContainerListener( component );
    }
    //.........................
    public void componentAdded(ContainerEvent e) {
        Component comp = e.getChild();
        // Only children that are containers are wired, and each gets the full registration,
        // including the capture of its own mouse listeners.
        if( comp instanceof Container ) {
            this.registerAllInternalListeners( (Container)comp );
        }
    }
    //.........................
    public void componentRemoved(ContainerEvent e) {
        Component comp = e.getChild();
        if( comp instanceof Container ) {
            // A removed container's whole subtree is unhooked at the moment it leaves.
            this.deregisterAllInternalListeners( (Container)comp );
        }
    }
    //.........................
    public void onBridgeFocusChange() {
        // Called back when the bridge's focus changes; the next press then queues a fresh focus
        // task.
        this._swingBridgeFocusTask = null;
    }
    //.........................
    public void mousePressed( MouseEvent e ) {
        // Components that are not JComponents count as focusable; a JComponent counts only when
        // request focus is enabled.
        boolean isFocusable = true;
        Component c = e.getComponent();
        if( c instanceof JComponent ) {
            isFocusable = ((JComponent)c).isRequestFocusEnabled();
        }
        if( isFocusable ) {
            if( _passMouseEventsToParent ) {
                // focus handling is deferred to a SwingBridgeFocusTask
                //  queued on the ui update queue
                if( _swingBridgeFocusTask == null ) {
                    FocusManager fc = ((ClientSessionImpl)getSession())
                        .getApplicationContext()
                        .getFocusManager();
                    _swingBridgeFocusTask =
                        new SwingBridgeFocusTask(e, fc, this);
                    ((ClientSessionImpl)getSession())
                        .getApplicationContext().getUiUpdateQueue()
                        .invokeLater( _swingBridgeFocusTask );
                } else { // compare the current mouse event to it
                    // Presses that arrive while a task is pending only change that task's event
                    // when the task accepts this component.
                    if( _swingBridgeFocusTask.isChildOfCurrentMouseEvent( c ) ) {
                        _swingBridgeFocusTask.setMouseEvent( e );
                    }
                }
            } else {
                // handle focus immediately
                ((ClientSessionImpl)getSession())
                    .getApplicationContext().getFocusManager()
                    .processMousePressed( e );
            }
        }
        // Focus handling may consume the press; a consumed press is not replayed to the stored
        // listeners of its source.
        if( !e.isConsumed() ) {
            MouseListener[] listeners =
                (MouseListener[])_htListeners.get( e.getSource() );
            if( listeners != null && listeners.length > 0 ) {
                for( int i=0; i<listeners.length; i++ ) {
                    listeners[i].mousePressed(e);
                }
            }
        }
    }
    //.........................
    public void mouseClicked( MouseEvent e ) {
        // Clicks are replayed to the stored listeners of the source whether or not the event was
        // consumed.
        MouseListener[] listeners =
            (MouseListener[])_htListeners.get( e.getSource() );
        if( listeners != null && listeners.length > 0 ) {
            for( int i=0; i<listeners.length; i++ ) {
                listeners[i].mouseClicked(e);
            }
        }
    }
    //.........................
    public void mouseReleased( MouseEvent e ) {
        // Releases are replayed in the same way as clicks, to the listeners stored for the event's
        // source.
        MouseListener[] listeners =
            (MouseListener[])_htListeners.get( e.getSource() );
        if( listeners != null && listeners.length > 0 ) {
            for( int i=0; i<listeners.length; i++ ) {
                listeners[i].mouseReleased(e);
            }
        }
    }

    public boolean isSubContainer() {
        // Always true for every SwingBridge.
        return true ;
    }

    /**
     * Tracks the active state set through setActive; it starts false.
     */
    boolean _isActive ;
    
    public boolean isActive() {
        return _isActive ;
    }
    
    public void setActive( boolean active, Component oppositeComp, InputEvent e ) {
        // Repeated calls with the same state do nothing, so each gained or lost event fires at
        // most once per change.
        if( _isActive == active ) return ;
        
        // The flag is updated even while the document is parsing; only the event is suppressed.
        _isActive = active ;
        
        if( this.getUiContentHandler().isParsing() ) return ;

        if( _isActive )
            processActiveGained( oppositeComp, e ) ;
        else
            processActiveLost  ( oppositeComp, e ) ;
    }
    
    public void processActiveGained( Component oppositeComp, InputEvent e ) {
        // The event always carries "active", and carries "oppositeId" only when getId finds one
        // for the component on the other side.
        ClientEvent nexaEvt = new ClientEvent( getElement() ) ;
        String id = getId( oppositeComp ) ;
        if( id != null ) {
            nexaEvt.setParameter( "oppositeId", id ) ;
        }
        nexaEvt.setParameter( "active", XalTokens.TRUE ) ;
        
        fireEvent( XalTokens.ON_ACTIVE_GAINED, nexaEvt ) ;
    }
    
    public void processActiveLost( Component oppositeComp, InputEvent e ) {
        // No lost event is fired once the ui component is no longer displayable.
        if (!this.getUiComponent().isDisplayable()) {
            return;
        }
        ClientEvent nexaEvt = new ClientEvent( getElement() ) ;
        String id = getId( oppositeComp ) ;
        if( id != null ) {
            nexaEvt.setParameter( "oppositeId", id ) ;
        }
        nexaEvt.setParameter( "active", XalTokens.FALSE ) ;
        
        fireEvent( XalTokens.ON_ACTIVE_LOST, nexaEvt ) ;
    }

    protected String getId( Component oppositeComp ) {
        // The recursion ends when it reaches a null component.
        if( oppositeComp == null ) {
            return null ;
        }
        // Example: for a field with no handler inside a panel whose handler's element is in the ui
        // document, this lookup fails for the field, the call recurses on the panel's logical
        // parent chain, and the panel's id is returned.
        AbstractTagImpl bridge =getUiContentHandler().getHandlerForPeer(oppositeComp);
        if( bridge != null ) {
            Element elem = bridge.getElement() ;
            // Documents are compared by identity, so elements from any other document are skipped
            // and the walk continues upward.
            if( elem.getOwnerDocument() == getSession().getDocumentRegistry().getUiDocument() ) {
                return elem.getAttribute( XalTokens.ID ) ;
            }
        }
        return getId( NPanel.getLogicalParent( oppositeComp ) ) ;
    }

}
