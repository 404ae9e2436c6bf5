package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.soundservice.SoundService;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class AppletSoundService implements SoundService {

	private Applet m_applet;
	private ClientSessionImpl m_clientSession;
	private Hashtable m_clips = new Hashtable();

	public AppletSoundService(Applet applet, ClientSessionImpl clientSession) {
		m_applet = applet;
		m_clientSession = clientSession;
	}

	/**
	 * Relative URLs are resolved by the session. Outside an applet, the static Applet.newAudioClip
	 * is called by reflection and the clip is kept per URL; if that fails, the error goes to the
	 * session and null is returned.
	 */
	public AudioClip getAudioClip(String url) throws MalformedURLException {

		AudioClip ac = null;
		URL fullUrl = m_clientSession.getNetService().createFullyQualifiedUrl(url);
		
		if (m_applet != null) {
			ac = m_applet.getAudioClip(fullUrl);
		} else { // no applet context: use Applet.newAudioClip through reflection
			ac = (AudioClip)m_clips.get(fullUrl.toString());
			if (ac == null) {
				try {
					Class clazz = Applet.class;
					Method m = clazz.getMethod("newAudioClip", new Class[] {URL.class});
					ac = (AudioClip)m.invoke(null, new Object[] {fullUrl});
					if (ac != null)
						m_clips.put(fullUrl.toString(), ac);
				} catch (Exception e) {
					m_clientSession.handleException(ExceptionContext.SOUND_SERVICE_EXCEPTION, e);					
				}
			}
		}
		return ac;
	}

	public void beep() {
		Toolkit.getDefaultToolkit().beep();
	}

	public void play(String url) throws MalformedURLException {

		AudioClip audioClip = getAudioClip(url);
		if (audioClip != null)
			audioClip.play();
	}

	public void loop(String url) throws MalformedURLException {

		AudioClip audioClip = getAudioClip(url);
		if (audioClip != null)
			audioClip.loop();
	}

	/**
	 * stop acts on the clip getAudioClip returns for the URL, which is the same clip used by
	 * play and loop.
	 */
	public void stop(String url) throws MalformedURLException {
		
		AudioClip audioClip = getAudioClip(url);
		if (audioClip != null)
			audioClip.stop();
	}

}
