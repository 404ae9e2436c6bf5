package com.obnonor.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveUtils
{

    /**
     * Read once at class load; null means the system temp directory is tried first.
     */
    private static final String ALTERNATE_TEMP_DIR_PATH = Configuration.getString("/server/temp-file-location");
  
    private static Set s_protocols = null;

    
    /**
     * Built lazily under the class lock; the list is space-separated and lowercased, defaulting to
     * "jar zip jndi".
     */
    private synchronized static Set getProtocolSet()
    {
		if (s_protocols==null) {
	    	s_protocols = new HashSet();
	    
	    	String prop = PropertiesLoader.getProperty( "ObnonorServer.nonNestableProtocols", "jar zip jndi" );
	    	StringTokenizer toker = new StringTokenizer( prop );
	    	
	    	while ( toker.hasMoreTokens() ) {
	    		s_protocols.add( toker.nextToken().toLowerCase() );
	    	}
	    }
	    
		return s_protocols;
    }
    

    /**
     * Method which ensures that the passed in URL can be opened
     * (i.e. if <CODE>url.openConnection()</CODE> can handle
     * nested protocols such as <CODE>jar:</CODE>).
     *
     * @param url url to transform
     * @return URL url which can be opened via
     * <CODE>url.openConnection()</CODE>.
     */
    public static URL makeArchiveSafeUrl( URL url )
		throws MalformedURLException, IOException
    {
		Set protocols = getProtocolSet();
		
		// Protocols not in the set are returned unchanged.
		if ( protocols.contains(url.getProtocol().toLowerCase()) ) {
	    	url = convertToTempFileUrl( url );
		}
    
		return url;
    }
    
    
    // If the URL is a jar, then convert the URL to a fixed unpack directory.
    // When unpackEveryTime == true, the archive will be unpacked every time.
    // This is much more efficient than convertToTempFileUrl.
    
    public static URL makeArchiveSafeUrl( URL url, File unpackDirectory, boolean unpackEveryTime )
		throws MalformedURLException, IOException
    {
        Set protocols = getProtocolSet();

        if ( protocols.contains(url.getProtocol().toLowerCase()) ) {
            url = unpackToFixedDirectoryUrl(url, unpackDirectory, unpackEveryTime );
        }

        return url;
    }
    
    

    /**
     * Method which attempts to unpack contents of specified URL into a
     * temporary file (determined by <CODE>File.createTempFile()</CODE>
     * method.
     *
     * @param url URL to transform.
     * @return URL temporary file containing the contents of the specified
     * URL.
     */
    private static URL convertToTempFileUrl( URL url )
	throws MalformedURLException, IOException
    {
       // Keeps only the last path segment, e.g. "/lib/a.jar" gives "a.jar"; an index of 0 keeps
       // the leading slash.
       String path = url.getPath().replace('\\', '/');

       int index = path.lastIndexOf("/");

       if (index > 0) {
          path = path.substring(index + 1);
       }
       
       File temp         = null;
       FileOutputStream  fos = null;

       // Falls back to the default temp directory if the configured one fails, then to the working
       // directory.
       if (ALTERNATE_TEMP_DIR_PATH != null) {
	    try {
		temp = File.createTempFile(new StringBuffer().append( 
			path ).append( "." ).toString(), ".tmp", 
				new File(ALTERNATE_TEMP_DIR_PATH));
	    } catch (IOException e) {
		e.printStackTrace();
		System.out.println("Continuing gracefully.");
	    }       
	  }
	  
	  if (temp == null) {
	    try {
		temp = File.createTempFile(new StringBuffer().append( 
			path ).append( "." ).toString(), ".tmp");
	    } catch (IOException e) {
		temp = File.createTempFile(new StringBuffer().append( 
			path ).append( "." ).toString(), ".tmp", 
				new File("."));
	    }
        }
        // Each call makes a new file removed only when the JVM exits.
        temp.deleteOnExit();
        fos = new FileOutputStream( temp );
        InputStream is = url.openStream();
        byte[] buffer = new byte[65536];
        int read = -1;

        // Copies in 64 KB chunks; the streams are not closed if a read or write throws.
        while ( (read=is.read(buffer, 0, buffer.length)) > -1) {
           fos.write(buffer, 0, read);
        }
        is.close();
        fos.close();
        return temp.toURL();
    }
    
    
    
    
    // Copy the jar, but use fixed temp directory for the file.  We only want the unpack once,
    // not every single time - and the file isn't actually written to the deleteOnExit list.
    private static URL unpackToFixedDirectoryUrl( URL url, File unpackDirectory, boolean unpackEveryTime )
			throws MalformedURLException, IOException
    {
       String path = url.getPath().replace('\\', '/');

       int index = path.lastIndexOf("/");

       if (index > 0) {
          path = path.substring(index + 1);
       }

       if (!unpackDirectory.exists()) {
            if (!unpackDirectory.mkdirs()) {
                throw new IOException("Could not create directories for: " + unpackDirectory);
            }
       }
       
       if (!unpackDirectory.isDirectory()) {
            throw new IOException("Unpack directory failed isDirectory(): " + unpackDirectory);
       }

       File unpackedFile = new File(unpackDirectory, path + ".tmp");

       // Reuses the copy unless the source is newer; a source reporting 0 as its last-modified
       // time always counts as older.
       if (!unpackEveryTime && unpackedFile.exists()) {

           // check if original file is more recent than temp copy
           long tempModified = unpackedFile.lastModified();
           long originalModified = url.openConnection().getLastModified();
           if (tempModified >= originalModified) {
                return unpackedFile.toURL();
           }
       }

       // If something is blocking the file (like a jar or zip folder), get a new name for the file.
       int i = 0;
       // If the old copy cannot be deleted, tries "name.i.tmp" names until a free one is found.
       while (unpackedFile.exists()) {
           if (unpackedFile.delete()==false) {
              unpackedFile = new File(unpackDirectory, path + "." + i + ".tmp");
           }
           ++i;
       }


       FileOutputStream  fos = null;

       fos = new FileOutputStream( unpackedFile );
       InputStream is = url.openStream();
       byte[] buffer = new byte[65536];
       int read = -1;

       while ( (read=is.read(buffer, 0, buffer.length)) > -1) {
               fos.write(buffer, 0, read);
       }
       is.close();
       fos.close();
       return unpackedFile.toURL();
    }


    /**
     * Expands a zip or jar file into the directory "&lt;file&gt;.unpacked" beside it, writing over
     * what an earlier call left there, and returns that directory's URL.
     */
    public static URL expandZipToUnpackedUrl( File zip )
		throws IOException
    {
        File dir = new File(zip.getParentFile(), zip.getName() + ".unpacked");
        ZipFile zf = new ZipFile(zip);
        try {
            java.util.Enumeration entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                File out = new File(dir, entry.getName());
                String outPath = out.getCanonicalPath();
                String dirPath = dir.getCanonicalPath();
                if (!outPath.equals(dirPath) && !outPath.startsWith(dirPath + File.separator)) {
                    throw new IOException("Entry is outside the unpack directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                InputStream is = zf.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(out);
                byte[] buffer = new byte[65536];
                int read = -1;
                while ( (read=is.read(buffer, 0, buffer.length)) > -1) {
                    fos.write(buffer, 0, read);
                }
                is.close();
                fos.close();
            }
        } finally {
            zf.close();
        }
        return dir.toURI().toURL();
    }
}
