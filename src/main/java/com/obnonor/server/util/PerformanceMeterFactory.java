package com.obnonor.server.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 *
 * The PerformanceMeterFactory creates an instance of PerformanceMeter by
 * reflectively calling the PerformanceMeterImpl constructor that takes a name.
 * Returns null if PerformanceMeterImpl cannot be loaded or instantiated.
 * 
 */
public class PerformanceMeterFactory
{

	private static final String PERF_METER_IMPL_CLASS 
		= "com.obnonor.server.util.PerformanceMeterImpl";

    /**
     * The constructor for PerformanceMeterImpl.
     * This constructor is stored for use in the synchronized static method
     * <code>getPerformanceMeter</code> so that the PerformanceMeterImpl class
     * is looked up only until it has been found.
     */
    private static Constructor s_perfMeterConstructor = null;


	private static Log s_log = LogFactory.getLog("PerformanceMeterFactory");
    
	
    /**
     * Synchronized so the constructor lookup and its use are never interleaved across threads. A
     * failed lookup leaves the field null, so every later call tries to load the class again.
     * Callers must handle a null result.
     */
    public static synchronized PerformanceMeter getPerformanceMeter(String name)
    {
        // If there isn't a factory to return PerformanceMeterImpl instances,
        // then...
        if (s_perfMeterConstructor == null)
        {
            // ...lazy load the constructor
            loadConstructor();

            // If your load didn't locate PerformanceMeterImpl, 
            // then return null 
            if (s_perfMeterConstructor == null)
            {
                // Reached when the class or its String constructor could not be found. The cause,
                // if any, was already logged in loadConstructor.
                return null;
            }
		}

        // using the constructor to create the PerformanceMeterImpl
        try
        {
	
			// The name is passed through unchanged, null included. Any failure inside the
			// constructor arrives here wrapped in InvocationTargetException.
			return (PerformanceMeter)s_perfMeterConstructor.newInstance(new Object[]{name});
        }
        catch(IllegalArgumentException e)
        {
            s_log.exception(e);
        }
        catch(InstantiationException e)
        {
            s_log.exception(e);
        }
        catch(IllegalAccessException e)
        {
            s_log.exception(e);
        }
        catch(InvocationTargetException e)
        {
            s_log.exception(e);
        }

		return null;
    }
    
    
    // Looks up the PerformanceMeterImpl(String) constructor; leaves it null
    // if the class or constructor is unavailable
    private static void loadConstructor()
    {
        try
        {
           Class perfMeterClass = 
                Utils.getClass(PERF_METER_IMPL_CLASS);
                
			// A null class leaves the constructor field null, which the caller treats as "no meter
			// available".
			if(perfMeterClass == null)
			{
				return;
			}
			
            s_perfMeterConstructor 
                = perfMeterClass.getConstructor(new Class[]{String.class});
            
        }
        catch(SecurityException e)
        {
            s_log.exception(e);
        }
        catch(NoSuchMethodException e)
        {
            s_log.exception(e);
        }
        
    }

}
