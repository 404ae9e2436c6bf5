package com.obnonor.platforminstaller;

import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;

import java.io.File;
import java.io.IOException;

/**
 * An action representing the deletion of a file or a directory.
 */
public class DeleteAction implements Action
{
    
    private static final String MSG_DELETING = "deleting";
    private static final String ERR_DELETING_FILE = "errorDeletingFile";
    private static final String MSG_READ_ONLY_DIR = "readOnlyDir";
    private static final String MSG_MAY_NOT_BE_EMPTY_DIR = "mayNotBeEmptyDir";
    
    private File _file = null;
    private Log _log = null;
    
    public DeleteAction(File file, Log log)
    {
        _log = log;
        _file = file;
    }

    public void execute() throws IOException
    {
        _log.debug(ResourceDictionary.getMessage(MSG_DELETING, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _file.getAbsolutePath()));
        
        // Only a file that still exists is an error. A directory that cannot be deleted is logged
        // at info level.
        boolean deleted = _file.delete();
        
        // A file that is already gone is not a file, so it passes without an error.
        if(!deleted && _file.isFile())
        {
            throw new IllegalStateException(ResourceDictionary.getMessage(ERR_DELETING_FILE, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _file.getAbsolutePath())); 
        }
        else if(!deleted && !_file.canWrite())
        {
            // The directory must have write-protected data or something
            // else in it.
            _log.info(ResourceDictionary.getMessage(MSG_READ_ONLY_DIR, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _file.getAbsolutePath()));
        }
        else if(!deleted)
        {
            _log.info(ResourceDictionary.getMessage(MSG_MAY_NOT_BE_EMPTY_DIR, (copyFromZipActionClass == null ? (copyFromZipActionClass = classForName("com.obnonor.platforminstaller.CopyFromZipAction")) : copyFromZipActionClass), _file.getAbsolutePath()));
        }
    }

    public int compareTo(Object obj)
    {
        if(obj instanceof DeleteAction)
        {
            DeleteAction other = (DeleteAction)obj;
            
            // The kind of each path is checked against the disk each time, so the order can change
            // if files are deleted while sorting.
            if(this._file.isDirectory() && other._file.isDirectory())
            {
                // We want to remove the subdirectories before 
                // the parent directories.  By inverting the comparison here, 
                // a directory that is a child of another will be "less than" 
                // its parent, so the children sort earlier.
                return -1 * this._file.getAbsolutePath().compareTo(other._file.getAbsolutePath());
            }
            else if(this._file.isFile() && other._file.isFile())
            {
                // doesn't really matter...
                return -1 * this._file.getAbsolutePath().compareTo(other._file.getAbsolutePath());
            }
            else if(this._file.isDirectory() && other._file.isFile() )
            {
                // We should make sure that files in a directory are removed BEFORE the directory
                // is ever removed ( otherwise the delete on the directory will fail ).
                if(isArgOneAnAncestorOfArgTwo(this._file, other._file))
                {
                    // A directory sorts after any file inside it.
                    return 1;
                }
                else
                {
                    // The two files may be completely independent. Doesn't really matter what
                    // is removed first.  Use the paths for an accurate order.
                    return -1 * this._file.getAbsolutePath().compareTo(other._file.getAbsolutePath());
                }
            }
            else
            {
                // A file inside this directory sorts before it.
                if(isArgOneAnAncestorOfArgTwo(other._file, this._file))
                {
                    return -1;
                }
                else
                {
                    // The two files may be completely independent. Doesn't really matter what
                    // is removed first.  Use the paths for an accurate order.
                    return -1 * this._file.getAbsolutePath().compareTo(other._file.getAbsolutePath());
                }
            }
                
        }
        else
        {
            // Other kinds of objects are simply ordered after this one.
            return -1;
        }
    }
    
    private boolean isArgOneAnAncestorOfArgTwo(File one, File two)
    {
        // This is a plain prefix test, so "/a/b" also counts as an ancestor of "/a/bc".
        return two.getAbsolutePath().startsWith(one.getAbsolutePath());
    }
    
    public int hashCode()
    {
        return _file.getAbsolutePath().hashCode();
    }
    
    public boolean equals(Object obj)
    {
        if(obj instanceof DeleteAction)
        {
            DeleteAction other = (DeleteAction)obj;
            // Uses File.equals, while hashCode uses the absolute path. Two relative and absolute
            // forms of the same path hash alike but are not equal.
            return this._file.equals(other._file);
        }
        else
        {
            return false;
        }
    }
    
    public String toString()
    {
        return "DeleteAction( " + ( _file.isFile() ? "File: " : "Dir: " ) + _file.getAbsolutePath() + " )";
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
