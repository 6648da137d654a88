/*
 * Stand-in for the agent platform's service agents that S2S asks (separate programs that can't be
 * had here): a JADE main container on 127.0.0.1 with four agents registered in its DF for the
 * services "2D prediction", "2D drawing", "structural alignment" and "non-coding RNAs candidates
 * searching". Each answers a REQUEST made as S2S makes it (content Object[] { ArrayList<Molecule>
 * molecules, Parameters parameters, String conversationId }) with INFORM progress lines, then a
 * PROPOSE carrying an ArrayList<Molecule>, or a FAILURE carrying the Exception.
 *
 * Start: java -cp <classpath> stubs.platform.StandInPlatform [port]   (default: the
 * paradise.platform.port property, else 1099)
 */
package stubs.platform;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.BaseBaseInteraction;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructure;
import fr.lorlero.ibmc.paradise.core.features.SecondaryStructureDisplay;
import fr.lorlero.ibmc.paradise.core.features.StructuralAlignment;
import fr.lorlero.ibmc.paradise.services.ParadisePlatform;
import fr.lorlero.ibmc.paradise.tools.ParadiseWorkingSession;

import jade.core.Agent;
import jade.core.behaviours.CyclicBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAException;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.wrapper.ContainerController;
import jade.wrapper.ControllerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the platform and its four service agents.
 */
public class StandInPlatform {

	/** Name of the "structural alignment" agent, as a GuiEvent may target it. */
	public static final String ALIGNER = "structural-aligner";

	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty(ParadiseWorkingSession.PLATFORM_PORT_PROPERTY, args[0]);
		launch();
		System.out.println("Service agents ready on 127.0.0.1:" + ParadiseWorkingSession.getPlatformPort());
	}

	/**
	 * Starts the main container on 127.0.0.1 (port from ParadiseWorkingSession's setting) and
	 * returns once the four agents are registered in the DF.
	 */
	public static ContainerController launch() throws ControllerException, InterruptedException {
		ContainerController container = ParadisePlatform.launchParadisePlatform();
		ServiceAgent[] agents = { new PredictionAgent(), new DrawingAgent(), new AlignmentAgent(),
				new SearchAgent() };
		String[] names = { "2D-predictor", "2D-drawer", ALIGNER, "ncRNA-searcher" };
		CountDownLatch registered = new CountDownLatch(agents.length);
		for (int i = 0; i < agents.length; i++) {
			agents[i].registered = registered;
			container.acceptNewAgent(names[i], agents[i]).start();
		}
		if (!registered.await(30, TimeUnit.SECONDS))
			throw new ControllerException("The service agents did not register with the DF");
		return container;
	}

	/**
	 * An agent offering one service: registered in the DF under its type, it answers each REQUEST
	 * in turn.
	 */
	abstract static class ServiceAgent extends Agent {

		private final String serviceType;
		private CountDownLatch registered;

		ServiceAgent(String serviceType) {
			this.serviceType = serviceType;
		}

		@Override
		protected void setup() {
			DFAgentDescription description = new DFAgentDescription();
			description.setName(getAID());
			ServiceDescription service = new ServiceDescription();
			service.setType(serviceType);
			service.setName(getLocalName());
			description.addServices(service);
			try {
				DFService.register(this, description);
			} catch (FIPAException e) {
				e.printStackTrace();
				doDelete();
				return;
			}
			registered.countDown();
			addBehaviour(new CyclicBehaviour(this) {
				@Override
				public void action() {
					ACLMessage request = myAgent.receive(MessageTemplate
							.MatchPerformative(ACLMessage.REQUEST));
					if (request == null)
						block();
					else
						answer(request);
				}
			});
		}

		@SuppressWarnings("unchecked")
		private void answer(ACLMessage request) {
			ACLMessage reply = request.createReply();
			try {
				ArrayList<Molecule> molecules = (ArrayList<Molecule>) ((Object[]) request.getContentObject())[0];
				for (Molecule m : molecules)
					if (m.getLength() == 0)
						throw new IllegalArgumentException("The sequence of " + m.getName() + " is empty");
				ArrayList<Molecule> result = compute(molecules, request);
				reply.setPerformative(ACLMessage.PROPOSE);
				reply.setContentObject(result);
			} catch (Exception e) {
				reply = request.createReply();
				reply.setPerformative(ACLMessage.FAILURE);
				try {
					reply.setContentObject(e);
				} catch (IOException notSerializable) {
					reply.setContent(e.toString());
				}
			}
			send(reply);
		}

		/** Sends a progress line to the requester. */
		void inform(ACLMessage request, String line) {
			ACLMessage reply = request.createReply();
			reply.setPerformative(ACLMessage.INFORM);
			reply.setContent(line);
			send(reply);
		}

		abstract ArrayList<Molecule> compute(ArrayList<Molecule> molecules, ACLMessage request)
				throws Exception;
	}

	/** The selected SecondaryStructure of a molecule of a request. */
	static SecondaryStructure selectedStructure(Molecule m) {
		List<SecondaryStructure> selected = m.getSelectedFeatures(SecondaryStructure.class);
		if (selected.isEmpty())
			throw new IllegalArgumentException(m.getName() + " has no secondary structure selected");
		return selected.get(0);
	}

	/** The pairs of a structure within one molecule, as a nested pair table (crossing pairs left out). */
	static int[] pairTable(SecondaryStructure ss, Molecule m) {
		int[] table = new int[m.getLength() + 1];
		for (BaseBaseInteraction pair : ss.getBaseBaseInteractions()) {
			if (!pair.isSecondaryInteraction() || !pair.getResidue().getMolecule().equals(m)
					|| !pair.getPartnerResidue().getMolecule().equals(m))
				continue;
			int i = Math.min(pair.getResidue().getAbsolutePosition(), pair.getPartnerResidue().getAbsolutePosition());
			int j = Math.max(pair.getResidue().getAbsolutePosition(), pair.getPartnerResidue().getAbsolutePosition());
			boolean free = table[i] == 0 && table[j] == 0;
			for (int k = i + 1; free && k < j; k++)
				free = table[k] == 0 || (table[k] > i && table[k] < j);
			if (free) {
				table[i] = j;
				table[j] = i;
			}
		}
		return table;
	}

	/**
	 * "2D prediction": the first molecule gets the structure of most base pairs (hairpin loops of
	 * at least 3 residues), its helices the runs of stacked pairs.
	 */
	static class PredictionAgent extends ServiceAgent {

		PredictionAgent() {
			super("2D prediction");
		}

		@Override
		ArrayList<Molecule> compute(ArrayList<Molecule> molecules, ACLMessage request) throws Exception {
			Molecule m = molecules.get(0);
			inform(request, "Folding " + m.getName() + " (" + m.getLength() + " nt)");
			int[] table = RnaComputations.fold(m.getSequence(), 3);
			FeatureFactory factory = FeatureFactory.getInstance();
			SecondaryStructure ss = factory.createSecondaryStructure("Predicted structure", Arrays.asList(m));
			List<int[]> helices = RnaComputations.helices(table);
			for (int h = 0; h < helices.size(); h++) {
				int[] helix = helices.get(h);
				factory.createHelix("H" + (h + 1), ss, m, new Location(
						new Location(helix[0], helix[0] + helix[2] - 1),
						new Location(helix[1] - helix[2] + 1, helix[1])));
			}
			int strands = 0;
			for (int start = 1; start <= m.getLength(); start++) {
				if (table[start] == 0 && (start == 1 || table[start - 1] != 0)) {
					int end = start;
					while (end < m.getLength() && table[end + 1] == 0)
						end++;
					factory.createSingleStrand("L" + (++strands), ss, m, new Location(start, end));
				}
			}
			inform(request, helices.size() + " helices predicted for " + m.getName());
			m.removeAllSelectedFeatures();
			m.addSelectedFeature(ss);
			return new ArrayList<Molecule>(Arrays.asList(m));
		}
	}

	/**
	 * "2D drawing": a display of the first molecule's selected structure, each residue at its
	 * place in a radial layout (20 units between neighbours).
	 */
	static class DrawingAgent extends ServiceAgent {

		DrawingAgent() {
			super("2D drawing");
		}

		@Override
		ArrayList<Molecule> compute(ArrayList<Molecule> molecules, ACLMessage request) throws Exception {
			Molecule m = molecules.get(0);
			SecondaryStructure ss = selectedStructure(m);
			inform(request, "Drawing " + ss.getName() + " of " + m.getName());
			double[][] xy = RnaComputations.layout(pairTable(ss, m));
			FeatureFactory factory = FeatureFactory.getInstance();
			SecondaryStructureDisplay display = factory.createSecondaryStructureDisplay("Radial layout", ss);
			for (int i = 1; i <= m.getLength(); i++)
				factory.createResidue2D(display, m, i, 20 * xy[i][0], 20 * xy[i][1]);
			m.addSelectedFeature(display);
			return new ArrayList<Molecule>(Arrays.asList(m));
		}
	}

	/**
	 * "structural alignment": each molecule aligned on the first (the reference, whose selected
	 * structure becomes the alignment's reference structure); every molecule gets the alignment
	 * selected.
	 */
	static class AlignmentAgent extends ServiceAgent {

		AlignmentAgent() {
			super("structural alignment");
		}

		@Override
		ArrayList<Molecule> compute(ArrayList<Molecule> molecules, ACLMessage request) throws Exception {
			List<String> sequences = new ArrayList<String>();
			for (Molecule m : molecules)
				sequences.add(m.getSequence());
			inform(request, "Aligning " + (molecules.size() - 1) + " sequence(s) on " + molecules.get(0).getName());
			List<SecondaryStructure> reference = molecules.get(0).getSelectedFeatures(SecondaryStructure.class);
			StructuralAlignment alignment = FeatureFactory.getInstance().createStructuralAlignment(
					"Structural alignment", molecules, RnaComputations.alignOnFirst(sequences),
					reference.isEmpty() ? null : reference.get(0));
			for (Molecule m : molecules)
				m.addSelectedFeature(alignment);
			return molecules;
		}
	}

	/**
	 * "non-coding RNAs candidates searching": the first molecule is the reference, with its
	 * structure selected; in the other sequences, every window as long as the reference where all
	 * the pairs of the reference's helices can form becomes a new RNA with those helices.
	 */
	static class SearchAgent extends ServiceAgent {

		SearchAgent() {
			super("non-coding RNAs candidates searching");
		}

		@Override
		ArrayList<Molecule> compute(ArrayList<Molecule> molecules, ACLMessage request) throws Exception {
			Molecule reference = molecules.get(0);
			SecondaryStructure ss = selectedStructure(reference);
			List<Helix> helices = new ArrayList<Helix>();
			List<int[]> pairs = new ArrayList<int[]>();
			for (Helix h : ss.getHelices()) {
				if (h.getMolecules().size() != 1 || !h.annotates(reference))
					continue;
				helices.add(h);
				for (BaseBaseInteraction pair : h.getBaseBaseInteractions())
					pairs.add(new int[] { pair.getResidue().getAbsolutePosition(),
							pair.getPartnerResidue().getAbsolutePosition() });
			}
			if (helices.isEmpty())
				throw new IllegalArgumentException("The structure of " + reference.getName() + " has no helix");
			if (molecules.size() < 2)
				throw new IllegalArgumentException("No sequence to search");
			FeatureFactory factory = FeatureFactory.getInstance();
			ArrayList<Molecule> candidates = new ArrayList<Molecule>();
			for (Molecule target : molecules.subList(1, molecules.size())) {
				inform(request, "Searching " + target.getName() + " (" + target.getLength() + " nt)");
				for (int start : RnaComputations.searchWindows(target.getSequence(), reference.getLength(), pairs)) {
					int end = start + reference.getLength() - 1;
					RNA candidate = new RNA(target.getName() + "/" + start + "-" + end,
							target.getSequence().substring(start - 1, end));
					SecondaryStructure candidateSS = factory.createSecondaryStructure(ss.getName(), Arrays.asList(candidate));
					for (Helix h : helices)
						factory.createHelix(h.getName(), candidateSS, candidate, h.getFullLocation(reference));
					candidate.addSelectedFeature(candidateSS);
					candidates.add(candidate);
				}
			}
			inform(request, candidates.size() + " candidate(s) found");
			return candidates;
		}
	}
}
