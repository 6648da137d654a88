package fr.lorlero.ibmc.paradise.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.analysis.Parameters;
import fr.lorlero.ibmc.paradise.services.ParadisePlatform;
import fr.lorlero.ibmc.paradise.tools.component.ProgressMonitor;

import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.gui.GuiEvent;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.wrapper.ContainerController;
import jade.wrapper.StaleProxyException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A tool agent on a session joined to a launched platform asks the DF's service agents. */
public class ParadiseToolsTest {

	static ContainerController platform;
	static ParadiseWorkingSession session;
	static ParadiseTool tool;
	static RequestingAgent agent;
	static CountDownLatch serviceRegistered = new CountDownLatch(1);

	static class RecordingMonitor extends ProgressMonitor {
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();
		public void printMessage(String message) { messages.add(message); }
		public void printException(Throwable e) { messages.add(e.toString()); }
		String next() throws InterruptedException { return messages.poll(20, TimeUnit.SECONDS); }
	}

	/** Parameters of an event: answer behaviour, service type, monitor, targeted agent name or none. */
	static class RequestingAgent extends AbstractParadiseToolAgent {
		RequestingAgent(ParadiseTool tool) throws StaleProxyException { super(tool); }
		protected void onGuiEvent(GuiEvent e) {
			addBehaviour(new ListAgentsBehaviour(this, (String) e.getParameter(3), (String) e.getParameter(1),
					(AnswerBehaviour) e.getParameter(0), (ProgressMonitor) e.getParameter(2)));
		}
	}

	/** Prints the INFORMs of its conversation, ends on another answer. */
	static class PrintingAnswer extends AnswerBehaviour {
		PrintingAnswer(ArrayList<Molecule> molecules) { super(molecules, new Parameters()); }
		public void action() {
			ACLMessage m = myAgent.receive(MessageTemplate.MatchConversationId("" + conversationId));
			if (m == null) block();
			else if (m.getPerformative() == ACLMessage.INFORM) monitor.printMessage(m.getContent());
			else done = true;
		}
	}

	/** Offers "echo": tells what the request carried, then PROPOSEs. */
	public static class EchoService extends Agent {
		protected void setup() {
			DFAgentDescription description = new DFAgentDescription();
			ServiceDescription service = new ServiceDescription();
			service.setType("echo");
			service.setName("echo");
			description.addServices(service);
			try {
				DFService.register(this, description);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			addBehaviour(new CyclicBehaviour(this) {
				public void action() {
					ACLMessage request = receive();
					if (request == null) { block(); return; }
					ACLMessage reply = request.createReply();
					reply.setPerformative(ACLMessage.INFORM);
					try {
						Object[] content = (Object[]) request.getContentObject();
						reply.setContent(request.getOntology() + " " + content[0] + " "
								+ content[1].getClass().getSimpleName() + " " + content[2].equals(request.getConversationId()));
					} catch (Exception e) {
						reply.setContent(e.toString());
					}
					send(reply);
					reply.setPerformative(ACLMessage.PROPOSE);
					send(reply);
				}
			});
			serviceRegistered.countDown();
		}
	}

	@BeforeClass
	public static void launchAndJoin() throws Exception {
		System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + freePort());
		platform = ParadisePlatform.launchParadisePlatform();
		platform.createNewAgent("echo-service", EchoService.class.getName(), null).start();
		session = new ParadiseWorkingSession("127.0.0.1");
		tool = new ParadiseTool(session, "test tool") {};
		agent = new RequestingAgent(tool);
		assertTrue(serviceRegistered.await(20, TimeUnit.SECONDS));
	}

	@AfterClass
	public static void leave() throws Exception {
		tool.dispose();
		session.getContainer().kill();
		platform.kill();
	}

	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void toolAgentJoinsThePlatformAndShowsTheTool() throws Exception {
		assertEquals(platform.getPlatformName(), session.getContainer().getPlatformName());
		assertSame(agent, tool.getAgent());
		for (int i = 0; i < 100 && !tool.isVisible(); i++)
			Thread.sleep(100);
		assertTrue(tool.isVisible());
	}

	@Test
	public void addressWithoutPlatformOrWithAnotherServiceIsRefused() throws Exception {
		String port = System.getProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY);
		ServerSocket other = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + freePort());
			assertRefused(ConnectionException.class);
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, "" + other.getLocalPort());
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

	static void assertRefused(Class<? extends Exception> expected) throws Exception {
		try {
			new ParadiseWorkingSession("127.0.0.1");
		} catch (Exception e) {
			assertSame(expected, e.getClass());
			return;
		}
		throw new AssertionError(expected.getSimpleName() + " expected");
	}

	@Test
	public void requestCarriesMoleculesParametersAndConversationToTheServiceAgent() throws Exception {
		RecordingMonitor monitor = new RecordingMonitor();
		PrintingAnswer answer = new PrintingAnswer(new ArrayList<Molecule>(Arrays.asList(
				new RNA("first", "GGGAAACCC"), new RNA("second", "ACGU"))));
		post(answer, "echo", monitor, null);
		assertEquals("Request sent for the service \"echo\"", monitor.next());
		assertEquals("echo [first, second] Parameters true", monitor.next());
		for (int i = 0; i < 100 && !answer.done(); i++)
			Thread.sleep(100);
		assertTrue(answer.done());
	}

	@Test
	public void serviceNoAgentOffersIsReported() throws Exception {
		RecordingMonitor monitor = new RecordingMonitor();
		PrintingAnswer answer = new PrintingAnswer(new ArrayList<Molecule>());
		post(answer, "2D prediction", monitor, null);
		assertEquals("No agent offers the service \"2D prediction\"", monitor.next());
		post(answer, "echo", monitor, "another-agent");
		assertEquals("No agent offers the service \"echo\" under the name another-agent", monitor.next());
		assertNull(answer.conversationId);
	}

	static void post(AnswerBehaviour answer, String service, ProgressMonitor monitor, String target) {
		GuiEvent event = new GuiEvent(null, 0);
		event.addParameter(answer);
		event.addParameter(service);
		event.addParameter(monitor);
		event.addParameter(target);
		agent.postGuiEvent(event);
	}
}
