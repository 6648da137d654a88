package com.fenvetra.paclet;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks paclet archives. A .paclet file is a zip archive holding one top folder, named by the
 * paclet's qualified name, with the PacletInfo.m file directly inside it.
 */
public class PacletPacker {

	private File source;
	private File destination;

	/** Sets the .paclet archive to unpack. */
	public void addSourceLocation(File archive) {
		this.source = archive;
	}

	/** Sets the folder that the archive's top folder is unpacked into; it is created if missing. */
	public void setDestination(File dir) {
		this.destination = dir;
	}

	/**
	 * Unpacks the archive's top folder into the destination.
	 * @return the unpacked top folder, which holds PacletInfo.m
	 * @throws PacletInfoException if the archive has no top folder holding PacletInfo.m
	 * @throws IOException if the archive can't be read, an entry would land outside the top folder,
	 * or a file can't be written
	 */
	public File unpack() throws IOException, PacletException {
		try(ZipFile zip = new ZipFile(source)) {
			// The paclet folder is the one holding PacletInfo.m; other top-level entries are never
			// unpacked.
			String top = findPacletInfo(zip, source).getName();
			top = top.substring(0, top.indexOf('/'));
			File topDir = new File(destination, top).getCanonicalFile();
			for(Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				// Entries outside the paclet folder are skipped.
				if(!entry.getName().startsWith(top + "/"))
					continue;
				// Canonical paths resolve .. and links to their real place, so an entry such as
				// top/../x is refused before it is written.
				File target = new File(destination, entry.getName()).getCanonicalFile();
				if(!target.toPath().startsWith(topDir.toPath()))
					throw new IOException("Archive entry " + entry.getName() + " lies outside its paclet folder in " + source.getAbsolutePath());
				if(entry.isDirectory()) {
					target.mkdirs();
				} else {
					// Zip archives need not list folders before their files, so parent folders are
					// made here.
					target.getParentFile().mkdirs();
					Files.copy(zip.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			// Not canonical: the folder is named as it lies under the destination given.
			return new File(destination, top);
		}
	}

	/**
	 * Reads the PacletInfo.m file of a .paclet archive.
	 * @return the first paclet information the file holds
	 */
	public static IPacletInfo getPacletInfo(File archive) throws IOException, PacletException {
		try(ZipFile zip = new ZipFile(archive)) {
			// Only the first paclet information of the file is returned.
			Reader reader = new InputStreamReader(zip.getInputStream(findPacletInfo(zip, archive)));
			return PacletFactory.createPacletInfos(reader, archive.getAbsolutePath())[0];
		}
	}

	/** Finds the entry top/PacletInfo.m, whose folder is the archive's paclet folder. */
	private static ZipEntry findPacletInfo(ZipFile zip, File archive) throws PacletInfoException {
		for(Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
			ZipEntry entry = en.nextElement();
			int slash = entry.getName().indexOf('/');
			// slash > 0 requires a name before the first slash. The rest must be exactly
			// /PacletInfo.m in any letter case, so only a top folder's own PacletInfo.m counts,
			// and the first such entry wins.
			if(slash > 0 && entry.getName().substring(slash).equalsIgnoreCase("/PacletInfo.m"))
				return entry;
		}
		// An archive with PacletInfo.m at its root has no slash in that name, so it ends here.
		throw new PacletInfoException(PacletInfoException.NOT_FOUND, archive.getAbsolutePath());
	}
}
