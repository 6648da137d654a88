package com.fenvetra.jlink;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Reads the fixed header fields in order, so the stream must be at its start when constructed.
 */
class MetafileHeader {
    private long APMkey;
    private Rectangle boundingBox;
    private int dpi;
	int maxObjects;

	MetafileHeader(Metafile m) throws IOException {
		APMkey = m.readDWord();
		m.skip(2);
		int x = m.readWord();
		int y = m.readWord();
		int boxWidth = m.readWord();
		int boxHeight = m.readWord();
		boundingBox = new Rectangle(x,y,boxWidth,boxHeight);
		dpi = m.readWord();
		m.skip(6);	// unknown 4 bytes and the checksum
		m.skip(10);	// 6 more unknown bytes, 2 for the Standard Metafile!!!, and 2 for file's version
		maxObjects = m.readWord();
		m.skip(6); 	// reserved bytes
	}
	Dimension getIntendedSize() {
		// Bounding box units per dpi times 72 points, e.g. 1440 wide at 1440 dpi gives 72; a dpi
		// of 0 throws ArithmeticException.
		return new Dimension(boundingBox.width*72/dpi, boundingBox.height*72/dpi);
	}
	boolean isAPMFile() {
		// The first double word must equal this key for the data to be played.
		return (APMkey == 0x9AC6CDD7l);
	}
}
