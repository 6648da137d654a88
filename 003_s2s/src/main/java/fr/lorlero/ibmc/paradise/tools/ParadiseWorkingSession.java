package fr.lorlero.ibmc.paradise.tools;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.MoleculeFactory;

import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.imtp.leap.JICP.JICPPacket;
import jade.imtp.leap.JICP.JICPProtocol;
import jade.wrapper.ContainerController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The molecules a user works on, and the agent container that links the tools to the paradise
 * platform.
 */
public class ParadiseWorkingSession implements MoleculeFactory {

	/**
	 * System property giving the platform port. JADE's port 1099 is used when it is not set.
	 */
	public static final String PLATFORM_PORT_PROPERTY = "paradise.platform.port";

	private List<Molecule> molecules;
	private ContainerController container;

	/**
	 * Joins an agent container to the platform whose main container runs at platformAddress, on
	 * the port given by {@link #PLATFORM_PORT_PROPERTY}.
	 */
	public ParadiseWorkingSession(String platformAddress) throws UnknownHostException,
			ConnectionException, IncompatibilityException {
		this.molecules = new ArrayList<Molecule>();
		int port = getPlatformPort();
		InetAddress mainHost = InetAddress.getByName(platformAddress);
		// The last argument, false, joins the existing main container instead of starting one; the
		// host is passed as a numeric address.
		Profile profile = new ProfileImpl(mainHost.getHostAddress(), port, null, false);
		// Asked before the container is created, so a missing or foreign service ends in
		// ConnectionException or IncompatibilityException instead of a null container.
		profile.setParameter(Profile.LOCAL_HOST, askLocalAddress(mainHost, port));
		// Port 0 lets the system pick a free local port for this container.
		profile.setParameter(Profile.LOCAL_PORT, "0");
		profile.setParameter("jade_imtp_leap_JICP_JICPServer_acceptlocalhostonly", "true");
		this.container = Runtime.instance().createAgentContainer(profile);
		if (this.container == null)
			throw new IncompatibilityException("The platform at " + platformAddress + ":" + port
					+ " refused this tool's container");
	}

	/**
	 * Asks the platform's main container, with the JADE address request, which address of this
	 * machine it sees; the container to join is put on that address.
	 */
	private static String askLocalAddress(InetAddress mainHost, int port)
			throws ConnectionException, IncompatibilityException {
		Socket socket = new Socket();
		try {
			try {
				// 5 s to connect, then 5 s for the reply through setSoTimeout, so a silent host
				// fails quickly.
				socket.connect(new InetSocketAddress(mainHost, port), 5000);
			} catch (IOException e) {
				throw new ConnectionException("No platform at " + mainHost.getHostAddress() + ":"
						+ port, e);
			}
			socket.setSoTimeout(5000);
			new JICPPacket(JICPProtocol.GET_ADDRESS_TYPE, JICPProtocol.DEFAULT_INFO, null)
					.writeTo(socket.getOutputStream());
			if (JICPPacket.readFrom(socket.getInputStream()).getType() == JICPProtocol.RESPONSE_TYPE)
				return socket.getLocalAddress().getHostAddress();
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		// Reached on an IO error after the connect, or when the reply is not a RESPONSE packet.
		throw new IncompatibilityException("The service at " + mainHost.getHostAddress() + ":"
				+ port + " is not a JADE platform");
	}

	/**
	 * The platform port: the {@link #PLATFORM_PORT_PROPERTY} setting, else JADE's 1099.
	 */
	public static int getPlatformPort() {
		// A property that is not a number throws NumberFormatException.
		return Integer.parseInt(System.getProperty(PLATFORM_PORT_PROPERTY, "1099"));
	}

	/**
	 * Adds molecules to the session, after those already there.
	 */
	public void addAllMolecules(Collection<Molecule> molecules) {
		// Duplicates are kept; the list keeps the order of addition.
		this.molecules.addAll(molecules);
	}

	public List<Molecule> getMolecules() {
		return molecules;
	}

	/**
	 * The agent container joined to the platform; tool agents live on it.
	 */
	public ContainerController getContainer() {
		return container;
	}
}
