package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.soundservice.SoundService;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class AppletSoundService implements SoundService {

	private Applet m_applet;
	private ClientSessionImpl m_clientSession;

	public AppletSoundService(Applet applet, ClientSessionImpl clientSession) {
		m_applet = applet;
		m_clientSession = clientSession;
	}

	/**
	 * Relative URLs are resolved by the session. Outside an applet, the static Applet.newAudioClip
	 * is called by reflection; if that fails, the error goes to the session and null is returned.
	 */
	public AudioClip getAudioClip(String url) throws MalformedURLException {

		AudioClip ac = null;
		URL fullUrl = m_clientSession.getNetService().createFullyQualifiedUrl(url);
		
		if (m_applet != null) {
			ac = m_applet.getAudioClip(fullUrl);
		} else { // no applet context: use Applet.newAudioClip through reflection
			try {
				Class clazz = Applet.class;
				Method m = clazz.getMethod("newAudioClip", new Class[] {URL.class});
				ac = (AudioClip)m.invoke(null, new Object[] {fullUrl});
			} catch (Exception e) {
				m_clientSession.handleException(15, e);					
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
	 * A fresh clip is fetched for each call, so stop acts on whatever clip getAudioClip returns,
	 * not on one kept by play.
	 */
	public void stop(String url) throws MalformedURLException {
		
		AudioClip audioClip = getAudioClip(url);
		if (audioClip != null)
			audioClip.stop();
	}

}
