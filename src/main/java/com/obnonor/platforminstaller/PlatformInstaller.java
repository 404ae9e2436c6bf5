package com.obnonor.platforminstaller;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.manifest.Manifest;
import com.obnonor.manifest.ManifestEntry;
import com.obnonor.manifest.ZipBasedManifest;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class handles the installation of the Obnonor Platform into a
 * directory. It may also be run as a stand alone application.
 *
 * <br><br>
 * The algorithm used for platform installation is as follows:
 * 
 * <ul>
 * <li> Create a {@link ZipBasedManifest} of the embedded archive. This
 * manifest includes all entries (directories and files) in the archive,
 * and for each entry, it includes the path, last modified timestamp
 * and other status of the entry.
 * 
 * <li> Load the manifest of a previous installation if one exists.
 * (The path to this previous installation manifest may be specified,
 * it defaults to <code>WEB-INF/Obnonor/manifest.txt</code>.)
 *
 * <li> Start iterating over the entries in the zip manifest. These
 * entries are all candidates to be installed into the target application
 * directory. The following steps are done for each entry:
 *      <ul>
 *      <li> If the entry is contained in the list of processed entries
 *      given to this installer, then the processing of this entry
 *      is deferred until later. The entry is not examined in subsequent
 *      steps.
 *      <li> Remove the entry of a previous installation from the
 *      previous installation manifest.
 *      <li> If the target of the entry does not exist, then it
 *      is an actual new entry, and it is scheduled for installation.
 *      <li>  Otherwise, if the target of the entry exists, the action
 *      to take is derived from analyzing the file system, previous
 *      installation of the entry and the current version in the
 *      zip manifest. For example:
 *          <ul>
 *          <li> If both the previous and current entry are files, then
 *          the timestamps are acquired:
 *                  <ul>
 *                  <li> the old timestamp may be found in the
 *                  previous installation manifest (if one exists)
 *                  <li> the new timestamp may be found in the
 *                  zip manifest
 *                  <li> the current timestamp is retrieved from
 *                  the file itself
 *                  </ul>
 *          <li> If the target file was modified by the user since the time
 *          of the previous installation, then the user is prompted.
 *          The user can select to overwrite the target or not.
 *          </ul>
 *      </ul>
 * <li> Entries of the previous installation that are no longer in the
 * archive are scheduled for removal.
 * <li> After the actions are derived for each entry, if there are
 * no actions to process, then only the processed entries are handled
 * and the installation is complete.
 * <li> Otherwise the actions are sorted and executed.
 * <li> The processed entries are handled next by their entry processors.
 *
 * <li> After processing all entries, write the final manifest to file.
 *
 * </ul>
 *
 */
public class PlatformInstaller
{
    /**
     * Relative to the web application directory; resolved with new File(webAppDir, path) in
     * unpackPlatform.
     */
    private static final String DEFAULT_MANIFEST_PATH = 
        "WEB-INF/Obnonor/manifest.txt";

    /**
     * OVERWRITE and DONT_OVERWRITE match the button indexes in the OVERWRITE_* option arrays (0
     * and 1), and a prompt result of 2 means cancel. DELETE and DONT_DELETE reuse the same values
     * 0 and 1, which is why promptDelete can compare a delete default against the overwrite
     * constants.
     */
    private static final short OVERWRITE = 0;
    private static final short DONT_OVERWRITE = 1;
    private static final short CANCEL_INSTALL = 2;
    private static final short DELETE = 0;
    private static final short DONT_DELETE = 1;
    /**
     * Words substituted into log messages to say whether an entry is a directory or a file.
     */
    private static final String DIRECTORY = "directory";
    private static final String FILE = "file";
    
    // install messages

    private static final String DELETE_BUTTON; 
    private static final String DONT_DELETE_BUTTON; 
    private static final String OVERWRITE_BUTTON; 
    private static final String DONT_OVERWRITE_BUTTON; 
    private static final String CANCEL_INSTALL_BUTTON;
    private static final String[] DELETE_OPTIONS;
    private static final String[] DELETE_WITH_DONT_OPTIONS;
    private static final String[] OVERWRITE_OPTIONS;
    private static final String[] OVERWRITE_WITH_DONT_OPTIONS;
    static {
        try {
            ResourceDictionary.ignoreRunningOnClient();
        } catch(Throwable t) {
            t.printStackTrace();
        }
        DELETE_BUTTON = ResourceDictionary.getMessage("deleteButton", PlatformInstaller.class); 
        DONT_DELETE_BUTTON = ResourceDictionary.getMessage("dontDeleteButton", PlatformInstaller.class); 
        OVERWRITE_BUTTON = ResourceDictionary.getMessage("overwriteButton", PlatformInstaller.class); 
        DONT_OVERWRITE_BUTTON = ResourceDictionary.getMessage("dontOverwriteButton", PlatformInstaller.class); 
        CANCEL_INSTALL_BUTTON = ResourceDictionary.getMessage("cancelInstallButton", PlatformInstaller.class);
        // The two-button sets have no "don't" choice, so any answer other than the first button
        // cancels the whole install (see promptDelete and promptOverwrite).
        DELETE_OPTIONS = new String[] {
            DELETE_BUTTON, 
            CANCEL_INSTALL_BUTTON    
        };
        // The three-button sets give index 1 to "don't" and index 2 to cancel.
        DELETE_WITH_DONT_OPTIONS = new String[] {
            DELETE_BUTTON, 
            DONT_DELETE_BUTTON, 
            CANCEL_INSTALL_BUTTON    
        };
        OVERWRITE_OPTIONS = new String[] {
            OVERWRITE_BUTTON, 
            CANCEL_INSTALL_BUTTON    
        };
        OVERWRITE_WITH_DONT_OPTIONS = new String[] {
            OVERWRITE_BUTTON, 
            DONT_OVERWRITE_BUTTON, 
            CANCEL_INSTALL_BUTTON    
        };
    }
    private static final String MSG_USER_CHOICES_COMPLETE =
        ResourceDictionary.getMessage("userChoicesComplete", PlatformInstaller.class);
    private static final String MSG_CANCELLED_INSTALL =
        ResourceDictionary.getMessage("cancelledInstall", PlatformInstaller.class);
    /**
     * The following constants are resource keys, not text. They are resolved with arguments at
     * each use, whereas the fields above are resolved once at class load.
     */
    private static final String MSG_ACTION_EXECUTION_FAILED = "actionFailure";
    private static final String MSG_SCH_REMOVE_PI_D = "schRemovePiD";
    private static final String MSG_SCH_REMOVE_PI_F_NOT_IN_Z = 
        "schRemovePiFNotInZ";
    private static final String MSG_PI_F_MISSING_SCH_REPLACEMENT = 
        "piFileMissingSchReplacement";
    private static final String MSG_SCH_X_INSTALL= 
        "schXInstall";
    private static final String MSG_PI_MISSING = 
        "previouslyInstalledMissing";
    private static final String ERR_PARENT_DIR_EXISTS_AS_FILE = 
        "parentDirExistsAsFile";
    private static final String MSG_D_REQ_BY_INS_EXISTS_OWNED_BY_USER = 
        "dReqByInsExistsOwnedByUser";
    private static final String ERR_EXISTING_D_CONFLICTS_WITH_F = 
        "existingDConflictsWithF";
    private static final String MSG_PROMPT_UOF_REPLACE_WITH_D=
        "promptUOFReplaceWithD";
    private static final String MSG_PROMPT_UOF_REPLACE_WITH_F =
        "promptUOFReplaceWithF";
    private static final String PROMPT_OVERWRITE_UOF_WITH_D =
        "promptOverwriteUOFWithD";
    private static final String PROMPT_OVERWRITE_UOF_WITH_F =
        "promptOverwriteUOFWithF";
    private static final String MSG_UNKNOWN_STATE_UOF =
        "unknownStateUOF";
    private static final String MSG_NO_NEED_TO_CREATE_PI_D = 
        "noNeedToCreatePID";
    private static final String ERR_PI_D_IS_NOW_F_IN_INSTALL = 
        "pidIsNowFInInstall";
    private static final String ERR_F_D_CONVERSION = 
        "fdConversion";
    private static final String MSG_PROMPT_MODIFIED_PI_F_REPLACE_WITH_D = 
        "promptModifiedPIFReplaceWithD";
    private static final String PROMPT_OVERWRITE_MODIFIED_PI_F_WITH_D =
        "promptOverwriteModifiedPIFWithD";
    private static final String MSG_PROMPT_MODIFIED_PI_F_REPLACE_WITH_F = 
        "promptModifiedPIFReplaceWithF";
    private static final String PROMPT_OVERWRITE_MODIFIED_PI_F_WITH_F =
        "promptOverwriteModifiedPIFWithF";
    private static final String MSG_PROMPT_MODIFIED_PI_F_NOT_NEWER = 
        "promptModifiedPIFNotNewer";
    private static final String PROMPT_OVERWRITE_MODIFIED_PI_F_NOT_NEWER=
        "promptOverwriteModifiedPIFNotNewer";
    private static final String MSG_PI_UP_TO_DATE = 
        "piUpToDate";
    private static final String MSG_PI_OUT_OF_DATE_REPLACING = 
        "piOutOfDateReplacing";
    private static final String MSG_UNKNOWN_STATE_PI = 
        "unknownStatePI";
    private static final String PROMPT_DELETE_MODIFIED_PI_F = 
        "promptDeleteModifiedPIF";
    private static final String MSG_INSTALLING=
        "installing";
    private static final String MSG_INSTALLATION_COMPLETE = 
        ResourceDictionary.getMessage("installationComplete", PlatformInstaller.class);
    private static final String MSG_USER_CHOSE_OVERWRITE = 
        ResourceDictionary.getMessage("overwriteChosen", PlatformInstaller.class);
    private static final String MSG_USER_CHOSE_NO_OVERWRITE = 
        ResourceDictionary.getMessage("overwriteNotChosen", PlatformInstaller.class);
    private static final String MSG_USER_CHOSE_DELETE =
        ResourceDictionary.getMessage("deleteChosen", PlatformInstaller.class);
    private static final String MSG_USER_CHOSE_NO_DELETE =
        ResourceDictionary.getMessage("deleteNotChosen", PlatformInstaller.class);
    private static final String ERR_CUSTOM_ENTRIES_REQUIRE_PATH =
        ResourceDictionary.getMessage("customizedEntriesRequirePath", PlatformInstaller.class);
    private static final String ERR_PROCESSED_REQUIRE_PATH =
        ResourceDictionary.getMessage("processedEntriesRequirePath", PlatformInstaller.class);
    private static final String ERR_PROCESSED_REQUIRE_PROCESSOR_CLASS =
        ResourceDictionary.getMessage("processedEntriesRequireProcessor", PlatformInstaller.class);
    
    /** A File representing the root of the web application. */
    private File _webApplicationDir = null;

    /** A File representing a Obnonor archive. */
    private File _embeddedObnonorArchive = null;

    /** Path to the manifest of the Obnonor Platform installation. */
    private String _pathToManifest = DEFAULT_MANIFEST_PATH;

    /** Set when the installation has been cancelled. */
    private boolean _cancelled = false;

    /** The Log where installation messages are written. */
    private Log _log = null;

    /** The Prompter allows a entity to interact with the PlatformInstaller. */
    private Prompter _prompter = null;

    /** Map of customized entries, indexed by path. */
    private Map _pathToCustomizedEntry = new HashMap();

    /** Map of entries that are processed by an EntryProcessor. */
    private Map _pathToProcessedEntry = new HashMap();
    
    /**
     * Entries are keyed by path, so a second entry with the same path replaces the first. The map
     * is passed to ZipBasedManifest when the install runs.
     */
    public void addCustomizedEntry(CustomizedEntry e) {
        if(e.getPath() == null) 
            throw new IllegalArgumentException(ERR_CUSTOM_ENTRIES_REQUIRE_PATH);
        _pathToCustomizedEntry.put(e.getPath(), e);
    }
    

    /**
     * A path that matches a zip entry takes that entry out of normal copy/delete handling and
     * gives it to the processor instead. The same path added twice keeps only the last entry.
     */
    public void addProcessedEntry(ProcessedEntry e) {
        if(e.getPath() == null) 
            throw new IllegalArgumentException(ERR_PROCESSED_REQUIRE_PATH);
        if(e.getProcessorName() == null) 
            throw new IllegalArgumentException(ERR_PROCESSED_REQUIRE_PROCESSOR_CLASS);
        _pathToProcessedEntry.put(e.getPath(), e);
    }

    

    /**
     * Returns the map of CustomizedEntry's. The entries in
     * the map are indexed by string representing the path of
     * their target in a web application.
     */
    public Map getCustomEntries() {
        return _pathToCustomizedEntry;
    }

    /** Cancel the installation. */
    public void cancel() {
        _cancelled = true;
    }
    /** Returns whether the PlatformInstaller is cancelled. */
    public boolean isCancelled() {
        return _cancelled;
    }

    /** Set the Prompter that may be used to prompt the user, if necessary. */
    public void setPrompter(Prompter p) {
        _prompter = p;
    }
    /** Get the Prompter used to prompt the user. */
    public Prompter getPrompter() {
        return _prompter;
    }

    /** Set the Log being used to log messages during installation. */
    public void setLog(Log log) {
        _log = log;
    }
    /**
     * Get the Log used during installation. If the Log has not
     * been set, a default Log is created.
     */
    public Log getLog() {
        if(_log == null)
            _log = LogFactory.getLog("");
        return _log;
    }

    /** Get the directory to the web application being installed to. */
    public File getWebApplicationDir(){
        return _webApplicationDir;
    }
    /**
     * Set the directory to the web application being installed to. This
     * directory must exist and represent the root directory of the
     * web application.
     */
    public void setWebApplicationDir(File appdir){
        _webApplicationDir = appdir;
    }

    /** Get the archive being installed. */
    public File getArchiveFile(){
        return _embeddedObnonorArchive;
    }
    /**
     * Set the archive containing files to be installed into the
     * web application.
     */
    public void setArchiveFile(File archive){
        _embeddedObnonorArchive = archive;
    }
    
    
    
    /**
     * Get the path to the Obnonor manifest to be used. Defaults to
     * <code>WEB-INF/Obnonor/manifest.txt</code>.
     */
    public String getPathToManifest() {
        return _pathToManifest;
    }
    /**
     * Set the path to the Obnonor manifest to be used.
     */
    public void setPathToManifest(String manifest) {
        _pathToManifest = manifest;
    }

    /**
     * This method causes a PlatformInstaller to install the Obnonor
     * Platform by unpacking an embedded archive into a web application.
     * All the neccessary values must be set using the parameter setters
     * on this class prior to calling install. 
     */
    public void install()
        throws ObnonorException, IOException
    {
        // Called for its side effect: _log is used directly below and must not be null.
        getLog();
        unpackPlatform();

        if(!isCancelled()) {
            _log.info(MSG_INSTALLATION_COMPLETE);
        } else {
            _log.info(MSG_CANCELLED_INSTALL);
        }
    }

    /**
     * This method contains the bulk of the installation algorithm.
     */    
    private void unpackPlatform()
        throws ObnonorException, IOException
    {
        _log.info(ResourceDictionary.getMessage(MSG_INSTALLING, PlatformInstaller.class, new String[] {
            getArchiveFile().getAbsolutePath(),
            getWebApplicationDir().getAbsolutePath(),
            getPathToManifest()
        }));

        // load previous manifest (the one of the currently installed platform)
        File manifestFile = new File(getWebApplicationDir(), getPathToManifest());
        // With no earlier manifest every existing target is treated as a user-owned file, and
        // nothing is scheduled for removal.
        Manifest webapp = new Manifest();
        if(manifestFile.exists()) {
            webapp = new Manifest(manifestFile);
        }

        ZipBasedManifest zip = new ZipBasedManifest(getCustomEntries(), getArchiveFile());

        Manifest finalManifest = new Manifest();

        // Based on the scan of the manifest in the zip, the result
        // of the scan results in an array of actions.
        
        // list of actions resulting from the zip scan
        LinkedList actions = new LinkedList();
        
        // custom entry processors specified
        LinkedList entriesToProcess = new LinkedList();
        
        // locate actions needed to modify entries from existing version,
        // including prompting the user to get some confirmations of actions
        for(Iterator i = zip.entries(); i.hasNext() && !isCancelled(); ) {
            ManifestEntry zipEntry = (ManifestEntry)i.next();

            // A processed entry skips getActions entirely. Its path is removed from the old
            // manifest here, so the second loop does not schedule the old copy for removal.
            if(_pathToProcessedEntry.containsKey(zipEntry.getPath())) {
                webapp.removeEntry(zipEntry.getPath());
                ProcessedEntry pe = (ProcessedEntry)_pathToProcessedEntry.get(zipEntry.getPath());
                try {
                    EntryProcessor ep = pe.getEntryProcessor();
                    ep.setLog(_log);
                    ep.setManifestEntry(zipEntry);
                    ep.setWebApplicationDir(getWebApplicationDir());
                    ep.setZipBasedManifest(zip);
                    ep.setFinalManifest(finalManifest);
                    entriesToProcess.add(ep);
                    continue;
                } catch(Exception ex) {
                    // If a processor cannot be created, the install is cancelled without running
                    // any actions or writing a manifest. No exception is propagated.
                    _log.exception(ex);
                    cancel();
                    return;
                }
            }

            Action[] entryActions = getActions(webapp, zip, finalManifest, zipEntry);
            if(entryActions != null) {
                for(int index = 0; index < entryActions.length; index++) {
                    actions.add(entryActions[index]);
                }
            }
        }

        if(isCancelled())
            return;
        
        // locate actions needed to remove entries from manifest no longer in inst
        for(Iterator i = webapp.entries(); i.hasNext() && !isCancelled(); ) {
            ManifestEntry oldEntry = (ManifestEntry)i.next();
            Action action = getActionOnOldEntry(webapp, oldEntry);
            if(action != null) {
                actions.add(action);
            }
        }

        if(isCancelled())
            return;
        
        // With nothing to copy or delete, only the processors run, and the manifest file on disk
        // is left unchanged.
        if(actions.size() == 0) {

            // run the entry processors

            for(Iterator i = entriesToProcess.iterator(); i.hasNext() && !isCancelled(); ) {
                EntryProcessor ep = (EntryProcessor)i.next();
                ep.process();
            }

            return;
        }

        _log.info(MSG_USER_CHOICES_COMPLETE);
        // all prompting for options completed at this point

        // do all the actions resulting from the scan
        Collections.sort(actions);
        for(Iterator i = actions.iterator(); i.hasNext() && !isCancelled(); ) {
            Object object = i.next();
            // Defensive check only; every element added above is an Action.
            if(!(object instanceof Action))
                continue;
            Action a = (Action)object; 
            try {
                a.execute();
            } catch(IOException e) {
                _log.exception(ResourceDictionary.getMessage(MSG_ACTION_EXECUTION_FAILED,
                                                      PlatformInstaller.class, a.toString()), e);
                // The failed action is logged and the exception rethrown. Actions already executed
                // stay done, and no manifest is written.
                throw e;
            } catch(ObnonorException e) {
                _log.exception(ResourceDictionary.getMessage(MSG_ACTION_EXECUTION_FAILED,
                                                      PlatformInstaller.class, a.toString()), e);
                throw e;
            }
        }


        if(isCancelled())
            return;

        // run the entry processors

        for(Iterator i = entriesToProcess.iterator(); i.hasNext() && !isCancelled(); ) {
            EntryProcessor ep = (EntryProcessor)i.next();
            ep.process();
        }

        if(isCancelled())
            return;

        // Creates the parent directories and an empty file before writeToFile, so a first install
        // under a missing WEB-INF/Obnonor still succeeds.
        if(!manifestFile.exists()) {
            File parent = manifestFile.getParentFile();
            if(!parent.exists()) {
                parent.mkdirs();
            }
            manifestFile.createNewFile();
        }
        finalManifest.writeToFile(manifestFile);

    }

    /**
     * Returns null when nothing needs doing. Otherwise it returns one action for a new target, or
     * a Delete followed by a Copy for an overwrite.
     */
    private Action[] getActions(Manifest webapp, 
                                ZipBasedManifest zip,
                                Manifest finalManifest,
                                ManifestEntry zipEntry) 
        throws IOException, ObnonorException
    {
        // remove the entry from the old manifest
        // (the manifest of the currently installed version)
        ManifestEntry old = webapp.removeEntry(zipEntry.getPath());
        
        // does the target already exist, or need to be created?
        File target = new File(getWebApplicationDir(), zipEntry.getPath());
        if(target.exists()) {
            return getActionsWhenTargetExists(target, old, zipEntry, zip, finalManifest);
        } else {
            return new Action[]{ getActionWhenTargetDoesNotExist
                (target, old, zipEntry, zip, finalManifest) };
        }
    }

    /**
     * Decides what to do with a previously installed entry that the archive no longer contains.
     * Returns null to leave it alone.
     */
    private Action getActionOnOldEntry(Manifest webapp, ManifestEntry entry) 
        throws IOException, ObnonorException
    {
        File target = new File(getWebApplicationDir(), entry.getPath());
        // A target that is already gone needs no action and is only logged.
        if(!target.exists()) {
            // perhaps it was user removed
            _log.debug(ResourceDictionary.getMessage
                       (MSG_PI_MISSING, PlatformInstaller.class,
                        new String[] {
                            (entry.isDirectory() ? DIRECTORY : FILE),
                            entry.getPath()
                        }));
            return null;
        }

        // The test uses the file system, not the manifest flag. A directory is deleted without
        // prompting, even if the user added files to it.
        if(target.isDirectory()) {
            // directory no longer in the archive
            _log.debug(ResourceDictionary.getMessage(MSG_SCH_REMOVE_PI_D, PlatformInstaller.class, entry.getPath()));
            return new DeleteAction(target, _log);
        }

        // A file newer than its recorded install time is treated as user-modified. For example,
        // recorded 1000 and lastModified 1500 lead to a prompt; recorded 1000 and lastModified
        // 1000 lead to a silent delete.
        if(target.lastModified() > entry.getTimestamp()) { 
            return getActionFromNoLongerUsedLocallyModified(target, entry); 
        }
                
        _log.debug(ResourceDictionary.getMessage(MSG_SCH_REMOVE_PI_F_NOT_IN_Z,
                                                 PlatformInstaller.class,
                                                 entry.getPath()));
        return new DeleteAction(target, _log);
    }

    private Action getActionWhenTargetDoesNotExist(File target,
                                                   ManifestEntry old,
                                                   ManifestEntry zipEntry,
                                                   ZipBasedManifest zip,
                                                   Manifest finalManifest)
        throws IOException, ObnonorException
    {
        // A recorded entry whose target is missing was probably removed by the user. It is
        // reinstalled anyway, and this is only logged.
        if(old != null) {
            // old manifest contains entries user removed
            // (or may be different dir / file conversion, not worry about here)
            _log.debug(ResourceDictionary.getMessage
                       (MSG_PI_F_MISSING_SCH_REPLACEMENT, PlatformInstaller.class,
                        zipEntry.getPath()));
        }
        // Throws IllegalStateException, before any copy is scheduled, if an existing ancestor of
        // the target is a plain file.
        ensureParentDirectoriesNotBlocked(zipEntry);
        
        _log.debug(ResourceDictionary.getMessage(MSG_SCH_X_INSTALL, PlatformInstaller.class, 
                                                 new String[] {
                                                     ((zipEntry.isFile() ? FILE : DIRECTORY)),
                                                     zipEntry.getPath()
                                                 }));
        return new CopyFromZipAction(target, getWebApplicationDir(), zip, zipEntry, finalManifest, _log);
    }

    private void ensureParentDirectoriesNotBlocked(ManifestEntry zipEntry) {
        // scan up calling exists until you hit webappdir
        // if any on the way are files, bad thing. error out
        File dest = new File(getWebApplicationDir(), zipEntry.getPath());
        if(!parentFileOkay(dest)) {
            throw new IllegalStateException
                (ResourceDictionary.getMessage(ERR_PARENT_DIR_EXISTS_AS_FILE,
                                        PlatformInstaller.class, zipEntry.getPath()));
        }
    }

    /**
     * Walks up the target's ancestors until it reaches the web application directory. Missing
     * ancestors are allowed because the copy creates them; only an existing ancestor that is a
     * file fails.
     */
    private boolean parentFileOkay(File file)
    {
        File parent = file.getParentFile();
        if(getWebApplicationDir().equals(parent)) {
            return true;
        }
        if(parent.exists()) {
            if(parent.isFile()) {
                return false;
            } 
        }
        return parentFileOkay(parent);
    }


    private Action[] getActionsWhenTargetExists(File target, 
                                                ManifestEntry old,
                                                ManifestEntry zipEntry,
                                                ZipBasedManifest zip,
                                                Manifest finalManifest)
        throws IOException, ObnonorException
    {
        // "Owned" is decided only by presence in the previous manifest, not by file contents or
        // timestamps.
        if(old == null) {
            // was not a Obnonor File (it was not in PI's old manifest) so assume it is user file
            return getActionsForExistingUserFile(target, zipEntry, zip, finalManifest);
        } else {
            return getActionsForExistingObnonorFile(target, old, zipEntry, zip, finalManifest);
        }
    }

    private Action[] getActionsForExistingObnonorFile(File target, 
                                                      ManifestEntry old,
                                                      ManifestEntry zipEntry,
                                                      ZipBasedManifest zip,
                                                      Manifest finalManifest)
        throws IOException, ObnonorException
    {
        // Branch order matters. The directory/file conflicts are checked before the timestamp
        // tests, and the modified checks run before the plain file-to-file case, which therefore
        // only sees unmodified files.
        if(target.isDirectory() && old.isDirectory() && zipEntry.isDirectory()) {
            // directory already installed, only record it in the final manifest
            _log.debug(ResourceDictionary.getMessage(MSG_NO_NEED_TO_CREATE_PI_D, PlatformInstaller.class, zipEntry.getPath()));
            // An already installed directory is still recorded, so it stays owned by the installer
            // in the new manifest.
            finalManifest.addEntry(zipEntry);
            return null;
        } else if(target.isDirectory() && old.isDirectory() && zipEntry.isFile()) {
            // An installed directory that has become a file in the archive is not converted; the
            // whole install stops.
            throw new IllegalStateException(ResourceDictionary.getMessage(ERR_PI_D_IS_NOW_F_IN_INSTALL, PlatformInstaller.class, zipEntry.getPath()));
        } else if((target.isDirectory() && old.isFile())|| (target.isFile() && old.isDirectory())) {
            // The disk type differs from the recorded type, so the user changed a file into a
            // directory or the reverse. Changing it back is refused.
            throw new IllegalStateException(ResourceDictionary.getMessage(ERR_F_D_CONVERSION, PlatformInstaller.class, zipEntry.getPath()));
        
            // PI was F, user has modified, and zip has D
        } else if(target.isFile() && old.isFile() && zipEntry.isDirectory() && target.lastModified() > old.getTimestamp()) {
            _log.info(ResourceDictionary.getMessage(MSG_PROMPT_MODIFIED_PI_F_REPLACE_WITH_D, PlatformInstaller.class, zipEntry.getPath()));
            String msg = ResourceDictionary.getMessage(PROMPT_OVERWRITE_MODIFIED_PI_F_WITH_D, PlatformInstaller.class, zipEntry.getPath());
            // Replacing a file with a directory offers no "don't overwrite" button, so declining
            // cancels the install.
            return getOverwriteActions(msg, target, zip, zipEntry, finalManifest, false);

            // PI was F, user has modified, and zip has F
        } else if(target.isFile() && old.isFile() && zipEntry.isFile() && target.lastModified() > old.getTimestamp()){
            // Only the wording of the prompt depends on whether the archive copy is newer than the
            // recorded one. Both prompts allow "don't overwrite".
            if(zipEntry.getTimestamp() > old.getTimestamp()) {
                _log.info(ResourceDictionary.getMessage(MSG_PROMPT_MODIFIED_PI_F_REPLACE_WITH_F, PlatformInstaller.class, zipEntry.getPath()));
                String msg = ResourceDictionary.getMessage(PROMPT_OVERWRITE_MODIFIED_PI_F_WITH_F, PlatformInstaller.class, zipEntry.getPath());
                return getOverwriteActions(msg, target, zip, zipEntry, finalManifest, true);
            } else {
                _log.info(ResourceDictionary.getMessage(MSG_PROMPT_MODIFIED_PI_F_NOT_NEWER, PlatformInstaller.class, zipEntry.getPath()));
                String msg = ResourceDictionary.getMessage(PROMPT_OVERWRITE_MODIFIED_PI_F_NOT_NEWER, PlatformInstaller.class, zipEntry.getPath());
                return getOverwriteActions(msg, target, zip, zipEntry, finalManifest, true);
            }
            
        } else if(target.isFile() && old.isFile() && zipEntry.isDirectory()) {
            _log.info(ResourceDictionary.getMessage(MSG_PI_OUT_OF_DATE_REPLACING, PlatformInstaller.class, zipEntry.getPath()));
            return getOverwriteActions(target, zip, zipEntry, finalManifest);
        } else if(target.isFile() && old.isFile() && zipEntry.isFile()) {
            // Any difference in the recorded timestamp means replacement, even if the archive copy
            // is older. Equal timestamps keep the file and carry the entry into the new manifest.
            if(old.getTimestamp() == zipEntry.getTimestamp()) {
                _log.debug(ResourceDictionary.getMessage(MSG_PI_UP_TO_DATE, PlatformInstaller.class, zipEntry.getPath()));
                finalManifest.addEntry(zipEntry);
                // up to date
                return null;
            } else {
                _log.info(ResourceDictionary.getMessage(MSG_PI_OUT_OF_DATE_REPLACING, PlatformInstaller.class, zipEntry.getPath()));
                return getOverwriteActions(target, zip, zipEntry, finalManifest);
            }
        } else {
            // Reached when the target is neither a file nor a directory (for example, a special
            // file). The entry is skipped and not recorded.
            _log.info(ResourceDictionary.getMessage(MSG_UNKNOWN_STATE_PI, PlatformInstaller.class, 
                                                  new String[] {
                                                      zipEntry.getPath(),
                                                      String.valueOf(target.exists()),
                                                      String.valueOf(target.isFile()),
                                                      String.valueOf(target.isDirectory())
                                                  }));
            return null;
        }
    }

    private Action[] getActionsForExistingUserFile(File target, 
                                                   ManifestEntry zipEntry,
                                                   ZipBasedManifest zip,
                                                   Manifest finalManifest)
        throws IOException, ObnonorException
    {
        // A user directory that matches an archive directory is adopted into the new manifest, so
        // a later install may delete it once it leaves the archive.
        if(target.isDirectory() && zipEntry.isDirectory()) {
            // directory exists but is not in the PI manifest; record it in the final manifest
            _log.debug(ResourceDictionary.getMessage
                       (MSG_D_REQ_BY_INS_EXISTS_OWNED_BY_USER, PlatformInstaller.class,
                        zipEntry.getPath()));
            finalManifest.addEntry(zipEntry);
            return null;
        } else if(target.isDirectory() && zipEntry.isFile()) {
            // A file from the archive cannot replace a user directory; the install stops.
            throw new IllegalStateException(ResourceDictionary.getMessage
                                            (ERR_PARENT_DIR_EXISTS_AS_FILE,
                                             PlatformInstaller.class, zipEntry.getPath()));
        } else if(target.isFile() && zipEntry.isDirectory()) {
            _log.info(ResourceDictionary.getMessage(MSG_PROMPT_UOF_REPLACE_WITH_D, PlatformInstaller.class, zipEntry.getPath()));
            String msg  =ResourceDictionary.getMessage(PROMPT_OVERWRITE_UOF_WITH_D, PlatformInstaller.class, zipEntry.getPath());
            // No "don't" button is offered here; declining to replace a user file with a directory
            // cancels the install.
            return getOverwriteActions(msg, target, zip, zipEntry, finalManifest, false);
        } else if(target.isFile() && zipEntry.isFile()) {
            _log.info(ResourceDictionary.getMessage(MSG_PROMPT_UOF_REPLACE_WITH_F, PlatformInstaller.class, zipEntry.getPath()));
            String msg = ResourceDictionary.getMessage(PROMPT_OVERWRITE_UOF_WITH_F, PlatformInstaller.class, zipEntry.getPath());
            return getOverwriteActions(msg, target, zip, zipEntry, finalManifest, true);
        } else {
            _log.info(ResourceDictionary.getMessage
                      (MSG_UNKNOWN_STATE_UOF, PlatformInstaller.class,
                       new String[] {
                           zipEntry.getPath(),
                           String.valueOf(target.exists()),
                           String.valueOf(target.isFile()),
                           String.valueOf(target.isDirectory())
                       }));
            return null;
        }
    }
                                     
    /**
     * With no prompter the default is DELETE, so a modified file that has left the archive is
     * removed silently.
     */
    private Action getActionFromNoLongerUsedLocallyModified(File target, ManifestEntry e)
    {
        String msg = ResourceDictionary.getMessage(PROMPT_DELETE_MODIFIED_PI_F, PlatformInstaller.class, e.getPath());
        return getDeleteAction(msg, target, DELETE, true);
    }

    /**
     * Returns null when the user keeps the file. Choosing cancel also returns null and sets the
     * cancelled flag.
     */
    private Action getDeleteAction(String msg, File target, short theDefault, boolean dontOption)
    {
        short action = -1;
        if(dontOption) {
            action = promptDelete(msg, DELETE_WITH_DONT_OPTIONS, theDefault);
        } else {
            action = promptDelete(msg, DELETE_OPTIONS, theDefault);
        }

        if(action == DELETE) {
            _log.info(MSG_USER_CHOSE_DELETE);
            return new DeleteAction(target, _log);
        } else {
            _log.info(MSG_USER_CHOSE_NO_DELETE);
            return null;
        }
    }

    private short promptDelete(String msg, String[] options, short theDefault)
    {
        // Without a prompter the given default is used with no side effects; nothing is cancelled.
        if(_prompter == null)
            return theDefault;

        
        // Maps the default to a button index through the overwrite constants. Because DELETE ==
        // OVERWRITE == 0 and DONT_DELETE == DONT_OVERWRITE == 1, a delete default lands on the
        // matching button.
        int selected = _prompter.prompt(msg, options, (theDefault == OVERWRITE ? 0 :
                                                       (theDefault == DONT_OVERWRITE ? 1 : 2)));
        if(selected == 0) {
            return DELETE;
        }
        // With two options, any non-first answer is cancel. With three, only index 2 cancels, and
        // index 1 means keep the file.
        if(options.length == 2 || selected == 2) {
            cancel();
        } 
        return DONT_DELETE;
    }
    /**
     * Returns the Delete+Copy pair only when the answer is overwrite. Declining or cancelling
     * returns null, and in that case the entry is not added to the final manifest.
     */
    private Action[] getOverwriteActions(String msg,
                                         File target, 
                                         ZipBasedManifest zip,
                                         ManifestEntry zipEntry,
                                         Manifest finalManifest,
                                         boolean dontOption) {
        short action = -1;
        if(dontOption) {
            action = promptOverwrite(msg,OVERWRITE_WITH_DONT_OPTIONS, zipEntry);
        } else {
            action = promptOverwrite(msg, OVERWRITE_OPTIONS, zipEntry);
        }

        if(action == OVERWRITE) {
            _log.info(MSG_USER_CHOSE_OVERWRITE);
            return getOverwriteActions(target, zip, zipEntry, finalManifest);
        } 
        
        _log.info(MSG_USER_CHOSE_NO_OVERWRITE);
        return null;
    }

    private short promptOverwrite(String msg, String[] options, ManifestEntry zipEntry)
    {
        // Customized entries are never prompted; their shouldOverwrite flag decides, even when a
        // prompter is set.
        if(_prompter == null || zipEntry.isCustomized()) {
            if(zipEntry.shouldOverwrite()) {
                return OVERWRITE;
            } else {
                // Without a prompter, a refusal on a two-button prompt (no "don't" choice) cancels
                // the install, but a customized entry never cancels it.
                if(options.length == 2 && !zipEntry.isCustomized()) {
                    cancel();
                } 
                return DONT_OVERWRITE;
            }
        }

        // The prompt preselects overwrite when the entry says it should be overwritten, and "don't
        // overwrite" otherwise.
        int selected = _prompter.prompt(msg, options, (zipEntry.shouldOverwrite() ? 0 : 1)); 
        if(selected == 0) {
            return OVERWRITE;
        }
        if(options.length == 2 || selected == 2) {
            cancel();
        }
        return DONT_OVERWRITE;
    }

    /**
     * Deletes the existing target and then copies from the zip. The copy action receives
     * finalManifest, presumably to record the entry once it is written.
     */
    private Action[] getOverwriteActions(File target, 
                                         ZipBasedManifest zip,
                                         ManifestEntry zipEntry,
                                         Manifest finalManifest){
        return new Action[]{ 
            new DeleteAction(target, _log),
            new CopyFromZipAction(target, getWebApplicationDir(), zip, zipEntry, finalManifest, _log)
        };
    }

    /**
     * <h3> Usage </h3>
     * <pre>
     * java {@link com.obnonor.platforminstaller.PlatformInstaller} APP_DIR ZIP_FILE
     * </pre>
     * where
     * <ul>
     * <li> <code> APP_DIR </code> is the root directory of the web application
     * <li> <code> ZIP_FILE </code> is the Obnonor platform archive
     * </ul>
     */
    public static void main(String args[])throws Exception
    {
        // Expects exactly the two arguments shown in the usage; missing arguments fail with
        // ArrayIndexOutOfBoundsException.
        File webapplication = new File(args[0]);
        File zipFile = new File(args[1]);
            
        PlatformInstaller installer = new PlatformInstaller();
        // A GUI prompter is installed, so conflicts are asked about interactively rather than
        // resolved from defaults.
        installer.setPrompter(new GuiPrompter());
        installer.setWebApplicationDir(webapplication); // web application dir
        installer.setArchiveFile(zipFile);   // zip archive
        // The archive's web.xml is merged into the application's one.
        ProcessedEntry webXml = new ProcessedEntry();
        webXml.setPath("WEB-INF/web.xml");
        webXml.setProcessor(WebXmlInjector.class.getName());
        installer.addProcessedEntry(webXml);
        installer.install();
        
        // Exits explicitly, likely because GUI threads started by the prompter would otherwise
        // keep the JVM alive. Exit code 0 is returned even after a cancel.
        System.exit(0);
    }
}
