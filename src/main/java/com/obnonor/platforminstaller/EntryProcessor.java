/*
 * Defines the contract for handlers of one manifest entry. A caller injects the log, web
 * application directory, archive manifest, entry and final manifest, then calls process().
 */
package com.obnonor.platforminstaller;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.manifest.Manifest;
import com.obnonor.manifest.ManifestEntry;
import com.obnonor.manifest.ZipBasedManifest;
import com.obnonor.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * EntryProcessors are used to process individual ManifestEntries from within
 * a Manifest.
 */
public interface EntryProcessor 
{
    public void setLog( Log logger );
    public void setWebApplicationDir( File webappdir );
    public void setZipBasedManifest( ZipBasedManifest zipManifest );
    public void setManifestEntry( ManifestEntry entry );
    public void setFinalManifest( Manifest finalManifest );
    
    /**
     * WebXmlInjector's implementation reads the fields injected above when this runs, so the
     * setters must be called first.
     */
    public void process() throws ObnonorException, IOException;
}
