package com.fenvetra.paclet.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and folder copying and deletion.
 */
public class FileUtils
{
	/**
	 * Copies a file, or a folder with all it holds, overwriting files of the same name. A folder
	 * is merged into an existing one. Missing parent folders are created.
	 */
	public static void copy(File from, File to) throws IOException
	{
		copy(from, to, true, false);
	}

	/**
	 * Copies a file, or a folder with all it holds. Missing parent folders are created.
	 * 
	 * @param overwrite		whether files that exist at the target are replaced (else kept)
	 * @param deleteSource	whether the source is deleted once copied
	 */
	public static void copy(File from, File to, boolean overwrite, boolean deleteSource) throws IOException
	{
		if (from.isDirectory())
		{
			// An existing folder is merged into; only a failed mkdirs is an error.
			if (!to.isDirectory() && !to.mkdirs())
				throw new IOException("Could not create directory " + to.getAbsolutePath());
			String[] names = from.list();
			// Children never delete their own sources; the whole source is deleted once, at the
			// end.
			for (int i = 0; i < names.length; i++)
				copy(new File(from, names[i]), new File(to, names[i]), overwrite, false);
		}
		else if (overwrite || !to.exists())
		{
			// Reached when overwriting, or when nothing is at the target; with overwrite false an
			// existing file stays as it is.
			to.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		if (deleteSource && !deleteFile(from))
			throw new IOException("Could not delete " + from.getAbsolutePath());
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 * 
	 * @return true if nothing of it remains
	 */
	public static boolean deleteFile(File file)
	{
		// A symbolic link is not followed: the link itself is deleted and its target's contents
		// stay.
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
				deleteFile(children[i]);
		}
		file.delete();
		// exists follows links, so without the second check a remaining link whose target is gone
		// would read as deleted.
		return !file.exists() && !Files.isSymbolicLink(file.toPath());
	}
}
