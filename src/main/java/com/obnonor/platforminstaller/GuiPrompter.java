package com.obnonor.platforminstaller;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The {@link com.obnonor.platforminstaller.Prompter} that prompts the user with
 * a Java Swing dialog.
 */
public class GuiPrompter implements Prompter
{
    /**
     * Runs once when the class loads, so every dialog this prompter shows uses whichever look and
     * feel is in place by then.
     */
    static 
    {
        /*
         * Tries to set the look and feel to be the same as the native platform. If that
         * fails, the current look and feel is kept.
         */
        try
        {
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        } 
        catch( Throwable t ) {}
    }
    
    
    private static final String WINDOW_TITLE = "Obnonor Install";
    
    private Component _parent = null;
    
    
    
    /*
     * CONSTRUCTORS
     */
    
    public GuiPrompter()
    {
    }
    
    
    /**
     * @param parent An AWT component stored by this prompter.
     */
    public GuiPrompter( Component parent )
    {
        _parent = parent;
    }
    
    
    /*
     * PUBLIC METHODS
     */
    
    public int prompt( String msg, String[] options, int defaultIndex )
    {
        int type = JOptionPane.YES_NO_OPTION;
        // Exactly three options get a cancel-style dialog; any other count is shown as yes/no,
        // though all labels are still passed in.
        if( options.length == 3 )
            type = JOptionPane.YES_NO_CANCEL_OPTION;
        // The stored parent is not used here, so the dialog always has no owner; defaultIndex must
        // be a valid index into options.
        return JOptionPane.showOptionDialog( 
            null, msg, WINDOW_TITLE, type,
            JOptionPane.WARNING_MESSAGE, null,
            options, options[ defaultIndex ] );
    }
}
