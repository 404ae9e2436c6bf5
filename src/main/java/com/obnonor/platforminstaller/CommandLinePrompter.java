package com.obnonor.platforminstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implements the Prompter interface
 * 
 */
public class CommandLinePrompter implements Prompter
{
    /**
     * Shown after the option list every time it is printed.
     */
    private static final String CHOOSE = "Please choose (Hit enter to use the default):";
    /**
     * The reader on System.in shared by every prompt.
     */
    private static BufferedReader stdin;
    private static InputStream stdinSource;
    /**
     * Prompts for input with the given message and options.  
     * The default is returned if an empty line is entered or the input ends.   
     * 
     * @param msg The message to display for the prompt.
     * @param options The available user options.
     * @param defaultIndex The index in options that is the default selection.  
     */
    public int prompt(String msg, String[] options, int defaultIndex)
    {
        System.out.println("");
        System.out.println(msg);
        System.out.println(getFormattedOptions(options, defaultIndex));
        try
        {
            // One reader on System.in is shared by all calls. It is not closed, because
            // closing it would close System.in.
            if( stdin == null || stdinSource != System.in )
            {
                stdinSource = System.in;
                stdin = new BufferedReader(new InputStreamReader(System.in));
            }
            BufferedReader reader = stdin;    
            String line = null;
            while( ( line = reader.readLine() ) != null )
            { 
            	line = line.trim();

                // Enter was hit
                if( line.length() == 0 )
                {
                    return defaultIndex;
                }
                else
                {	
    	            try
    	            {
    	            	// Do we have a valid option number?
    	                int result = Integer.parseInt(line) - 1;
    	
    	                // Out of range numbers fall through and the options are printed again.
    	                if( result >= 0 && result < options.length )
    	                {
    	                    return result;
    	                }
    	            }
    	            catch( NumberFormatException e )
    	            {
    	                // Just ignore the exception and allow the loop 
    	                // to reinitialize.  Someone must have hit
    	                // the wrong number on accident.
    	            }
    	
    	            System.out.println(getFormattedOptions(options, defaultIndex));
                }
            }

            // End of input returns the default.
            return defaultIndex;
        }
        catch( IOException e )
        {
            throw new IllegalStateException("Couldn't read from System.in.  " + e.getMessage());
        }
    }
    
    private String getFormattedOptions(String[] options, int defaultIndex)
    {
        StringBuffer buff = new StringBuffer();
        for( int i = 0 ; i < options.length; i++ )
        {
            // Each option goes on its own indented line, for example "   2 - Skip ( default )".
            buff.append("\n   ").append(String.valueOf(i + 1)).append(" - ").append(options[i]);
            if( i == defaultIndex )
            {
                buff.append(" ( default )");
            }
        }
        buff.append("\n\n").append(CHOOSE);
        return buff.toString();
    }

}
