/*
 * Shows a classpath image in a borderless window centered on the screen until its parent frame
 * opens and a minimum display time has passed. The constructor loads the image and blocks until it
 * is ready. It shows the window only when both dimensions are positive, then registers
 * WindowListener on the parent. That listener's windowOpened hides and disposes the splash at once
 * or after the remaining time.
 */
package com.obnonor.client.standalone;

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
 * Simple splash screen class that will temporarily show a splash while
 * the other heavy weight classes are being initialized
 */
public final class Splash extends Window
{
	Image _splashImage;
	private int _imgWidth, _imgHeight;
	private String _imgName;
	private static final int BORDERSIZE = 1;
	private static final Color BORDERCOLOR = Color.lightGray;
	private Toolkit _tk;
	long _minimumTime = 0;
	private long _showTimeStart = 0;
	
	public Splash(Frame parent, String imgName, long minimumTime)
	{
		super(parent);
		_imgName = imgName;
		
		_tk = Toolkit.getDefaultToolkit();
		_minimumTime = minimumTime;
		
		try
		{
			_splashImage = loadSplashImage();
			_imgWidth = _splashImage.getWidth(this);
			_imgHeight = _splashImage.getHeight(this);
			if(_imgWidth > 0 && _imgHeight > 0)
			{
				showSplashScreen();			
				parent.addWindowListener(new WindowListener(this));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private Image loadSplashImage() throws FileNotFoundException
	{
		MediaTracker tracker = new MediaTracker(this);
		// getResource resolves a name without a leading slash against this class's package, and
		// one with a slash against the classpath root.
		URL resource = getClass().getResource(_imgName);
		if(resource == null)
		{
			throw new FileNotFoundException("Can't location resource: " + _imgName);		
		}
		
		Image img = _tk.createImage(resource);
		tracker.addImage(img, 0);
		try
		{
			// Blocks until the image has loaded, so getWidth and getHeight in the constructor
			// return real sizes instead of -1.
			tracker.waitForAll();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return img;
	}
	
	private void showSplashScreen()
	{
		Dimension screen = _tk.getScreenSize();
		
		setBackground(BORDERCOLOR);	
					
		// The window is one pixel larger on each side so the light gray background shows as a
		// border: a 400×300 image gives a 402×302 window, placed at (759, 389) on a 1920×1080
		// screen.
		int width = _imgWidth + (2 * BORDERSIZE);
		int height = _imgHeight + (2 * BORDERSIZE);
		
		setBounds((screen.width - width) / 2, (screen.height - height) / 2, width, height);
		setVisible(true);
		
		// Start of the display time that windowOpened measures against _minimumTime.
		_showTimeStart = System.currentTimeMillis();
	}
	
	public void paint(Graphics g)
	{
		g.drawImage(_splashImage, BORDERSIZE, BORDERSIZE, _imgWidth, _imgHeight, this);
	}
	
	public void update(Graphics g)
	{
		// Calls paint directly, so no background fill is drawn under the image first.
		paint(g);
	}	

	static class WindowListener extends WindowAdapter
	{
		final Splash splash;
		
		WindowListener(Splash splash)
		{
			this.splash = splash;
		}
		
		public void windowOpened(WindowEvent e)
		{
			// Example: with a 500 ms minimum and the parent opening 200 ms after the splash
			// appeared, the thread below sleeps 300 ms.
			final long showTime = System.currentTimeMillis() - splash._showTimeStart;
			if(showTime > splash._minimumTime)
			{
				splash.setVisible(false);
				splash._splashImage.flush();
				splash.dispose();
			}
			else
			{
				// keep the splash up until the minimum time has passed
				Runnable r = new Runnable()
				{
					public void run()
					{
						try
						{
							Thread.sleep(splash._minimumTime - showTime);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						// The sleep runs on its own thread so the event dispatch thread is not
						// held up; hiding and disposing are handed back to that thread through
						// invokeLater.
						EventQueue.invokeLater(new Runnable()
						{
							public void run()
							{
								splash.setVisible(false);
								splash._splashImage.flush();
								splash.dispose();
							}
						});
					}
				};
				
				Thread t = new Thread(r);
				t.start();
			}
		}
	}	
}
