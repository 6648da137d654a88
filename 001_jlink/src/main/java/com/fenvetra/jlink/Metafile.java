package com.fenvetra.jlink;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;

/**
 * A mechanism for storing and playing MathLink metafiles in the Java environment.
 */

public abstract class Metafile
{
	/**
	 * Set by subclasses; rewind must return it to the first byte so the header can be read again.
	 */
	protected java.io.InputStream metaStream; //contain the actual stream of metafile data
	private MetafileHeader header;		// contains header data of metafile

    /**
     * Slots are filled lowest-free-first and indexed by select and delete records; sized from
     * header.maxObjects on each play.
     */
    private MetaObject[] objects;		// table for placeable objects
    private int numObjects;				// number of total possible placeable objects

    // some state variables
    private java.awt.Color textColor;	// color of text
    private java.awt.Color penColor,brushColor;	// pen & brush colors
    private Font font;					// current font
    private double fontAngle;			// the angle of the font
    private int penWidth;				// width of pen

    /**
     * Both stay 0 until a window-extent record arrives, so earlier coordinates scale to 0.
     */
    private float xScale,yScale;		// x & y device scaling

    private static Stroke strokeWidth1;
    static {
		strokeWidth1 = new BasicStroke(1.0f);
    }

    private static final int DEBUGLEVEL = 0;
	private static String[] fontNames;

// --------------------------------------------------------------------------
private void doRecord(MetafileRecord r, java.awt.Graphics g, java.awt.Dimension imageBounds)
{
    byte[] data;
    int dataLen;
    MetaObject mo;
    int byt,i1,i2,i3;
    Stroke bs;
    Graphics2D g2;

    data = r.getData();
    dataLen = data.length;
    switch (r.getType()) {
	case MetafileRecord.META_POLYGON:
	    // polygon
	    if (dataLen < 2) { break; }
	    int nPoints = readUnsignedWordAtOffset(data,0);
	    // Each point takes 4 bytes after the 2-byte count; a count too large for the record skips
	    // the whole record.
	    if (2 + nPoints*4 > dataLen) { break; }
	    int[] xPoints = new int[nPoints];
	    int[] yPoints = new int[nPoints];
	    for (int i = 0; i < nPoints; i++) {
		// Coordinates are read unsigned, so negative coordinates become large positive values.
		xPoints[i] = scaleX(readUnsignedWordAtOffset(data,2+i*4));
		yPoints[i] = scaleY(readUnsignedWordAtOffset(data,4+i*4));
	    }
	    g.setColor(brushColor);
	    g.fillPolygon(xPoints,yPoints,nPoints);
	    break;
	case MetafileRecord.META_POLYLINE:
	    // polyline
	    if (dataLen < 2) { break; }
	    nPoints = readUnsignedWordAtOffset(data,0);
	    if (2 + nPoints*4 > dataLen) { break; }
	    xPoints = new int[nPoints]; yPoints = new int[nPoints];
	    for (int i = 0; i < nPoints; i++) {
		xPoints[i] = scaleX(readUnsignedWordAtOffset(data,2+i*4));
		yPoints[i] = scaleY(readUnsignedWordAtOffset(data,4+i*4));
	    }
	    bs = (penWidth == 1 ? strokeWidth1 : new BasicStroke(penWidth));
	    ((Graphics2D)g).setStroke(bs);
	    g.setColor(penColor);
	    g.drawPolyline(xPoints,yPoints,nPoints);
	    break;
	case MetafileRecord.META_TEXTOUT:
	    // text out

	    // length of string is the first word
	    if (dataLen < 4) { break; }
	    byt = readUnsignedWordAtOffset(data,0);
	    if (2 + byt > dataLen) { break; }

	    // text position is taken from the last two words of the record
	    int y = scaleY(readUnsignedWordAtOffset(data,dataLen-4));
	    int x = scaleX(readUnsignedWordAtOffset(data,dataLen-2));

	    // draw the text out
	    g.setColor(textColor);
	    g.setFont(font);
	    if (fontAngle != 0.0) {
			g2 = (Graphics2D)g;
			// The transform is restored after drawing so the rotation does not affect later
			// records.
			AffineTransform saveTrans = g2.getTransform();
			AffineTransform at = (AffineTransform) saveTrans.clone();
			at.concatenate(AffineTransform.getRotateInstance(fontAngle,x,y));
			g2.setTransform(at);
            g2.drawBytes(data,2,byt,x,y );
            g2.setTransform(saveTrans);
	    } else {
            g.drawBytes(data,2,byt,x,y);
	    }
            break;
	case MetafileRecord.META_LINETO:
	    System.out.println("GOT LINETO!!!!!!!!!");
	    // line to
	    break;
	case MetafileRecord.META_MOVETO:
	    // move to
	    System.out.println("GOT MOVETO!!!!!!!!!");
	    break;
	case MetafileRecord.META_SETTEXTCOLOR:
	    // set text color
	    if (dataLen < 3) { break; }
	    // Bytes are stored in R, G, B order.
	    i1 = data[0]; i2 = data[1]; i3 = data[2];
	    if (i1 < 0) { i1 += 256; }
	    if (i2 < 0) { i2 += 256; }
	    if (i3 < 0) { i3 += 256; }
	    textColor = new java.awt.Color(i1,i2,i3);
	    break;
	case MetafileRecord.META_SETWINDOWEXT:
	    // set window extent
	    if (dataLen < 4) { break; }
	    // Scale maps metafile units to the clipping size, e.g. 200 pixels over an extent of 1000
	    // gives 0.2; an extent of 0 gives an infinite scale.
	    xScale = imageBounds.width / (float)readUnsignedWordAtOffset(data,2);
	    yScale = imageBounds.height / (float)readUnsignedWordAtOffset(data,0);
	    break;
	case 300:
	    // set the bk mode
	    break;
	case 756:
	    // set the bk color
	    break;
	case 493:
	    // set the pattern - ignored
	    break;
	case MetafileRecord.META_CREATEPENINDIRECT:
	    // create a pen
	    if (dataLen < 10) { break; }
	    mo = new MetaObject(MetaObject.TYPE_PEN,data,dataLen,yScale);
		// Finds the first empty slot; a full table discards the new object.
		for (i1 = 0; i1 < objects.length && objects[i1] != null; i1++);
	    if (i1 >= objects.length) { break; }
	    objects[i1] = mo;
	    // Pen color applies as soon as the pen is created, but its width applies only when it is
	    // selected.
	    penColor = mo.color;
	    break;
	case MetafileRecord.META_CREATEBRUSHINDIRECT:
	    // create a brush
	    if (dataLen < 5) { break; }
	    mo = new MetaObject(MetaObject.TYPE_BRUSH,data,dataLen,yScale);
		for (i1 = 0; i1 < objects.length && objects[i1] != null; i1++);
	    if (i1 >= objects.length) { break; }
	    objects[i1] = mo;
	    break;
	case MetafileRecord.META_CREATEFONTINDIRECT:
	    // create a font object
	    if (dataLen < 18) { break; }
	    mo = new MetaObject(MetaObject.TYPE_FONT,data,dataLen,yScale);
		for (i1 = 0; i1 < objects.length && objects[i1] != null; i1++);
	    if (i1 >= objects.length) { break; }
	    objects[i1] = mo;
	    break;
	case MetafileRecord.META_DELETEOBJECT:
	    // delete an object
	    if (dataLen < 2) { break; }
	    i1 = readUnsignedWordAtOffset(data,0);
	    if (i1 >= objects.length) { break; }
	    objects[i1] = null;
	    break;
	case MetafileRecord.META_SELECTOBJECT:
	    // select an object in the drawing buffer
	    if (dataLen < 2) { break; }
	    byt = readUnsignedWordAtOffset(data,0);
	    // Out-of-range indexes or empty slots are ignored.
	    if (byt >= objects.length || objects[byt] == null) { break; }
	    mo = objects[byt];
	    switch (mo.type) {
		case MetaObject.TYPE_PEN:
		    penWidth = mo.penWidth;
		    break;
		case MetaObject.TYPE_BRUSH:
			brushColor = mo.color;
		    break;
		case MetaObject.TYPE_FONT:
			font = mo.font;
			fontAngle = mo.fontAngle;
		    break;
		}
		break;
    }
}
// Find what fonts are available.
private static void getFontNames(){
	// Filled once per process and shared by all instances; the names are loaded but not read in
	// this code.
	if (fontNames == null) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontNames = ge.getAvailableFontFamilyNames();
	}
}
	
/**
 * Gets the size for which the image described by this metafile is intended,
 * as given by the bounding box and resolution in the metafile header.
 * @return the intended size
 */

public Dimension getIntendedSize() throws InvalidMetafileException {
	// Cached after the first read; play re-reads it each time.
	if (header == null) {
		// first, read the header
		try {
			this.rewind();
			header = new MetafileHeader(this);
		} catch (IOException e) {throw new InvalidMetafileException();}
	}
	if (!header.isAPMFile()) {
		throw new InvalidMetafileException();
	}
    return header.getIntendedSize();
}
/**
 * Plays the metafile, making the appropriate graphics calls on the supplied
 * <CODE>Graphics</CODE> object.
 * @param graphics the <CODE>Graphics</CODE> object on which to operate
 * @param clippingRect defines the rectangle in which drawing is to occur
 */

public void play(Graphics graphics, Rectangle clippingRect) throws InvalidMetafileException
{
    MetafileRecord record;
	Dimension size;

	try {
		this.rewind();
		header = new MetafileHeader(this);
	} catch (IOException e) {throw new InvalidMetafileException();}
	// A negative maxObjects would make the object table allocation fail.
	if (!header.isAPMFile() || header.maxObjects < 0) {
		throw new InvalidMetafileException();
	}
	numObjects = header.maxObjects;
	objects = new MetaObject[numObjects];

    // get local font names
    getFontNames();

    // set the top-left corner as specified
	graphics.translate(clippingRect.x,clippingRect.y);

    // erase previous metafile
	graphics.clearRect(0,0,clippingRect.width,clippingRect.height);

    // iterate through all records and handle them
	size = clippingRect.getSize();
    // Reads records until one reports type -1, which marks the end of the stream; a read error
    // makes the metafile invalid.
    try {
	    while ((record = new MetafileRecord(this)).getType() != MetafileRecord.META_EOF) {
			doRecord(record,graphics,size);
	    }
	} catch (IOException e) {throw new InvalidMetafileException();}
    // destroy local objects
    // note: graphics and context is managed by caller of this shared object instance, and not released here.
    font = null;
}
	// --------------------------------------------------------------------------
    int readByte() throws IOException { return metaStream.read(); }
    int readBytes(byte[] b) throws IOException { return metaStream.read(b); }
	long readDWord() throws IOException {
		long word1 = readWord();
		long word2 = readWord();
		if (word1 == -1 || word2 == -1) {
			return -1;
		} else {
			// Little-endian: the second word is the high half, e.g. words 0xCDD7 and 0x9AC6 give
			// 0x9AC6CDD7.
			return ( word2 << 16) + word1;
		}
	}
    MetafileRecord readRecord() throws IOException { return new MetafileRecord(this); }
    /**
     * Little-endian 16-bit read; the caller must ensure offset+1 lies inside data.
     */
    static int readUnsignedWordAtOffset(byte[] data, int offset) {
		int lw = data[offset];if (lw < 0) { lw += 256; }
		int hw = data[offset+1];if (hw < 0) { hw += 256; }
		return ((hw << 8) + lw);
    }
	int readWord() throws IOException {
		int lsb = metaStream.read();
		int msb = metaStream.read();
		// End of stream at either byte yields -1; -1 can never be a real word value here, so
		// callers can test it.
		if (lsb == -1 || msb == -1) {
			return -1;
		} else {
			return ( msb << 8) + lsb;
		}
	}
    public abstract void rewind() throws IOException;

    private int scaleX(int xPos) { return (int)(xPos * xScale); }
    private int scaleY(int yPos) { return (int)(yPos * yScale); }

    void skip(long bytesToSkip) throws IOException { metaStream.skip(bytesToSkip); }
}
