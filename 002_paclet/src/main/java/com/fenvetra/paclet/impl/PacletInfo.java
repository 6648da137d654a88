package com.fenvetra.paclet.impl;

import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.ApplicationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;

import java.io.Externalizable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

//=======================================================================
/**
 This class encapsulates a Paclet information description. A 
 <code>PacletInfo</code> object is typically created by parsing a 
 <code>Paclet</code> expression. It is associated with a single 
 paclet instance.
 */
public class PacletInfo implements IPacletInfo, Externalizable {
	/**
	 * Fields are package-private so PacletInfoVisitor can fill them while parsing. Arrays default
	 * to empty, never null, so toFormattedString, validate and writeExternal test only their
	 * length. No constructor is declared, so the implicit public no-arg one stays available, which
	 * Externalizable needs for readExternal.
	 */
	String name = null;
	String version = null;
  String qualifier = null;
  String description = null;
	String mathematicaVersion = null;
	String[] systemIDs = new String[0];
	String backwardCompatible = null;
	String root = null;
  Boolean installFromDocRequest = null;
  String id = null;
	Extension[] extensions = new Extension[0];
  
  /**
   * Zero means not yet computed. It is volatile so other threads see the cached value; threads
   * that race both compute the same number.
   */
  private volatile int hashValue = 0;

  private String qualifiedName = null;

  /**
   Returns the name of this paclet instance.
   @return name of this paclet
   */
  public String getName() {
    return name;
  }


  /**
   Returns the version of this paclet instance.
   @return version of this paclet
   */
  public String getVersion() {
    return version;
  }


	/**
	 Returns the description of this paclet instance, or an empty string if none is set. 
	 @return description of this paclet
	 */
  public String getDescription() {
    return (description == null ? "" : description);
  }


  /**
   Returns the qualified name of this paclet instance, built from its 
   name, qualifier and version.
   @return qualifed name of this paclet name
   */
  public String getQualifiedName() {
    // Cached on first call, so name, qualifier and version must be set before this, hashCode or
    // equals is first used. Later changes to them are not reflected.
    if (qualifiedName == null) {
      qualifiedName = Utils.pacletNameToQualifiedName(getName(), qualifier, getVersion());
    }
    return qualifiedName;
  }


	/**
	 Returns the <i>Mathematica</i> versions with which this paclet is
	 compatible; defaults to <code>"6.0+"</code> when none is set.
	 @return Mathematica version(s) of this paclet
	 */
	public String getMathematicaVersion() {
		// An empty string counts as unset and also yields "6.0+".
		return (mathematicaVersion != null && !mathematicaVersion.equals("") ? mathematicaVersion : "6.0+");
	}

	
	/**
	 Determines if the specified <i>Mathematica</i> kernel version is in 
	 the list of <i>Mathematica</i> versions marked compatible with this 
   <code>IPacletInfo</code> instance.
	 @param kernelVersionString string representation of a <i>Mathematica</i> kernel version
	 @return <code>true</code> if <i>kernelVersionString</i> is compatible, 
	 <code>false</code> otherwise
	 */
	public boolean matchesMathematicaVersion(String kernelVersionString) {
		return Utils.kernelVersionMatches(kernelVersionString, getMathematicaVersion());
	}
	

	/**
	 Returns system IDs with which the paclet is compatible.
     For example, a paclet that is marked compatible only with Windows is defined thus:
     <p> <code>SystemID &rarr; "Windows"</code></p>
	 @return operating systems IDs which are compatible with this paclet
	 */
  public String[] getSystemIDs() {
    return systemIDs;
  }
 
  
   /**
   Determines if the specified system ID is in the list of system IDs marked as 
   compatible with this <code>IPacletInfo</code> instance.
   @param systemID a system ID string
   @return <code>true</code> if <code>systemID</code> is in the list, 
   <code>false</code> otherwise
   */
 public boolean matchesSystemID(String systemID) {
   return Utils.systemIDMatches(systemID, getSystemIDs());
 }
  
  
	/**
	 Returns the version(s) of this paclet instance with which this paclet is 
   backwards compatible.
	 @return version-compatible string
	 */
  public String getBackwardCompatible() {
	  return backwardCompatible;
  }

  
	/**
	 Determines if the paclet is backwards compatible with the given 
   paclet version.
	 @param version paclet version
	 @return <code>true</code> if <i>version</i> is compatible, 
	 <code>false</code> otherwise
	 */
  public boolean isBackwardCompatible(String version) {
    // The argument must be non-null. Only an exact version match or a BackwardCompatible value of
    // "*" gives true; any other value gives false.
    if (version.equals(getVersion())) {
      return true;
    }
    if (backwardCompatible == null) {
      return false;
    }
    if (backwardCompatible.equals("*")) {
      return true;
    }
    return false;
  }


  /**
   Returns the path to the root of the paclet directory tree, or 
   <code>"."</code> if none is set.
   @return paclet root directory, relative to the paclet content root 
   directory (can be a path separated by forward slashes)
   */
  public String getRoot() {
    return (root != null ? root : ".");
  }


  /**
   Returns a paclet unique identifier as specified by <i>id</i>. 
   A value of <code>null</code> means there is no ID.
   @return paclet ID
   */
  public String getID() {
    return id;
  }


  /**
   Returns a list of extensions supported by this paclet. 
   @return paclet extension list
   */
  public Extension[] getExtensions() {
    return extensions;
  }

  
  /**
   Returns <code>true</code> if the value of <i>InstallFromDocRequest</i> 
   is <code>true</code> in the <i>PacletInfo</i> definition.
   @return <code>true</code> if <code>InstallFromDocRequest</code> evaluates to <code>true</code>, 
   <code>false</code> otherwise
   */
  public boolean isInstallFromDocRequest() {
    // An unset flag reads as false, but toFormattedString and writeExternal still tell unset apart
    // from an explicit False.
    return (installFromDocRequest == null ? false : installFromDocRequest.booleanValue());
  }
  

	/**
	 Returns a canonical string representation. 
   @return string representation
   @see #toFormattedString
	 */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    toFormattedString(buf, 0, false);
    return buf.toString();
  }


  /**
   Appends a string representation to the input <code>StringBuffer</code>. 
   @param sb buffer to append string into
   @param indent indent level
   @param useShortForm generate short format 
   @see #toString
   */
  public void toFormattedString(StringBuffer sb, int indent, boolean useShortForm) {
    // Indentation is written only in the long form; the short form keeps just the newlines.
    if (!useShortForm) {
      Utils.indent(sb, indent);
    }
    sb.append(useShortForm ? PacletInfo.PACLET_SHORT : PacletInfo.PACLET);
    sb.append("[\n");
    if (!useShortForm) { Utils.indent(sb, indent + 1); }
    sb.append(useShortForm? PACLET_NAME_SHORT : PACLET_NAME);
    sb.append("->\"");
    sb.append(getName());
    sb.append("\",\n");
    if (qualifier != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm? PACLET_QUALIFIER_SHORT : PACLET_QUALIFIER);
      sb.append("->\"");
      sb.append(qualifier);
      sb.append("\",\n");
    }
    if (!useShortForm) { Utils.indent(sb, indent + 1); }
    sb.append(useShortForm ? PACLET_VERSION_SHORT : PACLET_VERSION);
    sb.append("->\"");
    sb.append(getVersion());
    sb.append("\",\n");
    if (mathematicaVersion != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm ? PACLET_MATHEMATICAVERSION_SHORT : PACLET_MATHEMATICAVERSION);
      sb.append("->\"");
      sb.append(mathematicaVersion);
      sb.append("\",\n");
    }
    if (systemIDs.length > 0) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm? PACLET_SYSTEMID_SHORT : PACLET_SYSTEMID);
      sb.append("->");
      if (systemIDs.length == 1) {
        sb.append('\"');
        sb.append(systemIDs[0]);
        sb.append('\"');        
      }
      else {
        sb.append("{");
        for (int i = 0; i < systemIDs.length; i++) {
          sb.append('\"');
          sb.append(systemIDs[i]);
          sb.append('\"');        
          if (i < systemIDs.length-1) {
            sb.append(",");
          }
        }
        sb.append("}");
      }
      sb.append(",\n");
    }
    if (backwardCompatible != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm ? PACLET_BACKWARDCOMPATIBLE_SHORT : PACLET_BACKWARDCOMPATIBLE);
      sb.append("->\"");
      sb.append(backwardCompatible);
      sb.append("\",\n");
    }
    if (root != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm ? PACLET_ROOT_SHORT : PACLET_ROOT);
      sb.append("->\"");
      sb.append(root);
      sb.append("\",\n");
    }
    if (description != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm? PACLET_DESCRIPTION_SHORT : PACLET_DESCRIPTION);
      sb.append("->\"");
      sb.append(description);
      sb.append("\",\n");
    }
    if (id != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      // ID has no short key, so both forms write the long one.
      sb.append(PACLET_ID);
      sb.append("->\"");
      sb.append(id);
      sb.append("\",\n");
    }
    
    if (installFromDocRequest != null) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm? PACLET_INSTALLFROMDOCREQUEST_SHORT : PACLET_INSTALLFROMDOCREQUEST);
      sb.append("->");
      sb.append(isInstallFromDocRequest() ? "True" : "False");
      sb.append(",\n");
    }
    
    if (extensions.length > 0) {
      if (!useShortForm) { Utils.indent(sb, indent + 1); }
      sb.append(useShortForm? PACLET_EXTENSIONS_SHORT : PACLET_EXTENSIONS);
      sb.append("->{");
      // Extensions are indented two levels and separated by ",\n" only between elements. The
      // closing "}," then adds the trailing ",\n" like every other entry.
      for (int i = 0; i < extensions.length; i++) {
        extensions[i].toFormattedString(sb, indent + 2, useShortForm);
        if (i < extensions.length - 1) { sb.append(",\n"); }
      }
      sb.append("},\n");
    }
    // drop the trailing ",\n" of the last element
    sb.setLength(sb.length()-2);
    sb.append("\n");
    if (!useShortForm) { Utils.indent(sb, indent); }
    sb.append("]");
  }


  /**
   Writes a formatted representation to the given file.
   This method uses whatever file system encoding is default for the current 
   platform when writing the file.
   @param f file
   @param useShortForm <code>true</code> to write short format, 
   <code>false</code> to write long format
   @throws IOException if unable to write file
   */
  public void writeToFile(File f, boolean useShortForm) throws IOException {
    StringBuffer buf = new StringBuffer();
    toFormattedString(buf, 0, useShortForm);
    // FileWriter uses the platform default encoding, so non-ASCII text may read back differently
    // on another platform.
    FileWriter fw = new FileWriter(f);
    try {
      fw.write(buf.toString());
    }
    finally {
      fw.close();
    }
  }
  
  
  /**
   Validates this <code>PacletInfo</code> instance. For example, the mandatory
   fields <code>&lt;Name&gt;</code> and <code>&lt;Version&gt;</code> must be 
   non-<code>null</code>.
   @throws PacletInfoException if validation error occurs
   */
  public void validate() throws PacletInfoException {
    // Code 1 is for a missing name (with an empty detail), code 2 for a missing version and code 4
    // for a null extension slot. The name is passed as the detail where it exists.
    if (name == null) {
      throw new PacletInfoException(PacletInfoException.NO_NAME, "");
    }
    if (version == null) {
      throw new PacletInfoException(PacletInfoException.NO_VERSION_NUMBER, name);
    }
    if (mathematicaVersion != null) {
    }
    for (int i = 0; i < extensions.length; i++) {
      if (extensions[i] == null) {
        throw new PacletInfoException(PacletInfoException.MALFORMED_EXTENSION, name);
      }
    }
  }
  

  /**
   Compares this <code>PacletInfo</code> instance with the specified 
   <i>obj</i>: returns <code>true</code> if the specified object is also 
   a <code>PacletInfo</code> instance with the same name, qualifier and version.
   @param obj object to be compared for equality with this one.
   @return <code>true</code> if the specified object is equal to this one, 
   <code>false</code> otherwise
   */
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof PacletInfo)) {
      return false;
    }

    PacletInfo that = (PacletInfo) obj;

    // Equal qualified names give equal cached hashes, so a hash mismatch proves inequality without
    // comparing strings.
    if (this.hashCode() != that.hashCode()) {
      return false;
    }

    return (this.getQualifiedName().equals(that.getQualifiedName()));
  }


  /**
   Returns the hash code value for this paclet.
   Hash code is derived from the qualified name.
   @return a hash code value for this paclet.
   */
  public int hashCode() {
    // A computed hash of exactly 0 is indistinguishable from "not computed" and is recomputed on
    // each call. For example, 37 * 17 = 629, plus the qualified name's hash.
    if (hashValue == 0) {
      int thisHashValue = 17;
      thisHashValue = 37 * thisHashValue + (getQualifiedName()).hashCode();
      hashValue = thisHashValue;
    }
    return hashValue;
  }

  /************ Externalizable implementation ********************************/

  private static final int SERIALIZATION_VERSION_CODE = 3;
  private static final int STRING_TYPE_NULL = 0;
  private static final int STRING_TYPE_UTF = 1;
  private static final int OBJECT_TYPE_NULL = 0;
  private static final int DOC_EXT_TYPE = 0;
  private static final int APP_EXT_TYPE = 1;
  private static final int OTHER_EXT_TYPE = 2;
  static final long serialVersionUID = -8126943724202200957L;


  /**
   * Field order here must mirror readExternal exactly. Fields added in later formats are appended
   * at the end so readExternal can read them conditionally by version code. Adding a field means
   * bumping SERIALIZATION_VERSION_CODE and appending it here.
   */
  public void writeExternal(ObjectOutput o) throws IOException {
    o.writeByte(SERIALIZATION_VERSION_CODE);

    // Name and version are written without a presence byte, so validate's preconditions must hold
    // before writing.
    o.writeUTF(name);
    o.writeUTF(version);
    
    if (description == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(description);
    }

    if (mathematicaVersion == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(mathematicaVersion);
    }

    if (root == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(root);
    }

    // readExternal tests only for a non-zero presence byte, so this marker just has to differ from
    // STRING_TYPE_NULL.
    if (installFromDocRequest == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(42);
      o.writeBoolean(installFromDocRequest.booleanValue());
    }

    // The extension count is written as a short and the system ID count as a single byte, and
    // readExternal reads them back with those same widths.
    o.writeShort(extensions.length);
    for (int i = 0; i < extensions.length; i++) {
      Extension ext = extensions[i];
      // Documentation and application extensions write their own compact form. Any other extension
      // goes through standard object serialization and must therefore be serializable itself.
      if (ext instanceof DocumentationExtension) {
        o.writeByte(DOC_EXT_TYPE);
        ext.writeExternal(o);
      }
      else if (ext instanceof ApplicationExtension) {
        o.writeByte(APP_EXT_TYPE);
        ext.writeExternal(o);
      }
      else {
        o.writeByte(OTHER_EXT_TYPE);
        o.writeObject(extensions[i]);
      }
    }

		if (qualifier == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(qualifier);
    }

    o.writeByte(systemIDs.length);
    for (int i = 0; i < systemIDs.length; i++) {
      o.writeUTF(systemIDs[i]);
    }

		if (backwardCompatible == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(backwardCompatible);
    }

   	if (id == null) {
      o.writeByte(STRING_TYPE_NULL);
    } else {
      o.writeByte(STRING_TYPE_UTF);
      o.writeUTF(id);
    }
  }


  public void readExternal(ObjectInput o) throws ClassNotFoundException, IOException {
    // Older formats are accepted and their missing trailing fields keep the field defaults. Only
    // newer formats are rejected.
    int versionCode = o.readByte();
    if (versionCode > SERIALIZATION_VERSION_CODE) {
      throw new InvalidClassException("A PacletInfo object was stored in a newer format that " +
                                      "is not compatible with this version of the PacletManager.");
    }

    name = o.readUTF();
    version = o.readUTF();
    // Each optional string is preceded by a byte; any non-zero value means a UTF string follows.
    if (o.readByte() != STRING_TYPE_NULL) {
      description = o.readUTF();
    }
    if (o.readByte() != STRING_TYPE_NULL) {
      mathematicaVersion = o.readUTF();
    }
    if (o.readByte() != STRING_TYPE_NULL) {
      root = o.readUTF();
    }
    if (o.readByte() != STRING_TYPE_NULL) {
      installFromDocRequest = (o.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
    }

    short numExtensions = o.readShort();
    extensions = new Extension[numExtensions];
    for (int i = 0; i < numExtensions; i++) {
      Extension ext;
      switch (o.readByte()) {
        case DOC_EXT_TYPE: {
          ext = new DocumentationExtension();
          ext.readExternal(o);
          break;
        }
        
        case APP_EXT_TYPE: {
          ext = new ApplicationExtension();
          ext.readExternal(o);
          break;
        }
        
        // Unknown type bytes are treated like OTHER_EXT_TYPE and read as a serialized object.
        case OTHER_EXT_TYPE:
        default: {
          ext = (Extension) (o.readObject());
          break;
        }
      }
      extensions[i] = ext;
    }

    // qualifier, system IDs and backward compatibility exist from format 2 on
    if (versionCode > 1) {
      if (o.readByte() != STRING_TYPE_NULL) {
        qualifier = o.readUTF();
      }

      byte numSystemIDs = o.readByte();
      systemIDs = new String[numSystemIDs];
      for (int i = 0; i < numSystemIDs; i++) {
        systemIDs[i] = o.readUTF();
      }

      if (o.readByte() != STRING_TYPE_NULL) {
        backwardCompatible = o.readUTF();
      }
    }

    // the ID exists from format 3 on
    if (versionCode > 2) {
      if (o.readByte() != STRING_TYPE_NULL) {
        id = o.readUTF();
      }
    }
  }
  
	
	// ================================================== <CONST> ====================
	public static final String PACLET = "Paclet";
	public static final String PACLET_SHORT = "P";
	public static final String PACLET_GROUP = "PacletGroup";
	public static final String PACLET_NAME = "Name";
	public static final String PACLET_NAME_SHORT = "N";
	public static final String PACLET_QUALIFIER = "PlatformQualifier";
	public static final String PACLET_QUALIFIER_SHORT = "PQ";
	public static final String PACLET_VERSION = "Version";
	public static final String PACLET_VERSION_SHORT = "V";
	public static final String PACLET_ROOT = "Root";
	public static final String PACLET_ROOT_SHORT = "R";
	public static final String PACLET_MATHEMATICAVERSION = "MathematicaVersion";
	public static final String PACLET_MATHEMATICAVERSION_SHORT = "MV";
	public static final String PACLET_SYSTEMID = "SystemID";
	public static final String PACLET_SYSTEMID_SHORT = "S";
	public static final String PACLET_BACKWARDCOMPATIBLE = "BackwardCompatible";
	public static final String PACLET_BACKWARDCOMPATIBLE_SHORT = "BC";
	public static final String PACLET_DESCRIPTION = "Description";
	public static final String PACLET_DESCRIPTION_SHORT = "D";
  public static final String PACLET_INSTALLFROMDOCREQUEST = "InstallFromDocRequest";
  public static final String PACLET_INSTALLFROMDOCREQUEST_SHORT = "IDR";
  public static final String PACLET_ID = "ID";
	public static final String PACLET_EXTENSIONS = "Extensions";
	public static final String PACLET_EXTENSIONS_SHORT = "E";
  // ================================================== </CONST> ====================
}
