/*
 * Reads a version string from the app folder named by the first argument, loads the client class
 * from that version's jar in a new class loader, and calls its static main with the forwarded
 * arguments.
 */
package com.obnonor.client.desktop.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class Launcher {
	

    public static void main(String arg[]) throws Exception
    {
    	// At least one argument is required; with none this throws ArrayIndexOutOfBoundsException.
    	String appName = arg[0];
    	
    	System.out.println("App name:"+appName);

    	
    	File versionFile = new File(appName+File.separator+"version.txt");
    	FileReader fr = new FileReader(versionFile);
    	BufferedReader in = new BufferedReader(fr);
    	
    	// Only the first line counts; an empty file yields null, which puts a "null" folder into
    	// the jar path.
    	String jarVersion = in.readLine();
    	in.close();

    	// Both paths are relative to the working directory, so the launcher must start where
    	// appName and the Obnonor folder both live.
    	File jarFileLocation = new File("Obnonor"+File.separator+
    			"client"+File.separator+"desktopclient"+File.separator+
    			jarVersion+File.separator+"obnonor-desktop-client.jar");
    	
    	System.out.println("Use jar file:"+jarFileLocation);
    	
        URL[] jars = new URL[]{jarFileLocation.toURL()};

        URLClassLoader loader = new URLClassLoader(jars,
                Launcher.class.getClassLoader());

        Class appClass = loader.loadClass(
                "com.obnonor.client.desktop.PermissionedClient");
        
        // Pass the original arguments on, preceded by "-workdir"
        String[] args = new String[ arg.length+1];
        args[0] = "-workdir";
        // Because arg[0] is the app name, it becomes the value that follows "-workdir".
        for(int i=0; i<arg.length; i++)
        	args[i+1] = arg[i];

        Method main = appClass.getMethod("main", new Class[]{args.getClass()});
        // The array is wrapped in Object[] so it reaches main as its single String[] argument
        // rather than being spread as varargs.
        main.invoke(appClass, new Object[]{args});
    }
}
