/*
 * Supplies credentials for Java networking's authentication callback by showing a modal Swing
 * dialog with name and password fields and an OK button. getPasswordAuthentication builds, centers
 * and shows the dialog, then blocks until it is hidden. actionPerformed, registered on the OK
 * button, hides and disposes the dialog so that the blocked call resumes and reads the text left
 * in the fields. The dialog and both fields are instance fields shared by the two methods, and
 * each prompt builds them again.
 */
package com.obnonor.client.desktop.netservice;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A basic implementation of an authenticator for prompting the user.
 */

public class BasicAuthenticator extends Authenticator implements ActionListener
{

    /**
     * Created anew on each prompt and set to null by actionPerformed once OK is pressed.
     */
    private JDialog      _dialog;
    private JTextField   _nameField;
    private JPasswordField _passwordField;


    /** 
     * Shows a modal dialog asking for a name and password.
     * 
     * @return the entered credentials
     */
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // The third argument makes the dialog modal, so show() further down does not return until
        // actionPerformed hides it.
        _dialog = new JDialog((Frame) null, "Authentication Required", true);

        _dialog.getContentPane().setLayout(new GridBagLayout());
        _dialog.getContentPane().insets().left = 200;
        // The window's close button does nothing, so the OK button is the only way this code
        // dismisses the dialog.
        _dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        GridBagConstraints constraints = new GridBagConstraints();

        JLabel              label1 = new JLabel("Name:");

        _nameField = new JTextField();
        _nameField.setPreferredSize(new Dimension(100, 20));

        JLabel label2 = new JLabel("Password:");

        _passwordField = new JPasswordField();

        JButton okButton = new JButton("OK");

        constraints.insets.left   = 5;
        constraints.insets.right  = 5;
        constraints.insets.bottom = 5;
        constraints.insets.top    = 5;
        constraints.gridwidth     = 1;
        constraints.fill          = GridBagConstraints.BOTH;

        _dialog.getContentPane().add(label1, constraints);

        // REMAINDER ends the row after the field, so each label and its field share a row and the
        // next component starts a new one.
        constraints.gridwidth = GridBagConstraints.REMAINDER;

        _dialog.getContentPane().add(_nameField, constraints);

        constraints.gridwidth = 1;

        _dialog.getContentPane().add(label2, constraints);

        constraints.gridwidth = GridBagConstraints.REMAINDER;

        _dialog.getContentPane().add(_passwordField, constraints);

        constraints.gridwidth = 1;
        // Column 1 puts the OK button on its own row, below the field column.
        constraints.gridx     = 1;

        _dialog.getContentPane().add(okButton, constraints);

        okButton.addActionListener(this);

        _dialog.pack();

        Dimension size       = _dialog.size();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the packed dialog, e.g. on a 1280x1024 screen a 240x110 dialog lands at x=520,
        // y=457.
        int       x          = (screenSize.width - size.width) / 2;
        int       y          = (screenSize.height - size.height) / 2;

        _dialog.setLocation(x, y);
        _dialog.show();

        // The fields keep their text after dispose(), so reading them here still gets what the
        // user typed.
        String name     = _nameField.getText();
        String password = _passwordField.getText();

        // Null is replaced with an empty string so that toCharArray below cannot fail.
        if (name == null)
        {
            name = "";
        }

        if (password == null)
        {
            password = "";
        }

        return (new PasswordAuthentication(name, password.toCharArray()));
    }


    public void actionPerformed(ActionEvent e)
    {
        // Hiding ends the modal show() in getPasswordAuthentication, which then reads the fields.
        _dialog.hide();
        _dialog.dispose();

        _dialog = null;
    }
}
