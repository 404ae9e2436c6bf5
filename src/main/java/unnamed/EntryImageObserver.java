/*
 * ImageObserver extended with entry size and update callbacks and a lock getter.
 */
package unnamed;

import java.awt.image.ImageObserver;

public interface EntryImageObserver extends ImageObserver {
    
    void entrySizeAvailable(int width, int height);
    void entryImageUpdated();
    Object getTreeLock();
}
