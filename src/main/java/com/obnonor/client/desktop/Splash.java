/*
 * Shows a classpath image in a centered, borderless window owned by the main frame, and hides it
 * once that frame opens, but not before a minimum time since it appeared. The constructor loads
 * the image fully, shows the window only for a positive size, and registers a listener on the
 * frame. That listener disposes the splash at once, or starts a thread that sleeps the remaining
 * time and then disposes it on the event thread. Load failures are printed and no splash appears.
 */
package com.obnonor.client.desktop;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.net.URL;

/**
 * Class responsible for showing the splash screen of the desktop version of the Obnonor client.
 */
public final class Splash extends Window {
	
	Image _splashImage;
	private int _imgWidth;
	private int _imgHeight;
	private String _imgName;
	private static final int BORDERSIZE = 1;
	private static final Color BORDERCOLOR = Color.lightGray;

	private Toolkit _tk;

	/**
	 * Milliseconds the splash must stay visible, counted from _showTimeStart, which
	 * showSplashScreen sets.
	 */
	long _minimumTime = 0;
	private long _showTimeStart = 0;

	/**
	 * Constructor for Splash.
	 * @param f Frame.
	 * @param imgName String.
	 * @param minimumTime long.
	 */
	public Splash(Frame f, String imgName, long minimumTime) {
		super(f);
		this._imgName = imgName;
		this._tk = Toolkit.getDefaultToolkit();
		this._minimumTime = minimumTime;

		try {
			_splashImage = loadSplashImage();

			// These are -1 while unknown; loadSplashImage waits for the load, so they normally
			// hold the real size.
			_imgWidth = _splashImage.getWidth(this);
			_imgHeight = _splashImage.getHeight(this);

			if ((_imgWidth > 0) && (_imgHeight > 0)) {
				showSplashScreen();
				f.addWindowListener(new WindowListener(this));
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private Image loadSplashImage() throws FileNotFoundException {
		MediaTracker tracker = new MediaTracker(this);
		URL resource = getClass().getResource(_imgName);
		if (resource == null) {
			throw new FileNotFoundException("Can't location resource: "
					+ _imgName);
		}
		Image result = _tk.createImage(resource);
		tracker.addImage(result, 0);

		try {
			// Blocks until the image finishes loading or fails, so its size can be read right
			// after.
			tracker.waitForAll();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void showSplashScreen() {
		Dimension screenSize = _tk.getScreenSize();
		setBackground(BORDERCOLOR);
		// The window is one border width larger on each side. A 400x300 image on a 1920x1080
		// screen gives a 402x302 window at 759,389, with the light-gray background showing around
		// the image as the border.
		int w = _imgWidth + (2 * BORDERSIZE);
		int h = _imgHeight + (2 * BORDERSIZE);
		int x = (screenSize.width - w) / 2;
		int y = (screenSize.height - h) / 2;
		setBounds(x, y, w, h);
		setVisible(true);
		_showTimeStart = System.currentTimeMillis();
	}

	/**
	 * Method paint.
	 * @param g Graphics.
	 */
	public void paint(final Graphics g) {
		g.drawImage(_splashImage, BORDERSIZE, BORDERSIZE, _imgWidth, _imgHeight, this);
	}

	/**
	 * Method update.
	 * @param g Graphics.
	 */
	public void update(final Graphics g) {
		// Paints straight over the window without clearing the background first.
		paint(g);
	}

	static class WindowListener extends WindowAdapter {
		final Splash splash;

		WindowListener(final Splash splash) {
			this.splash = splash;
		}

		public void windowOpened(final WindowEvent we) {
			// hide the splash once it has been shown for at least the
			// minimum time, otherwise wait for the rest of that time first.
			final long showTime = System.currentTimeMillis()
					- splash._showTimeStart;
			// With a 500 ms minimum and the frame opened after 200 ms, a thread sleeps 300 ms. At
			// exactly 500 ms the wait branch still runs, with a zero sleep.
			if (showTime > splash._minimumTime) {
				splash.setVisible(false);
				splash._splashImage.flush();
				splash.dispose();
			} else {
				Runnable runnable = new Runnable() {
					public void run() {
						try {
							Thread.sleep(splash._minimumTime - showTime);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						// Hiding and disposing are posted to the AWT event thread rather than run
						// on the sleeping thread.
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								splash.setVisible(false);
								splash._splashImage.flush();
								splash.dispose();
							}
						});
					}
				};
				final Thread t = new Thread(runnable);
				t.start();
			}
		}
	}

}
