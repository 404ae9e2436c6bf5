package com.obnonor.client.soundservice;

import java.applet.AudioClip;
import java.net.MalformedURLException;

/**
 * URL strings are resolved by the implementation; a malformed one raises MalformedURLException.
 */
public interface SoundService {

  /**
   * Creates an AudioClip from the given url.
   */
  public AudioClip getAudioClip (String url) throws MalformedURLException;

  /**
   * Play the host operating system "beep".
   */
  public void beep ();

  /**
   * Plays the sound from the given url.
   */
  public void play (String url) throws MalformedURLException;

  /**
   * Loops the sound from the given url.
   */
  public void loop (String url) throws MalformedURLException;

  /**
   * Stops sounds to be played.
   */
  public void stop (String url) throws MalformedURLException;

}
