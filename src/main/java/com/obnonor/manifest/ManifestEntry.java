package com.obnonor.manifest;

import java.io.File;

/**
 * A manifest entry is a relative path from a web application or module
 * root, a flag indicating whether the entry is a file or a directory and
 * a timestamp.  Ordering between ManifestEntry objects ignores timestamps.
 */
public class ManifestEntry implements Comparable
{

    /**
     * Identifies the type of a manifest entry as a file.
     */
    public static final short FILE_TYPE = 0;
    /**
     * Identifies the type of a manifest entry as a directory.
     */
    public static final short DIR_TYPE = 1;

    // The relative path to this entry.
    private String _path = null;
    /**
     * When set, this path replaces the real path everywhere getPath is used, including as the
     * manifest key.
     */
    private String _mappedPath = null;

    // The type of this manifest entry ( FILE_TYPE, DIR_TYPE )
    private short _type = FILE_TYPE;

    // The timestamp on the file represented by this entry.
    private long _timestamp = -1;
    
    /**
     * Defaults to true, so plain entries always report that they should overwrite.
     */
    private boolean _overwrite = true;
    private boolean _isCustomized = false;

    /**
     * Constructs a new ManifestEntry that can be used in a manifest/manifest file.
     * @param path
     * @param type
     * @param timestamp
     */
    public ManifestEntry(String path, short type, long timestamp)
    {
        _path = path;
        _type = type;
        _timestamp = timestamp;
        _isCustomized = false;
    }
    
    /**
     * Constructs a new "customized" ManifestEntry that can be used in a manifest/manifest file.
     * 
     * @param path
     * @param type
     * @param timestamp
     * @param mappedPath
     * @param overwrite
     */
    public ManifestEntry(String path, short type, long timestamp, String mappedPath, boolean overwrite)
    {
        _path = path;
        _type = type;
        _timestamp = timestamp;
        _mappedPath = mappedPath;
        _overwrite = overwrite;
        _isCustomized = true;
    }


    /**
     * Returns the relative path of this entry within a module root,
     * or the mapped path if one was given.
     */
    public String getPath()
    {
        // For example, real path "a/x.js" mapped to "b/x.js" returns "b/x.js".
        return _mappedPath == null ? _path : _mappedPath;
    }
    
    /**
     * Returns relative path of the resource as it actually existed within the module/zip.
     * @return
     */
    public String getRealPath()
    {
        return _path;
    }

    /**
     * Returns the type of this manifest entry.  This may
     * be a file ( ManifestEntry.FILE_TYPE ) or a directory
     * ( ManifestEntry.DIR_TYPE ).
     * 
     * @see  DIR_TYPE
     * @see  FILE_TYPE
     */
    public short getType()
    {
        return _type;
    }

    /**
     * Returns the timestamp ( in the standard milliseconds since January 1, 1970 )
     * for this manifest entry.
     */
    public long getTimestamp()
    {
        return _timestamp;
    }

    /**
     * Identifies whether this entry represents a directory or not.
     * @return boolean
     */
    public boolean isDirectory()
    {
        return _type == DIR_TYPE;
    }

    /**
     * Identifies whether this entry represents a file or not.
     * @return boolean
     */
    public boolean isFile()
    {
        return !isDirectory();
    }
    
    /**
     * Indicates that this manifest entry is actually a customization of 
     * an entry as it was unpackaged from a zip/jar/etc.
     * @return boolean
     */
    public boolean isCustomized()
    {
        return _isCustomized;
    }
    
    /**
     * Used for customized entries, this method returns true if the customized
     * resource should overwrite an existing resource.
     * @return
     */
    public boolean shouldOverwrite()
    {
        return _overwrite;
    }

    private String getPath(File root, File addition)
    {
        // Assumes addition lies under root. For root "/r" and "/r/a/b" this gives "a/b".
        return addition.getAbsolutePath().substring(root.getAbsolutePath().length() + 1);
    }

    private short getType(File entry)
    {
        if( entry.isDirectory() )
        {
            return DIR_TYPE;
        }
        else
        {
            return FILE_TYPE;
        }
    }

    public int compareTo(Object obj)
    {
        ManifestEntry other = (ManifestEntry) obj;
        // Reverse order of real paths. The timestamp, the type and the mapped path are ignored.
        return -1 * _path.compareTo(other._path);
    }

    /**
     * Consistent with equals, because toString holds exactly the path, type and timestamp that
     * equals compares.
     */
    public int hashCode()
    {
        return toString().hashCode();
    }

    public boolean equals(Object o)
    {
        if( o instanceof ManifestEntry )
        {
            ManifestEntry other = (ManifestEntry) o;
            // Compares the real path, not the mapped one.
            return _path.equals(other._path) && _type == other._type && _timestamp == other._timestamp;
        }
        else
        {
            return false;
        }
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer("[");
        buff
            .append(_path)
            .append(", ")
            .append((_type == FILE_TYPE ? "file, " : "dir, "))
            .append(String.valueOf(_timestamp))
            .append("]");
        return buff.toString();
    }

}
