/*
 * Bare Swing component: an AWT Container with just a no-argument constructor.
 */
package javax.swing;

import java.awt.Container;

public class JComponent extends Container {

	public JComponent() {	
	}
	
}
