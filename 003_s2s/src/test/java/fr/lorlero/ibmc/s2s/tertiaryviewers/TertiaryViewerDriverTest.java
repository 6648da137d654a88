package fr.lorlero.ibmc.s2s.tertiaryviewers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fr.lorlero.ibmc.paradise.core.Location;
import fr.lorlero.ibmc.paradise.core.Molecule;
import fr.lorlero.ibmc.paradise.core.RNA;
import fr.lorlero.ibmc.paradise.core.features.FeatureFactory;
import fr.lorlero.ibmc.paradise.core.features.Helix;
import fr.lorlero.ibmc.paradise.core.utils.Residue;
import fr.lorlero.ibmc.s2s.Mediator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The drivers as the window starts them, with the viewer paths set to the stand-ins of stubs/viewers,
 * which log the commands they read to the file named by S2S_VIEWER_LOG.
 */
public class TertiaryViewerDriverTest {

	private final FeatureFactory factory = FeatureFactory.getInstance();
	private final Molecule m1 = new RNA("m1", "GGGAAACCCUUU");
	private final Molecule m2 = new RNA("m2", "ACGUACGU");
	/**
	 * The file need not exist for these tests; the expected commands only carry its absolute path.
	 */
	private final File pdb = new File("/data/structure.pdb");
	private final Mediator mediator = new Mediator(null);
	private String home;
	private File log;

	@Before
	public void setUp() throws Exception {
		String logName = System.getenv("S2S_VIEWER_LOG");
		assertNotNull("S2S_VIEWER_LOG must name the stand-ins' log", logName);
		log = new File(logName);
		log.getParentFile().mkdirs();
		// Truncating the log gives each test only its own lines, so commands(n) counts from the
		// first line this test produced.
		Files.write(log.toPath(), new byte[0]);
		home = useSettings("pymol.path=" + new File("../stubs/viewers/pymol").getAbsolutePath(),
				"vmd.path=" + new File("../stubs/viewers/vmd").getAbsolutePath());
	}

	/**
	 * Gives S2SConfig a new home folder whose settings file holds the lines
	 * @return the home folder to put back
	 */
	public static String useSettings(String... lines) throws IOException {
		String home = System.getProperty("user.home");
		// The settings file sits at <temp>/.s2s/s2s.properties, and user.home is then set to
		// <temp>, its grandparent.
		File settings = new File(Files.createTempDirectory("s2s-home").toFile(), ".s2s/s2s.properties");
		settings.getParentFile().mkdirs();
		Files.write(settings.toPath(), String.join("\n", lines).getBytes());
		System.setProperty("user.home", settings.getParentFile().getParent());
		return home;
	}

	@After
	public void tearDown() {
		// Without this, later tests would keep reading the temporary settings.
		System.setProperty("user.home", home);
	}

	@Test
	public void pymolSelectsRangesOnTwoChainsAndShiftExtends() throws Exception {
		PyMOLDriver pymol = new PyMOLDriver(mediator);
		pymol.loadTertiaryStructure(pdb);
		pymol.addTertiaryStructureDisplayed(factory.createTertiaryStructure("3D", Arrays.asList(m1, m2), Arrays.asList("A", "B")));
		pymol.residuesSelected(residues(m1, 3, 4, 8), false);
		pymol.residuesSelected(residues(m2, 5, 6), true);
		pymol.residuesSelected(residues(m2, 1), false);
		assertEquals(Arrays.asList("load " + pdb.getAbsolutePath(),
				"select s2s, resi 3-4 and chain A or resi 8-8 and chain A",
				"select s2s, resi 3-4 and chain A or resi 8-8 and chain A",
				"select s2s, resi 3-4 and chain A or resi 8-8 and chain A or resi 5-6 and chain B",
				"select s2s, resi 1-1 and chain B"), commands(5));
	}

	@Test
	public void eachStateAppliesItsActionToTheSelectedDomain() throws Exception {
		Helix helix = factory.createHelix("h", factory.createSecondaryStructure("ss", Arrays.asList(m1)), m1,
				new Location(new Location(1, 2), new Location(9, 10)));
		PyMOLDriver pymol = new PyMOLDriver(mediator);
		pymol.addTertiaryStructureDisplayed(factory.createTertiaryStructure("3D", Arrays.asList(m1), Arrays.asList("C")));
		String select = "select s2s, resi 1-2 and chain C or resi 9-10 and chain C";
		for (int state : new int[] { TertiaryViewerDriver.SELECT, TertiaryViewerDriver.CENTER, TertiaryViewerDriver.ZOOM,
				TertiaryViewerDriver.SHOW, TertiaryViewerDriver.HIDE }) {
			pymol.setCurrentState(state);
			pymol.structuralDomainSelected(helix, false);
		}
		pymol.clearDisplay();
		// There are twelve lines because each state adds its own commands after the select. SELECT
		// adds none, CENTER and ZOOM add show lines plus their action, SHOW adds show lines and
		// HIDE adds hide. clearDisplay closes the log with delete all.
		assertEquals(Arrays.asList(select,
				select, "show lines, (s2s)", "center (s2s)",
				select, "show lines, (s2s)", "zoom (s2s)",
				select, "show lines, (s2s)",
				select, "hide (s2s)",
				"delete all"), commands(12));
	}

	@Test
	public void vmdLoadsWithMolNew() throws Exception {
		VMDDriver vmd = new VMDDriver(mediator);
		vmd.loadTertiaryStructure(pdb);
		assertEquals(Arrays.asList("mol new " + pdb.getAbsolutePath()), commands(1));
	}

	@Test(expected = UncheckedIOException.class)
	public void missingViewerIsReported() throws Exception {
		File settings = new File(System.getProperty("user.home"), ".s2s/s2s.properties");
		// This overwrites the settings that setUp wrote in the temporary home, not the real one.
		// The "none" path does not exist, and the constructor is expected to throw
		// UncheckedIOException.
		Files.write(settings.toPath(), ("pymol.path=" + new File(settings.getParent(), "none").getAbsolutePath()).getBytes());
		new PyMOLDriver(mediator);
	}

	private static List<Residue> residues(Molecule m, int... positions) {
		List<Residue> residues = new ArrayList<Residue>();
		for (int p : positions)
			residues.add(new Residue(p, m));
		return residues;
	}

	/**
	 * The log once it holds the expected number of lines (the stand-in writes them as it reads them)
	 */
	private List<String> commands(int expected) throws Exception {
		List<String> lines = Files.readAllLines(log.toPath());
		// Waits at most about 10 seconds (100 tries of 100 ms). A short list is still returned, so
		// the assertEquals shows which lines are missing.
		for (int i = 0; i < 100 && lines.size() < expected; i++) {
			Thread.sleep(100);
			lines = Files.readAllLines(log.toPath());
		}
		return lines;
	}
}
