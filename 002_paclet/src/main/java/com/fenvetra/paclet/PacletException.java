package com.fenvetra.paclet;

/**
 * Represents an exception that occurs in paclet handling.
 */
public class PacletException extends Exception {

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int INSTALLING_DUPLICATE=0;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int DOC_EXTENSION_MISSING=1;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int MALFORMED_SYSTEMDOCS_PACLET=2;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int PACLET_NOT_INSTALLED=10;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int CANNOT_UNINSTALL_SYSTEM_PACLET=11;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int COULD_NOT_BE_DELETED=12;

    /**
     * Used internally to generate more intelligent error reporting.
     */
    public static final int COULD_NOT_BE_DELETED_SYSTEMDOCS=13;

    /**
     * -1 matches no code constant, so getMessage returns the plain message unless the code
     * constructor was used.
     */
    protected int code=-1;

    /**
     * Constructs a PacletException with the specified code and message.
     */
    public PacletException(int code, String msg) {
        // With a code, the message is just the paclet name or path, and getMessage wraps it in a
        // sentence chosen by that code.
        this(msg);
        this.code=code;
    }

    /**
     * Constructs a PacletException with the specified message.
     */
    public PacletException(String msg) {
        super(msg);
    }

    /**
     * Leaves code at -1, so getMessage returns msg unchanged.
     */
    public PacletException(String msg, Throwable t) {
        super(msg,t);
    }
    
    /**
     * Returns a message describing this exception.
     */
    public String getMessage() {
        // Each case embeds super.getMessage(), so it must be the bare name or path.
        // INSTALLING_DUPLICATE embeds it untrimmed and adds no period before " This is not".
        switch(code) {
            case INSTALLING_DUPLICATE:
                return "Attempting to install a duplicate of the already-installed paclet named "+
                    super.getMessage()+
                    " This is not a serious error, but it suggests that cached paclet data "+
                    "does not accurately reflect the installed paclets. "+
                    "Try calling RebuildPacletData[].";
            case DOC_EXTENSION_MISSING:
                return "System documentation paclet named "+
                    trimTrailingPeriod(super.getMessage())+
                    " is malformed. It has no Documentation extension.";
            case MALFORMED_SYSTEMDOCS_PACLET:
                return "System documentation paclet named "+
                    trimTrailingPeriod(super.getMessage())+
                    " is malformed.";
            case PACLET_NOT_INSTALLED:
                return "Cannot remove paclet named "+
                    trimTrailingPeriod(super.getMessage())+
                    " because it has not been installed.";
            case CANNOT_UNINSTALL_SYSTEM_PACLET:
                return "Paclet named "+
                    trimTrailingPeriod(super.getMessage())+
                    " was bundled in the original Mathematica layout and cannot be uninstalled.";
            case COULD_NOT_BE_DELETED:
                return "The paclet directory "+
                    trimTrailingPeriod(super.getMessage())+
                    " could not be completely removed. "+
                    "It might have files open in the current Mathematica session. "+
                    "You will need to manually delete this directory.";
            case COULD_NOT_BE_DELETED_SYSTEMDOCS:
                return "The system documentation paclet named "+
                    trimTrailingPeriod(super.getMessage())+
                    " could not be completely removed. It might have files open in the current Mathematica session.";
            default:
                return super.getMessage();
        }
    }
    
    // Trim trailing period from string for embedding within another error message
    private String trimTrailingPeriod(String str) {
        // Only one trailing period is removed: "a.." becomes "a.". A null message under a trimming
        // code throws NullPointerException here.
        if(str.endsWith("."))
            return str.substring(0,str.length()-1);
        else
            return str;
    }

}
