/*
 * Holds a client's reported OS name, JVM string, Java version, vendor and build, and classifies
 * that environment with getVMStatus as "ok", "bad", "nocab" or "unknown". Setters fill the fields
 * first. getVMStatus then checks its rules in a fixed order, and the first match wins. For two of
 * the bad cases it also records a code that getExtendedInfo returns afterwards.
 */
package com.obnonor.server.clientlaunch;

public class ClientInfoBean  {

    private  static final String BAD  = "bad";
    private  static final String OK   = "ok";
    private  String _clientIpAddress  = "";
    private  String _build            = "";
    private  String _javaVersion      = "";
    private  String _jvm              = "";
    private  String _osName           = "";
    /**
     * Starts at UNKNOW_MESSAGE and is changed only by getVMStatus, never reset, so it keeps the
     * code from the last bad result recorded.
     */
    private  int    _errorNumber      = UNKNOW_MESSAGE;
    private  String _javaVendor       = "";

    public ClientInfoBean()
    {

    }

    /**
     * Null or empty input is ignored and the field keeps its previous value, which is never null.
     * Every setter follows this rule, so getVMStatus can call indexOf without null checks.
     */
    public void setClientIpAddress( String clientIpAddress ) {
        if ( clientIpAddress == null || clientIpAddress.equals( "" ) ) {
            return;
        }
        _clientIpAddress = clientIpAddress;
    }

  public String getVMStatus() {

    // Mac systems are judged only by whether the JVM string names Netscape.
    if ( _osName.indexOf( "Mac" ) != -1 ) {        				
      if ( _jvm.indexOf( "Netscape" ) > -1 ) {
        return BAD;
      } else {
        return OK;
      }				
    }
    
    if ( _osName.indexOf( "OS X" ) != -1 ) {
      // all versions are good at this point
      return OK;
    }

    if ( _jvm.indexOf( "Netscape" ) > -1 ) {
      // An exact version of "1.1" (length 3) is bad without an error code, and a version starting
      // "1.1.1" or "1.1.2" also records BAD_OLD_NETSCAPE. For example, "1.1.5" falls through to
      // ok.
      if ( _javaVersion.startsWith( "1.1" ) && _javaVersion.length() == 3 ) {
        return BAD;
      } else if ( _javaVersion.startsWith( "1.1.2" ) || _javaVersion.startsWith( "1.1.1" ) ) {
        _errorNumber = BAD_OLD_NETSCAPE;
        return BAD;
      }      
      return OK;
    } else if ( _osName.toLowerCase().indexOf( "linux" ) != -1 || _osName.toLowerCase().indexOf("sun") != -1) {

      // On Linux or Sun systems, versions 1.1 to 1.5 are ok here, and any other version falls
      // through to the later checks.
      if ( _javaVersion.startsWith( "1.1" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.2" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.3" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.4" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.5" ) ) {
        return OK;
      }
    }
    
    if ( _jvm.indexOf( "sun.plugin" ) > -1 ) {
      if ( _javaVersion.startsWith( "1.1" ) && _javaVersion.length() == 3 ) {
        return BAD;
      }    

    // Linux reaches this point only with a version the Linux branch above did not match, for
    // example "1.6".
    if ( _osName.toLowerCase().indexOf( "linux" ) > -1 ) {
     /*
      *  the Sun plugin on Linux is always reported as bad
      */
      return BAD;

      }

      if ( _javaVersion.startsWith( "1.3" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.4" ) ) {
        return OK;
      } else if ( _javaVersion.startsWith( "1.5" ) ) {
        return OK;
      }
      
   /*
    *    unrecognised plugin version
    */
      return "unknown";      
    }

    if ( _javaVendor.toLowerCase().indexOf( "microsoft" ) > -1 ) {
      try {
        int buildI = 0;
        if ( _build != null && _build.trim().length() > 0 ) {
          // A non-numeric build throws NumberFormatException, which is caught below, and the
          // method falls through. An empty or zero build also falls through.
          buildI = Integer.parseInt( _build );  
        }
        if ( buildI > 0 )
        { 
          // Builds below 2424 are bad with BAD_OLD_MS_VM, builds 2424 to 3166 give "nocab", and
          // 3167 or higher are ok. For example, build 3000 yields "nocab".
          if ( buildI < 3167 ) {
            if ( buildI < 2424 ) {
              _errorNumber = BAD_OLD_MS_VM;
              return BAD;
            } else {
              return "nocab";
            }
          } else if ( buildI < 3805 ) {
            return OK;  
          } else if ( buildI >= 3805 ) {
            return OK;
          }
        }
      } catch ( Exception e ) {e.printStackTrace(); }
    }
    // An empty JVM string, left by no setjvm call or an empty input, counts as ok. Any other
    // unmatched environment is "unknown".
    if ( _jvm.trim().length() == 0 ) {
        /*
         *   This is the case where we use the default VM
         */
        return OK;
    }    
    return "unknown";
  }

  public int getExtendedInfo() {
    return _errorNumber;
  }   	
    
  public void setjvm( String jvm ) {
    if ( jvm == null || jvm.equals( "" ) ) {
      return;
    }
    _jvm = jvm;
  }

  public String getjvm() {
    return _jvm;
  }
    
  public void setbuild( String build ) {
    if ( build == null || build.equals( "" ) ) {
      return;
    }
    _build = build;
  }

  public String getbuild() {
    return _build;
  }

  public void setjavaVersion( String javaVersion ) {
    if ( javaVersion == null || javaVersion.equals( "" ) ) {
      return;
    }
    _javaVersion = javaVersion;
  }

  public String getjavaVersion() {
    return _javaVersion;
  }

  public void setosName( String osName ) {
    if ( osName == null || osName.equals( "" ) ) {
      return;
    }
    _osName = osName;
  }
        
  public String getosName() {
    return _osName;
  }

  public void setjavaVendor( String javaVendor ) {
    if ( javaVendor == null || javaVendor.equals( "" ) ) {
      return;
    }
     _javaVendor = javaVendor;
  }
        
  public String getjavaVendor() {
    return  _javaVendor;
  }

  public static final int UNKNOW_MESSAGE      = 0;
  public static final int BAD_OLD_MS_VM       = 1;
  public static final int BUGGY_SUN_PLUGIN    = 2;
  public static final int BAD_LINUX_PLUGIN    = 3;
  public static final int BAD_OLD_NETSCAPE    = 4;

}
