/*
 * Drives the BulkSMS window end to end through Swing and real HTTP. Each test starts an SmsGateway
 * on a free loopback port with its outbox in a temporary folder, points sms.gateway and sms.log
 * there, then builds a fresh window on the event thread. Tests click buttons, answer modal dialogs
 * and wait for sender threads. They then check the outbox, the log file and the status bar.
 */
package BulkSMS;

import gateway.SmsGateway;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileUtil;
import static org.junit.Assert.*;

public class BulkSMSTopComponentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SmsGateway gateway;
    private Path outbox;
    private Path log;
    private BulkSMSTopComponent window;
    private JTextArea message;
    private JTextField contactsField;

    @Before
    public void setUp() throws Exception {
        outbox = folder.getRoot().toPath().resolve("outbox.txt");
        log = folder.getRoot().toPath().resolve("sms.log");
        gateway = new SmsGateway(0, outbox);
        // Port 0 lets the system pick a free port, so the port actually bound is read back here.
        System.setProperty("sms.gateway", "http://localhost:" + gateway.port() + "/sms");
        System.setProperty("sms.log", log.toString());
        SwingUtilities.invokeAndWait(() -> window = new BulkSMSTopComponent());
        // The first JTextArea and the first JTextField found depth-first are taken as the message
        // area and the contacts field.
        message = find(window, JTextArea.class).get(0);
        contactsField = find(window, JTextField.class).get(0);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void windowMenuOpensTheSharedWindow() throws Exception {
        Action open = FileUtil.getConfigObject("Actions/Window/BulkSMS-BulkSMSTopComponent.instance", Action.class);
        SwingUtilities.invokeAndWait(() -> open.actionPerformed(null));
        assertTrue(BulkSMSTopComponent.findInstance().isOpened());
        // Both accessors must give one object, so opening from the menu never makes a second
        // window.
        assertSame(BulkSMSTopComponent.getDefault(), BulkSMSTopComponent.findInstance());
    }

    @Test
    public void chosenContactsFileIsShown() throws Exception {
        File contacts = folder.newFile("contacts.txt");
        choose(contacts);
        // An empty task runs only after the events already queued, so the field has been updated
        // before the assert.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(contacts.getCanonicalPath(), contactsField.getText());
        // A file that does not exist must raise an error dialog and leave the default cursor
        // rather than a wait cursor.
        choose(new File(folder.getRoot(), "missing.txt"));
        JOptionPane pane = waitForDialog(JOptionPane.class);
        assertEquals("Cannot read the contacts file!", pane.getMessage());
        assertEquals(Cursor.DEFAULT_CURSOR, window.getCursor().getType());
        // Setting the pane's value closes its modal dialog, which frees the event thread.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    }

    @Test
    public void sendsToEveryContactAndLogsEachOutcome() throws Exception {
        // The middle line fails the gateway's phone-number check. So the outbox gets ids 1 and 2,
        // and the log gets one refusal between them.
        send("Hello", "+15550001\nnot a number\n+15550002\n");
        List<String> sent = Files.readAllLines(outbox);
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).endsWith(" to +15550001: Hello"));
        assertTrue(sent.get(1).endsWith(" to +15550002: Hello"));
        String logged = Files.readString(log);
        assertTrue(logged, logged.contains("Sent to +15550001: Message id 1"));
        assertTrue(logged, logged.contains("Refused for not a number: 400 Not a phone number"));
        assertTrue(logged, logged.contains("Sent to +15550002: Message id 2"));
        assertEquals("Finished. Please check the log file for more details.", StatusDisplayer.getDefault().getStatusText());
        // The contacts file must be closed once sending has finished.
        assertFalse(isOpen(Path.of(contactsField.getText())));
    }

    @Test
    public void progressCountsEveryContactWhateverTheLastLineEnding() throws Exception {
        // The same three numbers with and without a trailing newline; the two runs together must
        // add 6 outbox lines, so no contact is lost or doubled.
        for (String contacts : new String[] {"+15550001\n+15550002\n+15550003\n", "+15550001\n+15550002\n+15550003"}) {
            // Cleared so that the finished text checked for the second run cannot be left over
            // from the first.
            StatusDisplayer.getDefault().setStatusText("");
            send("Hello", contacts);
            assertEquals("Finished. Please check the log file for more details.", StatusDisplayer.getDefault().getStatusText());
        }
        assertEquals(6, Files.readAllLines(outbox).size());
    }

    @Test
    public void refusesBlankMessageAndMissingContactsFile() throws Exception {
        message.setText("  \n ");
        contactsField.setText(folder.newFile().getPath());
        assertEquals("Message cannot be blank!", answerSendDialog());
        message.setText("Hello");
        contactsField.setText("");
        assertEquals("Specify the recipients first!", answerSendDialog());
        // Neither refusal may send anything, so no outbox file exists.
        assertFalse(Files.exists(outbox));
    }

    @Test
    public void messageEditsCanBeUndoneAndRedone() throws Exception {
        SwingUtilities.invokeAndWait(() -> message.insert("Hello", 0));
        SwingUtilities.invokeAndWait(() -> window.getUndoRedo().undo());
        assertEquals("", message.getText());
        SwingUtilities.invokeAndWait(() -> window.getUndoRedo().redo());
        assertEquals("Hello", message.getText());
    }

    @Test
    public void savedLayoutRestoresTheSharedWindow() {
        Properties saved = new Properties();
        window.writeProperties(saved);
        assertEquals("1.0", saved.getProperty("version"));
        // readProperties on a new instance must return the shared default instance, not the new
        // one.
        assertSame(BulkSMSTopComponent.getDefault(), new BulkSMSTopComponent().readProperties(saved));
    }

    private void send(String text, String contacts) throws Exception {
        Path file = Files.writeString(folder.newFile().toPath(), contacts);
        message.setText(text);
        contactsField.setText(file.toString());
        SwingUtilities.invokeAndWait(() -> button("Send SMS").doClick());
        // getAllStackTraces snapshots the live threads, and joining each SMSSenderThread makes the
        // outbox, log and status final before the caller checks them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BulkSMSTopComponent.SMSSenderThread) {
                thread.join();
            }
        }
    }

    private void choose(File contacts) throws Exception {
        // invokeLater is used because the chooser is modal and blocks the event thread until
        // closed, so the test thread must stay free to find and drive it.
        SwingUtilities.invokeLater(() -> button("Select Contacts File...").doClick());
        JFileChooser chooser = waitForDialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(contacts);
            chooser.approveSelection();
        });
    }

    private static boolean isOpen(Path file) throws Exception {
        File real = file.toRealPath().toFile();
        // Each entry in /proc/self/fd links to a file this process holds open, so a match means
        // some stream still has the file open; this needs a Linux-style /proc.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(real)) {
                return true;
            }
        }
        return false;
    }

    private String answerSendDialog() throws Exception {
        SwingUtilities.invokeLater(() -> button("Send SMS").doClick());
        JOptionPane pane = waitForDialog(JOptionPane.class);
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }

    private AbstractButton button(String text) {
        for (AbstractButton button : find(window, AbstractButton.class)) {
            // The match is on the exact text, and no match throws AssertionError instead of
            // returning null.
            if (button.getText().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }

    private static <T extends Component> T waitForDialog(Class<T> type) throws InterruptedException {
        // Polls 100 times, 100 ms apart, giving a dialog about 10 seconds to appear. Only showing
        // JDialogs are searched, and the first component of the type wins.
        for (int tries = 0; tries < 100; tries++) {
            for (Window shown : Window.getWindows()) {
                List<T> found = shown instanceof JDialog && shown.isShowing() ? find((JDialog) shown, type) : List.of();
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog with a " + type.getSimpleName());
    }

    /**
     * Depth-first, parent before children, including the container itself when it matches.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(container)) {
            found.add(type.cast(container));
        }
        for (Component child : container.getComponents()) {
            if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }
}
