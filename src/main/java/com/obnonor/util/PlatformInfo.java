package com.obnonor.util;

/**
	* Attempt to find out about the platform that we're running on.
	*/
public class PlatformInfo
{
    private static final int NOT_SET = -1;
    private static final String JAVA_VERSION_PROPERTY = "java.version";

    /**
	* Determine if we're using the MicroSoft implementation of Java 1.1 VM
	*/
    public static boolean isJvm11MS()
    {
	return ( isJvm11() && isMSJvm() );
    }

    /**
	* Determine if we're using the Netscape implementation of Java 1.1 VM
	*/
    public static boolean isJvm11NS()
    {
	return ( isJvm11() && isNSJvm() );
    }

    /**
	* Determine if we're using Sun's own implementation of the VM
	* (on the Desktop).
	*/
    public static boolean isJvmSun()
    {
	return ( !isNSJvm() && !isMSJvm() );
    }

    /**
	* Determine the vendor of the JVM.
	*/
    public static boolean isJvmVendor( String vendorName )
    {
	// The name of the vendor of the JVM
	String javaVendor = System.getProperty( "java.vendor" );
	// Return value
	boolean retval = false;

	if ( javaVendor != null && javaVendor.length() > 0 )
	{
	    // comparison will be easier and faster if we do it in lower case
	    String lwrJavaVendor = javaVendor.toLowerCase();
	    // A null vendorName throws a NullPointerException here, but only when the vendor property
	    // is non-empty.
	    String lwrVendorName = vendorName.toLowerCase();

	    // This is a prefix match, so "micro" also matches a Microsoft VM.
	    retval = lwrJavaVendor.startsWith( lwrVendorName );
	}

	return retval;
    }

    /**
	* Determine if we're using an implementation of Java 1.1
	* that is neither Microsoft nor Netscape.
	*/
    public static boolean isJvm11Others()
    {
	return ( isJvm11() && !isJvm11MS() && !isJvm11NS() );
    }

    /**
	* Determine if we're using a specific version of Java
	*/
    public static boolean isJvm( String version )
    {
	// The version of the JVM
	String javaVersion = System.getProperty( JAVA_VERSION_PROPERTY );
	// the return value
	boolean retval = false;

	if ( javaVersion != null && javaVersion.length() > 0 )
	{
	    // This is a plain prefix test, so "1.1" also matches "1.10" or "1.1x" version strings.
	    retval = javaVersion.startsWith( version );
	}
	return retval;
    }

    /**
	* Cached result of isJvm11()
	*/
    private static int s_isJvm11 = NOT_SET;

    /**
	* Determine if we're using Java 1.1
	*/
    public static boolean isJvm11()
    {
	// -1 means not yet computed; 1 and 0 cache true and false. Unsynchronized, so concurrent first
	// calls may each compute, with the same result.
	if ( s_isJvm11 != NOT_SET )
	    return ( s_isJvm11 == 1 );

	boolean isJvm11 = isJvm( "1.1" );

	s_isJvm11 = ( isJvm11 == true ) ? 1 : 0;

	return isJvm11;
    }

    /**
	* Determine if we're using Java 1.2
	*/
    public static boolean isJvm12()
    {
	return isJvm( "1.2" );
    }

	/**
	* Determine if we are using Java 1.2 or above
	*/
	public static boolean isJvm12Plus()
	{
	return isJvmPlus( "1.2" );
	}

	/**
	* Determine if we are using Java 1.5 or above
	*/
	public static boolean isJvm15Plus()
	{
	return isJvmPlus( "1.5" );
	}

	/**
	* Takes a version string like "1.5",
	* and compares it to the version of the VM.  The other *Plus() 
	* methods use this.
	*/
	public static boolean isJvmPlus( String version_string )
	{
		try
		{
			final String javaVersion = System.getProperty( JAVA_VERSION_PROPERTY );

			// Guess the spec version from the leading characters of
			// the version and see if it passes the given version_string.
			final String guessSpecVersion = javaVersion.substring( 0, Math.min( 3, javaVersion.length() ) );
			// Compared as floats, so "1.10" would parse as 1.1 and rank below "1.5".
			return new Float( guessSpecVersion ).floatValue() >= new Float( version_string ).floatValue();
		}
		catch ( Exception e )
		{
			// A missing property or an unparseable prefix lands here and makes the method return
			// false.
			e.printStackTrace();
		}

		return false;
	}

    /**
	* Determine if we're using Java 1.3
	*/
    public static boolean isJvm13()
    {
	return isJvm( "1.3" );
    }
    /**
	* Determine if we're using a 1.3.1_xx JVM whose update number is at least sub_num
	*/
    public static boolean isJvm131( int sub_num )
    {
	// The version of the JVM
	String javaVersion = System.getProperty( JAVA_VERSION_PROPERTY );
	if ( javaVersion != null && javaVersion.length() > 0 )
	{
	    if( !javaVersion.startsWith( "1.3.1_" ) )
		return false;
	    try
	    {
		// Reads exactly two digits after "1.3.1_", e.g. "1.3.1_07" gives 7; a shorter string
		// throws and yields false.
		String subVersion = javaVersion.substring( "1.3.1_".length(), "1.3.1_".length() + 2 );
		int subNum = Integer.parseInt( subVersion );
		if( subNum >= sub_num )
		    return true;
	    }
	    catch( Throwable t )
	    {
		return false;
	    }
	}
	return false;
    }

    /**
	* Determine if we're using a specific JVM version
	*/
    public static boolean isJvm13( int minorVersion )
    {
	// The version of the JVM
	String javaVersion = System.getProperty( JAVA_VERSION_PROPERTY );
	boolean retval = false;

	if ( javaVersion != null && javaVersion.length() > 0 )
	{
	    // A prefix test, so minorVersion 1 also matches "1.3.10".
	    retval = javaVersion.startsWith( "1.3." + minorVersion );
	}
	return retval;
    }

    /**
	* Determine if we're using Java 1.4
	*/
    public static boolean isJvm14()
    {
	return isJvm( "1.4" );
    }

    /**
	* Determine if we're using Java 1.5
	*/
    public static boolean isJvm15()
    {
	return isJvm( "1.5" );
    }

    /**
	* Determine if we're using an operating system
	*/
    public static boolean isOs( String osname )
    {
	// The OS of the JVM
	String osName = System.getProperty( "os.name" );
	boolean retval = false;

	if ( osName != null && osName.length() > 0 )
	{
	    // comparison will be easier and faster if we do it in lower case
	    String lwrOsName = osName.toLowerCase();
	    String lwrInputOsName = osname.toLowerCase();

	    retval = lwrOsName.startsWith( lwrInputOsName );
	}

	return retval;
    }

    /**
	* Determine if we're using a Windows operating system
	*/
    public static boolean isWin()
    {
	return isOs( "windows" );
    }


    /**
	* Determine if we're using a Win-9x operating system: Win-95, Win-98, WinME...
	*/
    public static boolean isWin9x()
    {
	String osName = System.getProperty( "os.name" );
	boolean retval = false;

	if ( osName != null && osName.length() > 0 )
	{
	    String lwrOsName = osName.toLowerCase();
	    // "windows m" is meant to catch Windows Me.
	    retval = ( lwrOsName.startsWith( "windows 9" ) || lwrOsName.startsWith( "windows m" ) );
	}
	return retval;
    }

    /**
	* Determine if we're using a Win-NT architecture: WinNT, Win2k, WinXP, Win2003...
	*/
    public static boolean isWinntArch()
    {
	String osName = System.getProperty( "os.name" );
	boolean retval = false;

	if ( osName != null && osName.length() > 0 )
	{
	    String lwrOsName = osName.toLowerCase();
	    // "windows 20" covers 2000 and 2003; names outside these three prefixes are not NT here.
	    retval = ( lwrOsName.startsWith( "windows nt" ) ||
					   lwrOsName.startsWith( "windows xp" ) ||
					   lwrOsName.startsWith( "windows 20" ) );
	}

	return retval;
    }
	
    /**
	* Linux detection is disabled; always returns false.
	*/
    public static boolean isLinux()
    {
	return false;
    }

    /**
	* Determine if we're using a Macintosh OS
	*/
    public static boolean isMac()
    {
	return isOs( "mac" );
    }

    /**
	* Determine if we're using Mac OS X
	*/
    public static boolean isMacOSX()
    {
	// Every Mac OS X name also satisfies isMac(), since isMac tests the shorter "mac" prefix.
	return isOs( "mac os x" );
    }

    /**
	* Solaris detection is disabled; always returns false.
	*/
    public static boolean isSolaris()
    {
	return false;
    }

    /**
	* Determine if we're using a Microsoft Corporation implementation
	* of the Java Virtual Machine
	*/
    protected static boolean isMSJvm()
    {
	return isJvmVendor( "microsoft" );
    }

    /**
	* Cached result of isNSJvm()
	*/
    private static int s_isNSJvm = NOT_SET;

    /**
	* Determine if we're using a Netscape Corporation implementation
	* of the Java Virtual Machine
	*/
    protected static boolean isNSJvm()
    {
	// Cached with the same -1/1/0 scheme as s_isJvm11; isMSJvm has no cache and re-reads the
	// property on every call.
	if ( s_isNSJvm != NOT_SET )
	    return ( s_isNSJvm == 1 );

	boolean isNs = isJvmVendor( "netscape" );

	s_isNSJvm = ( isNs == true ) ? 1 : 0;

	return isNs;
    }
}
