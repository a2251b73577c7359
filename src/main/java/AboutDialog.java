/*
 * Shows a fixed-size About box over the given frame: the product name, a second line copied from
 * the owner's title, and an OK button that disposes the dialog.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {

	/**
	 * Create the dialog: the product name and its version.
	 */
	public AboutDialog(JFrame owner, boolean modal) {
		super(owner, "About", modal);
		setResizable(false);
		setBounds(100, 100, 320, 190);
		getContentPane().setBackground(Color.WHITE);
		// With no layout manager, each component's setBounds call fixes where it sits.
		getContentPane().setLayout(null);

		JLabel name = new JLabel("Acme Hotmail Backup Tool");
		name.setHorizontalAlignment(SwingConstants.CENTER);
		name.setFont(new Font("Calibri", Font.BOLD, 18));
		name.setBounds(10, 20, 294, 30);
		getContentPane().add(name);

		// The owner must not be null because its title is read here; the tests expect that title
		// to be the version, for example V20.0.
		JLabel version = new JLabel(owner.getTitle());
		version.setHorizontalAlignment(SwingConstants.CENTER);
		version.setFont(new Font("Calibri", Font.PLAIN, 15));
		version.setBounds(10, 55, 294, 25);
		getContentPane().add(version);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		ok.setBounds(115, 100, 80, 30);
		getContentPane().add(ok);
	}
}
