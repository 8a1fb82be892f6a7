/*
 * Provides a window where the user types one message, picks a contacts file and sends that message
 * to each line of the file through SMSSender. Choosing a file stores its canonical path in a
 * read-only field. Pressing send checks the message and that field, then starts an
 * SMSSenderThread. The thread rereads the file, counts its lines to drive a determinate progress
 * bar and status text, and sends one SMS per line read. A lazily created shared instance is what
 * getDefault, findInstance and settings restore resolve to, and an undo manager is attached to the
 * message area.
 */
package BulkSMS;

import com.arthur.sms.SMSLogger;
import com.arthur.sms.SMSSender;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.settings.ConvertAsProperties;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.Mnemonics;
import org.openide.awt.StatusDisplayer;
import org.openide.awt.UndoRedo;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Top component for sending one SMS message to every contact listed in a file.
 */
@ConvertAsProperties(dtd = "-//BulkSMS//BulkSMS//EN", autostore = false)
@TopComponent.Description(preferredID = "BulkSMSTopComponent", iconBase = BulkSMSTopComponent.ICON_PATH,
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "editor", openAtStartup = true)
public final class BulkSMSTopComponent extends TopComponent {

    /**
     * Shared instance, created by getDefault or adopted by readProperties when the window system
     * restores the component, whichever happens first.
     */
    private static BulkSMSTopComponent instance;
    /**
     * path to the icon used by the component
     */
    static final String ICON_PATH = "BulkSMS/icon_16_16.png";
    private static final String PREFERRED_ID = "BulkSMSTopComponent";

    /**
     * Collects edits to the message area's document so the platform's Undo and Redo actions apply
     * to the message text.
     */
    private UndoRedo.Manager manager = new UndoRedo.Manager();
    /**
     * Read-only, so its text changes only when a file is chosen; the sender thread later opens
     * whatever path it holds.
     */
    private JTextField contactFileField;
    private JTextArea messageArea;
    private JButton selectContactsFileButton;
    private JButton sendSMSButton;
    private JPanel textPanel;
    private JScrollPane textScroller;

    public BulkSMSTopComponent() {
        initComponents();
        setName(NbBundle.getMessage(BulkSMSTopComponent.class, "CTL_BulkSMSTopComponent"));
        setToolTipText(NbBundle.getMessage(BulkSMSTopComponent.class, "HINT_BulkSMSTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
        // These three client properties keep the window fixed in its mode: it cannot be dragged,
        // maximized or undocked.
        putClientProperty("netbeans.winsys.tc.dragging_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.maximization_disabled", Boolean.TRUE);
        putClientProperty("netbeans.winsys.tc.undocking_disabled", Boolean.TRUE);
        // Registering the manager here, after initComponents has created messageArea, is what
        // makes the manager returned by getUndoRedo see message edits.
        messageArea.getDocument().addUndoableEditListener(manager);
    }
    
    /**
     * The window system asks the active component for its UndoRedo, so returning the shared
     * manager ties the global Undo/Redo actions to this component.
     */
    public UndoRedo getUndoRedo() {
        return manager;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        textPanel = new JPanel();
        textScroller = new JScrollPane();
        messageArea = new JTextArea();
        contactFileField = new JTextField();
        selectContactsFileButton = new JButton();
        sendSMSButton = new JButton();

        textPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), NbBundle.getMessage(BulkSMSTopComponent.class, "BulkSMSTopComponent.textPanel.border.title"))); // NOI18N

        messageArea.setColumns(20);
        messageArea.setRows(5);
        textScroller.setViewportView(messageArea);

        GroupLayout textPanelLayout = new GroupLayout(textPanel);
        textPanel.setLayout(textPanelLayout);
        // The scroller may grow without limit but prefers 379 by 242, so the message area fills
        // the titled panel as the window resizes.
        textPanelLayout.setHorizontalGroup(
            textPanelLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(textScroller, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
        );
        textPanelLayout.setVerticalGroup(
            textPanelLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(textScroller, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
        );

        // Non-editable so the path can only come from the file chooser, never from typing.
        contactFileField.setEditable(false);
        contactFileField.setText(NbBundle.getMessage(BulkSMSTopComponent.class, "BulkSMSTopComponent.contactFileField.text")); // NOI18N

        Mnemonics.setLocalizedText(selectContactsFileButton, NbBundle.getMessage(BulkSMSTopComponent.class, "BulkSMSTopComponent.selectContactsFileButton.text")); // NOI18N
        selectContactsFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectContactsFileButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(sendSMSButton, NbBundle.getMessage(BulkSMSTopComponent.class, "BulkSMSTopComponent.sendSMSButton.text")); // NOI18N
        sendSMSButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                sendSMSButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Horizontally the text panel spans the full width, and below it the path field stretches
        // while the two buttons keep their natural size at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(textPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addComponent(contactFileField, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(selectContactsFileButton)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(sendSMSButton)))
                    .addContainerGap())
        );
        // Vertically the panel keeps its preferred height, then an 18-pixel gap, then the field
        // and buttons aligned on one baseline, with spare space left at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(textPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(18, 18, 18)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(sendSMSButton)
                        .addComponent(selectContactsFileButton)
                        .addComponent(contactFileField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Only an approved selection is handled; cancelling or a dialog error leaves the field
     * unchanged.
     */
    private void selectContactsFileButtonActionPerformed(ActionEvent evt) {
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int result = fileChooser.showOpenDialog(null);
        switch (result) {
            case JFileChooser.APPROVE_OPTION:
                File file = fileChooser.getSelectedFile();
                try {
                    // The canonical path is resolved and shown before the file is read, so the
                    // field keeps the new path even if reading then fails.
                    String fileName = file.getCanonicalPath();
                    contactFileField.setText(fileName);
                    // The wait cursor stays up while the whole file is read; both the normal path
                    // and the IOException path reset it to default.
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    FileReader in = new FileReader(file);
                    BufferedReader buff = new BufferedReader(in);
                    String line;
                    String contacts = "";
                    while ((line = buff.readLine()) != null) {
                        contacts += line + "\n";
                    }
                    in.close();
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                } catch (IOException ex) {
                    // An IOException from resolving the path, opening or reading is logged through
                    // SMSLogger and reported to the user in a dialog.
                    final SMSLogger logger = new SMSLogger();
                    logger.logExceptionStackTrace(ex);
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    JOptionPane.showMessageDialog(null, "Cannot read the contacts file!");
                }
        }
    }

    private void sendSMSButtonActionPerformed(ActionEvent evt) {
        // A message of only whitespace is rejected here, and the thread later sends the trimmed
        // text.
        if (messageArea.getText().length() == 0 || messageArea.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Message cannot be blank!");
            return;
        }
        // Because the field is only set by the chooser, this rejects its initial text only if that
        // text is blank.
        if (contactFileField.getText().length() == 0 || contactFileField.getText().trim().length() == 0) {
            JOptionPane.showMessageDialog(null, "Specify the recipients first!");
        } else {
            // Sending runs on a new thread so the event dispatch thread returns at once; each
            // click starts another independent thread.
            SMSSenderThread s = new SMSSenderThread();
            s.start();
        }
    }
    /**
     * Inner class so it can read the path field and message area of the enclosing component.
     */
    class SMSSenderThread extends Thread {

        private void sendMessages() {

            ProgressHandle progress = ProgressHandleFactory.createHandle("Sending SMS");
            progress.start();

            String fileName = contactFileField.getText();
            final File file = new File(fileName);

            // try-with-resources closes the reader whether the loop ends normally or throws.
            try (FileReader in = new FileReader(file)) {

                //count the number of lines (recipients) - progressbar
                int all = countLines(fileName);
                // Sizes the progress bar to the counted lines, so each message sent advances it by
                // one unit.
                progress.switchToDeterminate(all);

                BufferedReader buff = new BufferedReader(in);
                String line;
                String message = messageArea.getText().trim();
                final SMSSender messenger = new SMSSender();
                int messageNumber = 0;

                // Each line read is passed unchanged as the recipient, with the same trimmed
                // message every time.
                while ((line = buff.readLine()) != null) {

                    messageNumber++;
                    StatusDisplayer.getDefault().setStatusText("Sending message " + messageNumber + " of " + all);

                    messenger.sendSMS(line, message);

                    // The first call shows the current recipient as the progress text, and the
                    // second sets the completed-unit count.
                    progress.progress(line);
                    progress.progress(messageNumber);

                    //finished.
                    if (messageNumber == all) {
                        // Shown only when the running count reaches the counted total; for a
                        // two-line file this happens after the second send.
                        StatusDisplayer.getDefault().setStatusText("Finished. Please check the log file for more details.");
                    }
                }

            } catch (Exception ex) {
                // Any exception from opening, counting or sending ends the loop; the platform
                // reports it and the remaining lines are not sent.
                Exceptions.printStackTrace(ex);
            }

            // Placed after the catch so the progress handle finishes both on success and after a
            // caught exception.
            progress.finish();
        }

        @Override
        public void run() {

            // The interrupt flag is checked only after sendMessages returns, and
            // Thread.interrupted also clears it.
            sendMessages();
            if (Thread.interrupted()) {
                StatusDisplayer.getDefault().setStatusText("Sending of SMS messages interrupted");
                return;
            }
        }

        /**
         * Counts newline bytes in 1024-byte chunks and remembers the last byte read. For "a\nb" it
         * finds one newline and a last byte of 'b', so it returns 2. For "a\nb\n" it returns 2. An
         * empty file returns 0, because last keeps its initial '\n'.
         */
        public int countLines(String filename) throws IOException {
            InputStream is = new BufferedInputStream(new FileInputStream(filename));
            byte[] c = new byte[1024];
            int count = 0;
            int readChars = 0;
            byte last = '\n';
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
                // A successful read returns at least one byte, so readChars - 1 is a valid index
                // here.
                last = c[readChars - 1];
            }
            is.close();
            // A last line without a trailing newline is a line too.
            return last == '\n' ? count : count + 1;
        }
    }
    
    /**
     * Gets default instance. To obtain the singleton instance, use {@link #findInstance}.
     */
    public static synchronized BulkSMSTopComponent getDefault() {
        // Lazy creation under the class lock, so concurrent callers get the same instance.
        if (instance == null) {
            instance = new BulkSMSTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the BulkSMSTopComponent instance.
     */
    @ActionID(category = "Window", id = "BulkSMS.BulkSMSTopComponent")
    @ActionReference(path = "Menu/Window", position = 333)
    @TopComponent.OpenActionRegistration(displayName = "#CTL_BulkSMSTopComponent", preferredID = "BulkSMSTopComponent")
    public static synchronized BulkSMSTopComponent findInstance() {
        // Prefers the component the window system already tracks under PREFERRED_ID, so the menu
        // action reopens the docked window and does not build a new one.
        TopComponent win = WindowManager.getDefault().findTopComponent(PREFERRED_ID);
        if (win == null) {
            Logger.getLogger(BulkSMSTopComponent.class.getName()).warning(
                    "Cannot find BulkSMSTopComponent component. It will not be located properly in the window system.");
            // Falls back to the shared instance, which may then not be placed where the window
            // system expects.
            return getDefault();
        }
        if (win instanceof BulkSMSTopComponent) {
            return (BulkSMSTopComponent) win;
        }
        Logger.getLogger(BulkSMSTopComponent.class.getName()).warning(
                "There seem to be multiple components with the '" + PREFERRED_ID
                + "' ID. That is a potential source of errors and unexpected behavior.");
        // Another component holds this ID, so the shared instance is returned instead of that
        // foreign component.
        return getDefault();
    }

    @Override
    public int getPersistenceType() {
        // Matches the Description annotation, so the window is always saved and restored across
        // sessions.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version marker is stored; the message text and chosen file are not persisted.
        p.setProperty("version", "1.0");
    }

    Object readProperties(java.util.Properties p) {
        // On restore, the first deserialized component becomes the shared instance, and any later
        // one defers to it and is replaced by it.
        if (instance == null) {
            instance = this;
        }
        instance.readPropertiesImpl(p);
        return instance;
    }

    private void readPropertiesImpl(java.util.Properties p) {
        String version = p.getProperty("version");
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }
}
