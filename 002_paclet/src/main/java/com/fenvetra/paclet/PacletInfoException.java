/*
 * Builds the exception for errors met while reading paclet information, turning a numeric code and
 * a detail string, such as a paclet name or a path, into a full message.
 */
package com.fenvetra.paclet;

/**
 * Represents an error that occurs when instantiating an PacletInfo object.
 */
public class PacletInfoException extends PacletException {
    /**
     * This field hides the parent's code field; zero matches none of the constants, so an
     * exception built without a code reports its message unchanged.
     */
    private int code=0;
    public static final int NO_NAME=1;
    public static final int NO_VERSION_NUMBER=2;
    public static final int NOT_FOUND=3;
    public static final int MALFORMED_EXTENSION=4;
    public static final int MALFORMED_DOC_RESOURCE=5;
    public static final int MALFORMED_APP_RESOURCE=6;
    public static final int BAD_PACLET_ELEMENT=7;
    public static final int BAD_EXPRESSION=8;
    
    /**
     * Example: code NOT_FOUND with msg "/tmp/x" gives the message "PacletInfo.m file not found in
     * /tmp/x".
     */
    public PacletInfoException(int code, String msg) {
        this(msg);
        this.code=code;
    }

    public PacletInfoException(String msg) {
        super(msg);
    }

    public PacletInfoException(String msg, Throwable t) {
        super(msg,t);
    }
    
    /**
     * Each super.getMessage() call yields the raw msg, because these constructors never set the
     * parent's code, which stays -1; NO_NAME and both resource codes drop the detail string.
     */
    public String getMessage() {
        switch(code) {
            case NO_NAME:
                return "Paclet Name is missing.";
            case NO_VERSION_NUMBER:
                return "VersionNumber is missing or not numeric in paclet named "+
                    super.getMessage();
            case NOT_FOUND:
                return "PacletInfo.m file not found in "+super.getMessage();
            case MALFORMED_EXTENSION:
                return "Error in Extension specification in paclet named "+
                    super.getMessage();
            case MALFORMED_DOC_RESOURCE:
                return "Error in Documentation resource specification.";
            case MALFORMED_APP_RESOURCE:
                return "Error in Application resource specification.";
            case BAD_PACLET_ELEMENT:
                return "Invalid element in PacletGroup (not a Paclet expression) in "+
                    super.getMessage();
            case BAD_EXPRESSION:
                return "Invalid expression in "+
                    super.getMessage();
            default:
                return super.getMessage();
        }
    }
}
