package com.fenvetra.jlink;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A mechanism for storing and playing MathLink metafiles in the Java environment
 * entirely in memory.
 */

public class MemoryMetafile extends Metafile {

	/**
	 * Whole file contents, so rewind can replay from memory without reopening the file.
	 */
	byte[] metafileData;

/**
 * Creates a memory metafile object from a file.
 * @param metaFile the metafile
 */
public MemoryMetafile(File metaFile) throws FileNotFoundException, IOException {
	// The array size comes from File.length cast to int, so the file must be under 2 GB.
	super();
	// We read the data.
	metafileData = new byte[(int)metaFile.length()];
	InputStream is = new BufferedInputStream(new FileInputStream(metaFile), 4096);
	// One read call fills the buffer; a shorter read leaves the tail as zero bytes.
	is.read(metafileData);
   is.close();
	// Now create a stream that reads the data.
	metaStream = new ByteArrayInputStream(metafileData);
}
/**
 * ByteArrayInputStream.reset returns to position 0 because no mark was set.
 */
public void rewind() throws IOException {
	metaStream.reset();
}
}
