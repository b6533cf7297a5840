package fr.zallavel.glips.apis.swing;

import fr.zallavel.glips.apis.security.GlipsAuthenticator;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.PasswordAuthentication;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Pops-up a dialog to query a user for a password.
 */
public class SwingAuthenticator extends GlipsAuthenticator
{
    
    /** The parent. */
    private JFrame parent;

    /** The initial username. */
    private String username;    
    
    /** Did the user hit the Cancel button? */
    private boolean canceled = false;
    
    //
    //GUI fields
    //
        
    /** Password dialog */
    private JDialog passwordDialog = null;
    
    /** Text field to get the user's username */
    private JTextField usernameField = null;
    
    /** Text field to get the user's password */
    private JPasswordField passwordField = null;
    
    /**
     * Default Constructor with default parent and username
     */
    public SwingAuthenticator()
    {
        this(null, DEFAULT_USERNAME);
    }
    
    /**
     * Constructor with parent and default username
     */    
    public SwingAuthenticator(JFrame parent)
    {
        this(parent, DEFAULT_USERNAME);
    }
    
    /**
     * Constructor with default parent and username initialized
     */    
    public SwingAuthenticator(String username)
    {
        this(null, username);
    }
    
    /**
     * Constructor with all initialisation
     */    
    public SwingAuthenticator(JFrame parent, String username)
    {
        // A null parent is passed as it is to the JDialog constructor.
        this.parent = parent;
        this.username = username;
    }

    /**
     * This class is a listener for the OK and Cancel buttons.
     */
    private class OKCancelActionListener implements ActionListener 
    {
        
        /**
         * This is true for the Cancel listener and false for the OK listener, and it is copied
         * into the outer canceled flag on each click.
         */
        private boolean cancelState;

        OKCancelActionListener(boolean canceled) 
        {
            this.cancelState = canceled;
        }

        // OK and Cancel button
        public void actionPerformed(ActionEvent e) 
        {
            // The dialog is hidden rather than disposed, so the waiting thread can still read the
            // fields and the dialog can be shown again.
            passwordDialog.setVisible(false);
            canceled = cancelState;

            synchronizedNotify();
        }
    }//private class OKCancelActionListener implements ActionListener 
    
    /**
     * Creates the password dialog gui
     */
    private void createGUI()
    {
        passwordDialog = new JDialog(parent, TITLE, false /* not
                                                             modal, 
                                                         user can
                                                             still 
                                                             see 
                                                         others' 
                                                         questions 
                                                         */);

        JLabel mainLabel = new JLabel(MESSAGE_BEGIN + getRequestingPrompt() + MESSAGE_END);
        JLabel userLabel = new JLabel(USERNAME);
        JLabel passwordLabel = new JLabel(PASSWORD);
        usernameField = new JTextField(20); // cols wide
        passwordField = new JPasswordField(20);
        JButton okButton = new JButton(OK);
        JButton cancelButton = new JButton(CANCEL);
        
        OKCancelActionListener al = null;

        final Container pane = passwordDialog.getContentPane();
        pane.setLayout(new GridLayout(4, 1));
        pane.add(mainLabel);

        JPanel p2 = new JPanel();
        p2.add(userLabel);
        p2.add(usernameField);
        usernameField.setText(this.username);
        
        pane.add(p2);

        final JPanel p3 = new JPanel();
        p3.add(passwordLabel);
        p3.add(passwordField);

        pane.add(p3);

        final JPanel p4 = new JPanel();
        p4.add(okButton);
        p4.add(cancelButton);

        pane.add(p4);

        passwordDialog.pack();

        al = new OKCancelActionListener(false);
        okButton.addActionListener(al);

        al = new OKCancelActionListener(true);
        cancelButton.addActionListener(al);

        passwordDialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                canceled = true;
                synchronizedNotify();
            }
        });
    } //private void createGUI()       
    
    /**
     * Pops up the password dialog gui
     */
    private void createAndShowGUI()
    {
        // The dialog is created once and reused, so the prompt label keeps the text of the first
        // request and the username field keeps whatever was typed last time.
        if (this.passwordDialog == null)
            createGUI();
            
        // Every time the dialog is shown, the password is reset to DEFAULT_PASSWORD.
        passwordField.setText(DEFAULT_PASSWORD);
        passwordDialog.setVisible(true);
    }//private void createAndShowGUI()    
    
    /**
     * Creates the gui
     */
    protected PasswordAuthentication createGuiAndWaitUserReply()
    {
        PasswordAuthentication passwordAuthentication = null; 
            
        // The dialog is built and shown on the Swing event thread, and this thread waits in
        // synchronizedWait until the OK or Cancel listener calls synchronizedNotify.
        SwingUtilities.invokeLater(
                new Runnable()
                {
                    public void run()
                    {
                        createAndShowGUI();
                    }
                });

        synchronizedWait();
            
        // The listener sets canceled before notifying, so the flag is current here; Cancel makes
        // this method return null.
        if (!canceled)
        {
            // Both fields are read after the dialog has been hidden; the password arrives as a
            // char array.
            passwordAuthentication = new PasswordAuthentication(usernameField.getText(), passwordField.getPassword());
        }//if (!canceled)
            
        return passwordAuthentication;
    } //protected PasswordAuthentication createGuiAndWaitUserReply() 
}
