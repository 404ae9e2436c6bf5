/*
 * Stores named entries as files in one working directory, either as Java-serialized objects or as
 * raw bytes, optionally mapping key names to file names through UrlUtils. Each write goes to a
 * temporary file with a "tempf" suffix, which is renamed over the target after any old target is
 * deleted. A companion entry named with a "-modified" suffix holds a Long timestamp for each key;
 * keys() hides these companions and remove() deletes them. Most file operations synchronize on one
 * lock object, which getLock() exposes so callers can group several calls, while object reads
 * synchronize on the class loader instead.
 */
package com.obnonor.client.desktop;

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

public class DiskCache {

    private File _workingDirectory = null;

    private Object READ_WRITE_LOCK = new Object();

    private ClassLoader _classLoader;

    private boolean _shouldTransformFileNames = false;

    /**
     * Creates the directory if it is missing, ignoring the result of mkdirs, and then fails if the
     * path is still not a directory, for example when it names an existing plain file. Classes are
     * resolved by DiskCache's own loader until setClassLoader replaces it.
     */
    public DiskCache(File workingDirectory) throws IOException {
        super();
        if (!workingDirectory.exists()) {
            workingDirectory.mkdirs();
        }
        Logs.getDefaultLog().log((short) 1, "Creating a disk cache for:" + workingDirectory.getAbsolutePath());
			
        if(! workingDirectory.isDirectory()){
            throw new IOException("[" + workingDirectory.getAbsolutePath() + "] is not a valid " +
                "working directory");
        }
        
        _workingDirectory = workingDirectory;
        _classLoader = this.getClass().getClassLoader();
    }

    public DiskCache(String workingDirectory) throws IOException {
        // Turns forward slashes into the platform separator, so "cache/data" names a nested
        // directory on any platform.
        this(new File(workingDirectory.replace('/', File.separatorChar)));
    }

    /**
     * Inverse of stringToFilename; keys() uses it to turn directory listings back into key names.
     */
    public String filenameToString(String name) {
        if(_shouldTransformFileNames) {
            return UrlUtils.decode(name);
        } else {
            return name;
        }        	
    }

    /**
     * With transformation off, the key is the file name itself, so a key such as "a/b" names a
     * file in a subdirectory, which write() creates on demand.
     */
    public String stringToFilename(String name) {
		if(_shouldTransformFileNames) {
			return UrlUtils.encode(name);
		} else {
			return name;
		}
    }

    /**
     * Should be set before entries are written, because a later change maps existing file names
     * and keys differently.
     */
    public void setShouldTransformFileNames(boolean shouldTransformFileNames) {
        _shouldTransformFileNames = shouldTransformFileNames;
    }

    public Object getLock() {
        return READ_WRITE_LOCK;
    }

    public void setClassLoader(ClassLoader classLoader) {
        _classLoader = classLoader;
    }

    public void putObject(String name, Serializable value) throws IOException {
        write(name, value, null);
    }

    public void putBytes(String name, byte[] bytes) throws IOException {
        write(name, null, bytes);
    }

    /**
     * Zero means no timestamp, so instead of storing 0 the companion file is deleted if present;
     * getLastModified then yields 0 either way.
     */
    public void setLastModified(String name, long lastModified) throws IOException {
        Long lastModifiedValue = new Long(lastModified);
        if (lastModified != 0) {
            putObject(name + "-modified", lastModifiedValue);
        }else {
            synchronized(READ_WRITE_LOCK){
                File toDelete = new File(_workingDirectory, stringToFilename(name + "-modified"));
                if(toDelete.exists()){
                    delete(toDelete);					
                }
            }
        }
    }

    /**
     * Returns 0 when the key itself is absent and also when its companion is missing or
     * unreadable, since any Throwable from getObject or the Long cast is caught.
     */
    public long getLastModified(String name) {
        if (!exists(name)) {
            return 0;
        }
        try {
            Long lastModifiedValue = (Long) getObject(name + "-modified");
            return lastModifiedValue.longValue();
        } catch (Throwable e) {			
            return 0;
        }
    }

    /**
     * The file is opened before any lock is taken, so a missing entry throws FileNotFoundException
     * here.
     */
    public Object getObject(String name) throws FileNotFoundException, ClassNotFoundException, IOException {
        ObjectInputStream inputStream = null;
        Object object = null;
        File file = new File(_workingDirectory, stringToFilename(name));
        InputStream objectSource = new FileInputStream(file);
        // Deserialization resolves classes through the configured loader, which lets entries hold
        // classes that DiskCache's own loader cannot see.
        synchronized (_classLoader) {
            inputStream = new ClassLoaderObjectInputStream(objectSource, _classLoader);
            object = inputStream.readObject();
        }
        inputStream.close();
        return object;
    }

    public boolean exists(String name) {
        synchronized (READ_WRITE_LOCK) {
            String fileName = stringToFilename(name);
            File file = new File(_workingDirectory, fileName);
            return file.exists();
        }
    }

    /**
     * A key with no file makes delete fail, which shows a dialog and throws IOException; after a
     * successful delete, setLastModified(key, 0) also drops the timestamp companion.
     */
    public void remove(String key) throws IOException {
        synchronized (READ_WRITE_LOCK) {
            File toDelete = new File(_workingDirectory, stringToFilename(key));
            delete(toDelete);
            setLastModified(key, 0);
        }
    }

    /**
     * The listing is not recursive, so entries stored under a subdirectory appear only as that
     * directory's name.
     */
    public String[] keys() {
        Vector returnValue = new Vector();
        synchronized (READ_WRITE_LOCK) {
            String[] fileNames = _workingDirectory.list();
            for (int i = 0; i < fileNames.length; i++) {
                fileNames[i] = filenameToString(fileNames[i]);
                // Filtering runs after decoding, so any key ending in "-modified" is omitted,
                // including one that was put directly.
                if (!fileNames[i].endsWith("-modified")) {
                    returnValue.addElement(fileNames[i]);
                }
            }
        }
        String[] returnArray = new String[returnValue.size()];
        for (int i = 0; i < returnArray.length; i++) {
            returnArray[i] = (String) returnValue.elementAt(i);
        }
        return returnArray;
    }

    /**
     * Deletes every file in the working directory, including timestamp companions and
     * subdirectories, without decoding names.
     */
    public void clear() throws IOException {
        synchronized (READ_WRITE_LOCK) {
            String[] fileNames = _workingDirectory.list();
            for (int i = 0; i < fileNames.length; i++) {
                File f = new File(_workingDirectory, fileNames[i]);
                delete(f);
            }
        }
    }

    public byte[] getBytes(String name) throws IOException {
        synchronized (READ_WRITE_LOCK) {
            String fileName = stringToFilename(name);
            File file = new File(_workingDirectory, fileName);
            InputStream inputStream = new FileInputStream(file);
            // The buffer is sized from the file length, and the loop repeats because read may
            // return fewer bytes than asked: for a 10-byte file, reads of 6 and then 4 bytes bring
            // totalRead to 10 and end the loop.
            byte[] bytes = new byte[(int) file.length()];
            int totalRead = 0;
            int bytesRead = 0;
            do {
                bytesRead = inputStream.read(bytes, totalRead, bytes.length - totalRead);
                totalRead += bytesRead;
            } while (bytesRead >= 0 && totalRead < bytes.length);
            inputStream.close();
            return bytes;
        }

    }

 
    private void writeObject(File f, Object value) throws IOException {
        synchronized (READ_WRITE_LOCK) {
            ObjectOutputStream outputStream =
                new ObjectOutputStream(new FileOutputStream(f));
            outputStream.writeObject(value);
            outputStream.close();
        }
    }

    private void writeBytes(File f, byte[] value) throws IOException {
        synchronized (READ_WRITE_LOCK) {
            OutputStream outputStream = new FileOutputStream(f);
            outputStream.write(value);
            outputStream.close();
        }
    }

    private void write(String name, Serializable object, byte[] bytes)
        throws IOException {
        synchronized (READ_WRITE_LOCK) {
            String fileName = stringToFilename(name);
            File f = new File(_workingDirectory, fileName);
            // For key "x" the temporary file is "xtempf" in the same directory, so the final
            // rename stays within one directory.
            File tempFile = new File(_workingDirectory, fileName + "tempf");
            // The parent directory of the temporary file is created here; for the key "a/b" with
            // transformation off, that is the working directory's subdirectory "a".
            int lastSlash = tempFile.getPath().lastIndexOf(File.separator);
            if(lastSlash != -1) {
            	File tempDir = new File(tempFile.getPath().substring(0, lastSlash));
				if (!tempDir.exists()) {
					Logs.getDefaultLog().log((short) 1, "Create temporary dir:" + tempDir);
					if (!tempDir.mkdirs()) {
						throw new IOException(
							"Could not create directory structure for file:[" + tempDir + "]");
					}
				}
            }
            // The old file is removed first because renameTo treats an existing target as an
            // error.
            if (f.exists()) {
                delete(f);
            }
            // A non-null object selects serialization; otherwise the byte array is written as is,
            // which is how putObject and putBytes share this method.
            if (object != null) {
                writeObject(tempFile, object);
            } else {
                writeBytes(tempFile, bytes);
            }
            renameTo(tempFile, f);
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; any failure
     * shows a modal dialog and then throws.
     */
    public static void delete(File f) throws IOException {
        if (f.isDirectory()) {
            String[] subFiles = f.list();
            for (int i = 0; i < subFiles.length; i++) {
                delete(new File(f, subFiles[i]));
            }
        }
        if(! f.delete()) {			
            JOptionPane.showMessageDialog(null,
                "Could not delete a file [ " +
                f +
                " , very bad, check console/log and report!");
            throw new IOException("Could not delete file:" + f);
        }
    }

    /**
     * When File.renameTo fails, the thrown message names the cause if the source is missing or the
     * target exists; every failure prints a stack trace, shows a dialog and rethrows the same
     * exception.
     */
    public static void renameTo(File oldFile, File newFile)
            throws IOException {
        try {
			if(!oldFile.renameTo(newFile)) {
				//extra information for debugging
				if(!oldFile.exists()) {
					throw new IOException(
						"Could not rename [" 
						+ oldFile 
						+ "] to [" 
						+ newFile 
						+ "]"
						+ " because old file does not exist");				
				}
				if(newFile.exists()) {
					throw new IOException(
						"Could not rename [" 
						+ oldFile 
						+ "] to [" 
						+ newFile 
						+ "]"
						+ " because new file already exists");								
				}
				if(oldFile.isDirectory()){
					
				}
				
				throw new IOException(
					"Could not rename [" 
					+ oldFile 
					+ "] to [" 
					+ newFile 
					+ "]");
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,
			"Could not rename [" 
				+ oldFile 
				+ "] to [" 
				+ newFile 
				+ "]"
				+ " very bad, check console/log and report!");
			throw e;
		}
    }

    /**
     * Resolves classes named in the stream through the given loader first and falls back to
     * ObjectInputStream's default resolution when that loader throws ClassNotFoundException.
     */
    public static class ClassLoaderObjectInputStream
        extends ObjectInputStream {
        private ClassLoader _classLoader;

        public ClassLoaderObjectInputStream(InputStream in, ClassLoader classLoader)
            throws IOException {
            super(in);
            _classLoader = classLoader;
        }

        protected Class resolveClass(ObjectStreamClass desc)
            throws IOException, ClassNotFoundException {
            String name = desc.getName();

            try {
                return _classLoader.loadClass(name);
            } catch (ClassNotFoundException ex) {
                return super.resolveClass(desc);
            }
        }
    }
}
