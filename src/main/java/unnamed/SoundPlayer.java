package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.soundservice.SoundService;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * The implementation of the SoundService.
 */
public class SoundPlayer implements SoundService
{
	/**
	 * A reference to the applet on which this player runs.
	 */
	private Applet applet;
	
	/**
	 * A reference to the session this instance runs on.
	 */
	private ClientSessionImpl session;
	
	/**
	 * The clips created outside an applet, one per URL, so stop reaches the clip that play or loop
	 * started.
	 */
	private Hashtable clips = new Hashtable();
	
	/**
	 * Constructs a new <code>SoundPlayer</code>.
	 * 
	 * @param applet a reference to the applet on which this player runs.
	 * @param session a reference to the session to use.
	 */
	public SoundPlayer(Applet applet, ClientSessionImpl session)
	{
		this.applet = applet;
		this.session = session;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public AudioClip getAudioClip(String resourceLocation) throws MalformedURLException
	{
		// Ask the request service to do all of the work for us.
		URL url = this.session.getNetService().createFullyQualifiedUrl(resourceLocation);
		AudioClip audioClip = null;
		
		// When running outside an applet, the static Applet.newAudioClip is called reflectively
		// instead.
		if (this.applet != null)
		{
			audioClip = this.applet.getAudioClip(url);
		}
		else if ((audioClip = (AudioClip)this.clips.get(url.toString())) == null)
		{
			try
			{
				java.lang.reflect.Method getAudioClip = (appletClass == null ?
					appletClass = classFor("java.applet.Applet") : appletClass).getMethod("newAudioClip", 
						new Class [] { (audioClipClass == null ? audioClipClass = classFor("java.net.URL") : audioClipClass) });
			
				audioClip = (AudioClip)getAudioClip.invoke(null, new Object [] { url });
				this.clips.put(url.toString(), audioClip);
			}
			catch (Exception e)
			{
				// On failure the exception goes to the session and null is returned, so play, loop
				// and stop do nothing.
				this.session.handleException(ExceptionContext.SOUND_SERVICE_EXCEPTION, e);
			}
		}
		
		return audioClip;
	}

	/**
	 * {@inheritDoc}
	 */
	public void beep()
	{
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * {@inheritDoc}
	 */
	public void play(String resourceLocation) throws MalformedURLException
	{
		AudioClip audioClip = getAudioClip(resourceLocation);
		if (audioClip != null)
			audioClip.play();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void loop(String resourceLocation) throws MalformedURLException
	{
		AudioClip audioClip = getAudioClip(resourceLocation);
		if (audioClip != null)
			audioClip.loop();
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop(String resourceLocation) throws MalformedURLException
	{
		// getAudioClip gives the same clip for the location as play and loop did, so that one stops.
		AudioClip audioClip = getAudioClip(resourceLocation);
		if (audioClip != null)
			audioClip.stop();
	}
	
	/**
	 * Despite its name, this caches the URL class used as the newAudioClip parameter type.
	 */
	static Class audioClipClass;
	
	static Class appletClass;
	
	/**
	 * Dynamically load a class.
	 */
	static Class classFor(String str)
	{
		try
		{
			return Class.forName(str);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
