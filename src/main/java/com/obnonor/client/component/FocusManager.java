package com.obnonor.client.component;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Handles tab, ctrl-tab and enter keys and mouse presses on registered components, and tells
 * NPanels about focus changes.
 */
public class FocusManager extends MouseAdapter implements KeyListener

   {
   /**
    * The factory instance method of this class. It detects the JVM environment and decides
    * if it needs to create a FocusManager, for JVMs < 1.2, or a FocusManager12, for JVM 1.2+.
    */
   public static FocusManager instance(ClientPanel rootComponent)
      {
      if (PlatformInfo.isJvm12Plus())
         return new FocusManager12(rootComponent);

      return new FocusManager(rootComponent);
      }

   /**
    * This is the default constructor, for use with JVMs lower than 1.2. The class is still
    * able to interact with JComponents, but only if they implement their own FocusTraversalPolicies.
    *
    * @param rootComponent The ClientPanel of the ClientSession.
    */
   protected FocusManager(ClientPanel rootComponent)
      {
      if (rootComponent != null)
         _rootComponent = rootComponent;

      // The pre-manager only checks for vetoes; it never changes focus itself.
      _preFocusManager = new PreFocusManager(this);
      }

   public ClientPanel getClientPanel()
      {
      return _rootComponent;
      }

   public void register (Component c)
      {
      // The pre-manager is added before this manager, so it runs its veto check first when
      // listeners fire in the order they were added.
      c.addKeyListener(_preFocusManager);
      c.addMouseListener(_preFocusManager);
      c.addKeyListener(this);
      c.addMouseListener(this);
      }

   public void unregister (Component c)
      {
      c.removeKeyListener(_preFocusManager);
      c.removeMouseListener(_preFocusManager);
      c.removeKeyListener(this);
      c.removeMouseListener(this);
      }

   /**
    * Returns the currently focused component within the applet
    *
    */
   public Component getFocusedComponent()
      {
      return _lastFocusedComponent;
      }

   /**
    * Updates necessary data structure to reflect the change in focus
    *
    */
   public void requestFocus(Component c, InputEvent rootCause)
      {
      if (c!=null)
         if (c instanceof NPanel)
            {
            // Focus goes to the panel's delegate only when the delegate is itself an NPanel.
            Component delegate = ((NPanel)c).getFocusDelegate();

            if (delegate instanceof NPanel)
               c = (NPanel)delegate;
            }

      // Without a root panel nothing is recorded, so getFocusedComponent keeps its old value.
      if (_rootComponent != null)
         {
         if (c instanceof NPanel)
            _rootComponent.requestFocusOn((NPanel)c);

         // sets current _lastFocusedComponent as unfocused
         // sets c as focused. requests c content focus.
         setActive(c, true, rootCause);
         }
      }

   public void unrequestFocus(NPanel c)
      {
      // Only the current focus owner passes focus on; for any other component this does nothing.
      if (getFocusedComponent()==c)
         {
         java.awt.Component nextFocus = getNext(c);
         if (nextFocus!=null)
            nextFocus.requestFocus();
         }
      }

   // we use keypressed
   public void keyTyped    (KeyEvent e) { }
   public void keyReleased (KeyEvent e) { }
   public void keyPressed  (KeyEvent e)
                           {
                           if (e.isConsumed())
                              return;

                           int code = e.getKeyCode();

                           if (code == KeyEvent.VK_TAB)
                              {
							  // Consumed before traversal so later listeners and the platform do
							  // not tab a second time.
							  e.consume();

                              Component nextFocus = getNextFocusForKeyPress(e);

                              if (nextFocus!=null)
                                 {
                                 // NPanels notify the framework that focus has changed
                                 if (nextFocus instanceof NPanel)
                                    ((NPanel)nextFocus).requestFocus(e);
                                 else
                                    { // this code should only be reached in case of JComponents that know how to traverse
                                    // Other components get native focus, and are then also
                                    // recorded through requestFocus.
                                    nextFocus.requestFocus();
                                    requestFocus(nextFocus, e);
                                    }
                                 }
                              }

                           // ENTER
                           if (code == KeyEvent.VK_ENTER)
                              {
							  NButton defaultButton = NButton.getDefaultButton((Component)e.getSource());

							  if (defaultButton!=null && defaultButton.isEnabled())
							  	defaultButton.emulateClick();
                              }
                           }

   /**
    * A press handed over by a Swing bridge: the veto check first, then the focus change.
    */
   public void processMousePressed (MouseEvent e) {
                           _preFocusManager.mousePressed(e);
                           mousePressed(e);
                           }

   public void mousePressed (MouseEvent e) {
                           if (e.isConsumed())
                              return;
                           final Component source = (Component)e.getSource();
                           // the blocking dialog should not be focused, this is checked within focusSelfOrAncestor
                           focusSelfOrAncestor(source,e);
                           }


   /**
    * The class lookup is cached in componentClass, so only the first call loads it.
    */
   public Component getPrevious(Component c)
      {
      return getPrevious(
         c,
         componentClass == null ?
            (componentClass = loadClass("java.awt.Component")):
            componentClass,
         true, false
         );
      }

   public Component getNext(Component c)
      {
      return getNext(
         c,
         componentClass == null ?
            (componentClass = loadClass("java.awt.Component")):
            componentClass,
         true, false
         );
      }

   public Component getNextIgnoreChildren(Component c)
      {
      return getNextIgnoreChildren(
         c,
         componentClass == null ?
            (componentClass = loadClass("java.awt.Component")):
            componentClass,
         true, false
         );
      }


   /**
    * This method parses the KeyEvent 'e' and it returns the Component that the focus
    * must traverse to.
    *
    * @param e KeyEvent object that contains the necessary data to return the component;
    */
   private Component getNextFocusForKeyPress(KeyEvent e)
      {
      int code = e.getKeyCode();

      if (code == KeyEvent.VK_TAB)
         {
         Component        source = (Component)e.getSource();
         Component        nextFocus = null;

         // Ctrl-tab moves between NWindows; shift reverses the direction.
         if ((e.getModifiers() & KeyEvent.CTRL_MASK) > 0)
            {
            // we supply ctrl-tab/tab as conditions for tabbing to the next/prev
            // window in a dialog
            // modal windows (NWindows), however, will not accept focus when either one is used
            // also, modal BlockingDialogs will keep from MDIView/NWindows to receive focus
            NWindow ownerWindow = NWindow.getWindow(source);
            // A window that captures focus or an open blocking dialog disables window tabbing, and
            // null is returned.
            if (ownerWindow!=null && ownerWindow.capturesFocus())
               return null;
            if (((ClientSessionImpl)_rootComponent.getClientSession()).getApplicationContext().getBlockingDialog()!=null)
               return null;

            if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0)
               {
               if (ownerWindow==null)
                  nextFocus = getPreviousWindow(source, true);
               else
                  {
                  nextFocus = getPreviousWindow(ownerWindow, true);
                  // With no other window, focus moves to a component beside the owner window in
                  // its parent.
                  if (nextFocus == null)
                     nextFocus = getPrevious(ownerWindow.getParent());
                  }
               }
            else
               {
               if (ownerWindow==null)
                  nextFocus = getNextWindow(source, true);
               else
                  {
                  nextFocus = getNextWindow(ownerWindow, true);
                  if (nextFocus == null)
                     nextFocus = getNext(ownerWindow.getParent());
                  }
               }
            }
         else if ((e.getModifiers() & KeyEvent.SHIFT_MASK) > 0)
            nextFocus = getPrevious(source);
         else
            nextFocus = getNext(source);

         return nextFocus;
         }

      return null;
      }


   /**
    * Used for mouse focus; tab traversal uses canBeTabbedTo instead.
    */
   private static boolean isFocusable(Component c)
      {
      if (c.isFocusTraversable() && c.isEnabled())
         return true;
      return false;
      }


   /**
    * Only NPanels, and components isJComponent accepts, can be tab targets; other AWT components
    * never are.
    */
   private boolean canBeTabbedTo (Component c)
      {
      if (c instanceof NPanel)
         {
         return ((NPanel)c).canBeTabbedTo();
         }
      else
         if (isJComponent(c))
            return c.isFocusTraversable();
      return false;
      }


   // we search the focusables AFTER the comp specified by startAfter
   private Component getFirstFocusableChildAfter(Container c, Component startAfter, Class matchingClass, boolean passWindowBoundaries)
      {
      int numComponents = c.getComponentCount();
      if (numComponents != 0)
         {
         boolean foundStartAfter = false;
         if (startAfter == null) foundStartAfter = true;

         Vector children = getChildrenInTabOrder(c);
         for (int i = 0; i < children.size(); i++)
            {
            Component component = (Component)(children.elementAt(i));

            if (component == startAfter)
               foundStartAfter = true;

            // up && down tabbing between windows (Obnonor toplevel windows)
            // and blockingdialogs
            else if (foundStartAfter && (!(component instanceof NWindow) && !(component instanceof NBlockingDialog) || passWindowBoundaries) && !(component instanceof NPopup && ((NPopup)component).isContextPopup()))
               {
               if (canBeTabbedTo(component) && matchingClass.isInstance(component))
                  return component;

               else if (component instanceof Container)
                  {
                  component = getFirstFocusableChildAfter((Container)component, null, matchingClass, passWindowBoundaries);
                  if (component != null) return component;
                  }
               }
            }
         }

      return null;
      }


   /**
    * Mirror of getFirstFocusableChildAfter that walks tab order backwards. A container's children
    * are tried before the container, so the last focusable leaf comes first.
    */
   private Component getFirstFocusableChildBefore(Container c, Component startAfter, Class matchingClass, boolean passWindowBoundaries)
      {
      Component returnComponent = null;
      int numComponents = c.getComponentCount();
      if (numComponents != 0)
         {
         boolean foundStartAfter = false;
         if (startAfter == null)
            foundStartAfter = true;

         Vector children = getChildrenInTabOrder(c);
         for (int i = children.size() - 1; i >= 0; i--)
            {
            Component component = (Component)(children.elementAt(i));

            if (component == startAfter)
               foundStartAfter = true;
            else if (foundStartAfter)
               {
               // up && down tabbing between windows (Obnonor toplevel windows)
               // and blockingdialogs
               if (component instanceof Container)
                  {
                  // Note: here && binds tighter than ||, so context popups are skipped whatever
                  // passWindowBoundaries is.
                  if (((component instanceof NWindow) || (component instanceof NBlockingDialog)) && !passWindowBoundaries || (component instanceof NPopup && ((NPopup)component).isContextPopup()))
                     continue;
                  returnComponent = getFirstFocusableChildBefore((Container)component, null,matchingClass, passWindowBoundaries);
                  if (returnComponent != null)
                     return returnComponent;
                  returnComponent = component;
                  }

               if ((returnComponent != null) && canBeTabbedTo(returnComponent) && matchingClass.isInstance(returnComponent))
                  return returnComponent;
               }
            }
         }
      return null;
      }


   private NWindow getNextWindow(Component c, boolean shouldWrap)
      {
      return (NWindow)getNext(c,
         (nWindowClass == null) ?
            (nWindowClass = loadClass("com.obnonor.client.component.NWindow")) :
            nWindowClass,
         shouldWrap, true
         );
      }

   /**
    * Next in the depth-first order: the first focusable descendant of c, otherwise the nearest
    * following one found by walking up.
    */
   private Component getNext(Component c, Class matchingClass, boolean shouldWrap, boolean passWindowBoundaries)
      {
      Component returnComponent = null;

      if (c instanceof Container)
         returnComponent = getFirstFocusableChildAfter((Container)c, null, matchingClass, passWindowBoundaries);

      if (returnComponent!=null)
         return returnComponent;

      return getNextIgnoreChildren(c, matchingClass, shouldWrap, passWindowBoundaries);
      }

   /**
    * Walks up through logical parents, searching after c at each level. It stops at the root, a
    * focus-capturing panel, a window boundary or a context popup; with shouldWrap it then starts
    * again from the first child of that stop.
    */
   private Component getNextIgnoreChildren(Component c, Class matchingClass, boolean shouldWrap, boolean passWindowBoundaries)
      {
      Component returnComponent = null;
      Container parent = NPanel.getLogicalParent(c);
      while (true)
         {
         if (parent == null || (c instanceof NPanel && ((NPanel)c).capturesFocus()) ||
             ((c instanceof NWindow || c instanceof NBlockingDialog) && !passWindowBoundaries) || (c instanceof NPopup && ((NPopup)c).isContextPopup()))
            {
               if (shouldWrap)
                  returnComponent = getFirstFocusableChildAfter((Container)c, null, matchingClass, passWindowBoundaries);
               break;
            }

         returnComponent = getFirstFocusableChildAfter(parent, c, matchingClass, passWindowBoundaries);

         if (returnComponent != null)  //got one
            break;

         c = parent;
         parent = NPanel.getLogicalParent(parent);
         }

      return returnComponent;
      }



   // for tabbing backward
   private NWindow getPreviousWindow(Component c, boolean shouldWrap)
      {
      return (NWindow) getPrevious(
         c,
         nWindowClass == null ?
            (nWindowClass = loadClass("com.obnonor.client.component.NWindow")) :
            nWindowClass,
         shouldWrap, true
         );
      }


   // for tabbing / getting previous focus
   private Component getPrevious(Component c, Class matchingClass, boolean shouldWrap, boolean passWindowBoundaries)
      {
      Component returnComponent = null;
      Container     parent      = NPanel.getLogicalParent(c);


      while (parent != null)
         {
         // stop at focus-capturing components, window boundaries and context popups
         if ((c instanceof NPanel && ((NPanel)c).capturesFocus()) ||
             ((c instanceof NWindow)||(c instanceof NBlockingDialog)) && !passWindowBoundaries || (c instanceof NPopup && ((NPopup)c).isContextPopup()))
            {
               break;
            }
         returnComponent = getFirstFocusableChildBefore(parent, c, matchingClass, passWindowBoundaries);

         if (returnComponent != null)  //got one
            return returnComponent;

         c        = parent;
         parent   = NPanel.getLogicalParent(parent);
         if (((c instanceof NWindow) || (c instanceof NBlockingDialog)) && !passWindowBoundaries || c instanceof NPopup && ((NPopup)c).isContextPopup())
            {
               break;
            }
         else if (canBeTabbedTo(c) && matchingClass.isInstance(c))
                  {
                  return c;
                  }

         }

     if (shouldWrap)
        {
        // The wrap searches backwards from the end of the component where the walk stopped.
        returnComponent = getFirstFocusableChildBefore((Container)c, null, matchingClass, passWindowBoundaries);
        }

     return returnComponent;
     }

   protected int getTabOrder(Component c)
   {
      if (c instanceof NPanel)
         return ((NPanel)c).getTabOrder();
      return -1;
      }

   protected boolean isJComponent(Component c)
      {
      return false;
      }

   /**
    * Visible children sorted by tab order with an insertion sort. Equal orders keep their child
    * order because only a strictly smaller order is inserted earlier. A tab order of -99 leaves
    * the child out.
    */
   private Vector getChildrenInTabOrder(Container c)
   {
      Vector returnVector = new Vector();

      // a window in size state 1 contributes no children
      if (c instanceof NWindow && ((NWindow)c).getSizeState() == 1)
         return returnVector;

      int    componentCount = c.getComponentCount();

      for (int i = 0; i < componentCount; i++)
         {
         Component component = c.getComponent(i);

         if (component.isShowing())
            {
            int tabOrder = getTabOrder(component);
            // With orders 3, -1, 3, 0 the result is -1, 0, 3, 3.
            if (tabOrder != NPanel.TAB_ORDER_NO_TAB)                // not defined
               {
               int j = 0;
               final int existingSize = returnVector.size();

               for (; j < existingSize; j++)
                  {
                  Component  existingComponent = (Component)returnVector.elementAt(j);
                  int           existingOrder = getTabOrder(existingComponent);

                  if (tabOrder < existingOrder)
                     {
                     returnVector.insertElementAt(component, j);
                     break;
                     }
                  }
               if (j == existingSize)
                  returnVector.addElement(component);
               }
            }
         }

      return returnVector;
      }


   /**
    * Dry run of setActive: true when some panel that would be deactivated vetoes the change.
    */
   public boolean wasFocusVetoed(Component c, InputEvent rootCause)
      {
      return !setActive(c, false, rootCause);
      }

   private Component _nextActiveComponent;

   /**
    *<p/>
    * Notifies active and inactive NComponents of the focus changes that may take place
    * within this FocusManager.
    *<p/>
    * The NComponents from the old focus owner up until, BUT NOT INCLUDING, the first
    * logical ancestor of the target are deactivated. Afterwards the target and its
    * inactive logical focus parents are activated.
    *<p/>
    * If allowChanges is false, no component is deactivated or activated; each component
    * that would lose its activity is only asked whether it vetoes the change, and false
    * is returned on the first veto.
    *
    * @param target NComponent that might gain focus.
    *
    * @param allowChanges determines whether or not further NComponents are set
    * @return false if the focus change was vetoed, true otherwise
    */
   boolean setActive(Component target, boolean allowChanges, InputEvent rootCause)
      {
      // _nextActiveComponent can be changed again by listeners during this call; once it differs
      // from target, a newer request has taken over and this one stops.
      Component oldFocus = _lastFocusedComponent;

      _nextActiveComponent = target;

      if (oldFocus != null && oldFocus != _nextActiveComponent && allowChanges && oldFocus instanceof NPanel)
         ((NPanel)oldFocus).processActiveFocusEvent(new NFocusEvent(oldFocus, FocusEvent.FOCUS_LOST, _nextActiveComponent, rootCause));

      if (_nextActiveComponent != target) // if oldFocus-Widget obtained a new focus-owner, ask for a event-queue turn,
         return true;                 // let other focus get done


      // tell all NComponents (or NPeers) up to c,
      // not incl. common ancestor, that they need to
      // lose their focus.
      Container  oldActive = (Container)oldFocus;

      // Deactivates from the old owner up through logical focus parents until one is an ancestor
      // of the target. If the target is a context popup, every old ancestor is deactivated.
      while (oldActive != null && oldActive instanceof NPanel && (_nextActiveComponent == null ||
             !(((NPanel)oldActive).isLogicalAncestorOf(_nextActiveComponent)) || isContextPopup(_nextActiveComponent)))
         {
         if (allowChanges)
            {
            ((NPanel)oldActive).setActive(false, _nextActiveComponent, rootCause);

            if (_nextActiveComponent != target) // if oldFocus-Widget obtained a new focus-owner, ask for a event-queue turn,
               return true;                 // let other focus get done
            }

         else
            if (!((NPanel)oldActive).processBeforeActiveFocusLost(new NFocusEvent(oldActive, FocusEvent.FOCUS_LOST, _nextActiveComponent, rootCause)))
               { // when canceling stuff not yet hidden/deleted and therefore selected
               // On the MS 1.1 JVM, a vetoed change gives an NRichLabel its active focus back.
               if (PlatformInfo.isJvm11MS() && oldFocus instanceof NRichLabel)
                  ((NRichLabel)oldFocus).activeFocusGained(null);
               return false;
               }

         oldActive = ((NPanel)oldActive).getLogicalFocusParent();
         }


      if (!allowChanges)
         return true;

      // Recorded before activation events so listeners see the new owner.
      _lastFocusedComponent = target;

      if (_nextActiveComponent instanceof NPanel)
         ((NPanel)_nextActiveComponent).processActiveFocusEvent(new NFocusEvent(_nextActiveComponent, FocusEvent.FOCUS_GAINED, oldFocus, rootCause));

      // now tell all NComponents (or NPeers) up to but not incl. common ancestor
      // that they need to gain their focus.
      Container  newActive = (Container)_nextActiveComponent;

      // only activate ancestors while the actual focus-owner equals the pre-requested one
      while (newActive != null && newActive instanceof NPanel && !(((NPanel)newActive).isActive()))
         {
         if (_nextActiveComponent != target) // if newActive-Parent got focus from elsewhere in setActive-duration, do not steal it
            return true;                 // return so that other request can be executed
         else
            ((NPanel)newActive).setActive(true, oldFocus, rootCause);

         newActive = ((NPanel)newActive).getLogicalFocusParent();
         }

      return true;
      }


   boolean isContextPopup(Component c)
      {
      if (c instanceof NPopup)
         return ((NPopup)c).isContextPopup();
      else
         return false;
      }


   private Component getFocusableSelfOrAncestor(Component c)
      {
      // Mouse focus never lands on a blocking dialog or on any component above one.
      if (c instanceof NBlockingDialog) // focus cannot land on a blocking dialog
            return null;
      if (isFocusable(c))
         return c;
      Container parent = c.getParent();
      if (parent != null)
         return getFocusableSelfOrAncestor(parent);
      return null;
      }

   private void focusSelfOrAncestor (Component c, InputEvent rootCause)
      {
      Component nextFocus = getFocusableSelfOrAncestor(c);
      if (nextFocus!=null)
         {
         if (nextFocus instanceof NPanel)
            {
            ((NPanel)nextFocus).requestFocus(rootCause);
            }
         else
            {
            nextFocus.requestFocus();
            requestFocus(nextFocus, rootCause);
            }
         // we need to reset focus fields to de-focused
         if (nextFocus == _rootComponent)
            {
            _rootComponent.requestFocusOn(null);
            setActive(_rootComponent,true, rootCause);
            }
         }
      }


   // resolves a class by name for the cached class lookups
   static Class loadClass(String className)
      {
      try
         {
         return Class.forName(className);
         }
      catch (ClassNotFoundException e)
         {
         throw new NoClassDefFoundError(e.getMessage());
         }
      }

   static Class nWindowClass;
   static Class componentClass;

   private Component _lastFocusedComponent;
   private ClientPanel _rootComponent;

   private PreFocusManager _preFocusManager;

   /**
    * Runs before FocusManager on the same events and calls setActive with allowChanges false, so
    * panels can veto before focus moves.
    */
   private static class PreFocusManager extends MouseAdapter implements KeyListener
      {
      private PreFocusManager (FocusManager m)
         {
         _focusManager = m;
         }

      private FocusManager _focusManager;

      public void keyPressed (KeyEvent e)
                              {
                              if (e.isConsumed())
                                 return;

                                 {
                                 Component nextFocus = _focusManager.getNextFocusForKeyPress(e);

                                 // The delegate is checked for vetoes, which matches where
                                 // requestFocus later sends focus.
                                 if (nextFocus instanceof NPanel)
                                    nextFocus = ((NPanel)nextFocus).getFocusDelegate();

                                 if (nextFocus!=null)
                                    _focusManager.setActive(nextFocus, false, e);
                                 }
                              }
      public void keyTyped (KeyEvent e) { }
      public void keyReleased (KeyEvent e) { }

      public void mousePressed (MouseEvent e)
                                {
                                if (e.isConsumed())
                                   return;

                                final Component source = (Component)e.getSource();

                                Component nextFocus = _focusManager.getFocusableSelfOrAncestor(source);

                                if (nextFocus instanceof NPanel)
                                   nextFocus = ((NPanel)nextFocus).getFocusDelegate();

                                if (nextFocus!=null)
                                   {
                                   _focusManager.setActive(nextFocus, false, e);
                                   }
                                }
      }

   }
