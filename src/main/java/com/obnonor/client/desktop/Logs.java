/*
 * Hands out the named Logger logs the desktop client writes to, for class loading, install,
 * general messages and cookies.
 */
package com.obnonor.client.desktop;

import com.obnonor.common.log.Logger;
import com.obnonor.util.Log;

public class Logs {

    public static Log getClassloaderLog() {
        return Logger.getInstance("classloader");
    }

    public static Log getInstallLog() {
        return Logger.getInstance("install");
    }

    public static Log getDefaultLog() {        
        return Logger.getInstance("default");
    }

    public static Log getCookieLog() {
        return Logger.getInstance("cookie");
    }
    
}
