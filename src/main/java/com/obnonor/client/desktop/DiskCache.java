/*
 * Key/value store backed by files in one working directory: each key is one file, holding either
 * raw bytes or a serialized object. Writes go to a "<name>tempf" file that is then renamed over
 * the target. An optional per-key "<name>-modified" companion file holds a serialized Long
 * timestamp, which keys() hides and remove() deletes. Most file access synchronizes on
 * READ_WRITE_LOCK, which callers can also take through getLock() to group several calls. When the
 * transform flag is set, keys pass through UrlUtils.encode on the way to file names and
 * UrlUtils.decode on the way back.
 */
package com.obnonor.client.desktop;

import com.obnonor.common.log.Logger;
import com.obnonor.util.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Retrieve objects from a cache
 */


public class DiskCache
{
	private File _workingDirectory = null;
	/**
	 * Guards file creation, deletion and listing so that a write's delete-then-rename is not
	 * interleaved with another access.
	 */
	private Object READ_WRITE_LOCK = new Object();
	private ClassLoader _classLoader;
	/**
	 * Off by default, so keys are used as file names unchanged.
	 */
	private boolean _shouldTransformFileNames = false;

    /**
     * constructor
     */
    public DiskCache( File workingDirectory ) throws IOException
    {
		super();

		// A failed mkdirs is not checked here; the isDirectory test below turns it into an
		// IOException.
		if ( !workingDirectory.exists() )
		  workingDirectory.mkdirs();
		Logs.getDefaultLog().debug( "Creating a disk cache for:" + workingDirectory.getAbsolutePath() );

		if ( !workingDirectory.isDirectory() )
		{
			throw new IOException( "[" + workingDirectory.getAbsolutePath() + "] is not a valid " +
											"working directory" );
		}

		_workingDirectory = workingDirectory;
		_classLoader = getClass().getClassLoader();
	}

    /**
     * constructor
     * @pre workingDirectory != null
     */
	public DiskCache( String workingDirectory ) throws IOException
	{
	    // Accepts '/' in the path on any platform by converting it to the local separator.
	    this( new File( workingDirectory.replace( '/', File.separatorChar ) ) );
	}


	/**
	 * Inverse of stringToFilename; both must see the same flag value, or keys() returns names that
	 * no longer match their files.
	 */
	public String filenameToString( String name )
	{
		if ( _shouldTransformFileNames )
			return UrlUtils.decode( name );
		else
			return name;
	}

	public String stringToFilename( String name )
	{
		if ( _shouldTransformFileNames )
			return UrlUtils.encode( name );
		else
			return name;
	}

	public void setShouldTransformFileNames( boolean shouldTransform )
	{
		_shouldTransformFileNames = shouldTransform;
	}

	public Object getLock()
	{
		return READ_WRITE_LOCK;
	}

	public void setClassLoader( ClassLoader classLoader )
	{
		_classLoader = classLoader;
	}

    /**
     * Both put methods share write(), which distinguishes them by a null object argument, so a
     * null value is stored through writeBytes.
     */
    public void putObject( String name, Serializable value ) throws IOException
    {
		write( name, value, null );
    }

    public void putBytes( String name, byte[] bytes ) throws IOException
    {
    	write( name, null, bytes );
    }

	/**
	 * @param lastModified when this item was last modified, used to determine when to evaluate contents;
	 *        0 removes the stored value
	 */
	public void setLastModified( String name, long lastModified ) throws IOException {
		// A timestamp of 0 is never stored: it deletes the companion file instead, so
		// getLastModified reports 0 either way.
		Long l = new Long( lastModified );

		if (lastModified != 0)
		{
			putObject( name + "-modified", l );
		}
		else
		{
			synchronized (READ_WRITE_LOCK)
			{
				File toDelete = new File(_workingDirectory, stringToFilename(name + "-modified"));
				if (toDelete.exists())
				{
					delete(toDelete);
				}
			}
		}
	}


	/**
	* @param name the name of the string item we want the last-modified data for
	* @return the last-modified date
	*/
	public long getLastModified( String name )
    {
		// Checks the item itself, not its "-modified" companion, so an item that was never stamped
		// still falls through to the catch below.
		if ( !exists( name ) )
			return 0;

		try
		{
			Long l = ( Long ) getObject( name + "-modified" );

			return l.longValue();
		}
		catch( Throwable e )
		{
			// Any failure, such as a missing companion file or a non-Long value, is reported as 0
			// rather than thrown.
			return 0;
		}
    }

    /**
     * @throws ClassNotFoundException
     * @throws FileNotFoundException
     */
	public Object getObject( String name ) throws FileNotFoundException, ClassNotFoundException, IOException
	{
		ObjectInputStream inputStream = null;
		Object object = null;
		// The stream is opened outside any lock; a missing file raises FileNotFoundException here.
		File file = new File(_workingDirectory, stringToFilename(name));
		InputStream objectSource = new FileInputStream(file);

		// Deserialization is serialized per class loader rather than under READ_WRITE_LOCK.
		synchronized (_classLoader) {
			inputStream = new ClassLoaderObjectInputStream(objectSource, _classLoader);
			object = inputStream.readObject();
		}
		inputStream.close();

		return object;
    }


    /**
     * Determines whether an object key exists in the cache
     */
    public boolean exists( String name )
    {
		synchronized( READ_WRITE_LOCK )
		{
			String fileName = stringToFilename(name);
			File file = new File( _workingDirectory, fileName );
			return file.exists();
		}
    }

    public void remove( String key ) throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			File toDelete = new File( _workingDirectory, stringToFilename(key) );
			if ( toDelete.exists() )
				delete( toDelete );
			// Also removes the key's "-modified" companion, through the zero-timestamp branch of
			// setLastModified.
			setLastModified(key, 0);
		}
	}


	public String[] keys()
	{
		Vector returnValue = new Vector();

		synchronized( READ_WRITE_LOCK )
		{
			// The list holds raw file names, which are decoded below so the caller gets keys that
			// can be passed straight back into get or remove.
			String[] fileNames = _workingDirectory.list();

			for ( int i=0; i < fileNames.length; i++ )
			{
				fileNames[ i ] = filenameToString( fileNames[ i ] );
				// Example: files "a" and "a-modified" yield just ["a"]; "atempf" leftovers would
				// still be listed.
				if ( fileNames[i].endsWith("-modified") == false) {
				  returnValue.addElement( fileNames[ i ] );				  
				}
			}
		}

		String[] returnArray = new String[ returnValue.size() ];

		for ( int i=0; i < returnArray.length; i++ )
		{
			returnArray[ i ] = ( String )returnValue.elementAt( i );
		}

		return returnArray;
	}

	/**
	 * Deletes every entry in the directory, including companions and subdirectories, working on
	 * raw names with no transform.
	 */
	public void clear() throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			String[] fileNames = _workingDirectory.list();

			for ( int i=0; i < fileNames.length; i++ )
			{
				File f = new File( _workingDirectory, fileNames[ i ] );
				delete( f );
			}
		}
	}

	public byte[] getBytes( String name ) throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			String fileName = stringToFilename(name);
			File file = new File( _workingDirectory, fileName );
			InputStream inputStream = new FileInputStream( file );
			// The buffer is sized from the file length, so files over Integer.MAX_VALUE bytes do
			// not fit.
			byte[] bytes = new byte[ (int)file.length() ];

			int totalRead = 0;
			int bytesRead = 0;
			do
			{
				// read may return fewer bytes than asked; e.g. a 10-byte file read as 6 then 4
				// ends when totalRead reaches 10, and a -1 from end of stream also stops the loop.
				bytesRead = inputStream.read( bytes, totalRead, bytes.length - totalRead );
				totalRead += bytesRead;
			}
			while ( bytesRead >=0 && totalRead < bytes.length );

			inputStream.close();

			return bytes;
    	}
	}

	private void writeObject( File f, Object value ) throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			ObjectOutputStream outputStream = new ObjectOutputStream( new FileOutputStream( f ) );
			outputStream.writeObject( value );
			outputStream.close();
		}
	}

	private void writeBytes( File f, byte[] value ) throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			OutputStream outputStream = new FileOutputStream( f );
			outputStream.write( value );
			outputStream.close();
		}
	}

    /**
     * Writes either the serialized object or the raw bytes to a temporary
     * file and then renames it to the target file.
     */
	private void write(	String name,
						Serializable object,
						byte[] bytes ) throws IOException
	{
		synchronized( READ_WRITE_LOCK )
		{
			String fileName = stringToFilename( name );
			File f = new File( _workingDirectory, fileName );
			// The temp file sits beside the target, e.g. key "c" gives "ctempf", so the final
			// rename stays within one directory.
			File tempFile = new File( _workingDirectory, fileName + "tempf" );

			// When the name contains a separator, the target's parent directories below the
			// working directory are created first.
			int lastSlash = tempFile.getPath().lastIndexOf( File.separator );

			if ( lastSlash != -1 ) //temp file sits in subdirectory
			{
				File tempDir = new File( tempFile.getPath().substring( 0, lastSlash ) );
				if ( !tempDir.exists() )
				{
					Logger.getInstance( "default" ).info( "Create temporary dir:" + tempDir );
					if ( !tempDir.mkdirs() )
					{
						throw new IOException( "Could not create directory structure for file:[" +
												tempDir + "]" );
					}
				}
			}

			// The old file is deleted before the rename, since File.renameTo can fail when the
			// target exists.
			if ( f.exists() )
			{
				delete( f );
			}

			if ( object != null )
			{
				writeObject( tempFile, object );
			}
			else
			{
				writeBytes( tempFile, bytes );
			}

			// Throws if the rename fails, leaving the data only in the temp file.
			renameTo( tempFile, f );
		}
	}

    /**
     * If file is a directory, delete it recursively
     * @pre f != null
     * @post !( f.exists() )
     */
    public static void delete( File f )
    	throws IOException
    {
    	// Depth-first: a directory's contents are deleted before the directory, since File.delete
    	// fails on a non-empty directory.
    	if ( f.isDirectory() )
    	{
    		String[] subFiles = f.list();
    		for ( int i=0; i < subFiles.length; i++ )
    		{
    			delete( new File( f, subFiles[ i ] ) );
    		}
    	}

    	// A failed delete shows a dialog and throws; a file that does not exist also counts as a
    	// failure here.
    	if ( !f.delete() )
		{
			JOptionPane.showMessageDialog( null, "Could not delete a file [ " + f + " , very bad, check console/log and report!" );
			throw new IOException( "Could not delete file:" + f );
		}

    	return;
    }

	public static void renameTo( File oldFile, File newFile ) throws IOException
	{
		try
		{
			// The checks below only add a reason to the message; the IOException is always thrown
			// once renameTo returns false.
			if ( !oldFile.renameTo( newFile ) )
			{
				String additionalMessage = "";
				if ( !oldFile.exists() )
				{
					additionalMessage = " because old file does not exist";
				}
				else if ( newFile.exists() )
				{
					additionalMessage = " because new file already exists";
				}
				else if ( oldFile.isDirectory() )
				{
				}

				throw new IOException(	"Could not rename [" + oldFile + "] to [" +
										newFile + "]" + additionalMessage );
			}
		}
		catch ( IOException e ) //problem
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog( null, "Could not rename [" + oldFile + "] to [" + newFile + "]" + " very bad, check console/log and report!" );
			throw e;
		}
	}

    /**
     * Object input stream that resolves classes through the given class loader,
     * falling back to the default resolution.
     */
	public static class ClassLoaderObjectInputStream extends ObjectInputStream
	{
		private ClassLoader _classLoader;

		public ClassLoaderObjectInputStream( InputStream stream, ClassLoader classLoader ) throws IOException
		{
			super( stream );
			_classLoader = classLoader;
		}

		/**
		 * Tries the configured loader first so that classes it can see deserialize, and falls back
		 * to ObjectInputStream's default lookup only on ClassNotFoundException.
		 */
		protected Class resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
		{
			String name = desc.getName();

			try
			{
				return _classLoader.loadClass( name );
			}
			catch ( ClassNotFoundException ex )
			{
				return super.resolveClass( desc );
			}
		}
	} // End class ClassLoaderObjectInputStream
}
