/*
 * Holds one image per key and fetches it lazily: the first getImage call passes the key and this
 * entry to the factory's setImage, and the image arrives later through this class's setImage.
 * getWidth and getHeight register ImageEntryObservers. Both setImage and imageUpdate then notify
 * those observers, each under its own tree lock.
 */
package com.obnonor.client.displayservice.image;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Vector;

/**
 * One shared image for a key. The image is asked of the factory on first use; observers that
 * are ImageEntryObservers are told when it arrives and when its size is known.
 */
public class ImageEntry implements ImageObserver
{
    public ImageEntry(String key, IImageFactory factory)
    {
        _key = key;
        _factory = factory;
    }

    public Image getImage()
    {
        // _requested makes the factory be asked at most once, even if the image never arrives;
        // with a null factory the image stays null.
        if (_image == null && !_requested && _factory != null) {
            _requested = true;
            _factory.setImage(_key, this);
        }
        return _image;
    }

    public void setImage(Image image)
    {
        _image = image;
        // The loop runs over a copy, so observers registered during notification are not reached
        // in this pass.
        Vector observers = (Vector) _observers.clone();
        for (int i = 0; i < observers.size(); i++) {
            ImageEntryObserver observer = (ImageEntryObserver) observers.elementAt(i);
            synchronized (observer.getTreeLock()) {
                observer.entryImageUpdated();
            }
        }
        if (image != null) {
            int width = image.getWidth(this);
            int height = image.getHeight(this);
            // A negative width or height means the size is not known yet; because this entry was
            // passed as observer, imageUpdate reports it later.
            if (width >= 0 && height >= 0) {
                sizeAvailable(width, height);
            }
        }
    }

    public int getWidth(ImageObserver observer)
    {
        addObserver(observer);
        Image image = getImage();
        return image == null ? -1 : image.getWidth(observer);
    }

    public int getHeight(ImageObserver observer)
    {
        addObserver(observer);
        Image image = getImage();
        return image == null ? -1 : image.getHeight(observer);
    }

    public boolean drawImage(Graphics g, int x, int y, ImageObserver observer)
    {
        Image image = getImage();
        // A missing image counts as fully drawn, so the method returns true.
        return image == null || g.drawImage(image, x, y, observer);
    }

    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
        // The size is forwarded only when WIDTH and HEIGHT arrive in the same call; a WIDTH flag
        // alone does nothing.
        if ((infoflags & (WIDTH | HEIGHT)) == (WIDTH | HEIGHT)) {
            sizeAvailable(width, height);
        }
        // Returning false after ALLBITS, ERROR or ABORT tells AWT to send no more updates to this
        // entry.
        return (infoflags & (ALLBITS | ERROR | ABORT)) == 0;
    }

    private void addObserver(ImageObserver observer)
    {
        // Plain ImageObservers are not stored, and a duplicate is added only once.
        if (observer instanceof ImageEntryObserver && !_observers.contains(observer)) {
            _observers.addElement(observer);
        }
    }

    private void sizeAvailable(int width, int height)
    {
        Vector observers = (Vector) _observers.clone();
        for (int i = 0; i < observers.size(); i++) {
            ImageEntryObserver observer = (ImageEntryObserver) observers.elementAt(i);
            synchronized (observer.getTreeLock()) {
                observer.entrySizeAvailable(width, height);
            }
        }
    }

    private final String _key;
    private final IImageFactory _factory;
    private Image _image = null;
    private boolean _requested = false;
    private final Vector _observers = new Vector();
}
