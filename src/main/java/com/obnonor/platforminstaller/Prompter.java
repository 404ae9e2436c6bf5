package com.obnonor.platforminstaller;

/**
 * The prompter allows the installer to poll the user of what to do for a specific
 * task.
 */
public interface Prompter
{
    /**
     * Prompts the user for something.
     * @param msg The prompt message to be displayed in a dialog.
     * @param options Here you would place for example {"No", "Yes", "Cancel"},
     * to correlate with the possible responses.
     * @param defaultIndex The index of the default selection if hit Enter.
     * @return The index of the response.
     */
    public int prompt( String msg, String[] options, int defaultIndex );
}
