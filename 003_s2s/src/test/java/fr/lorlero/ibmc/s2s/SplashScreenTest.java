/*
 * Tests the splash screen against settings kept under a temporary home directory. Each test points
 * user.home at a fresh temporary directory first and restores it afterwards, so S2SConfig reads
 * and writes its properties there and each test starts from the default address list. One test
 * checks that a registered address is saved once and offered in the address box, ahead of the
 * register entry. The other test connects to a local port with nothing listening and waits for the
 * error dialog, then checks that the controls are enabled again. find walks a Swing container tree
 * depth first to reach the components.
 */
package fr.lorlero.ibmc.s2s;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The splash screen with its settings kept in a temporary home.
 */
public class SplashScreenTest {

	private String home;
	private SplashScreen splash;

	@Before
	public void setUp() throws Exception {
		// Keeps the real home so tearDown can put it back; without that, later tests in the same
		// JVM would keep using the temporary directory.
		home = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("s2s-home").toString());
	}

	@After
	public void tearDown() throws Exception {
		System.setProperty("user.home", home);
		// splash is set only by the tests that build one, and it is disposed on the event thread
		// because it is a Swing window.
		if (splash != null)
			SwingUtilities.invokeAndWait(() -> splash.dispose());
	}

	@Test
	public void registeredAddressPersistsAndIsOffered() throws Exception {
		// With an empty home the list holds only the default entry.
		assertArrayEquals(new String[] { "localhost" }, S2SConfig.getPlatformAddresses());
		S2SConfig.addPlatformAddress("10.1.2.3");
		S2SConfig.addPlatformAddress("10.1.2.3");
		assertTrue(new File(System.getProperty("user.home"), ".s2s/s2s.properties").isFile());
		// Swing components are built on the event thread, and invokeAndWait makes splash set
		// before the next line reads it.
		SwingUtilities.invokeAndWait(() -> splash = new SplashScreen());
		JComboBox<?> addresses = find(splash, JComboBox.class).get(0);
		assertEquals(3, addresses.getItemCount());
		assertEquals("10.1.2.3", addresses.getItemAt(1));
		assertEquals("Register new address...", addresses.getItemAt(2));
	}

	@Test(timeout = 60000)
	public void connectWithNoPlatformShowsErrorAndReenablesControls() throws Exception {
		int port;
		// Port 0 asks the system for a free port, and closing the socket at once leaves that port
		// with nothing listening, so the connect attempt below is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, Integer.toString(port));
		S2SConfig.addPlatformAddress("127.0.0.1");
		SwingUtilities.invokeAndWait(() -> splash = new SplashScreen());
		JComboBox<?> addresses = find(splash, JComboBox.class).get(0);
		JButton connect = null;
		for (JButton b : find(splash, JButton.class))
			if ("Connect".equals(b.getText()))
				connect = b;
		final JButton button = connect;
		// Selecting the address and clicking happen on the event thread, as a user's click would.
		SwingUtilities.invokeAndWait(() -> {
			addresses.setSelectedItem("127.0.0.1");
			button.doClick();
		});
		JDialog dialog = null;
		// The error dialog shows up some time after the click, so this loop polls every 100 ms for
		// any showing JDialog; the 60000 ms test timeout bounds the wait.
		while (dialog == null) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		assertEquals("Problem to connect to 127.0.0.1", pane.getMessage());
		// Checked only once the dialog is showing, so the failed attempt has already handed the
		// controls back.
		assertTrue(connect.isEnabled() && addresses.isEnabled());
		dialog.dispose();
	}

	@SuppressWarnings("unchecked")
	static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}
}
