package com.fenvetra.paclet;

import com.fenvetra.jlink.Expr;

import java.io.Externalizable;
import java.util.ArrayList;

/**
 * The IPaclet interface represents a paclet. A paclet is either a directory or a packed
 * .paclet file.
 */
public interface IPaclet extends Externalizable {

    /**
     * Returns the name of the paclet.
     * @return the name of the paclet.
    */
    public String getName();

    /**
     * Returns the version of the paclet.
     * @return the version of the paclet.
     */
    public String getVersion();

    /**
     * An optional description of the paclet.
     * @return the paclet description.
     */
    public String getDescription();

    /**
     * Returns true if this paclet is packed into a single file.
     * @return true if this paclet is packed into a single file.
     */
    public boolean isPacked();

    /**
     * Returns the PacletInfo associated with this paclet.
     * @return the PacletInfo associated with this paclet.
     */
    public IPacletInfo getPacletInfo();
    
    /**
     * Returns the full path of the paclet location.
     * @return the full path of the paclet location.
     */
    public String getLocation();

    /**
     * Returns the full path of the root directory of the paclet.
     * @return the full path of the root directory of the paclet.
     */
    public String getRoot();

    /**
     * Returns whether the paclet is a remote reference rather than a physical location.
     * @return whether the paclet is a remote reference rather than a physical location.
     */
    public boolean isRemote();

    /**
     * Returns whether two paclets are equivalent.
     * @param paclet the other paclet to compare with this one.
     * @return true if the paclets are equivalent.
     */
    public boolean isEquivalent(IPaclet paclet);

    /**
     * Returns true if this paclet has the specified link base.
     * @param string the link base for which the check is to be performed.
     * @return true if this paclet has the specified link base.
     */
    public boolean hasLinkBase(String string);

    /**
     * Returns true if this paclet's list of contexts includes the specified context.
     * @param string the context for which the check is to be performed.
     * @return true if this paclet's list of contexts includes the specified context.
     */
    public boolean hasContext(String string);

    /**
     * Returns the full file paths of a documentation-type resource in the paclet. 
     * @param linkBase the paclet name or link base to match, or null
     * @param context the context in which to search
     * @param resourceName the name of the documentation resource to examine
     * @param language the documentation language
     * @param ignoreCase whether the resource name is matched ignoring case
     * @return a list of String paths.
     */
    public ArrayList getDocResource(String linkBase, 
                                      String context, 
                                      String resourceName,
                                      String language, 
                                      boolean ignoreCase);

    /**
     * Returns the full path filename of a non-documentation resource in this paclet.
     * @param resourceName the name of the resource to examine
     * @param mathematicaVersion the kernel version the resource must suit
     * @param systemID the system ID the resource must suit
     * @return the full path filename of the resource.
     */
    public String getResource(String resourceName,
                                    String mathematicaVersion, 
                                    String systemID);

    /**
     * Remove the content files and directories from this paclet.
     * @throws PacletException error removing the paclet.
     */
    public void deleteContents() throws PacletException;

    /**
     * Returns an expression for this paclet.
     * @return an expression for this paclet.
     */
    public com.fenvetra.jlink.Expr toExpressionForm();
    
}
