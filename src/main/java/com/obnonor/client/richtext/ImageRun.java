package com.obnonor.client.richtext;

import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
 * Object represents an image run in the TextLine and TextRun structure.
 *
 */

public class ImageRun extends TextRun implements ImageObserver, Runnable
{
	Image            _image;
	boolean          _loaded;
	int              _width;
	int              _height;
	RichTextControl  _rtControl;
	ThreadHelper     _loadImageThread;

	/**
	 * Loading starts immediately. For absolute URLs the size stays 0x0 until an image callback or
	 * run() supplies it.
	 */
	public ImageRun(Hashtable tags,RichTextControl richTextControl,String imageSourceUrl)
	{
		_xmlTags   = tags;
		_type      = setupType(tags);
		_rtControl = richTextControl;
		doImageLoad(imageSourceUrl);
	}

	/**
	 * An image always occupies a single index (0 to 1) on the current line. maxExtent and autoWrap
	 * are not consulted.
	 */
	public TextLine layoutRun(int maxExtent,TextLine lineSoFar,boolean autoWrap)
	{
		TextLineRunInfo trunc = new TextLineRunInfo();
		trunc.setTextRun(this);
		trunc.setStartIndex(0);
		trunc.setEndIndex(1);
		trunc.setHeight(_height);
		trunc.setWidth(_width);
		lineSoFar.addTextRun(trunc);

		return lineSoFar;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public String getPlainText()
	{
		return "";
	}

	public String getDomText()
	{
		return null;
	}

	/**
	 * Non-positive values are ignored, so a size that is not yet known cannot overwrite a known
	 * one.
	 */
	private void setDims(int w, int h)
	{
		if (w <= 0 || h <= 0) {
			// don't update to non-positive dimensions
		}
		else {
			_width = w;
			_height = h;
		}
	}

	public void paint(Graphics g, int x, int y)
	{
		if (_image != null) {
			g.drawImage(_image,x,y,this);
		}
	}

	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
	{
		boolean doRepaint = false;
		boolean doRelayout = false;
		// The size is applied only when width and height are reported in the same update.
		if ((flags & WIDTH) > 0 && (flags & HEIGHT) > 0) {
			setDims(w, h);
			doRepaint = true;
			doRelayout = true;
		}
		if (!_loaded) {
		  if (0 < (flags & ALLBITS)) {
				_loaded = true;
				doRepaint = true;
		  }
		  else {
				// An abort also counts as finished, which stops further callbacks.
				_loaded = 0 < (flags & ABORT);
		  }
		}
		// Animated images report each new frame here and need a repaint every time.
		if ((flags & FRAMEBITS) > 0)  {
			doRepaint = true;
		}

		if (doRelayout){
			_rtControl.relayout();
			_rtControl._container.revalidate();
		}

		if (doRepaint) {
			_rtControl.repaint();
		}

		// Returning false tells AWT to stop sending updates for this image.
		return !_loaded;
	}

	/**
    * Per the Runnable interface, this method is invoked
    * by the UI Update Queue as the result of the invokeLater
    * call in loadImage().
    *
    * Used to do the repaint stuff that needs to be on the
    * main UI thread.
    */
	public void run()
	{
		// Attempt to remove the image load thread reference
		// and kill it.
		if (_loadImageThread != null) {
			// This runs on the UI queue once loadImage has finished, so the helper thread is no
			// longer needed.
			_loadImageThread.interrupt();
			_loadImageThread = null;
		}

		// Set the dimensions if the image was loaded. No reason
		// to rely on image flags anymore.
		if (null != _image) {
			_width  = _image.getWidth  (this);
			_height = _image.getHeight (this);
		}

		// The size is refreshed from the image itself before the container revalidates and
		// repaints.
		_rtControl._container.revalRepaint();
	}

	/**
	 * This is filled lazily the first time an absolute URL is loaded.
	 */
	static Class stringClass;

	/**
    * Called to create an image resource from the
    * source URL specified for the image. If it is a
    * fully qualified URL, a separate thread is initiated
    * to build the image resource. However if this image
    * is being built from a relative URL the resource is
    * loaded synchronously within the current thread.
    *
    * @param   strSource
    *             URL representing the location of the image.
    */
	protected void doImageLoad(String strSource)
	{
		// Absolute URLs load on a ThreadHelper thread that calls loadImage(String) by reflection.
		// Anything else is fetched synchronously on the calling thread.
		if (UrlPathUtil.isFullyFormattedUrl(strSource)) {
			Object[] args = new Object[] {strSource};
			// The parameter types are needed for the reflective lookup of loadImage(String).
			Class[]  argTypes = new Class[] {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass};
			InvocationParameters extraParams = new InvocationParameters();
			extraParams.setParameterTypes(argTypes);
			try {
				// If the lookup fails, nothing is loaded: _image stays null and paint draws
				// nothing.
				_loadImageThread = new ThreadHelper(this,"loadImage",args,extraParams);
			}
			catch (NoSuchMethodException ex) {
				// should probably throw an exception here
			}
		}
		else {
			_image = _rtControl._container.fetchImage(strSource);
			if (null != _image) {
				_width  = _image.getWidth  (this);
				_height = _image.getHeight (this);
			}
		}
	}



	/**
	 * Called asynchronously from the "image load" specific thread
	 * to load the image resource. Once loading is completed, the run()
	 * method is invoked on the image object via the UIUpdateQueue
	 * to perform the repaint stuff back on the main UI thread.
	 *
	 * @param   imageSourceUrl
	 *             url representing the location of the image.
	 */
	public void loadImage(String imageSourceUrl)
	{
		// This runs on the helper thread; the run() hand-off moves layout and painting back onto
		// the UI queue.
		_image = _rtControl._container.fetchImage(imageSourceUrl);
		_rtControl._container.getApplicationContext().getUiUpdateQueue().invokeLater(this);
	}

   static Class classForName(String name)
   {
      try {
         return Class.forName(name);
      }
      catch (ClassNotFoundException ex) {
         // A missing class is rethrown as an Error, so callers need no checked-exception handling.
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

}
