package com.obnonor.client.component;

import com.obnonor.client.UiUpdateQueue;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.Vector;

/**
 *
 * Implements a repaint manager and freeze manager
 * 
 *
 */
public class RepaintManager extends AbstractMco implements Runnable {

	/**
	 * Nesting counter: each freezeUpdates(true) needs a matching false; repaints are batched while
	 * it is above zero.
	 */
	private int _freezeCount = 0;
	/**
	 * -1 marks an empty dirty rectangle; the bounds are left, top, right and bottom in root panel
	 * coordinates.
	 */
	private int 		_repaintX = 	-1;
	private int 		_repaintY = 	-1;
	private int 		_repaintRight = -1;
	private int 		_repaintBottom = -1;
	private Component 	_rootPanel;
	private Vector 		_validateRoots = new Vector();//things that require revalidating following an update
	private boolean 	_needsRepaint = false;
	private Thread t = null;
	private UiUpdateQueue _queue = null;

	private final Object FREEZE_LOCK = new Object();

	private boolean _interrupted = false;

	/**
	 * @see com.obnonor.client.mco.AbstractMco#unload()
	 */
	public void unload() {
		stop();
	}

	private void stop() {
		_interrupted = true;
		// Interrupting with the flag set makes the run loop return instead of just logging.
		t.interrupt();
	}


	public RepaintManager(Component rootPane, UiUpdateQueue eventQueue)
	{
		_rootPanel = rootPane;
		_queue = eventQueue;

		t = new Thread(this, "Repaint");
		t.setDaemon(true);
		t.start();
	}

	// The RepaintManager wait/notify model is a bit more complicated than usual.  Because there are two criteria for notify (freeze lock and needsRepaint)
	// we need to use two locks - the RepaintManager object (this) and the freeze lock (FREEZE_LOCK). 
	// * The repaint thread will wait on freeze lock if frozen
	// * The repaint thread will wait on "this" lock when there's nothing to do.  
	// * whenever adding to the repaint list, or changing state (from frozen to unfrozen), make sure to either lock this
	//    and notify or alternately lock FREEZE LOCK and notify.  This prevents signals from being missed. 
	public void run() {
		while(true){
			try {
				//check freeze, go to sleep if needed. 
				synchronized (FREEZE_LOCK) {
					// Checked once, not in a loop, so a wakeup while still frozen (a nested
					// unfreeze) lets one pass of work run.
					if(_freezeCount > 0){
						FREEZE_LOCK.wait();
					}
				}
				// do whatever we need to do. 
				validateAll();
				repaintAll();
				// wait for another item in the queue
				synchronized (this)  {
					// Waits only when nothing is pending; producers notify under this lock, so a
					// request made during the pass is not missed.
					if(! _needsRepaint  && _validateRoots.size() == 0)  
						wait();
				}
			} catch (InterruptedException e) {
				if(_interrupted){
					return;
				}
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private synchronized void repaintAll(){
		if(_needsRepaint && _rootPanel != null) {
			if(PlatformInfo.isJvm12Plus()){
				// Width and height come from the union bounds, e.g. left 10, right 50 gives width
				// 40.
				_rootPanel.repaint(_repaintX, _repaintY, _repaintRight - _repaintX, _repaintBottom - _repaintY);	
			} else {
				// older JVMs: repaint on the UI update queue instead
				_queue.invokeLater(new RepaintTask(_rootPanel, new Rectangle(_repaintX, _repaintY, _repaintRight - _repaintX, _repaintBottom - _repaintY)));
			}
			
			_needsRepaint = false;
			_repaintX = -1;
			_repaintY = -1;
			_repaintBottom = -1;
			_repaintRight = -1;
		}
	}

	private void validateAll(){
		Vector v = null;
		synchronized (this) {
			if(_validateRoots.size() == 0) return;
			// The list is swapped out under the lock so tasks are queued without holding it while
			// new requests keep arriving.
			v = _validateRoots;
			_validateRoots = new Vector();
		}
		// revalidate
		for(int i=0; i<v.size(); i++) {
			_queue.invokeLater(new RevalidateTask((Component)v.elementAt(i)));
		}
	}

	public void freezeUpdates(boolean freeze) {
		synchronized (FREEZE_LOCK) {
			if(freeze) {
				_freezeCount++;
			} else {
				_freezeCount--;
			}
			// make sure we're not frozen
			if(_freezeCount <= 0) FREEZE_LOCK.notify();
		}
	}

	public int getUpdateFreezeCount() {
		return _freezeCount;
	}

	public void repaint(Component c, int x, int y, int w, int h){
		// if not frozen, repaint right away
		synchronized (FREEZE_LOCK) {
			// Unfrozen repaints go straight to the panel; c must then be an NPanel.
			if(_freezeCount <= 0) {
				((NPanel)c).awtRepaint(20, x, y, w, h);
				return;
			} 
		}

		synchronized (this) {
			//top level component, don't bother figuring out our position rel. the root panel, must be it
			if(c == _rootPanel){
				adjustRepaintRect(x, y, w, h);
				_needsRepaint = true;
				notify();					
			}
			else{
				//going up the hierarchy to find out if we're within our root panel/container
				do{
					Rectangle bounds = c.getBounds();
					c = c.getParent();
					if(c == null){
						return;
					}
					x += bounds.x;
					y += bounds.y;
				}while(c != _rootPanel);
				if(c == _rootPanel){
					adjustRepaintRect(x, y, w, h);
					_needsRepaint = true;
					notify();									
				}
			}
		}
	}

	public void revalidate(final Component source){
		source.invalidate();
		synchronized (this) {
			Component c = source;
			while(true){
				Container parent = c.getParent();
				if(parent == null){
					break;
				}
				else if(parent instanceof NDesktopPane && ((NDesktopPane)parent).isValidateRoot()){//define custom boundaries
					if(!_validateRoots.contains(parent)) {
						_validateRoots.addElement(parent);
						notify();
					}
					break;
				}
				if(parent.getLayout() == null) { // null layout parent: revalidate this component itself
					if(!_validateRoots.contains(c)) {
						_validateRoots.addElement(c);
						notify();
					}
					break;
				}
					
				c = parent;
			}
		}
	}

	private void adjustRepaintRect(int x, int y, int w, int h){
		int newRight = x + w;
		int newBottom = y + h;

		// The first rectangle after a reset seeds the bounds; later ones only widen them.
		if(_repaintX == -1){
			_repaintX = x;
		}
		else if(x < _repaintX)
			_repaintX = x;
		if(_repaintY == -1){
			_repaintY = y;
		}
		else if(y < _repaintY)
			_repaintY = y; 
		if(_repaintRight == -1){
			_repaintRight = newRight;
		}
		else if(_repaintRight < newRight)
			_repaintRight = newRight;

		if(_repaintBottom == -1){
			_repaintBottom = newBottom;
		}
		else if(_repaintBottom < newBottom)
			_repaintBottom = newBottom;
	}




	public void validateImmediately(Component c) {
		c.validate();
	}

	private static final class RevalidateTask implements Runnable {
		private Component _component;

		private RevalidateTask(Component c) {
			_component = c;
		}
		public void run() {
			// Validation takes the AWT tree lock, like Container.validate callers expect.
			synchronized (_component.getTreeLock()) {
				_component.validate();
			}
		}
	}

	private static final class RepaintTask implements Runnable {
		private Component _component;
		private Rectangle _r;

		private RepaintTask(Component c, Rectangle r) {
			_component = c;
			_r = r;
		}
		public void run() {
			_component.repaint(_r.x, _r.y, _r.width, _r.height);
		}
	}
}
