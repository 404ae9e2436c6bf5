/*
 * Generates string identifiers made of a seed followed by an increasing counter. The static
 * createId shares one lazily created seed and counter across the process under the class lock.
 * Each instance keeps its own seed and counter for nextId. Seeds come from createSeed: on a server
 * with a configured test seed that value is used; otherwise Utils.isShortSeed chooses between a
 * short random seed and a longer one built from SecureRandom.
 */
package com.obnonor.util;

import java.security.SecureRandom;

public class UidProvider
{
    public static final String OBNONOR_GENERATED_ID_PREFIX = "nx:";

    private static String  s_seed                          = null;
    private static volatile long    s_count                         = 0L;
    private static boolean s_initialized                   = false;
    private static String s_serverLoadTesting              = null;
    private static boolean s_hasServerLoadTestingSeedBeenSet = false;

    private String  _seed  = null;
    private long    _count = 0L;

    /**
     * The seed is fixed on the first call; with seed "nx:42-" the calls return "nx:42-0",
     * "nx:42-1" and so on.
     */
    public static synchronized String createId()
    {
        if (!s_initialized)
        {
            s_seed = createSeed();
            s_initialized = true;
        }

        StringBuffer buffer = new StringBuffer(s_seed);
        buffer.append(s_count++);
        
        return buffer.toString();
    }

    private static String createSeed()
    {
        if ((Utils.isRunningOnClient() == false) && (getServerLoadTestingSeed() != null))
        {
            return getServerLoadTestingSeed();
        }
        else
        {
            return (Utils.isShortSeed()) ? createShortSeed() : createUniquieSeed(); 
        }
    }
    
    private static synchronized String getServerLoadTestingSeed()
    {
        // Before the server configuration is loaded this returns null and tries again on a later
        // call; once loaded it reads the value only once, and a missing value stays null.
        if ((s_serverLoadTesting == null) && (Utils.isServerConfigLoaded()) && (s_hasServerLoadTestingSeedBeenSet !=  true))
        {
            s_serverLoadTesting = Utils.getServerConfigString("/server/id-generation/test-seed");
            if (s_serverLoadTesting != null)
            {
                StringBuffer buffer = new StringBuffer();
                buffer.append(OBNONOR_GENERATED_ID_PREFIX);
                buffer.append(s_serverLoadTesting);
                s_serverLoadTesting = buffer.toString();
            }
            
            s_hasServerLoadTestingSeedBeenSet = true;
        }
        
        return s_serverLoadTesting;
    }
    
    private static String createShortSeed()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(OBNONOR_GENERATED_ID_PREFIX);
        
        // Math.random() is below 1, so the number ranges from 0 to 9998, giving seeds such as
        // "nx:417-".
        int seed = (int) (Math.random() * 9999);
        
        buffer.append(String.valueOf(seed));
        buffer.append("-");
        
        return buffer.toString();
    }

    private static String createUniquieSeed()
    {
        byte[] seed = null;
        String encoded = null;
        
        try
        {
            seed = Base64.encode(SecureRandom.getSeed(10));

            // Swaps four characters of the encoded text and appends '-' to separate the counter.
            encoded = new String(seed, "UTF-8");
            encoded = encoded.replace('+', '-');
            encoded = encoded.replace('/', '_');
            encoded = encoded.replace('=', ':');
            encoded = encoded.replace('.', '@');
            encoded += '-';
        }
        catch (Exception e)
        {
            // The current time in milliseconds becomes the seed only if the failure happened
            // before the encoded text was built.
            if (encoded == null)
                encoded = String.valueOf(System.currentTimeMillis()) + "-";

            if (Utils.isRunningOnClient() == false || LogFactory.getLog("UidProvider").isDebug())
                e.printStackTrace();
        }
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(OBNONOR_GENERATED_ID_PREFIX);
        buffer.append(encoded);

        return buffer.toString();
    }

    /**
     * A seed passed in gets no "nx:" prefix; either way a trailing "-" is appended if missing, so
     * "abc" yields "abc-0", "abc-1".
     */
    public UidProvider(final String seed)
    {
        if (seed == null)
            _seed = createSeed();
        else
            _seed = seed;
        
        if (!_seed.endsWith("-"))
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(_seed);
            buffer.append("-");
            _seed = buffer.toString();
        }
    }
    
    public UidProvider()
    {
        _seed = createSeed();
        
        if (!_seed.endsWith("-"))
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append(_seed);
            buffer.append("-");
            _seed = buffer.toString();
        }
    }

    /**
     * Each instance counts from 0 on its own, independent of createId.
     */
    public String nextId()
    {
        StringBuffer buffer = new StringBuffer(_seed);
        buffer.append(_count++);
        
        return buffer.toString();
    }
}
