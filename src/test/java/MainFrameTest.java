/*
 * Backs up folders from the local server into a temporary destination, then checks the files
 * written, the trial limit of 50 mails and the two refusals.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.mail.internet.MimeMessage;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainFrameTest extends SignedInTestBase {

	@TempDir
	Path destination;

	String backUp(MainFrame mf, String... folders) throws Exception {
		// Folders are selected by their index in lf.foldersName; with no names, the selection is
		// cleared.
		mf.folderList.setSelectedIndices(Stream.of(folders).mapToInt(mf.lf.foldersName::indexOf).toArray());
		SwingUtilities.invokeLater(() -> mf.backupButton.doClick());
		// Returns the text of the first dialog the click leads to, after answering it.
		return answer(JOptionPane.OK_OPTION).getMessage().toString();
	}

	@Test
	void backupSavesEachMailOfTheChosenFoldersAsEml() throws Exception {
		folder("INBOX", 1);
		folder("Sent", 1);
		folder("Drafts", 1);
		MainFrame mf = signIn();
		mf.destination.setText(destination.toString());
		// Drafts also holds a mail but is not selected, so only two mails and two subdirectories
		// result.
		assertEquals("2 mails saved to " + destination, backUp(mf, "INBOX", "Sent"));
		for (String name : new String[] { "INBOX", "Sent" }) {
			File[] saved = destination.resolve(name).toFile().listFiles();
			assertEquals(1, saved.length);
			assertEquals(name + " 1", new MimeMessage(null, new FileInputStream(saved[0])).getSubject());
		}
		assertEquals(2, destination.toFile().list().length);
		// The button is enabled again only when run ends, after the last dialog is answered.
		waitFor(mf.backupButton::isEnabled);
	}

	@Test
	void theTrialSavesFiftyMailsAndSaysSo() throws Exception {
		folder("INBOX", 40);
		folder("Sent", 20);
		MainFrame mf = signIn();
		mf.destination.setText(destination.toString());
		assertTrue(backUp(mf, "INBOX", "Sent").contains("saves only 50 mails in trial version"));
		// The count dialog appears only after the trial notice is answered; the 40 mails from
		// INBOX plus the first 10 of Sent make the 50.
		assertEquals("50 mails saved to " + destination, answer(JOptionPane.OK_OPTION).getMessage());
		assertEquals(40, destination.resolve("INBOX").toFile().list().length);
		assertEquals(10, destination.resolve("Sent").toFile().list().length);
	}

	@Test
	void noFolderOrNoDestinationSavesNothing() throws Exception {
		folder("INBOX", 1);
		MainFrame mf = signIn();
		mf.destination.setText(destination.toString());
		assertEquals("Please select the folders to back up", backUp(mf));
		mf.destination.setText(" ");
		assertEquals("Please select a destination folder", backUp(mf, "INBOX"));
		assertEquals(0, destination.toFile().list().length);
	}
}
