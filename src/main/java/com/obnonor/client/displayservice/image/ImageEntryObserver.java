/*
 * Extends the AWT image observer with callbacks for entry size, image updates and a lock object.
 */
package com.obnonor.client.displayservice.image;

import java.awt.image.ImageObserver;

public interface ImageEntryObserver extends ImageObserver
{
  public void entrySizeAvailable(int width, int height);
  public void entryImageUpdated();
  public Object getTreeLock();
}
