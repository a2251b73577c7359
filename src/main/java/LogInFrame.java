/*
 * Shows a login window that takes a mail address and password, checks the address shape, and then
 * signs in to an IMAP mail store on a background thread. On success the Auth thread lists every
 * folder of the account into foldersName, opens MainFrame with this frame, can write the
 * credentials Base64-encoded to a per-user file, and disposes the login window. init reads that
 * same file at start-up to prefill the form, so the two must agree on its location and its
 * two-line layout. The fields user, pass, store and foldersName are written by that thread and
 * shared with the frame, and paid decides whether purchase links are shown.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class LogInFrame extends JFrame {

	private JPanel contentPane;
	private JTextField userName;
	JButton logInButton;
	JLabel pb;
	JCheckBox credentialsCB;
	JButton buy;
	/**
	 * Filled by Auth with the toString form of every folder under the default folder before
	 * MainFrame is created; each attempt starts with a fresh list.
	 */
	ArrayList<String> foldersName;
	/**
	 * Built during field initialisation, before the constructor body runs, so the log handler is
	 * attached before any listener can log. Each new frame adds another FileHandler to the same
	 * named logger.
	 */
	Logger logger = logFile();
	String dialogTitle = "Acme Hotmail Backup Tool";
	/**
	 * Copied from the form on the event thread when a login starts and read later by Auth; they
	 * keep their values after a failed attempt.
	 */
	String user, pass;
	/**
	 * Assigned by Auth before connecting, so after a failed login it refers to a store that never
	 * connected.
	 */
	Store store;
	LogIn logIn;
	Auth auth;
	/**
	 * When true, init hides the buy button and closing the window skips opening the product page.
	 */
	boolean paid;
	private JPasswordField password;
	/**
	 * Shown when sign-in fails but the network probe still reaches the outside host, so the
	 * message points at the credentials rather than the connection.
	 */
	String errorMessage = "Authentication Error" + System.lineSeparator()
			+ "Please enter valid email address and its password" + System.lineSeparator()
			+ "Make sure you turn off \"Two step Authentication\"";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be loaded, the default Swing look stays in use
			// without any message.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e1) {

		}
		// All UI work, including the trial notice and the frame, runs on the event dispatch
		// thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					// The notice is modal, so the login frame appears only after it is dismissed.
					JOptionPane.showMessageDialog(null, "Acme Hotmail Backup Tool will save only 50 mails in trial version"
							+ System.lineSeparator() + "Purchase licensed edition for saving all data. ",
							"Acme Hotmail Backup Tool", JOptionPane.INFORMATION_MESSAGE,
							new ImageIcon(MainFrame.class.getResource("/information.png")));
					// Started from here the tool always runs unpaid; other callers of the
					// constructor can pass true.
					LogInFrame frame = new LogInFrame(false);
					frame.setLocationRelativeTo(null);
					frame.setVisible(true);
				} catch (Exception e) {
					// Any exception while showing the notice or building the frame is logged to
					// the shared logger and shown in an error dialog.
					Logger.getLogger("MyLog").warning(e.toString());
					JOptionPane.showMessageDialog(null, e.toString(), "Acme Hotmail Backup Tool", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public LogInFrame( boolean isPaid) {
		this.paid = isPaid;
		// The close box is handled here because the default close operation is set to do nothing
		// below; answering No leaves the window open.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent arg0) {
				String warn = "Do you want to close the application?";
				int ans = JOptionPane.showConfirmDialog(LogInFrame.this, warn, dialogTitle, JOptionPane.YES_NO_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						new ImageIcon(MainFrame.class.getResource("/about-icon.png")));
				if (ans == JOptionPane.YES_OPTION) {

					// Unpaid runs open the product page in the browser before exiting; browser
					// errors are only logged, so the exit still happens.
					if( !paid)
					{try {
						Desktop.getDesktop().browse(new URI("https://www.acme-software.example/hotmail-backup/"));
					} catch (IOException ex) {
						logger.warning(ex.getMessage());
					} catch (URISyntaxException ex) {
						logger.warning(ex.getMessage());
					}}
					System.exit(0);
				}
			}
		});
		setResizable(false);
		setTitle("V20.0");
		setIconImage(Toolkit.getDefaultToolkit().getImage(ActivationFrame.class.getResource("/main.png")));
		// Without this the frame would close before the confirm dialog above could stop it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 682, 559);
		contentPane = new JPanel();
		contentPane.setBackground(Color.WHITE);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		setContentPane(contentPane);
		// With a null layout every component is placed by the absolute bounds set on it, matching
		// the fixed, non-resizable frame size.
		contentPane.setLayout(null);

		buy = new JButton("");
		buy.setContentAreaFilled(false);
		buy.setBorderPainted(false);
		buy.setFocusPainted(false);
		// Opens the purchase page in the default browser; failures are only logged.
		buy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				try {
					Desktop.getDesktop().browse(new URI("https://www.acme-software.example/hotmail-backup/purchase.php"));

				} catch (IOException ex) {
					logger.warning(ex.getMessage());
				} catch (URISyntaxException ex) {
					logger.warning(ex.getMessage());
				}

			}
		});
		buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-btn.png")));
		// Hovering swaps in the highlighted icon and leaving restores the plain one; help, about
		// and login follow the same pattern.
		buy.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-btn-hvr.png")));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				buy.setIcon(new ImageIcon(LogInFrame.class.getResource("/buy-btn.png")));
			}
		});
		buy.setBounds(560, 8, 30, 30);
		contentPane.add(buy);

		JButton help = new JButton("");
		help.setContentAreaFilled(false);
		help.setBorderPainted(false);
		help.setFocusPainted(false);
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				try {
					Desktop.getDesktop().browse(new URI("https://www.acme-software.example/hotmail-backup/user-guide.php"));

				} catch (IOException ex) {
					logger.warning(ex.getMessage());
				} catch (URISyntaxException ex) {
					logger.warning(ex.getMessage());
				}

			}
		});
		help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-btn.png")));
		help.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-btn-hvr.png")));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				help.setIcon(new ImageIcon(LogInFrame.class.getResource("/help-btn.png")));
			}
		});
		help.setBounds(600, 8, 30, 30);
		contentPane.add(help);
		JButton about = new JButton("");
		about.setContentAreaFilled(false);
		about.setBorderPainted(false);
		about.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal to this frame, so the login form is blocked while it is
				// open.
				AboutDialog ad = new AboutDialog(LogInFrame.this, true);
				ad.setLocationRelativeTo(LogInFrame.this);
				ad.setVisible(true);
			}
		});
		about.setFocusPainted(false);
		about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-btn.png")));
		about.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-btn-hvr.png")));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				about.setIcon(new ImageIcon(LogInFrame.class.getResource("/about-btn.png")));
			}
		});
		about.setBounds(640, 8, 30, 30);
		contentPane.add(about);

		JLabel side = new JLabel("");
		// Names without a leading slash resolve relative to this class's package; the class has no
		// package, so both forms reach the resource root.
		side.setIcon(new ImageIcon(LogInFrame.class.getResource("side-bar.png")));
		side.setBounds(354, 45, 322, 485);
		contentPane.add(side);

		JLabel top = new JLabel("");
		top.setIcon(new ImageIcon(LogInFrame.class.getResource("topbar.png")));
		top.setBounds(0, 0, 676, 45);
		contentPane.add(top);

		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setBackground(Color.WHITE);
		panel.setBounds(22, 142, 322, 271);
		contentPane.add(panel);
		panel.setLayout(null);

		JLabel lblEmailId = new JLabel("Email ID");
		lblEmailId.setBounds(130, 23, 56, 22);
		panel.add(lblEmailId);
		lblEmailId.setFont(new Font("Calibri", Font.BOLD, 16));

		userName = new JTextField();
		userName.setHorizontalAlignment(SwingConstants.CENTER);
		userName.setFont(new Font("Calibri", Font.PLAIN, 14));
		userName.setBounds(10, 53, 302, 32);
		panel.add(userName);
		userName.setColumns(10);

		JLabel lblPassword = new JLabel("Password");
		lblPassword.setBounds(127, 94, 67, 22);
		panel.add(lblPassword);
		lblPassword.setFont(new Font("Calibri", Font.BOLD, 16));

		credentialsCB = new JCheckBox("Remember Credentials");
		credentialsCB.setFocusPainted(false);
		credentialsCB.setFont(new Font("Calibri", Font.PLAIN, 15));
		credentialsCB.setBounds(90, 191, 168, 27);
		panel.add(credentialsCB);
		credentialsCB.setBackground(Color.WHITE);

		logInButton = new JButton("");
		logInButton.setBorderPainted(false);
		logInButton.setContentAreaFilled(false);
		logInButton.setFocusPainted(false);
		logInButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {

				// Both fields are read again on every press, so the latest edits are the ones
				// used.
				user = userName.getText();
				pass = password.getText();
				String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\."
						+ "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z"
						+ "A-Z]{2,7}$";
				Pattern pat = Pattern.compile(emailRegex);
				// Emptiness is checked first, so an empty form gets the fill-in message rather
				// than the address message.
				if (!user.equals("") && !pass.equals("")) {
					if (!pat.matcher(userName.getText()).matches()) {
						JOptionPane.showMessageDialog(LogInFrame.this, "Please enter a valid email address",
								dialogTitle, JOptionPane.INFORMATION_MESSAGE,
								new ImageIcon(MainFrame.class.getResource("/information.png")));
					} else {
						// New thread objects are made on each attempt because a Thread cannot be
						// started twice; LogIn shows the spinner while Auth does the network work.
						logIn = new LogIn();
						auth = new Auth();
						logIn.start();
						auth.start();
						// Stays disabled until Auth fails, which blocks a second concurrent login;
						// on success the frame is disposed instead.
						logInButton.setEnabled(false);
					}

				} else {
					JOptionPane.showMessageDialog(LogInFrame.this, "Please fill all the fields", dialogTitle,
							JOptionPane.INFORMATION_MESSAGE,
							new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
			}
		});
		logInButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent arg0) {
				logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-btn-hvr.png")));
			}

			@Override
			public void mouseExited(MouseEvent e) {
				logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-btn.png")));
			}
		});
		logInButton.setIcon(new ImageIcon(LogInFrame.class.getResource("login-btn.png")));
		logInButton.setBounds(90, 225, 130, 35);
		panel.add(logInButton);

		// Animated spinner, hidden by init and shown only while a login is running.
		pb = new JLabel("");
		pb.setIcon(new ImageIcon(LogInFrame.class.getResource("pb.gif")));
		pb.setBounds(51, 203, 30, 30);
		panel.add(pb);

		password = new JPasswordField();
		password.setHorizontalAlignment(SwingConstants.CENTER);
		// Pressing Enter in the password field repeats the login button's validation and thread
		// start, so a change to one path must be mirrored in the other.
		password.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent evt) {
				if (evt.getKeyCode() == KeyEvent.VK_ENTER) {

					user = userName.getText();
					pass = password.getText();
					String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\."
							+ "[a-zA-Z0-9_+&*-]+)*@" + "(?:[a-zA-Z0-9-]+\\.)+[a-z"
							+ "A-Z]{2,7}$";
					Pattern pat = Pattern.compile(emailRegex);
					if (!user.equals("") && !pass.equals("")) {
						if (!pat.matcher(userName.getText()).matches()) {
							JOptionPane.showMessageDialog(LogInFrame.this, "PLease enter a valid email address",
									dialogTitle, JOptionPane.INFORMATION_MESSAGE,
									new ImageIcon(MainFrame.class.getResource("/information.png")));
						} else {
							logIn = new LogIn();
							auth = new Auth();
							logIn.start();
							auth.start();
							logInButton.setEnabled(false);
						}

					} else {
						JOptionPane.showMessageDialog(LogInFrame.this, "PLease fill all fields", dialogTitle,
								JOptionPane.INFORMATION_MESSAGE,
								new ImageIcon(MainFrame.class.getResource("/information.png")));
					}

				}
			}
		});
		password.setFont(new Font("Calibri", Font.PLAIN, 14));
		password.setBounds(10, 125, 302, 32);
		panel.add(password);

		JCheckBox chckbxShowpassword = new JCheckBox("ShowPassword");
		chckbxShowpassword.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (chckbxShowpassword.isSelected()) {
					// An echo char of 0 makes the field show plain text; unticking restores
					// asterisks.
					password.setEchoChar((char) 0);
				} else {
					password.setEchoChar('*');
				}
			}
		});
		chckbxShowpassword.setBackground(Color.WHITE);
		chckbxShowpassword.setBounds(205, 164, 97, 23);
		panel.add(chckbxShowpassword);

		JLabel hotmail = new JLabel("");
		hotmail.setIcon(new ImageIcon(LogInFrame.class.getResource("hotmail.png")));
		hotmail.setBounds(89, 61, 200, 70);
		contentPane.add(hotmail);
		// Must run last, after buy, userName, password, credentialsCB and pb exist, because it
		// touches all of them.
		init();
	}

	/**
	 * Hides the buy button for paid runs and prefills the form from the saved file, whose first
	 * line is the Base64 user name and second the Base64 password; for example a line "YWI="
	 * decodes to "ab". Both lines are decoded before either field is set, so a missing file, a
	 * missing line (null from readLine makes decode throw) or bad Base64 leaves the form empty and
	 * the box unticked.
	 */
	public void init() {
		if (paid) {
			buy.setVisible(false);
		}
		try {

			FileReader fr;
			// Windows keeps the file under APPDATA, and every other system uses
			// Library/Application Support under the home directory; these are the same places Auth
			// writes to.
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				fr = new FileReader(
						System.getenv("APPDATA") + File.separator + dialogTitle + File.separator + "user.txt");
			} else {
				fr = new FileReader(new File(System.getProperty("user.home") + File.separator + "Library"
						+ File.separator + "Application Support" + File.separator + dialogTitle + File.separator
						+ "user.txt"));
			}
			try (BufferedReader reader = new BufferedReader(fr)) {
				String DecUser = new String(Base64.getDecoder().decode(reader.readLine()));
				String DecPass = new String(Base64.getDecoder().decode(reader.readLine()));
				userName.setText(DecUser);
				password.setText(DecPass);
				credentialsCB.setSelected(true);
			}

		} catch (FileNotFoundException e) {

		} catch (IOException | IllegalArgumentException | NullPointerException e) {

		}

		// Runs even when reading fails, so the spinner always starts hidden.
		pb.setVisible(false);
	}

	/**
	 * Only shows the spinner; it runs alongside Auth, does not wait for it and never hides the
	 * spinner itself.
	 */
	class LogIn extends Thread {

		public LogIn() {
		}

		public void run() {
			pb.setVisible(true);
		}

	}

	/**
	 * Performs the sign-in off the event thread so the window stays responsive during the network
	 * connect.
	 */
	class Auth extends Thread {

		public Auth() {
		}

		public void run() {
			foldersName = new ArrayList<>();
			// Sets the protocol on the JVM-wide system properties, so the change lasts for the
			// rest of the process.
			Properties props = System.getProperties();
			props.setProperty("mail.store.protocol", "imaps");
			try {
				Session session = Session.getInstance(props, null);
				store = session.getStore("imaps");
				// A rejected login or an unreachable server throws MessagingException, which lands
				// in the first catch below.
				store.connect("imap-mail.outlook.com", user, pass);
				
				System.out.println(store);

				// The "*" pattern lists folders at every depth, not only the top level.
				Folder[] fols = store.getDefaultFolder().list("*");
				for (int i = 0; i < fols.length; i++) {
					foldersName.add(fols[i].toString());
				}
				// Created before the credentials are saved, so the main window appears even if
				// saving fails.
				MainFrame mf = new MainFrame(LogInFrame.this);

				mf.setLocationRelativeTo(null);
				mf.setVisible(true);
				// Credentials are written only after a successful connect, so a rejected password
				// is never stored; an unticked box leaves any earlier file in place.
				if (credentialsCB.isSelected()) {
					try {
						File folder;
						if (System.getProperty("os.name").toLowerCase().contains("windows")) {
							folder = new File(System.getenv("APPDATA") + File.separator + dialogTitle);
							folder.mkdir();
						} else {
							folder = new File(System.getProperty("user.home") + File.separator + "Library"
									+ File.separator + "Application Support" + File.separator + dialogTitle);
							folder.mkdirs();
						}
						File saved = new File(folder.getAbsolutePath() + File.separator + "user.txt");
						saved.createNewFile();
						// Removes read access for everyone, then gives it back to the owner only,
						// where the file system supports this.
						saved.setReadable(false, false);
						saved.setReadable(true, true);
						// Opened without append, so each save replaces the old contents: user
						// line, line separator, then password with no trailing newline, the order
						// init reads.
						try (FileOutputStream fout = new FileOutputStream(saved)) {
							fout.write(Base64.getEncoder().encode(user.getBytes()));
							fout.write(System.lineSeparator().getBytes());
							fout.write(Base64.getEncoder().encode(pass.getBytes()));
						}
					} catch (FileNotFoundException ex) {
						logger.warning(ex.getMessage());
					} catch (IOException ex) {
						logger.warning(ex.getMessage());
					}
				}
				
				// Reached only on success; the frame has already been handed to MainFrame before
				// being disposed.
				LogInFrame.this.dispose();

			} catch (MessagingException ex) {
				logger.warning(ex.getMessage());
				// The form is re-enabled first so the user can retry whichever message follows.
				try (Socket sock = new Socket()) {

					logInButton.setEnabled(true);
					pb.setVisible(false);
					// Reachability check to tell a bad login apart from a missing connection
					InetSocketAddress add = new InetSocketAddress("www.google.com", 80);
					// A connect within 3000 ms to the public host on port 80 means the network
					// works, so the failure is blamed on the credentials; a timeout or any other
					// failure falls to the connection message.
					sock.connect(add, 3000);
					JOptionPane.showMessageDialog(null, errorMessage, dialogTitle,
							JOptionPane.INFORMATION_MESSAGE, new ImageIcon(MainFrame.class.getResource("/information.png")));
				} catch (Exception e) {
					logger.warning(e.getMessage());
					JOptionPane.showMessageDialog(null, "Please Establish Internet Connection", dialogTitle,
							JOptionPane.INFORMATION_MESSAGE, new ImageIcon(MainFrame.class.getResource("/information.png")));
				}
			} catch (Exception ex) {
				// Any other failure, such as an exception while building MainFrame, restores the
				// form and shows the login error.
				logInButton.setEnabled(true);
				pb.setVisible(false);
				
				JOptionPane.showMessageDialog(null, errorMessage, dialogTitle,
						JOptionPane.INFORMATION_MESSAGE,new ImageIcon(MainFrame.class.getResource("/information.png")));
				logger.warning(ex.getMessage());
			}

		}

	}

	/**
	 * Sends the shared logger's output to HotmailBackup.log in the Documents folder under the home
	 * directory, creating that folder first. If the handler cannot be created the error is printed
	 * and the logger is returned without the file handler.
	 */
	public Logger logFile() {
		Logger logger = Logger.getLogger("MyLog");
		FileHandler fh;

		try {

			// This block configure the logger with handler and formatter
			new File(System.getProperty("user.home") + File.separator + "Documents").mkdirs();
			fh = new FileHandler(System.getProperty("user.home") + File.separator + "Documents" + File.separator
					+ "HotmailBackup.log");
			logger.addHandler(fh);
			SimpleFormatter formatter = new SimpleFormatter();
			fh.setFormatter(formatter);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return logger;
	}
}
