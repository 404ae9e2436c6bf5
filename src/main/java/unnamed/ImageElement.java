/*
 * An inline image node for a text editor. It lays itself out as a one-character fragment sized to
 * its image, draws the image, and reacts to AWT image-observer callbacks by resizing, re-laying
 * out and repainting its host. Absolute URLs are loaded through a MethodPoller that calls
 * loadImage, which then queues run() on the update queue. Any other source is loaded directly
 * during construction.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class ImageElement extends HtmlNode implements ImageObserver, Runnable {
  Image image;
  boolean loaded;
  int width, height;
  TextEditor host;
  MethodPoller loader;

  public ImageElement(Hashtable attributes, TextEditor host, String src) {
    this.attributes = attributes;
    kind = kindOf(attributes);
    this.host = host;
    loadSource(src);
  }

  /**
   * Adds exactly one fragment of length 1 for this node, using the current width and height, which
   * stay 0 until a size is known.
   */
  public TextLine layout(int start, TextLine buffer, boolean auto) {
    LayoutFragment fragment = new LayoutFragment();
    fragment.setNode(this);
    fragment.setStart(0);
    fragment.setLength(1);
    fragment.setHeight(height);
    fragment.setWidth(width);
    buffer.addRun(fragment);
    return buffer;
  }

  public String getRawText() {
    return "";
  }

  /**
   * Non-positive sizes are ignored, so an observer call reporting -1 before the dimensions arrive
   * keeps the previous width and height.
   */
  private void setSize(int w, int h) {
    if(w <= 0 || h <= 0)
      return;
    width = w;
    height = h;
  }

  public void paint(Graphics g, int x, int y) {
    if(image != null)
      g.drawImage(image, x, y, this);
  }

  /**
   * Returns true while further updates are wanted. For example, bits WIDTH|HEIGHT resize the node,
   * relayout and refresh the host, repaint it and return true; a later ALLBITS sets loaded,
   * repaints and returns false.
   */
  public boolean imageUpdate(Image img, int bits, int x, int y, int w, int h) {
    boolean requestPaint = false;
    boolean requestLayout = false;

    if((bits & ImageObserver.WIDTH) > 0 && 
        (bits & ImageObserver.HEIGHT) > 0) {
      setSize(w, h);
      requestPaint = true;
      requestLayout = true;
    }
    // The else pairs with the inner if: without ALLBITS, loaded becomes true only when ABORT is
    // set, so an aborted load also ends updates, without a forced repaint.
    if(!loaded)
      if(0 < (bits & ImageObserver.ALLBITS)) {
        loaded = true;
        requestPaint = true;
      }
      else
        loaded = 0 < (bits & ImageObserver.ABORT);
    if((bits & ImageObserver.FRAMEBITS) > 0)
      requestPaint = true;
    if(requestLayout) {
      host.relayoutToWidth();
      host.host.requestRefresh();
    }
    if(requestPaint)
      host.requestRepaint();
    return !loaded; // no more updates once loaded
  }

  /**
    * Completes an asynchronous image load on the update queue.
    */
  public void run() {
    // Once the load has finished, the poller is cancelled and released.
    if(loader != null) {
      loader.cancel();
      loader = null;
    }
    // The values are assigned directly rather than through setSize, so -1 can be stored here if
    // the image does not yet know its size.
    if(null != image) {
      width = image.getWidth(this);
      height = image.getHeight(this);
    }
    host.host.relayout();
  }

  /**
    * Loads absolute URLs asynchronously, others directly.
    */
  protected void loadSource(String src) {
    if(UrlUtils2.isAbsoluteUrl(src)) {
      Object[] params = new Object[]{src};
      // Resolves String.class lazily and caches it in the static field; this is the parameter-type
      // list for looking up loadImage(String) by name.
      Class[] paramTypes = new Class[]{stringClass==null?(stringClass=classForName("java.lang.String")):stringClass};
      ScheduledCall call = new ScheduledCall(); // use default
        call.setParameterTypes(paramTypes);
      try{
        // If the lookup throws NoSuchMethodException, loader and image both stay null and the node
        // keeps its zero size.
        loader = new MethodPoller(this, "loadImage", params, call);
        // loadImage schedules this.run() once the image has been loaded.
      }
      catch(NoSuchMethodException unused) {
      }
    }
    else {
      // A non-absolute source is loaded synchronously through the host, and its size is read at
      // once.
      image = host.host.loadImage(src);
      if(null != image) {
        width = image.getWidth(this);
        height = image.getHeight(this);
      }
    }
  }

  /**
    * Loads the image, then schedules run() on the update queue.
    */
  public void loadImage(String src) {
    // invokeLater hands run() to the update queue, so the size read and the relayout take place
    // there rather than inside this call.
    image = host.host.loadImage(src);
    host.host.getContext().getUpdateQueue().invokeLater(this);
  }

  static Class stringClass;
  /**
   * A ClassNotFoundException is turned into an unchecked NoClassDefFoundError.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch(ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
