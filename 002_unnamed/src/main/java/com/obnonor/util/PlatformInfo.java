package com.obnonor.util;

/**
 * This class provides utility methods for determining JVM and OS details
 * at runtime.
 *
 */
public class PlatformInfo {
    private static final int NOT_SET = -1;
    private static final String JAVA_VERSION_PROPERTY = "java.version"; //$NON-NLS-1$
    /**
     * Cached tri-state result: NOT_SET until first checked, then 1 for true or 0 for false.
     */
    private static int s_isJvm11 = NOT_SET;
    private static int s_isNSJvm = NOT_SET;

    /**
     * @return true if the current <code>JVM</code> is Microsoft's Java 1.1 VM
     * ( aka jview ).
     */
    public static boolean isJvm11MS() {
	return isJvm11() && isMSJvm();
    }
    /**
     * @return true if the current <code>JVM</code> is Netscape's Java 1.1 VM.
     */
    public static boolean isJvm11NS() {
	return isJvm11() && isNSJvm();
    }
    /**
     * @return true if the current <code>JVM</code> is neither Netscape's
     * nor Microsoft's.
     */
    public static boolean isJvmSun() {
	return !isNSJvm() && !isMSJvm();
    }


    public static boolean isJvmVendor(String sVendor)
    {
        String s = System.getProperty("java.vendor");
        // The match is a case-insensitive prefix, so "Microsoft Corp." matches "microsoft"; a
        // missing or empty property gives false.
        if ((s == null) || (s.length() <= 0) || (!s.toLowerCase().startsWith(sVendor.toLowerCase())))
            return false;
        else
            return true;
    }

    /**
     * @return true if the current <code>JVM</code> is not one of the
     * JVM's listed in <code>isJvm11MS()</code> or
     * <code>isJvm11NS()</code>.
     * @see #isJvm11MS()
     * @see #isJvm11NS()
     */
    public static boolean isJvm11Others() {
	return isJvm11() && !isJvm11MS() && !isJvm11NS();
    }
    /**
     * Returns true if the current JVM is of the specificed version.
     *
     * @param strVersion The version that should be acceptable.
     */
    public static boolean isJvm( String strVersion ) {
	String s = System.getProperty( JAVA_VERSION_PROPERTY );
	if ( s == null || s.length() <= 0 )
	    return false;
	else if ( !s.startsWith( strVersion ) )
	    return false;
	else
	    return true;
    }
    /**
     * @return true if the current <code>JVM</code> is a Java 1.1 JVM.
     */
    public static boolean isJvm11() {
	if ( s_isJvm11 != NOT_SET )
	    return s_isJvm11 == 1;
	// The result is computed once and reused, since the JVM version cannot change while running.
	boolean v = isJvm( "1.1" ); //$NON-NLS-1$
	s_isJvm11 = v? 1 : 0;
	return v;
    }
	public static boolean isJvm12()
	{
		return isJvm("1.2");
	}

	public static boolean isJvm12Plus( )
	{
		return isJvmPlus( "1.2" ); 
	}

	public static boolean isJvm15Plus( )
	{
		return isJvmPlus( "1.5" ); 
	}

	public static boolean isJvmPlus( String strJvm )
	{
		try
		{			
			// Only the first three characters are compared as a float, so "1.5.0_06" becomes 1.5.
			// Shorter versions like "9" or "17" are used whole, and any exception gives false.
			String sVersion = System.getProperty( JAVA_VERSION_PROPERTY );
			String s = sVersion.substring(0, Math.min(3, sVersion.length()));
			// assume that the minor versions will be only one digit
			return new Float(s).floatValue() >= new Float(strJvm).floatValue();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}	
	
    /**
     * @return true if the current <code>JVM</code> is a Java 1.3 JVM.
     */
    public static boolean isJvm13() {
	return isJvm( "1.3" ); //$NON-NLS-1$
    }
	/**
	 * @see #isJvm13(int)
	 */
	public static boolean isJvm131( int nMinorVersion ) {
			String s = System.getProperty( JAVA_VERSION_PROPERTY );
			if ( s != null && s.length() > 0 ) {
		try
		{
			// Matches only update releases written as "1.3.1_NN"; for example "1.3.1_08" parsed
			// with nMinorVersion 6 gives true.
			String sPrefix = "1.3.1_";
            if ( !s.startsWith( sPrefix ) )
                return false;
            else
            {
                // Exactly two digits after the underscore are read; a shorter or non-numeric
                // suffix throws, and the catch below turns that into false.
                int iMinor = Integer.parseInt( s.substring( sPrefix.length( ), sPrefix.length( ) + 2 ) );
                return iMinor >= nMinorVersion;
            }
        }
        catch ( Throwable t ) { }

			}
			return false;
	 }
    /**
     * @return true if the current <code>JVM</code> is a specific minor Java 1.3
     * JVM.
     */
    public static boolean isJvm13( int nMinorVersion ) {
		String s = System.getProperty( JAVA_VERSION_PROPERTY );
		if ( s != null && s.length() > 0 ) {
			// Prefix match, so a minor version of 1 also accepts "1.3.10".
			String strTargetVersion = "1.3." + nMinorVersion; //$NON-NLS-1$
			if ( s.startsWith( strTargetVersion )) {				
				return true;
			}
		}
			
		return false;
    }
    /**
     * @return true if the current <code>JVM</code> is a Java 1.4 JVM.
     */
    public static boolean isJvm14() {
	return isJvm( "1.4" ); //$NON-NLS-1$
    }
    /**
     * @return true if the current <code>JVM</code> is a Java 1.5 JVM.
     */
    public static boolean isJvm15() {
	return isJvm( "1.5" ); //$NON-NLS-1$
    }
    /**
     * Determines if the current <code>JVM</code> is running on one of the
     * following operating systems.
     *
     * @param s The name of the OS.  This name is case insensitive, and
     * is based off the contents of the "os.name" system property.
     * @return true if they match
     */
    public static boolean isOs( String s ) {
	String os = System.getProperty( "os.name" ); //$NON-NLS-1$
	if ( os == null || os.length() <= 0 )
	    return false;
	return os.toLowerCase().startsWith( s.toLowerCase() );
    }
    /**
     * @return true if running on any Windows platform
     * ( 9x, ME, XP, etc ).
     */
    public static boolean isWin() {
	return isOs( "windows" ); //$NON-NLS-1$
    }
    /**
     * @return true if running on Windows 95, 98, ME, or
     * any other Windows platform starting with "windows m".
     */
    public static boolean isWin9x() {
	String os = System.getProperty( "os.name" ); //$NON-NLS-1$
	if ( os == null || os.length() <= 0 )
	    return false;
	os = os.toLowerCase();
	// Windows 95 and 98 report names starting "windows 9", and ME reports "windows me".
	return os.startsWith( "windows 9" ) || os.startsWith( "windows m" ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    /**
     * @return true if running on Windows NT, Windows XP, or
     * any other Windows platform starting with "windows 20".
     */
    public static boolean isWinntArch() {
	String os = System.getProperty( "os.name" ); //$NON-NLS-1$
	if ( os == null || os.length() <= 0 )
	    return false;
	os = os.toLowerCase();
	// Windows 2000 and 2003 report names starting "windows 20"; Vista and later match none of
	// these prefixes.
	return os.startsWith( "windows nt" ) || os.startsWith( "windows xp" ) || os.startsWith( "windows 20" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    /**
     * @return always false; Linux is not detected.
     */
    public static boolean isLinux() {
	return false;
    }
    /**
     * @return true if running on any Apple Macintosh platform.
     */
    public static boolean isMac() {
	// Any os.name starting with "mac" matches, Mac OS X included.
	return isOs( "mac" );
    }
    /**
     * @return true if running on Mac OS X, derived from 
     * <code>isMac()</code>.
     * @see #isMac()
     */
    public static boolean isMacOSX() {
	return isOs( "mac os x" );
    }
    /**
     * @return always false; Solaris is not detected.
     */
    public static boolean isSolaris() {
	return false;
    }
    /**
     * Determines if the current <code>JVM</code> comes from
     * Microsoft Corporation.
     *
     * @return true if the current <code>JVM</code> is Microsoft's Java VM
     * ( aka jview ).
     */
    protected static boolean isMSJvm() {
	return isJvmVendor("microsoft");

    }
    /**
     * Determines if the current <code>JVM</code> comes from
     * Netscape Corporation.
     *
     * @return true if Java Virtual Machine reports that the
     * "java.vendor" system property starts with "netscape" (ignoring case).
     */
    protected static boolean isNSJvm() {
	if ( s_isNSJvm != NOT_SET )
	    return s_isNSJvm == 1;
	// The vendor check is cached like isJvm11, while isMSJvm queries the property on every call.
	boolean v = isJvmVendor("netscape");

	s_isNSJvm = v? 1 : 0;
	return v;
    }
}
