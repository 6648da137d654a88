/*
 * Launches a platform on a free port once for the class and joins a working session to it on the
 * loopback address. A tool agent is then attached to a tool. The tests check the join and check
 * that a session is refused where no platform, or a service of another kind, listens. The port
 * travels through a system property, which the refusal test changes and then restores.
 */
package fr.lorlero.ibmc.paradise.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.services.ParadisePlatform;

import jade.gui.GuiEvent;
import jade.wrapper.ContainerController;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A tool agent on a session joined to a launched platform; addresses where no platform answers. */
public class ParadiseToolsTest {

	/**
	 * Shared by both tests and released in leave: the tool first, then the session's container,
	 * then the platform.
	 */
	static ContainerController platform;
	static ParadiseWorkingSession session;
	static ParadiseTool tool;
	static AbstractParadiseToolAgent agent;

	@BeforeClass
	public static void launchAndJoin() throws Exception {
		System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + freePort());
		platform = ParadisePlatform.launchParadisePlatform();
		session = new ParadiseWorkingSession("127.0.0.1");
		tool = new ParadiseTool(session, "test tool") {};
		agent = new AbstractParadiseToolAgent(tool) {
			// The agent ignores GUI events; the tests only need it to attach to the tool.
			protected void onGuiEvent(GuiEvent e) {
			}
		};
	}

	@AfterClass
	public static void leave() throws Exception {
		tool.dispose();
		session.getContainer().kill();
		platform.kill();
	}

	/**
	 * Binding port 0 lets the system pick an unused port. The socket is closed so that the
	 * platform, or a refusal check, can use that port.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void toolAgentJoinsThePlatformAndShowsTheTool() throws Exception {
		assertEquals(platform.getPlatformName(), session.getContainer().getPlatformName());
		assertSame(agent, tool.getAgent());
		// The tool may become visible only later, so the test polls up to 100 times at 100 ms.
		for (int i = 0; i < 100 && !tool.isVisible(); i++)
			Thread.sleep(100);
		assertTrue(tool.isVisible());
	}

	@Test
	public void addressWithoutPlatformOrWithAnotherServiceIsRefused() throws Exception {
		String port = System.getProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY);
		ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			// A fresh free port has no listener, so the connection itself fails.
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + freePort());
			assertRefused(ConnectionException.class);
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + other.getLocalPort());
			// This thread accepts one connection and closes it, so the session reaches a listener
			// that is not a platform and must report an incompatibility.
			new Thread() {
				public void run() {
					try { other.accept().close(); } catch (Exception e) { }
				}
			}.start();
			assertRefused(IncompatibilityException.class);
		} finally {
			other.close();
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, port);
		}
	}

	/**
	 * Compares exact classes, so a subclass of the expected exception fails too, and so does a
	 * session created without any exception.
	 */
	static void assertRefused(Class<? extends Exception> expected) throws Exception {
		try {
			new ParadiseWorkingSession("127.0.0.1");
		} catch (Exception e) {
			assertSame(expected, e.getClass());
			return;
		}
		throw new AssertionError(expected.getSimpleName() + " expected");
	}
}
