/*
 * Reads paclets through PacletFactory from a folder, from the path of its PacletInfo.m, from a
 * zipped .paclet and from reader text, and checks each against one shared info text. writePaclet
 * and zip lay out the inputs in a per-test TemporaryFolder, and assertFoo is the common check of
 * what INFO must parse to. Other tests cover PacletPacker, group files, system IDs, extension
 * round trips, equality after a move, doc deletion and where parse errors are reported.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.*;

import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.paclet.extension.ApplicationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.ResourceExtension;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfoVisitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Paclets read through PacletFactory from folders, PacletInfo.m files and .paclet archives.
 */
public class PacletFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The text exercises the reader with a nested comment and a version 1.10 that must stay 1.10
	 * rather than 1.1. It also has escaped quotes and backquotes inside a string, an unknown key
	 * whose value is a context-qualified call, and three extensions, the last of which names its
	 * kind as a symbol.
	 */
	static final String INFO = "(* a paclet (* nested *) comment *)\n"
		+ "Paclet[\n"
		+ "\tName -> \"Foo\",\n"
		+ "\tVersion -> 1.10,\n"
		+ "\tDescription -> \"Says \\\"hi\\\" `ctx`\",\n"
		+ "\tMathematicaVersion -> \"6+\",\n"
		+ "\tSystemID -> {\"Linux\", \"Windows\"},\n"
		+ "\tInstallFromDocRequest -> True,\n"
		+ "\tUnknownKey -> PacletManager`Package`x[1, {2.5}],\n"
		+ "\tExtensions -> {\n"
		+ "\t\t{\"Documentation\", LinkBase -> \"Foo\", Language -> \"English\",\n"
		+ "\t\t\tResources -> {\"Guides/Foo\", {\"ReferencePages/Symbols/Bar\", \"ref/Bar.nb\"}}},\n"
		+ "\t\t{\"Application\", Root -> \"Kernel\", Context -> {\"Foo`\", \"Foo`Private`\"}},\n"
		+ "\t\t{Resource, \"SystemID\" -> \"Linux\", Resources -> {\"data.txt\"}}\n"
		+ "\t}\n"
		+ "]\n";

	/** Writes folder/PacletInfo.m plus a doc file, returns the folder. */
	static File writePaclet(File folder, String info) throws Exception {
		new File(folder, "Documentation").mkdirs();
		Files.write(new File(folder, "PacletInfo.m").toPath(), info.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "Documentation/Foo.nb").toPath(), "doc".getBytes(StandardCharsets.UTF_8));
		return folder;
	}

	/** Zips folder's files under the top folder name top. */
	static File zip(File folder, String top, File archive) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive));
		for(String name : new String[] {"PacletInfo.m", "Documentation/Foo.nb"}) {
			// Entries sit under top/, where PacletPacker looks for PacletInfo.m; an entry name
			// with no slash would not count as a paclet folder.
			out.putNextEntry(new ZipEntry(top + "/" + name));
			out.write(Files.readAllBytes(new File(folder, name).toPath()));
			out.closeEntry();
		}
		out.close();
		return archive;
	}

	static void assertFoo(IPaclet p) {
		assertEquals("Foo", p.getName());
		assertEquals("1.10", p.getVersion());
		assertEquals("Says \"hi\" `ctx`", p.getDescription());
		IPacletInfo pi = p.getPacletInfo();
		assertEquals("Foo-1.10", pi.getQualifiedName());
		assertArrayEquals(new String[] {"Linux", "Windows"}, pi.getSystemIDs());
		assertTrue(pi.isInstallFromDocRequest());
		Extension[] ext = pi.getExtensions();
		assertEquals(3, ext.length);
		DocumentationExtension doc = (DocumentationExtension) ext[0];
		assertEquals("Foo", doc.getLinkBase());
		assertEquals("English", doc.getLanguage());
		// A {name, path} pair adds only its name to this list, and its path is reached through
		// getResourcePath, as the next line checks.
		assertArrayEquals(new String[] {"Guides/Foo", "ReferencePages/Symbols/Bar"}, doc.getResourceNames());
		assertEquals("ref/Bar.nb", doc.getResourcePath("ReferencePages/Symbols/Bar"));
		ApplicationExtension app = (ApplicationExtension) ext[1];
		assertEquals("Kernel", app.getRoot());
		assertArrayEquals(new String[] {"Foo`", "Foo`Private`"}, app.getContexts());
		assertArrayEquals(new String[] {"Linux"}, ((ResourceExtension) ext[2]).getSystemIDs());
	}

	@Test
	public void readsFolderInfoFileAndArchive() throws Exception {
		File dir = writePaclet(tmp.newFolder("Foo"), INFO);

		IPaclet[] fromDir = PacletFactory.createPaclets(dir);
		assertEquals(1, fromDir.length);
		assertFoo(fromDir[0]);
		// From a folder the location is the canonical path, but from a PacletInfo.m path (checked
		// below) it is the parent exactly as written.
		assertEquals(dir.getCanonicalPath(), fromDir[0].getLocation());

		IPaclet[] fromFile = PacletFactory.createPaclets(new File(dir, "PacletInfo.m").getPath());
		assertFoo(fromFile[0]);
		assertEquals(dir.getPath(), fromFile[0].getLocation());

		File archive = zip(dir, "Foo-1.10", new File(tmp.getRoot(), "Foo-1.10.paclet"));
		IPaclet[] packed = PacletFactory.createPaclets(archive);
		assertEquals(1, packed.length);
		assertTrue(packed[0].isPacked());
		assertFoo(packed[0]);
	}

	@Test
	public void packerUnpacksArchiveTopFolder() throws Exception {
		File dir = writePaclet(tmp.newFolder("src"), INFO);
		PacletPacker packer = new PacletPacker();
		packer.addSourceLocation(zip(dir, "Foo-1.10", tmp.newFile("Foo-1.10.paclet")));
		File dest = new File(tmp.getRoot(), "dest/inner");
		packer.setDestination(dest);

		File unpacked = packer.unpack();
		// Both sides are compared canonically, because unpack returns destination/top as built and
		// does not canonicalize it.
		assertEquals(new File(dest, "Foo-1.10").getCanonicalFile(), unpacked.getCanonicalFile());
		assertEquals("doc", new String(Files.readAllBytes(new File(unpacked, "Documentation/Foo.nb").toPath()), StandardCharsets.UTF_8));
		assertFoo(PacletFactory.createPaclets(unpacked)[0]);

		// an archive whose PacletInfo.m is not inside a top folder is refused
		File flat = tmp.newFile("flat.paclet");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(flat));
		// The entry name has no slash, so findPacletInfo matches nothing and throws NOT_FOUND
		// before anything is unpacked.
		out.putNextEntry(new ZipEntry("PacletInfo.m"));
		out.write(INFO.getBytes(StandardCharsets.UTF_8));
		out.close();
		packer.addSourceLocation(flat);
		try {
			packer.unpack();
			fail();
		} catch(PacletInfoException e) {
			assertTrue(e.getMessage().startsWith("PacletInfo.m file not found in"));
		}
	}

	@Test
	public void groupFileGivesEveryPaclet() throws Exception {
		// The second paclet uses the short keys N, V and R, which are read like Name, Version and
		// Root; both paclets get the one location passed in.
		IPaclet[] ps = PacletFactory.createPaclets(new StringReader("PacletGroup[Paclet[Name -> \"A\", Version -> \"1.0\"],\n"
			+ " Paclet[N -> \"B\", V -> \"2.0.1\", R -> \"Sub\"]]"), "/loc");
		assertEquals(2, ps.length);
		assertEquals("A", ps[0].getName());
		assertEquals("2.0.1", ps[1].getVersion());
		assertEquals("Sub", ps[1].getRoot());
		assertEquals("/loc", ps[1].getLocation());
	}

	@Test
	public void singleSystemIDLimitsThePaclet() throws Exception {
		// A SystemID given as a single string rather than a list still limits the paclet to that
		// one system.
		IPaclet p = PacletFactory.createPaclets(new StringReader("Paclet[Name -> \"W\", Version -> \"1\", SystemID -> \"Windows\"]"), "/loc")[0];
		assertFalse(p.getPacletInfo().matchesSystemID("Linux"));
		assertTrue(p.getPacletInfo().matchesSystemID("Windows"));
	}

	@Test
	public void extensionsWrittenInManifestFormatReadBack() throws Exception {
		// This is a round trip: each extension is printed by toFormattedString into a Paclet text
		// that uses the short key E, read again, and compared by toString.
		Extension[] ext = PacletFactory.createPaclets(new StringReader(INFO), "/loc")[0].getPacletInfo().getExtensions();
		StringBuffer manifest = new StringBuffer("Paclet[N -> \"Foo\", V -> \"1.10\", E -> {");
		for(int i = 0; i < ext.length; i++) {
			ext[i].toFormattedString(manifest, 0, true);
			manifest.append(i < ext.length - 1 ? ", " : "}]");
		}
		Extension[] back = PacletFactory.createPaclets(new StringReader(manifest.toString()), "/loc")[0].getPacletInfo().getExtensions();
		assertEquals(ext.length, back.length);
		for(int i = 0; i < ext.length; i++)
			assertEquals(ext[i].toString(), back[i].toString());
	}

	@Test
	public void groupPartWithAWrongFieldGivesItsError() throws Exception {
		PacletInfoVisitor v = new PacletInfoVisitor("/loc");
		// The test calls the parser and the visitor directly. Description -> 5 puts a number where
		// text belongs, and the visitor is expected to keep that error in exc instead of throwing
		// it.
		new MExprParser().generate(new StringReader("PacletGroup[Paclet[Name -> \"A\", Version -> \"1\", Description -> 5]]"))[0].accept(v);
		assertNotNull(v.exc);
	}

	@Test
	public void movedPacletEqualsThePacletReadThere() throws Exception {
		Paclet moved = (Paclet) PacletFactory.createPaclets(new StringReader(INFO), "/old")[0];
		// The hash is taken under /old before the move, and equals must then still agree with a
		// paclet read at /new.
		moved.hashCode();
		moved.setLocation("/new");
		assertEquals(PacletFactory.createPaclets(new StringReader(INFO), "/new")[0], moved);
	}

	@Test
	public void systemDocsPacletWithNoLanguageDeletesItsDocs() throws Exception {
		// This is a SystemDocs paclet whose documentation extension names no Language;
		// deleteContents is still expected to remove its doc file.
		File dir = writePaclet(tmp.newFolder("SystemDocumentation"), "Paclet[Name -> \"SystemDocs_X\", Version -> \"1\",\n"
			+ " Extensions -> {{\"Documentation\", Resources -> {\"Foo\"}}}]");
		PacletFactory.createPaclets(dir)[0].deleteContents();
		assertFalse(new File(dir, "Documentation/Foo.nb").exists());
	}

	@Test
	public void syntaxErrorGivesLineAndColumn() throws Exception {
		String[][] cases = {
			{"Paclet[\n  Name -> \"X\",\n  Version -> ]", "line 3, column 14"},
			{"Paclet[Name -> \"X\"", "line 1, column 19"},
			{"Paclet[Name -> \"X,\n Version -> \"1\"]", "line 2, column 14"},
			{"(* open\nPaclet[]", "line 1, column 1"},
		};
		for(String[] c : cases) {
			try {
				PacletFactory.createPacletInfos(new StringReader(c[0]), "PI.m");
				fail(c[0]);
			} catch(PacletInfoException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}

	@Test
	public void missingNameOrVersionIsRefused() throws Exception {
		String[][] cases = {
			{"Paclet[Version -> \"1\"]", "Paclet Name is missing."},
			{"Paclet[Name -> \"X\"]", "VersionNumber is missing or not numeric in paclet named X"},
		};
		for(String[] c : cases) {
			try {
				PacletFactory.createPaclets(writePaclet(tmp.newFolder(), c[0]));
				fail(c[0]);
			} catch(PacletInfoException e) {
				assertEquals(c[1], e.getMessage());
			}
		}
	}
}
