/*
 * Shared setup and helpers for the window tests: before each test, user.home is pointed at a fresh
 * temporary folder and the server starts; after each test, every window is closed and the server
 * stops. The helpers search component trees, poll for windows and answer option-pane dialogs, so
 * tests can drive modal dialogs from the test thread.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The account's server over IMAPS on the port that the test JVM's settings name,
 * a fresh home folder for each test, and the means to drive the windows.
 */
abstract class SignedInTestBase {

	static final String ADDRESS = "user@outlook.com", PASSWORD = "secret";
	GreenMail greenMail = new GreenMail(new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
	GreenMailUser account;
	@TempDir
	Path home;

	@BeforeEach
	void start() {
		// This is set before any window is built, so every file the program writes under the home
		// folder lands in this test's temporary directory.
		System.setProperty("user.home", home.toString());
		greenMail.start();
		account = greenMail.setUser(ADDRESS, PASSWORD);
	}

	@AfterEach
	void stop() {
		// This also disposes dialogs that a failed test left open, so none carries over into the
		// next test.
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
		greenMail.stop();
	}

	/**
	 * A depth-first search that includes c itself and returns matches in the order their
	 * containers hold them; the tests rely on that order with get(0).
	 */
	static <T> List<T> all(Component c, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(all(child, type));
			}
		}
		return found;
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 seconds, then checks once more and fails if
		// the condition is still false.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}

	static <T extends Window> T showing(Class<T> type) throws InterruptedException {
		List<T> found = new ArrayList<>();
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// The first showing window of that type, in Window.getWindows order, is returned.
				if (w.isShowing() && type.isInstance(w)) {
					found.add(type.cast(w));
				}
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Waits for a message or confirm dialog, answers it with value and returns it. */
	static JOptionPane answer(Object value) throws Exception {
		JOptionPane pane = all(showing(JDialog.class), JOptionPane.class).get(0);
		// Setting the value on the event thread closes the pane's dialog, and the blocked
		// showMessageDialog or showConfirmDialog call then returns.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return pane;
	}

	static void fill(LogInFrame lf, String address, String password) {
		all(lf, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText(address);
		all(lf, JPasswordField.class).get(0).setText(password);
	}

	/** The account's folder of that name, made when it is missing, with count new mails in it. */
	MailFolder folder(String name, int count) throws Exception {
		ImapHostManager imap = greenMail.getManagers().getImapHostManager();
		// An existing folder is reused, so folder("INBOX", n) adds to the server's inbox; each new
		// mail's subject is the folder name and its number, as in Sent 1.
		MailFolder folder = imap.getFolder(account, name);
		if (folder == null) {
			folder = imap.createMailbox(account, name);
		}
		for (int i = 1; i <= count; i++) {
			folder.store(GreenMailUtil.createTextEmail(ADDRESS, "friend@example.com", name + " " + i, "Hello",
					greenMail.getImaps().getServerSetup()));
		}
		return folder;
	}

	/** Signs in with the account's address and password, Remember Credentials ticked. */
	MainFrame signIn() throws Exception {
		LogInFrame lf = new LogInFrame(false);
		lf.setVisible(true);
		fill(lf, ADDRESS, PASSWORD);
		lf.credentialsCB.setSelected(true);
		// The button is clicked on the test thread, and showing then waits for the main window.
		lf.logInButton.doClick();
		return showing(MainFrame.class);
	}
}
