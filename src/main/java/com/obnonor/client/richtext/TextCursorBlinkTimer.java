package com.obnonor.client.richtext;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;

/**
 * Encapsulates a ThreadHelper-controlled cursor
 * painting loop for the RichTextControl. This
 * loop simulates a timed blinking of the text
 * cursor for a given RTC.
 *
 */
public class TextCursorBlinkTimer extends AbstractMco {

   /**
    * Internal RTC instance travels with this guy...
    */
   private RichTextControl _richTextControl;

   /**
    * Cursor blink thread helper assists with the actual mechanics...
    */
   private ThreadHelper _cursorPaintThread;

   /**
    * Singular reference to blink timer. Prevents unnecessary instantiation.
    */
   private static TextCursorBlinkTimer s_blinkTimer = null;

   /**
    * Static getter retrieves the singular cursor blink timer object
    * to be used by the current client session.
    *
    * @param rtc
    *           the rich text control that will be associated with this text
    *           cursor timer
    *
    * @return the text cursor timer object to be used for the current session.
    */
   public static TextCursorBlinkTimer getCursorTimer(RichTextControl rtc)
   {
      // One timer is shared through a static field. Handing it a new control stops any running
      // blink thread, so setCursorTimer(true) must be called again.
      if ( s_blinkTimer == null ) {
         s_blinkTimer = new TextCursorBlinkTimer(rtc);
      }
      else {
         s_blinkTimer.setRichTextControl(rtc);
      }
      
      return s_blinkTimer;
   }

   /**
    * Creates a new instance of TextCursorBlinkTimer and registers it
    * with the session's MCO container.
    *
    * @param rtc
    *           the rich text control that will be associated with this text
    *           cursor timer
    */
   public TextCursorBlinkTimer(RichTextControl rtc)
   {
      // This public constructor also replaces the shared instance and registers a further MCO, so
      // getCursorTimer is the intended entry point.
      super();

      _richTextControl = rtc;

      // Set up reference to the singular instance.
      s_blinkTimer = this;

      // Get MCO container and add instance reference.
      ClientSessionImpl clientSession = (ClientSessionImpl)_richTextControl._container.getApplicationContext().getSession();
      McoContainer mcoContainer       = clientSession.getMcoContainer();
      // Registration with the session's MCO container is what lets unload() run for cleanup.
      mcoContainer.addMco(null,s_blinkTimer);
   }

   public void setRichTextControl(RichTextControl rtc)
   {
      // The running thread is bound to the previous control's cursorUpdate, so it has to be
      // stopped.
      _richTextControl = rtc;

      // Stop the timer that was running for the previously attached control.
      if ( _cursorPaintThread != null ) {
         cleanupBlinkThread();
      }

   }

   /**
    * Turns the cursor blink timer on and off.
    *
    * @param bOn
    *           blinking state of timer (true is blinking)
    */
   public void setCursorTimer(boolean bOn) {

      // Repeated calls with true never start a second thread.
      if ( bOn ) {
         if ( _cursorPaintThread == null ) {
            createBlinkThread();
         }
      }
      else {
         if ( _cursorPaintThread != null ) {
            cleanupBlinkThread();
         }
      }
   }

   /**
    * MCO interface routine, used to do cleanup.
    *
    * @see   com.obnonor.client.mco.AbstractMco
    */
   public void unload() {
      if ( _cursorPaintThread != null ) {
         cleanupBlinkThread();
      }

      // After unload, the next getCursorTimer call builds and registers a fresh instance.
      _richTextControl = null;
      s_blinkTimer     = null;
   }


   /******************** Blink Thread Management Routines ***********************/


   /**
    * Creates the thread helper responsible for controlling the text cursor
    * blink timer.
    */
   private void createBlinkThread() {

      try {
         // The rich text control is responsible for
         // cursor blinking via its cursorUpdate method.
         InvocationParameters extraParams = new InvocationParameters();
         // cursorUpdate runs on the control every 600 ms.
         extraParams.setInterval(600L);
         _cursorPaintThread = new ThreadHelper(_richTextControl,"cursorUpdate",null,extraParams);
      }
      catch (NoSuchMethodException nsme) {
         // On failure _cursorPaintThread stays null, so the next setCursorTimer(true) tries again.
         nsme.printStackTrace();
      }
   }

   /**
    * Removes and interrupts the thread helper responsible for controlling the
    * text cursor blink timer.
    */
   private void cleanupBlinkThread() {
      // Callers check for null before calling this.
      _cursorPaintThread.interrupt();
      _cursorPaintThread = null;
   }

}
