package com.obnonor.platforminstaller;

import org.apache.tools.ant.Task;

/**
 * A customized entry is an entry that was moved or removed by 
 * the developer.  It holds the entry's path, an optional path
 * it is mapped to, and whether it should overwrite.
 */
public class CustomizedEntry extends Task
{
    /**
     * Path of the entry inside the archive. The installer looks up the zip entry by this name.
     */
    private String _path = null;
    private String _mappedPath = null;
    /**
     * Defaults to true when the build file sets no overwrite attribute.
     */
    private boolean _overwrite = true;

    public void setPath(String path)
    {
        _path = path;
    }

    public String getPath()
    {
        return _path;
    }

    /**
     * If left unset, getPathMapping returns null and the entry keeps its real path.
     */
    public void setMapTo(String path)
    {
        _mappedPath = path;
    }
    
    public String getPathMapping()
    {
        return _mappedPath;
    }
    
    public void setOverwrite(boolean overwrite)
    {
        _overwrite = overwrite;
    }
    
    public boolean shouldOverwrite()
    {
        return _overwrite;
    }
}
