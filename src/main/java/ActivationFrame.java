import javax.swing.JFrame;

/**
 * The activation window of the licensed edition. The program uses only its
 * class, to find its window icon; nothing opens it.
 */
public class ActivationFrame extends JFrame {
}
