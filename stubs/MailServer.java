// Stand-in for the web-mail IMAP server (imap-mail.outlook.com), which can't be reached here.
// Starts GreenMail with IMAPS (port 3993) and SMTP (port 3025) on 127.0.0.1 and one account,
// and accepts TCP connections on 127.0.0.1:80 as the stand-in for the program's reachability
// check (www.google.com:80; port 80 needs root). Runs until it is stopped.
// Usage (see README.md): java -cp CLASSPATH stubs/MailServer.java ADDRESS PASSWORD
import java.net.InetAddress;
import java.net.ServerSocket;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class MailServer {

	public static void main(String[] args) throws Exception {
		GreenMail greenMail = new GreenMail(new ServerSetup[] {
				new ServerSetup(3993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
				new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP) });
		greenMail.setUser(args[0], args[1]);
		greenMail.start();
		System.out.println("IMAPS on 127.0.0.1:3993, SMTP on 127.0.0.1:3025, account " + args[0]);
		try (ServerSocket reachability = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			while (true) {
				// Each connection is closed at once with nothing read or written, unlike a web
				// server on port 80.
				reachability.accept().close();
			}
		}
	}
}
