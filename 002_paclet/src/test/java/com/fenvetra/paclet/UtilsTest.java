/*
 * Checks Utils helpers: version comparison and kernel version specs, expansion of short resource
 * names, the group and site bin files, and the tokenizer run, plus a direct SyntaxTokenizer pass.
 * Paclets come from reader text or from PacletFactoryTest's sample folder.
 */
package com.fenvetra.paclet;

import static org.junit.Assert.*;

import com.fenvetra.jlink.ui.SyntaxTokenizer;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Version rules, resource names, bin files and the tokenizer run of Utils.
 */
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void comparesVersionsAndKernelVersionSpecs() {
		assertEquals(1, Utils.compareVersions("1.10", "1.9"));
		assertEquals(0, Utils.compareVersions("2", "2.0.0.0"));
		assertEquals(-1, Utils.compareVersions("2.0.0.1", "2.0.1"));

		Utils.clearVersionCache();
		// Against 6.0.2, null matches and * fills one part. A shorter spec matches as a prefix, as
		// 6.* and *.0 do, + means that version or later, and commas give alternatives, as in
		// 7,6.*.2.
		String[] matching = {null, "6.0.2", "6.*", "*.0", "6+", "5.2+", "5.*, 6.0", "7,6.*.2"};
		String[] notMatching = {"6.1", "7+", "6.0.2.1+", "5.*,7.*", "x.1"};
		for(String spec : matching)
			assertTrue(spec, Utils.kernelVersionMatches("6.0.2", spec));
		for(String spec : notMatching)
			assertFalse(spec, Utils.kernelVersionMatches("6.0.2", spec));
	}

	@Test
	public void expandsResourceNames() {
		// ref/ forms map by their second word to ReferencePages subfolders, capitalized when the
		// word is not a known one (as widget shows), and long names pass through unchanged.
		String[][] cases = {
			{"ref/Plot", "ReferencePages/Symbols/Plot"},
			{"ref/message/General/argx", "ReferencePages/Messages/General/argx"},
			{"ref/character/Alpha", "ReferencePages/Characters/Alpha"},
			{"ref/widget/W", "ReferencePages/Widget/W"},
			{"guide/Foo/Bar", "Guides/Foo/Bar"},
			{"tutorial/Intro", "Tutorials/Intro"},
			{"Guides/Foo", "Guides/Foo"},
		};
		for(String[] c : cases)
			assertEquals(c[1], Utils.convertResourceNameToLongForm(c[0]));
	}

	@Test
	public void binFilesReadBack() throws Exception {
		IPaclet[] ps = PacletFactory.createPaclets(new StringReader("PacletGroup[Paclet[Name -> \"A\", Version -> \"1.0\"],"
			+ " Paclet[Name -> \"B\", Version -> \"2.1\", Extensions -> {{\"Documentation\", Language -> \"Japanese\"}}]]"), "x");
		Paclet[] paclets = {(Paclet) ps[0], (Paclet) ps[1]};

		File group = new File(tmp.newFolder("grp"), "PacletInfo.bin");
		Utils.writePacletGroupBinFile(paclets, group.getPath());
		Paclet[] back = Utils.readPacletGroupBinFile(group);
		assertEquals(2, back.length);
		assertEquals("B", back[1].getName());
		// When read back, the location is the bin file's folder, not the x the paclets were made
		// with.
		assertEquals(group.getParent(), back[1].getLocation());
		assertEquals("Japanese", ((DocumentationExtension) back[1].getExtensions()[0]).getLanguage());

		File site = tmp.newFile("PacletSite.bin");
		Utils.writePacletSiteBinFile(paclets, site.getPath());
		InputStream in = new FileInputStream(site);
		IPacletInfo[] infos = Utils.readPacletSiteBinFile(in);
		in.close();
		assertEquals(2, infos.length);
		assertEquals("A-1.0", infos[0].getQualifiedName());
		assertEquals("2.1", infos[1].getVersion());
	}

	@Test
	public void tokenizerRunsOverPacletInfo() throws Exception {
		File dir = PacletFactoryTest.writePaclet(tmp.newFolder("Foo"), PacletFactoryTest.INFO);
		assertTrue(Utils.tokenizer(new File(dir, "PacletInfo.m").getPath()) >= 0);

		// symbols only where they are written as symbols, not in strings or comments
		String text = "(* Paclet *) Paclet[Name -> \"Version\", PacletManager`Package`x -> 1.5]";
		SyntaxTokenizer tok = new SyntaxTokenizer();
		tok.setText(text);
		List<String> symbols = new ArrayList<String>();
		while(tok.hasMoreRecords()) {
			SyntaxTokenizer.SyntaxRecord r = tok.getNextRecord();
			if(r.type == 3)
				symbols.add(text.substring(r.start, r.start + r.length));
		}
		// Paclet counts once even though it is also in the comment, and Version, which appears
		// only inside a string, is not counted at all. The context-qualified name is a single
		// token.
		assertEquals("[Paclet, Name, PacletManager`Package`x]", symbols.toString());
	}
}
