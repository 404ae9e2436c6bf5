/*
 * Holds one image and a tag. imageUpdate returns false, which tells AWT this observer needs no
 * further image updates.
 */
package unnamed;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class ImageHolder implements ImageObserver {
	
	protected Image img = null;	
	protected Vector listeners = new Vector();
	public String tag = null;	
	
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {		
		return false;
	}
	
	public void setImage(Image img) {
		this.img = img;
	}
	
	public Image getImage() {
		return img;
	}
}
