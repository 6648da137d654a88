package com.fenvetra.jlink;

import java.awt.Color;
import java.awt.Font;

/**
 * A pen, brush or font built from a create-object record and stored in the Metafile object table
 * until selected.
 */
class MetaObject
{
    int type,penWidth;
    Color color;
    Font font;
    double fontAngle;

    // WMFObject types
    static final int TYPE_PEN = 0;
    static final int TYPE_BRUSH = 1;
    static final int TYPE_FONT = 2;

    /**
     * Callers check the minimum record length before building; data must hold at least 10 bytes
     * for a pen, 5 for a brush and 18 for a font.
     */
    MetaObject(int type, byte[] data, int dataLen, float yScale) {
	int plusVal;

	this.type = type;
	switch (type) {
	    case TYPE_PEN:
		// pen width (first word) is in device units (ignored)
		penWidth = (int)(yScale*Metafile.readUnsignedWordAtOffset(data,2));
		// Adding 256 turns a negative signed byte into 0..255, e.g. byte -1 becomes 255.
		plusVal = 256;
		// R
		int c1 = data[6];
		if (c1 < 0) { c1 += plusVal; }
		//G
		int c2 = data[7];
		if (c2 < 0) { c2 += plusVal; }
		//B
		int c3 = data[8];
		if (c3 < 0) { c3 += plusVal; }
		color = new Color(c1,c2,c3);
		break;
	    case TYPE_BRUSH:
		plusVal = 256;
		// R
		c1 = data[2];
		if (c1 < 0) { c1 += plusVal; }
		//G
		c2 = data[3];
		if (c2 < 0) { c2 += plusVal; }
		//B
		c3 = data[4];
		if (c3 < 0) { c3 += plusVal; }
		color = new Color(c1,c2,c3);
		break;
	    case TYPE_FONT:
		// the height is stored as a negative word, scaled to the device
		int height = (int)((65536-Metafile.readUnsignedWordAtOffset(data,0)) * yScale);
		// these stored angles are in tenths of a degree, and measured counterclockwise from horizontal.
		// the sign is reversed here.
		fontAngle = Metafile.readUnsignedWordAtOffset(data,4) / -900.0 * Math.PI / 2.0;

		int weight = Metafile.readUnsignedWordAtOffset(data,8);
		// Only a weight of exactly 700 counts as bold.
		boolean isBold = (weight == 700);
		boolean isItalic = (data[10] == 1);
		// font face name starts at offset 18 and continues to null byte
		int item = 0;
		// Stops at the record end if no null byte is present.
		for (int i = 18; i < data.length && data[i] != '\0'; i++) {
		    item++;
		}
		// Uses the platform default charset.
		String fontName = new String(data,18,item);
		int style;
		if (isBold)
			style = isItalic ? Font.BOLD | Font.ITALIC : Font.BOLD;
		else
			style = isItalic ? Font.ITALIC : Font.PLAIN;
		font = new Font(fontName, style, height);
		break;
	}
    }
}
