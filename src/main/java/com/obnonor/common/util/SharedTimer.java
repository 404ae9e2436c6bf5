package com.obnonor.common.util;

import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A convenience class that holds a single shared daemon timer instance.
 * Its thread is named "ObnonorSharedTimer" so that it can be recognized
 * in a java stack trace.
 *
 * @see TimerTask
 */
public final class SharedTimer
{
  /**
   * A shared instance of Timer.
   */
  public static final Timer TIMER = new Timer(true);
  /**
   * The message is resolved during class initialisation, before the static block below, so it is
   * ready if naming the thread fails.
   */
  private static final String MSG_COULDNT_NAME_SHARED_TIMER = ResourceDictionary.getMessage("couldntNameSharedTimer", SharedTimer.sharedTimerClass == null ? (SharedTimer.sharedTimerClass = classForName("com.obnonor.common.util.SharedTimer")) : SharedTimer.sharedTimerClass);

  static
  {
    try /* to name the shared timer thread */
    {
      // Timer threads cannot be renamed from outside, so a task run on the timer's own thread at
      // delay 0 renames it.
      TIMER.schedule(new TimerTask()
      {
        public void run()
        {
          Thread.currentThread().setName("ObnonorSharedTimer");
        }
      }, 0L /* immediately */);
    }
    catch( Throwable e )
    {
      LogFactory.getLog("SharedTimer").exception(MSG_COULDNT_NAME_SHARED_TIMER, e);
    }
  }

  private SharedTimer() {}
  static Class sharedTimerClass;
  
  static Class classForName(String className) 
  {
    try 
    {
      return Class.forName(className);
    } 
    catch (ClassNotFoundException e)  
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
