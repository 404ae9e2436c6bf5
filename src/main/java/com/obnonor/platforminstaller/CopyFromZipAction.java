package com.obnonor.platforminstaller;

import com.obnonor.manifest.Manifest;
import com.obnonor.manifest.ManifestEntry;
import com.obnonor.manifest.ZipBasedManifest;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Creates a new file or directory as it existed in the zip.  Files keep
 * the timestamp of their zip entry.
 */
public class CopyFromZipAction implements Action
{
    private static final String MSG_CREATING_DIR = "creatingDir";
    private static final String MSG_WRITING_FILE = "writingFile";
    private static final String MSG_BUILD_PARENT = "buildParent";

    // This is used to get relative file paths for the manifests.
    private File _root = null;

    // The file to copy to.
    private File _target = null;

    // The manifest entry for the file or directory to copy.
    private ManifestEntry _entry = null;

    // The manifest representing the contents of the zip.
    private ZipBasedManifest _zipManifest = null;

    // The manifest that has been finished and is ready to write to a file.
    private Manifest _finalManifest = null;

    // The log for logging information.
    private Log _log = null;

    /**
     * Constructs a new CopyFromZipAction.
     */
    public CopyFromZipAction(File target, File root, ZipBasedManifest zipManifest, ManifestEntry entry, Manifest finalManifest, Log log)
    {
        _entry = entry;
        _log = log;
        _finalManifest = finalManifest;
        _root = root;
        _target = target;
        _zipManifest = zipManifest;
    }

    public void execute() throws IOException
    {
        // The entry has to stay within the root directory.
        if( !isWithinRoot(_target) )
        {
            throw new IOException("Entry is outside of the root directory: " + _entry.getPath());
        }

        // Build the parent structure.
        buildParentStructure();

        // Are we writing a directory.
        if( _entry.isDirectory() )
        {
            _log.debug(ResourceDictionary.getMessage(MSG_CREATING_DIR, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _entry.getPath()));

            _target.mkdir();
            // Note the directory creation in the final manifest
            // instead of relying on the parent structure building.
            _finalManifest.addEntry(new ManifestEntry(_entry.getPath(), ManifestEntry.DIR_TYPE, _target.lastModified()));

            return;
        }

        // When in doubt, create the file.
        if( !_target.exists() )
        {
            // FileOutputStream would create the file anyway. This only makes sure it exists before
            // the log message.
            _target.createNewFile();
        }

        _log.debug(ResourceDictionary.getMessage(MSG_WRITING_FILE, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _entry.getPath()));

        FileOutputStream fos = new FileOutputStream(_target);

        InputStream is = _zipManifest.getInputStream(_entry);

        try
        {
            // Copies in 32 KB chunks.
            byte[] bytes = new byte[32768];
            int read = -1;
            while( ( read = is.read(bytes, 0, bytes.length) ) != -1 )
            {
                fos.write(bytes, 0, read);
            }
        }
        finally
        {
            if( is != null )
            {
                try
                {
                    is.close();
                }
                catch( IOException e )
                {}
            }

            if( fos != null )
            {
                try
                {
                    fos.close();
                }
                catch( IOException e )
                {}
            }
        }

        // Close enough for now on the timestamp.
        _target.setLastModified(_entry.getTimestamp());
        _finalManifest.addEntry(new ManifestEntry(_entry.getPath(), ManifestEntry.FILE_TYPE, _entry.getTimestamp()));
    }

    public int compareTo(Object obj)
    {
        if( obj instanceof CopyFromZipAction )
        {
            CopyFromZipAction other = (CopyFromZipAction) obj;

            // Try to put directories before files when copying -
            // yes, it is possible to write a file before its directory is created
            if( _entry.isDirectory() && other._entry.isFile() )
            {
                return -1;
            }
            else if( _entry.isFile() && other._entry.isDirectory() )
            {
                return 1;
            }
            
            return _target.getAbsolutePath().compareTo(((CopyFromZipAction) obj)._target.getAbsolutePath());
        }
        else
        {
            // Always 1 against other action types, so the ordering is not symmetric across types.
            return 1;
        }
    }

    private void buildParentStructure()
    {
        buildParentStructure(_target.getParentFile());
    }

    /**
     * Creates the missing ancestors from the top down by recursing first. Each one created is
     * added to the final manifest as a directory.
     */
    private void buildParentStructure(File target)
    {
        if( target == null || target.exists() )
        {
            // Root was reached or the parent already exists.
            return;
        }

        buildParentStructure(target.getParentFile());

        _log.debug(ResourceDictionary.getMessage(MSG_BUILD_PARENT, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), new String[] { target.getName(), _target.getAbsolutePath() }));

        target.mkdir();

        // Adding an entry for the parent directory
        // in the final manifest if we had to build it.
        _finalManifest.addEntry(new ManifestEntry(getPath(target), ManifestEntry.DIR_TYPE, target.lastModified()));
    }

    private String getPath(File target)
    {
        // Assumes target lies under the root. Paths outside it give a wrong substring or throw.
        return target.getAbsolutePath().substring(_root.getAbsolutePath().length() + 1);
    }

    private boolean isWithinRoot(File target) throws IOException
    {
        String root = _root.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Adding the separator stops "/rootx" from matching the root "/root".
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.equals(root) || path.startsWith(prefix);
    }

    public String toString()
    {
        // Checks reference identity, which is enough because getPath returns the same object when
        // no mapping is set.
        if( _entry.getRealPath() != _entry.getPath() )
        {
            return "CopyFromZipAction(" + _entry.getRealPath() + " --> " + _entry.getPath() + ")";
        }
        else
        {
            return "CopyFromZipAction(" + _entry.getPath() + ")";
        }
    }

    public int hashCode()
    {
        return _target.getAbsolutePath().hashCode();
    }

    public boolean equals(Object obj)
    {
        if( obj instanceof CopyFromZipAction )
        {
            CopyFromZipAction other = (CopyFromZipAction) obj;
            return other._target.getAbsolutePath().equals(_target.getAbsolutePath());
        }
        else
        {
            return false;
        }
    }
    static Class copyFromZipActionClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
