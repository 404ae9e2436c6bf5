package com.obnonor.ant;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.platforminstaller.CommandLinePrompter;
import com.obnonor.platforminstaller.CustomizedEntry;
import com.obnonor.platforminstaller.GuiPrompter;
import com.obnonor.platforminstaller.PlatformInstaller;
import com.obnonor.platforminstaller.ProcessedEntry;
import com.obnonor.util.FileLog;
import com.obnonor.util.Log;
import com.obnonor.util.LogAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task for Nexawebifying a web application by running the
 * platform installer.
 */
public class NexawebifyTask extends Task
{
    /**
     * Never assigned in the shown code; all logging goes through the installer's log.
     */
    private Log _log = null;
    private PlatformInstaller _installer = new PlatformInstaller();

    /**
     * Constructs a new NexawebifyTask.
     */
    public NexawebifyTask()
    {
        // The installer will log to the ant log.
        _installer.setLog(new AntLog());
    }

    /**
     * Instructs the platform installer to install.
     * @see org.apache.tools.ant.Task#execute()
     */
    public void execute() throws BuildException
    {

        try
        {
            _installer.install();

            // A cancelled install is reported to ant as a build failure.
            if( _installer.isCancelled() )
            {
                // Thrown inside the try, but BuildException is not an IOException or
                // ObnonorException here, so it passes straight out of both catch blocks.
                throw new BuildException("The install was cancelled.");
            }
        }
        catch( IOException e )
        {
            // The original exception and its message are not carried into the BuildException, so
            // the build log shows only this fixed text.
            throw new BuildException("IOError");
        }
        catch( ObnonorException e )
        {
            throw new BuildException("ObnonorException");
        }
    }

    /**
     * Sets the web application directory to install into.
     * @param webapp
     */
    public void setWebApplicationDir(File webapp)
    {
        _installer.setWebApplicationDir(webapp);
    }

    /**
     * Sets the archive file to install from.
     * @param file
     */
    public void setArchiveFile(File file)
    {
        _installer.setArchiveFile(file);
    }

    /**
     * Sets the path to the Obnonor manifest file.
     * @param manifestPath
     */
    public void setObnonorManifestFilePath(String manifestPath)
    {
        _installer.setPathToManifest(manifestPath);
    }

    /**
     * Selects the prompter: "GUI" ( case insensitive ) uses a GUI prompter,
     * any other value uses the command line.
     */
    public void setPromptType(String type)
    {
        if( "GUI".equalsIgnoreCase(type) )
        {
            // Any later call to this setter replaces the prompter, so the last prompt type set
            // wins.
            _installer.setPrompter(new GuiPrompter());
        }
        else
        {
            // default to command line...
            _installer.setPrompter(new CommandLinePrompter());
        }
    }

    /**
     * Logs to both ant and the given file, with debug output on for the file. If the file cannot
     * be opened, logging falls back to ant only and no error is raised.
     */
    public void setLogFile(File file)
    {
        try
        {
            FileLog filelog = new FileLog(file);
            filelog.setDebug(true);
            _installer.setLog(new CompoundLog(new AntLog(), filelog));
        }
        catch( FileNotFoundException e )
        {
            _installer.setLog(new AntLog());
        }
    }

    /**
     * Adds an entry that was moved or removed by the developer.
     * 
     * @param entry
     * @see CustomizedEntry
     */
    public void addConfiguredCustomizedEntry(CustomizedEntry entry)
    {
        _installer.addCustomizedEntry(entry);
    }

    /**
     * Adds a processed entry to the installer.
     * 
     * @param entry
     * @see ProcessedEntry
     */
    public void addConfiguredProcessedEntry(ProcessedEntry entry)
    {
        _installer.addProcessedEntry(entry);
    }

    // Routes installer log messages to the ant log.
    private final class AntLog extends LogAdapter
    {
        public boolean isDebug()
        {
            // Always debug, so debug messages reach ant at verbose level and are filtered by ant's
            // own log level.
            return true;
        }

        protected void output(int type, String msg)
        {
            // DEBUG, INFO, ERROR and EXCEPTION map to verbose, info, error and error; any other
            // code uses ant's default level.
            if( type == DEBUG )
            {
                NexawebifyTask.this.log(msg, Project.MSG_VERBOSE);
            }
            else if( type == INFO )
            {
                NexawebifyTask.this.log(msg, Project.MSG_INFO);
            }
            else if( type == ERROR )
            {
                NexawebifyTask.this.log(msg, Project.MSG_ERR);
            }
            else if( type == EXCEPTION )
            {
                NexawebifyTask.this.log(msg, Project.MSG_ERR);
            }
            else
            {
                NexawebifyTask.this.log(msg);
            }
        }

        /**
         * Drops the label so ant shows only the message text.
         */
        protected java.lang.String format(String label, String message)
        {
            return message;
        }
    }

    /**
     * Sends each call to both logs in order, first then second. If the first throws, the second
     * never sees the message.
     */
    private static final class CompoundLog implements Log
    {
        private Log _one = null;
        private Log _two = null;

        public CompoundLog(Log one, Log two)
        {
            _one = one;
            _two = two;
        }

        public boolean isDebug()
        {
            // Debug is on if either log has it on.
            return _one.isDebug() || _two.isDebug();
        }

        public void setDebug(boolean debug)
        {
            _one.setDebug(debug);
            _two.setDebug(debug);
        }

        public void debug(String message)
        {
            _one.debug(message);
            _two.debug(message);
        }

        public void info(String message)
        {
            _one.info(message);
            _two.info(message);
        }

        public void error(String message)
        {
            _one.error(message);
            _two.error(message);
        }

        public void exception(Throwable throwable)
        {
            _one.exception(throwable);
            _two.exception(throwable);
        }

        public void exception(String message, Throwable throwable)
        {
            _one.exception(message, throwable);
            _two.exception(message, throwable);
        }
    }
}
