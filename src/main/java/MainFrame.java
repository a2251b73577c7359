/*
 * Lists the signed-in account's folders, takes a destination directory and, on Backup, writes each
 * mail of the chosen folders to a .eml file there. It reads everything it needs from the
 * LogInFrame passed in: title, user, folder names, open store, trial flag, dialog title and
 * logger, so that frame must have filled them first. The copying runs on a Backup thread, with the
 * button disabled until the thread ends, and reports through message.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class MainFrame extends JFrame {

	private JPanel contentPane;
	LogInFrame lf;
	JList<String> folderList;
	JTextField destination;
	JButton backupButton;

	/**
	 * Create the frame: the signed-in account's folders, a destination and the
	 * Backup button.
	 */
	public MainFrame(LogInFrame lf) {
		this.lf = lf;
		setResizable(false);
		setTitle(lf.getTitle());
		setIconImage(Toolkit.getDefaultToolkit().getImage(MainFrame.class.getResource("/main.png")));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 500, 440);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);

		JLabel account = new JLabel("Signed in as " + lf.user);
		account.setFont(new Font("Calibri", Font.BOLD, 16));
		account.setBounds(20, 15, 460, 22);
		contentPane.add(account);

		JLabel lblFolders = new JLabel("Select the folders to back up");
		lblFolders.setFont(new Font("Calibri", Font.PLAIN, 15));
		lblFolders.setBounds(20, 45, 460, 22);
		contentPane.add(lblFolders);

		// The names are copied into an array once, so the list shows the folders as they stood
		// when the frame was built; each entry is later passed as is to lf.store.getFolder.
		folderList = new JList<>(lf.foldersName.toArray(new String[0]));
		JScrollPane scrollPane = new JScrollPane(folderList);
		scrollPane.setBounds(20, 70, 460, 210);
		contentPane.add(scrollPane);

		JLabel lblDestination = new JLabel("Destination folder");
		lblDestination.setFont(new Font("Calibri", Font.PLAIN, 15));
		lblDestination.setBounds(20, 290, 460, 22);
		contentPane.add(lblDestination);

		destination = new JTextField();
		destination.setBounds(20, 315, 350, 30);
		contentPane.add(destination);

		JButton browse = new JButton("Browse");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(MainFrame.this) == JFileChooser.APPROVE_OPTION) {
					destination.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		browse.setBounds(380, 315, 100, 30);
		contentPane.add(browse);

		backupButton = new JButton("Backup");
		backupButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (folderList.isSelectionEmpty()) {
					message("Please select the folders to back up");
				} else if (destination.getText().trim().equals("")) {
					message("Please select a destination folder");
				} else {
					// Disabled before the thread starts so a second click cannot start a parallel
					// backup; run enables it again at its end.
					backupButton.setEnabled(false);
					new Backup().start();
				}
			}
		});
		backupButton.setBounds(190, 360, 120, 35);
		contentPane.add(backupButton);
	}

	void message(String text) {
		// showMessageDialog is modal and blocks its caller until answered, so Backup waits at each
		// notice.
		JOptionPane.showMessageDialog(MainFrame.this, text, lf.dialogTitle, JOptionPane.INFORMATION_MESSAGE,
				new ImageIcon(MainFrame.class.getResource("/information.png")));
	}

	class Backup extends Thread {

		public void run() {
			String target = destination.getText().trim();
			int saved = 0;
			boolean limited = false;
			try {
				for (String name : folderList.getSelectedValuesList()) {
					Folder folder = lf.store.getFolder(name);
					// Skipped without being opened: every folder after the trial limit is hit,
					// folders that cannot hold messages, and empty ones.
					if (limited || (folder.getType() & Folder.HOLDS_MESSAGES) == 0 || folder.getMessageCount() == 0) {
						continue;
					}
					// Each folder gets a subdirectory named after it, created only just before a
					// mail is written, so a folder that saves nothing leaves no directory.
					File dir = new File(target, name);
					// Opened read-only and closed with false, so the mailbox on the server is
					// neither changed nor expunged.
					folder.open(Folder.READ_ONLY);
					Message[] messages = folder.getMessages();
					for (int i = 0; i < messages.length; i++) {
						// Unless lf.paid is true, the count runs across folders: with 40 mails in
						// INBOX and 20 in Sent, INBOX saves 40, and at Sent's eleventh mail saved
						// is 50, so the rest are skipped.
						if (!lf.paid && saved == 50) {
							limited = true;
							break;
						}
						dir.mkdirs();
						// Files are named by the mail's 1-based position, as in 1.eml and 2.eml,
						// and an existing file of that name is overwritten.
						try (FileOutputStream fout = new FileOutputStream(new File(dir, (i + 1) + ".eml"))) {
							messages[i].writeTo(fout);
						}
						saved++;
					}
					folder.close(false);
				}
				// The trial notice comes first and blocks until answered; only then is the count
				// shown.
				if (limited) {
					message(lf.dialogTitle + " saves only 50 mails in trial version" + System.lineSeparator()
							+ "Purchase licensed edition for saving all data.");
				}
				message(saved + " mails saved to " + target);
			} catch (MessagingException | IOException ex) {
				lf.logger.warning(ex.getMessage());
				message("Backup failed" + System.lineSeparator() + ex.getMessage());
			}
			backupButton.setEnabled(true);
		}

	}
}
