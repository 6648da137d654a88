package fr.lorlero.ibmc.paradise.services;

import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;

import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.wrapper.ContainerController;
import jade.wrapper.ControllerException;

import java.io.File;

/**
 * The paradise platform run on this machine: a JADE main container (with its AMS and DF) on
 * 127.0.0.1, at the port of {@link ParadiseWorkingSession#PLATFORM_PORT_PROPERTY}.
 */
public class ParadisePlatform {

	/**
	 * Starts the main container; service agents are put on the container returned.
	 */
	public static ContainerController launchParadisePlatform() throws ControllerException {
		int port = ParadiseWorkingSession.getPlatformPort();
		// The last argument, true, makes this a main container, the one that hosts the AMS and the
		// DF.
		Profile profile = new ProfileImpl("127.0.0.1", port, null, true);
		profile.setParameter(Profile.LOCAL_HOST, "127.0.0.1");
		profile.setParameter(Profile.LOCAL_PORT, "" + port);
		profile.setParameter("jade_imtp_leap_JICP_JICPServer_acceptlocalhostonly", "true");
		// No MTP is started, so the platform talks only through its containers' own transport.
		profile.setParameter(Profile.NO_MTP, "true");
		// The platform description file goes to the temporary folder, not the working folder.
		profile.setParameter(Profile.FILE_DIR, System.getProperty("java.io.tmpdir") + File.separator);
		ContainerController container = Runtime.instance().createMainContainer(profile);
		// A failed start is reported as null rather than thrown, so it is turned into an exception
		// here.
		if (container == null)
			throw new ControllerException("The platform could not start on 127.0.0.1:" + port);
		return container;
	}
}
