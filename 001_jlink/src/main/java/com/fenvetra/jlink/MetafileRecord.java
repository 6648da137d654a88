/*
 * Parses one record from a Metafile stream: a size counted in 16-bit words, then a type word, then
 * the remaining payload bytes. A failed read or an impossible size turns the record into META_EOF
 * so callers can stop.
 */
package com.fenvetra.jlink;

 class MetafileRecord {

    private int recordType;
    private long length;
    private byte[] data;
    static final int META_SETBKCOLOR = 0x0201;
    static final int META_SETBKMODE = 0x0102;
    static final int META_SETTEXTCOLOR = 0x0209;
    static final int META_SETWINDOWEXT = 0x020C;
    static final int META_LINETO = 0x0213;
    static final int META_MOVETO = 0x0214;
    static final int META_TEXTOUT = 0x0521;
    static final int META_POLYGON = 0x0324;
    static final int META_POLYLINE = 0x0325;
    static final int META_SELECTOBJECT = 0x012D;
    static final int META_DELETEOBJECT = 0x01F0;
    static final int META_CREATEPENINDIRECT = 0x02FA;
    static final int META_CREATEFONTINDIRECT = 0x02FB;
    static final int META_CREATEBRUSHINDIRECT = 0x02FC;
    static final int META_EOF = -1;
    static final int META_SETWINDOWORG = 0x020B;
    static final int META_SETMAPMODE = 0x0103;
    static final int META_SETPOLYFILLMODE = 0x0106;
    static final int META_SETTEXTALIGN = 0x012E;

    MetafileRecord (Metafile inp) throws java.io.IOException {
        // The size is stored in 16-bit words, so doubling gives bytes; a stored 10 yields 20
        // bytes, including the six-byte header.
        length = inp.readDWord() * 2;
        recordType = inp.readWord();
        if (length == -1 || recordType == -1) {
            recordType = META_EOF;
        } else if (length < 6 || length - 6 > Integer.MAX_VALUE) {
            recordType = META_EOF;
        } else {
            // The payload excludes the 4-byte size and the 2-byte type already read, so a length
            // of 20 allocates 14 bytes.
            data = new byte[(int) length - 6];
            if (inp.readBytes(data) == -1) recordType = META_EOF;
        }
    }

    byte[] getData() {
        return data;
    }

    int getType() {
        return recordType;
    }

}
