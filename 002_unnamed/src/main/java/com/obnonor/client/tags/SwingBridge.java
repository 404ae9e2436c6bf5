package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import unnamed.PropertyNames;
import unnamed.StyledContainer;

/**
 * Bridges a Swing UI component to the session's UI manager. When a component is set, it walks the
 * component tree and registers each component for key forwarding, global events, focus and popup
 * handling. Unload undoes each registration on the tree as it stands at that time.
 */
public abstract class SwingBridge
    extends ContainerBridge
    implements ChangeListener
{
  /**
   * -1 means the attribute has not arrived yet. The preferred size is set only once both fields
   * are positive.
   */
  private int _setHeight = -1;
  private int _setWidth = -1;


  /**
   * Overrides the ViewBridge method. Registers this ViewBridge (as a
   * KeyListner, a global event listner, a focus manager, and a popup
   * manager) with the UI Manager
   * @param component Container  the component being associated with this
   * ViewBridge
   * @see ContainerBridge#setUiComponent( Container )
   * @see #addKeyListener(Container)
   * @see #registerGlobalEventListener(Container)
   * @see #registerFocusManager(Container)
   * @see #registerWithPopupManager(Container)
   */
  public void setUiComponent( Container component )
  {
    // The registrations below walk only the children present now. Components added to the tree
    // later are not registered.
    super.setUiComponent( component );
    addKeyListener( component );
    registerGlobalEventListener( component );
    registerFocusManager( component );
    registerWithPopupManager( component );
  }


  /**
   * Overrides the ContainerBridge method. Unregisters this ViewBridge from all
   * services and the UI Manager
   * @see ContainerBridge#unload
   * @see #removeKeyListener(Container)
   * @see #unregisterGlobalEventListener(Container)
   * @see #unregisterFocusManager(Container)
   * @see #unregisterWithPopupManager(Container)
   */
  public void unload()
  {
    // Nothing was registered if no UI component was ever set. Each unregister call walks the
    // current tree, so a child detached since registration is not visited here.
    if( this.getUiComponent() != null )
    {
      this.removeKeyListener( this.getUiComponent() );
      this.unregisterGlobalEventListener( this.getUiComponent() );
      this.unregisterFocusManager( this.getUiComponent() );
      this.unregisterWithPopupManager( this.getUiComponent() );
    }
    super.unload();
  }


  /**
   * Overrides the superclass method. Handles mutation events for specific Swing
   * behaviors (height, width, tabOrder). Calls <code>super.attributeSet<code>
   * for all other events.
   * @param evt AttributeChangeEvent the event being triggered
   * @throws AttributeConversionException
   * @see ViewBridge#attributeSet(AttributeChangeEvent)
   */
  public void attributeSet( AttributeChangeEvent evt )
  throws AttributeConversionException
  {
    String name = evt.getName();
    String value = evt.getNewValue();
    // The cast runs for every event, so the UI component must be a JComponent even when the
    // attribute is handed on to super.
    JComponent component = (JComponent) this.getUiComponent();

    // Names are compared by identity, so the event must carry the same String instance as the
    // PropertyNames constant. An equal but distinct string falls through to super.
    if( name == PropertyNames.widthName )
    {
      this._setWidth = AttributeConverter.toInteger( value );
      // Example: width 200 arrives first, so the component is sized to 200 by its current height
      // and no preferred size is set. Height 100 then sizes it 200x100 and sets the preferred size
      // to 200x100. A zero or negative value never sets a preferred size.
      component.setSize( this._setWidth, component.getBounds().height );
      if( this._setHeight > 0 && this._setWidth > 0 ) {
        component.setPreferredSize( new Dimension( this._setWidth, this._setHeight ) );
      }
    }
    else if( name == PropertyNames.heightName )
    {
      this._setHeight = AttributeConverter.toInteger( value );
      component.setSize( component.getBounds().width, this._setHeight );
      if( this._setHeight > 0 && this._setWidth > 0 ) {
        component.setPreferredSize( new Dimension( this._setWidth, this._setHeight ) );
      }
    }
    else if(name == PropertyNames.tabOrder)
    {
      if(PropertyNames.noneValue.equals(value))
      {
        // The none value is stored as -99. Any other value is converted to an integer.
        component.putClientProperty(PropertyNames.tabOrder,new Integer(-99));
      }
      else
      {
        component.putClientProperty(PropertyNames.tabOrder, new Integer(AttributeConverter.toInteger(value)));
      }
    }
    else
    {
      super.attributeSet( evt );
    }
  }


  // ***************************************
  // in support of keyboard event forwarding
  // ***************************************


  /**
   * Will add self as a KeyListner to the comonent and all nested components
   * @param parent Container the parent container
   */
  public void addKeyListener( Container parent )
  {
    // Registers on the container itself and recursively on every descendant, leaves included.
    parent.addKeyListener( this );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          addKeyListener( (Container) child );
        }
        else
        {
          child.addKeyListener( this );
        }
      }
    }
  }


  /**
   * Will remove self as a KeyListener from the component and all nested
   * components
   * @param parent Container the parent container
   */
  public void removeKeyListener( Container parent )
  {
    parent.removeKeyListener( this );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          removeKeyListener( (Container) child );
        }
        else
        {
          child.removeKeyListener( this );
        }
      }
    }
  }


  /**
   * Forwards a copy of the key event, sourced from the UI component, to the
   * session's key event manager
   * @param evt KeyEvent the event to forward
   */
  public void keyPressed( KeyEvent evt )
  {
    // The copy is sourced from this bridge's UI component rather than the nested child that
    // received the key. The key event manager therefore sees one source per bridge.
    super.keyPressed( evt );
    KeyEvent sessionEvent =
      new KeyEvent( this.getUiComponent(),
                    evt.getID(),
                    evt.getWhen(),
                    evt.getModifiers(),
                    evt.getKeyCode(),
                    evt.getKeyChar() );
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getKeyEventManager().processKeyEvent( sessionEvent );
  }


  // *********************************
  // in support of global event routing
  // *********************************


  /**
   * Registers this with the UI Manager as a global event listener for
   * the component specified and all nested components. This is invoked automatically
   * as a Bridge is created and its UI component is associated (set).
   * @param parent Container the component to register
   */
  public void registerGlobalEventListener( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getGlobalEventManager().addEventSource( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.registerGlobalEventListener( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getGlobalEventManager().addEventSource( child );
        }
      }
    }
  }


  /**
   * Removes this from the UI Manager as a global event listener for
   * the component specified and all nested components. This is invoked
   * automatically as a Bridge is unloaded.
   * @param parent Container the component to remove
   */
  public void unregisterGlobalEventListener( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getGlobalEventManager().removeEventSource( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.unregisterGlobalEventListener( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getGlobalEventManager().removeEventSource( child );
        }
      }
    }
  }


  // ********************************************
  // in support of focus management
  // ********************************************


  /**
   * Registers the component and all nested components with the UI Manager's
   * focus management. This is invoked automatically as a Bridge is created
   * and its UI component associated (set).
   * @param parent Container the component to register
   */
  public void registerFocusManager( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getFocusManager().addFocusComponent( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.registerFocusManager( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getFocusManager().addFocusComponent( child );
        }
      }
    }
  }


  /**
   * Removes the component and all nested components from the UI Manager's
   * focus management. This is invoked automatically as the Bridge is
   * removed.
   * @param parent Container the component to remove
   */
  public void unregisterFocusManager( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getFocusManager().removeFocusComponent( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.unregisterFocusManager( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getFocusManager().removeFocusComponent( child );
        }
      }
    }
  }


  // ************************************
  // in support of underlying within popup
  // ************************************


  /**
   * Registers with the UI Manager the component and handles underlying
   * requests within popup components. This is invoked automatically as a
   * Bridge is created and its UI component associated (set).
   * @param parent Container the component to register
   */
  protected void registerWithPopupManager( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getPopupManager().addPopupComponent( parent );
    // Containers get the change listener here and leaves get it in the loop below, so each
    // component in the tree is tried once.
    this.addChangeListener( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.registerWithPopupManager( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getPopupManager().addPopupComponent( child );
          this.addChangeListener( child );
        }
      }
    }
  }


  /**
   * Removes from the UI Manager the component. This is invoked automatically
   * as the Bridge is removed.
   * @param parent Container the component to remove
   */
  protected void unregisterWithPopupManager( Container parent )
  {
    ( (ClientSessionImpl) this.getSession() ).getUiManager().getPopupManager().removePopupComponent( parent );
    this.removeChangeListener( parent );
    Component[] children = parent.getComponents();
    if( children != null )
    {
      for( int i = 0; i < children.length; i++ )
      {
        Component child = children[i];
        if( child instanceof Container )
        {
          this.unregisterWithPopupManager( (Container) child );
        }
        else
        {
          ( (ClientSessionImpl) this.getSession() ).getUiManager().getPopupManager().removePopupComponent( child );
          this.removeChangeListener( child );
        }
      }
    }
  }


  /**
   * Registers this bridge as a change listener on the specified component
   * (only on JVM 1.2 or later)
   * @param component Component the component to register
   */
  protected void addChangeListener( Component component )
  {
    if( PlatformInfo.isJvm12Plus() )
    {
      // addChangeListener is not declared on Component, so it is reached by reflection on the
      // component's actual class.
      this.invokeChangeListenerMethod( component, "addChangeListener" );
    }
  }


  /**
   * All references to this ChangeListener will be removed from the
   * specified component
   * @param component Component the component to deregister
   */
  protected void removeChangeListener( Component component )
  {
    if( PlatformInfo.isJvm12Plus() )
    {
      this.invokeChangeListenerMethod( component, "removeChangeListener" );
    }
  }


  /**
   * The method is invoked with the specified component to perform
   * the needed addChangeListener or removeChangeListener functions
   * @param component Component The component on which the method is invoked
   * @param methodName String The name of the method
   */
  protected void invokeChangeListenerMethod( Component component,
                                             String methodName )
  {
    // Components without a matching public method are skipped: the lookup throws and the exception
    // is discarded. Any failure inside the invoked method is discarded the same way.
    try
    {
      // Looks for a public method taking exactly a ChangeListener. That class is resolved once and
      // cached in changeListenerClass.
      Method toInvoke =
        component.getClass().getMethod( methodName,
                                        ( changeListenerClass == null )?
                                        ( changeListenerClass =
                                          SwingBridge.classForName(
                                            "javax.swing.event.ChangeListener" ) ):
                                        changeListenerClass
      );
      if( toInvoke != null )
      {
        toInvoke.invoke( component, new Object[] { this } );
      }
    }
    catch( Exception e )
    {
    }
  }


  /**
   * Implementation of the ChangeListener interface.
   * Reports the bounds of the changed component, offset up to its nearest
   * StyledContainer ancestor, to that container's context
   * @param event ChangeEvent The event informaiton for the state change
   */
  public void stateChanged( ChangeEvent event )
  {
    // Sources that are not Components are ignored.
    if( event.getSource() instanceof Component )
    {
      Component source = (Component) event.getSource();
      Rectangle absBounds = source.getBounds();
      // absBounds is shifted in place by getNPanelParent. Example: a source at (5,10) in a panel
      // at (20,30) inside a StyledContainer at (100,0) reports x 125, y 40. Width and height are
      // unchanged.
      StyledContainer nPanel = this.getNPanelParent( source, absBounds );
      // Without a StyledContainer ancestor nothing is reported.
      if( nPanel != null )
      {
        nPanel.getContext().getRegionManager().regionChanged( nPanel,
                              absBounds.x,
                              absBounds.y,
                              absBounds.width,
                              absBounds.height );
      }
    }
  }


  /**
   * Finds the nearest StyledContainer ancestor of the component, adding the
   * position of each ancestor up to and including it to absBounds
   */
  public StyledContainer getNPanelParent( Component component,
                                          Rectangle absBounds )
  {
    // The StyledContainer's own position is added too, so the result is relative to that
    // container's parent. If no ancestor is a StyledContainer, absBounds ends up offset by every
    // ancestor and null is returned.
    StyledContainer nPanel = null;
    Rectangle bounds = new Rectangle();
    for( Component p = component.getParent(); p != null; p = p.getParent() )
    {
      // One Rectangle is reused for every ancestor instead of allocating a new one each step.
      bounds = p.getBounds( bounds );
      absBounds.x += bounds.x;
      absBounds.y += bounds.y;
      if( p instanceof StyledContainer )
      {
        nPanel = (StyledContainer) p;
        break;
      }
    }
    return nPanel;
  }


  // ********
  // utilities
  // ********
  static Class classForName( String typeName )
  {
    try
    {
      return Class.forName( typeName );
    }
    catch( ClassNotFoundException e )
    {
      // Rethrown as an Error, so a missing class escapes callers' catch( Exception ) blocks.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  /**
   * Filled lazily by invokeChangeListenerMethod on first use.
   */
  static Class changeListenerClass;
}
