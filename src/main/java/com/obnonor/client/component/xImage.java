/*
 * Wraps an AWT Image with a source string and an observer list; imageUpdate returns false, telling
 * producers under the ImageObserver contract to send no more updates.
 */
package com.obnonor.client.component;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class xImage implements ImageObserver {
    protected Image backingImage = null;
    protected Vector observers = new Vector();
    public String src = null;

    public boolean imageUpdate(Image image, int flags, int x, int y, int w, int h) {
        return false;
    }

    public void setBackingImage(Image image) {
        backingImage = image;
    }

    public Image getBackingImage() {
        return backingImage;
    }
}
