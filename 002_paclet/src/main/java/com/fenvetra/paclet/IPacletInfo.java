package com.fenvetra.paclet;

import com.fenvetra.paclet.extension.Extension;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;

/**
 * The IPacletInfo interface provides methods for accessing the data that defines a paclet: its name, version, etc.
 */
public interface IPacletInfo extends Externalizable {
    
    /**
     * Returns the paclet's name.
     */
    public String getName();

    /**
     * Returns the paclet's version.
     */
    public String getVersion();

    /**
     * Returns the Mathematica version for which this paclet is compatible.
     */
    public String getMathematicaVersion();

    /**
     * Returns true if paclet is compatible with specified Mathematica version.
     */
    public boolean matchesMathematicaVersion(String version);
    
    /**
     * Returns a list of one or more strings in $SystemID format for which this paclet is compatible.
     */
    public String[] getSystemIDs();

    /**
     * Returns true if this paclet is compatible with the given system ID.
     */
    public boolean matchesSystemID(String id);
    
    /**
     * Returns the backward compatibility specification of this paclet.
     */
    public String getBackwardCompatible();

    /**
     * Returns whether this paclet is backward compatible with the specified version.
     */
    public boolean isBackwardCompatible(String compat);

    /**
     * Returns the paclet description.
     */
    public String getDescription();

    /**
    * Returns the qualified name of the paclet.
     */
    public String getQualifiedName();

    /**
     * Returns the paclet ID.
     */
    public String getID();

    /**
     * Returns the root directory where this paclet is located.
     */
    public String getRoot();

    /**
     * Returns an array of the extensions defined by this paclet.
     */
    public Extension[] getExtensions();

    /**
     * Returns whether this paclet is to be installed from a documentation request.
     */
    public boolean isInstallFromDocRequest();

    /**
     * Outputs information about this PacletInfo in Mathematica format to a StringBuffer.
     * @param sbuf the buffer to be appended
     * @param paclevel level of indentation for pretty-printing
     * @param includePacpath whether the paclet path option should be included in output.
     */
    public void toFormattedString(StringBuffer sbuf, int paclevel, boolean includePacpath);

    /**
     * Writes a Mathematica-formatted datafile to the specified destination.
     * @param dest the destination for writing.
     * @param includePacpath whether the paclet path option should be included in output.
     */
    public void writeToFile(java.io.File dest, boolean includePacpath) throws IOException;

}
