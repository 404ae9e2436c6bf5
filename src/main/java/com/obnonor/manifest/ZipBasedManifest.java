package com.obnonor.manifest;

import com.obnonor.platforminstaller.CustomizedEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A manifest that is built from entries in a ZIP or JAR file.
 * 
 */
public class ZipBasedManifest extends Manifest
{
    // Gets the type of the zip entry.
    private static short getType(ZipEntry entry)
    {
        return entry.isDirectory() ? ManifestEntry.DIR_TYPE : ManifestEntry.FILE_TYPE;
    }

    // A handle to the zip.
    private ZipFile _zip = null;

    /**
     * Constructs a new ZipBasedManifest.
     * @param customEntries customized entries keyed by entry name
     * @param z
     * @throws IOException
     */
    public ZipBasedManifest(Map customEntries, File z) throws IOException
    {
        // The zip is opened here and stays open so getInputStream can read entries later. It is
        // never closed in this class.
        _zip = new ZipFile(z, ZipFile.OPEN_READ);

        ZipEntry entry = null;

        // Go through all of the zip entries.
        for( Enumeration entries = _zip.entries(); entries.hasMoreElements(); )
        {
            entry = (ZipEntry) entries.nextElement();
            // The map is keyed by the name of the entry inside the zip. A match becomes a
            // customized entry that carries its mapping and overwrite flag.
            if (customEntries.containsKey(entry.getName()))
            {
                CustomizedEntry custom = (CustomizedEntry) customEntries.get(entry.getName());
                addEntry(new ManifestEntry(entry.getName(), getType(entry), entry.getTime(), custom.getPathMapping(), custom.shouldOverwrite()));
            }
            else
            {
                addEntry(new ManifestEntry(entry.getName(), getType(entry), entry.getTime()));
            }
        }
    }

    /**
     * Returns an InputStream to the zip entry represented by the given manifest
     * entry.  
     * @param entry
     * @return InputStream
     */
    public InputStream getInputStream(ManifestEntry entry) throws IOException
    {
        // Looks up the entry by its real path because the zip only knows the original names. If
        // there is no such entry, getEntry returns null.
        return _zip.getInputStream(_zip.getEntry(entry.getRealPath()));
    }
}
