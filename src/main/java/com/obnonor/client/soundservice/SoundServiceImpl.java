/*
 * Resolves sound URLs through the session's NetService and produces AudioClips for play, loop and
 * stop. With an applet present, clips come from the applet. Without one, Applet.newAudioClip is
 * looked up by reflection and each clip is kept in a per-URL table. Reflection failures are
 * reported to the session and yield null, which play, loop and stop treat as nothing to do.
 */
package com.obnonor.client.soundservice;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.netservice.NetService;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Toolkit;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class SoundServiceImpl implements SoundService {

  private Applet              _applet;
  private ClientSessionImpl   _session;
  /**
   * Keyed by the fully qualified URL's string form and filled only on the no-applet path.
   */
  private Hashtable           _clips = new Hashtable();

  /**
   * Class objects are looked up once and, being static, are reused by every instance.
   */
  static Class urlClass;
  static Class appletClass;

  //-------------------------------------------------------------------------

  public SoundServiceImpl (Applet applet,
                           ClientSessionImpl session)
  {
    _applet = applet;
    _session = session;
  }

  //-------------------------------------------------------------------------

  public AudioClip getAudioClip (String urlString) throws MalformedURLException
  {
    NetService netService = _session.getNetService();
    // Runs outside the try, so an exception from building the URL reaches the caller instead of
    // the session handler.
    URL url = netService.createFullyQualifiedUrl(urlString);
    if (_applet != null) {
      return (_applet.getAudioClip(url));
    }
    else {
      // One clip per URL, as the applet gives, so stop reaches the clip that play or loop started.
      AudioClip clip = (AudioClip)_clips.get(url.toString());
      if (clip != null) {
        return clip;
      }
      try {
        Method m = (appletClass == null ? 
                    (appletClass = loadClass("java.applet.Applet")) :
                     appletClass) 
          .getMethod
          (
              "newAudioClip", 
              new Class[]{ 
                 urlClass == null ? 
                    (urlClass = loadClass(
                       "java.net.URL"
                      )
                    ) : urlClass
              }
            );
        // newAudioClip is static, hence the null target.
        clip = (AudioClip)m.invoke(null, new Object[]{url});
        _clips.put(url.toString(), clip);
        return clip;
      } catch (Exception e) {
        _session.handleException(ExceptionContext.SOUND_SERVICE_EXCEPTION,
                                 e);
      }
    }
    return null;
  }

  //-------------------------------------------------------------------------

  public void beep ()
  {
    Toolkit.getDefaultToolkit().beep();
  }

  //-------------------------------------------------------------------------

  public void play (String urlString) throws MalformedURLException
  {
    AudioClip clip = getAudioClip(urlString);
    if (clip != null) {
      clip.play();
    }
  }
  
  //-------------------------------------------------------------------------

  public void loop (String urlString) throws MalformedURLException
  {
    AudioClip clip = getAudioClip(urlString);
    if (clip != null) {
      clip.loop();
    }
  }

  //-------------------------------------------------------------------------

  public void stop (String urlString) throws MalformedURLException
  {
    // Goes through getAudioClip, so on the no-applet path an unseen URL creates and caches a clip
    // just to stop it.
    AudioClip clip = getAudioClip(urlString);
    if (clip != null) {
      clip.stop();
    }
  }


  //-------------------------------------------------------------------------
  // class loading helper.

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Rethrown as an Error, so it escapes the catch of Exception in getAudioClip and reaches the
      // caller.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
