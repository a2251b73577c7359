/*
 * Drives the sign-in window against the local server from SignedInTestBase: the trial notice and
 * placement at start, sign-in and the credentials file it leaves, refusal of bad input,
 * wrong-password and no-connection answers, the password toggle, the About dialog and the close
 * prompt. Clicks that open a modal dialog go through invokeLater, so the test thread stays free to
 * answer the dialog with answer.
 */
import static java.nio.file.attribute.PosixFilePermission.GROUP_READ;
import static java.nio.file.attribute.PosixFilePermission.OTHERS_READ;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class LogInFrameTest extends SignedInTestBase {

	@Test
	void startShowsTheTrialNoticeThenTheCentredLoginWindow() throws Exception {
		LogInFrame.main(new String[0]);
		JOptionPane notice = answer(JOptionPane.OK_OPTION);
		assertTrue(notice.getMessage().toString().contains("will save only 50 mails in trial version"));
		assertEquals(JOptionPane.INFORMATION_MESSAGE, notice.getMessageType());
		LogInFrame lf = showing(LogInFrame.class);
		assertEquals("V20.0", lf.getTitle());
		assertTrue(lf.buy.isVisible());
		Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		// Only the horizontal centre is checked, with one pixel allowed for the integer halving of
		// the width.
		assertTrue(Math.abs(lf.getX() + lf.getWidth() / 2 - centre.x) <= 1);
	}

	@Test
	void signInListsTheFoldersAndRemembersTheCredentials() throws Exception {
		// INBOX is not made here; the assertion below relies on the server already having it, so
		// an empty Sent is the only folder added.
		folder("Sent", 0);
		MainFrame mf = signIn();
		assertEquals(List.of("INBOX", "Sent"), mf.lf.foldersName);
		assertEquals(2, mf.folderList.getModel().getSize());
		// The credentials file is read only after the login window has been disposed.
		waitFor(() -> !mf.lf.isDisplayable());
		Path saved = home.resolve("Library/Application Support/Acme Hotmail Backup Tool/user.txt");
		Base64.Encoder base64 = Base64.getEncoder();
		// The file holds two lines, the Base64 of the address and then the Base64 of the password,
		// and neither group nor others may read it.
		assertEquals(List.of(base64.encodeToString(ADDRESS.getBytes()), base64.encodeToString(PASSWORD.getBytes())),
				Files.readAllLines(saved));
		assertTrue(Collections.disjoint(Set.of(GROUP_READ, OTHERS_READ), Files.getPosixFilePermissions(saved)));
		LogInFrame next = new LogInFrame(false);
		assertTrue(next.credentialsCB.isSelected());
		assertEquals(PASSWORD, new String(all(next, JPasswordField.class).get(0).getPassword()));
		// A file with only the address line, or with text that is not Base64, must leave Remember
		// Credentials unticked.
		for (String damaged : List.of(base64.encodeToString(ADDRESS.getBytes()), "not Base64")) {
			Files.writeString(saved, damaged);
			assertFalse(new LogInFrame(false).credentialsCB.isSelected());
		}
	}

	@Test
	void emptyFieldsAndABadAddressAreRefused() throws Exception {
		LogInFrame lf = new LogInFrame(false);
		fill(lf, ADDRESS, "");
		SwingUtilities.invokeLater(() -> lf.logInButton.doClick());
		assertEquals("Please fill all the fields", answer(JOptionPane.OK_OPTION).getMessage());
		fill(lf, "user@outlook", PASSWORD);
		SwingUtilities.invokeLater(() -> lf.logInButton.doClick());
		assertEquals("Please enter a valid email address", answer(JOptionPane.OK_OPTION).getMessage());
		JPasswordField password = all(lf, JPasswordField.class).get(0);
		KeyEvent enter = new KeyEvent(password, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
		// Enter in the password field runs the same checks as the button, but its message only has
		// to match ignoring case.
		SwingUtilities.invokeLater(() -> password.getKeyListeners()[0].keyPressed(enter));
		assertTrue(answer(JOptionPane.OK_OPTION).getMessage().toString().equalsIgnoreCase(
				"Please enter a valid email address"));
		assertTrue(lf.logInButton.isEnabled());
	}

	@Test
	void aWrongPasswordIsToldApartFromAMissingConnectionAndLogged() throws Exception {
		LogInFrame lf = new LogInFrame(false);
		fill(lf, ADDRESS, "wrong");
		// doClick on the test thread returns before the dialog is answered, so the dialog is not
		// opened on this thread.
		lf.logInButton.doClick();
		assertEquals("Please Establish Internet Connection", answer(JOptionPane.OK_OPTION).getMessage());
		assertTrue(lf.logInButton.isEnabled());
		assertFalse(lf.pb.isVisible());
		// Once that port accepts connections, the same wrong password gives lf.errorMessage
		// instead; the socket closes when the block ends.
		try (ServerSocket reachable = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			lf.logInButton.doClick();
			assertEquals(lf.errorMessage, answer(JOptionPane.OK_OPTION).getMessage());
		}
		assertTrue(lf.logInButton.isEnabled());
		assertTrue(Files.readString(home.resolve("Documents/HotmailBackup.log")).contains("WARNING"));
	}

	@Test
	void showPasswordShowsItInClearThenHidesIt() {
		LogInFrame lf = new LogInFrame(false);
		JCheckBox show = all(lf, JCheckBox.class).stream().filter(c -> c.getText().equals("ShowPassword")).findFirst().get();
		JPasswordField password = all(lf, JPasswordField.class).get(0);
		show.doClick();
		// An echo character of 0 shows the password in clear text.
		assertEquals(0, password.getEchoChar());
		show.doClick();
		assertEquals('*', password.getEchoChar());
	}

	@Test
	void aboutShowsTheProductAndVersionInAModalDialog() throws Exception {
		LogInFrame lf = new LogInFrame(false);
		lf.setVisible(true);
		// The About button is found by its x position of 640, so moving it breaks this lookup.
		JButton about = all(lf, JButton.class).stream().filter(b -> b.getX() == 640).findFirst().get();
		SwingUtilities.invokeLater(() -> about.doClick());
		AboutDialog dialog = showing(AboutDialog.class);
		assertTrue(dialog.isModal());
		assertEquals(lf, dialog.getOwner());
		List<String> texts = all(dialog, JLabel.class).stream().map(JLabel::getText).toList();
		assertTrue(texts.containsAll(List.of("Acme Hotmail Backup Tool", "V20.0")));
		SwingUtilities.invokeAndWait(() -> all(dialog, JButton.class).get(0).doClick());
		assertFalse(dialog.isShowing());
	}

	@Test
	void closingAnsweredNoKeepsTheWindow() throws Exception {
		LogInFrame lf = new LogInFrame(false);
		lf.setVisible(true);
		SwingUtilities.invokeLater(() -> lf.dispatchEvent(new WindowEvent(lf, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Do you want to close the application?", answer(JOptionPane.NO_OPTION).getMessage());
		// An empty invokeAndWait lets every event already queued run first, so any close that was
		// scheduled has happened before the check.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(lf.isShowing());
	}
}
