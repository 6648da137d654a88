/*
 * Builds a Documentation extension from a rule list, holding a link base, a language, a root
 * folder and named documentation resources that may carry paths. getRoot and getResourcePath fill
 * in defaults: a missing root becomes "Documentation", and a resource name maps to its declared
 * path with the first '#' replaced by the requested name, or else to the name plus ".nb".
 * toFormattedString writes the same keys the constructor reads. writeExternal and readExternal
 * share a tagged binary layout in which known link base and language values are stored as single
 * tag bytes.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DocumentationExtension extends Extension implements Externalizable {
	public String linkBase = null;
	public String root = null;
	public String language = null;
	/**
	 * Empty by default, so lookups and formatting can loop over it without null checks.
	 */
	public DocResource[] resources = new DocResource[0];
	
	static final long serialVersionUID = 6747549728243311580L;
	
	public static final String DEFAULT_DOC_ROOT = "Documentation";
	private static final String WOLFRAMMATHEMATICA = "WolframMathematica";
	private static final String ENGLISH = "English";
	private static final String JAPANESE = "Japanese";
	
	public final static String TYPE = "Documentation";
	public final static String DOCEXT = "Documentation";
	public final static String DOCEXT_SHORT = "D";
	public final static String DOCEXT_LINKBASE = "LinkBase";
	public final static String DOCEXT_LINKBASE_SHORT = "LB";
	public final static String DOCEXT_ROOT = "Root";
	public final static String DOCEXT_ROOT_SHORT = "R";
	public final static String DOCEXT_LANGUAGE = "Language";
	public final static String DOCEXT_LANGUAGE_SHORT = "L";
	public final static String DOCEXT_RESOURCES = "Resources";
	public final static String DOCEXT_RESOURCES_SHORT = "RS";
	
	private static final int SERIALIZATION_VERSION_CODE = 1;
	
	/**
	 * Link base tags: 0 means none, 1 means the WOLFRAMMATHEMATICA constant with no string
	 * following, and 2 means a modified-UTF string follows.
	 */
	private static final int LINKBASE_TYPE_NULL = 0;
	private static final int LINKBASE_TYPE_WM = 1;
	private static final int LINKBASE_TYPE_UTF = 2;
	
	/**
	 * Language tags: 0 means none, 1 and 2 mean the ENGLISH and JAPANESE constants with no string
	 * following, and 3 means a string follows.
	 */
	private static final int LANGUAGE_TYPE_NULL = 0;
	private static final int LANGUAGE_TYPE_ENGLISH = 1;
	private static final int LANGUAGE_TYPE_JAPANESE = 2;
	private static final int LANGUAGE_TYPE_UTF = 3;
	
	private static final int STRING_TYPE_NULL = 0;
	private static final int STRING_TYPE_UTF = 1;
	
	
	public DocumentationExtension() {
		// default constructor is required for serialization
	}
	
	DocumentationExtension(MNormal extConfig) throws PacletInfoException {
		MExpr rule;
		
		// Part 1 holds the type name, so rules start at part 2; unknown keys are ignored and a
		// repeated key overwrites the earlier value.
		for(int i = 2, n = extConfig.length(); i <= n; i++) {
			rule = extConfig.part(i);
			
			if(!rule.head().sameQ(MExpr.RULEexpr))
				throw new PacletInfoException("Invalid Documentation extension. Elements of extensions must be rules.");
			
			String key = Utils.trimQuotes(rule.part(1).toString());
			MExpr value = rule.part(2);
			if(key.equals(DOCEXT_LINKBASE) || key.equals(DOCEXT_LINKBASE_SHORT)) {
				this.linkBase = Utils.trimQuotes(value.toString());
				// Replaces an equal string with the shared constant instance, the same step taken
				// for the two language names below.
				if(this.linkBase.equals(WOLFRAMMATHEMATICA))
					this.linkBase = WOLFRAMMATHEMATICA;
			} else if(key.equals(DOCEXT_ROOT) || key.equals(DOCEXT_ROOT_SHORT)) {
				// Root must be an MString here, while the other keys are read from the trimmed
				// text of any expression.
				this.root = ((MString)value).toJavaString();
			} else if(key.equals(DOCEXT_LANGUAGE) || key.equals(DOCEXT_LANGUAGE_SHORT)) {
				this.language = Utils.trimQuotes(value.toString());
				if(this.language.equals(ENGLISH))
					this.language = ENGLISH;
				else if(this.language.equals(JAPANESE))
					this.language = JAPANESE;
			} else if(key.equals(DOCEXT_RESOURCES) || key.equals(DOCEXT_RESOURCES_SHORT)) {
				// Each element is either a bare name, stored with a null path, or a list of
				// exactly a name and a path; any other shape stops parsing with
				// MALFORMED_DOC_RESOURCE.
				MExpr resourceConfig = value; // List of Resources
				int numResources = resourceConfig.length();
				this.resources = new DocResource[numResources];
				MExpr resource;
				for(int j = 0; j < numResources; j++) {
					resource = resourceConfig.part(j+1); // resource is either String or List of two Strings
					String resourceName;
					String resourcePath;
					if(resource instanceof MString) {
						resourceName = ((MString)resource).toJavaString();
						resourcePath = null;
					} else if(resource.head().sameQ(MExpr.LISTexpr) && resource.length() == 2) {
						resourceName = ((MString)resource.part(1)).toJavaString();
						resourcePath = ((MString)resource.part(2)).toJavaString();
					} else {
						throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_RESOURCE, "");
					}
					this.resources[j] = new DocResource(resourceName, resourcePath);
				}
			}
		}
	}
	
	public String getType() {
		return TYPE;
	}
	
	public String getLinkBase() {
		return linkBase;
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * The fallback applies only when the root is read; it is never stored, so formatting and
	 * serialization still treat the root as unset.
	 */
	public String getRoot() {
		return (root != null ? root : DEFAULT_DOC_ROOT);
	}
	
	public String[] getResourceNames() {
		String[] names = new String[resources.length];
		for(int i = 0; i < resources.length; i++)
			names[i] = resources[i].name;
		return names;
	}
	
	/**
	 * Matches when the name is empty and any resource lies under "Guides/", when caseInsensitive
	 * allows an equalsIgnoreCase match, or on exact equality; with no resources it returns false.
	 */
	public boolean hasNamedDocResource(String name, boolean caseInsensitive) {
		String resName;
		for(int i = 0; i < resources.length; i++) {
			resName = resources[i].name;
			if("".equals(name) && resName.startsWith("Guides/"))
				return true;
			if(caseInsensitive && resName.equalsIgnoreCase(name))
				return true;
			if(resName.equals(name))
				return true;
		}
		return false;
	}
	
	public String getResourcePath(String name) {
		String resName;
		boolean isGuide;
		// Takes the first resource whose name matches ignoring case, or, for an empty name, the
		// first one under "Guides/". Example: name "Foo" with resource {"foo","Ref/#.nb"} gives
		// "Ref/Foo.nb"; with no path it falls through to "Foo.nb", which keeps the caller's
		// casing.
		for(int i = 0; i < resources.length; i++) {
			resName = resources[i].name;
			// an empty name matches the first guide page
			isGuide = name.equals("") && resName.startsWith("Guides/");
			if(!resName.equalsIgnoreCase(name) && !isGuide)
				continue;
			String resPath = resources[i].path;
			if(resPath != null) {
				// Only the first '#' is replaced; for an empty name it is simply removed.
				int hashIndex = resPath.indexOf('#');
				if(hashIndex >= 0) {
					StringBuffer resPathBuf = new StringBuffer(resPath);
					resPathBuf.replace(hashIndex, hashIndex+1, name);
					resPath = resPathBuf.toString();
				}
				return resPath;
			}
			if(isGuide)
				return resName + ".nb";
			// A non-guide match without a path ends the search, so later entries with the same
			// name are not checked.
			break;
		}
		return name + ".nb";
	}
	
	public void attach() {
		// nothing to do
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		this.toFormattedString(buffer, 0, false);
		return buffer.toString();
	}
	
	public void toFormattedString(StringBuffer buffer, int indentLevel, boolean manifestFormat) {
		buffer.append("{\"");
		buffer.append(manifestFormat ? DOCEXT_SHORT : DOCEXT);
		buffer.append("\",");
		if(linkBase != null) {
			buffer.append(manifestFormat ? DOCEXT_LINKBASE_SHORT : DOCEXT_LINKBASE);
			buffer.append("->\"");
			buffer.append(linkBase);
			buffer.append("\",");
		}
		if(language != null) {
			buffer.append(manifestFormat ? DOCEXT_LANGUAGE_SHORT : DOCEXT_LANGUAGE);
			buffer.append("->\"");
			buffer.append(language);
			buffer.append("\",");
		}
		if(root != null) {
			buffer.append(manifestFormat ? DOCEXT_ROOT_SHORT : DOCEXT_ROOT);
			buffer.append("->\"");
			buffer.append(root);
			buffer.append("\",");
		}
		// Each resource is written as a bare string or as a {name,path} pair, depending on whether
		// it has a path, which matches the two forms the constructor accepts.
		if(resources.length > 0) {
			buffer.append(manifestFormat ? DOCEXT_RESOURCES_SHORT : DOCEXT_RESOURCES);
			buffer.append("->{");
			for(int i = 0; i < resources.length; i++) {
				DocResource resource = resources[i];
				if(resource.path == null) {
					buffer.append("\"");
					buffer.append(resource.name);
					buffer.append("\",");
				} else {
					buffer.append("{\"");
					buffer.append(resource.name);
					buffer.append("\",\"");
					buffer.append(resource.path);
					buffer.append("\"},");
				}
			}
			buffer.setLength(buffer.length()-1);
			buffer.append("},");
		}
		// Drops the comma after the last field, or the comma after the type name when no field is
		// set, which leaves {"Documentation"}.
		buffer.setLength(buffer.length()-1);
		buffer.append("}");
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(SERIALIZATION_VERSION_CODE);
		if(linkBase == null) {
			out.writeByte(LINKBASE_TYPE_NULL);
		} else if(linkBase.equals(WOLFRAMMATHEMATICA)) {
			out.writeByte(LINKBASE_TYPE_WM);
		} else {
			out.writeByte(LINKBASE_TYPE_UTF);
			out.writeUTF(linkBase);
		}
		if(language == null) {
			out.writeByte(LANGUAGE_TYPE_NULL);
		} else if(language.equals(ENGLISH)) {
			out.writeByte(LANGUAGE_TYPE_ENGLISH);
		} else if(language.equals(JAPANESE)) {
			out.writeByte(LANGUAGE_TYPE_JAPANESE);
		} else {
			out.writeByte(LANGUAGE_TYPE_UTF);
			out.writeUTF(language);
		}
		if(root == null) {
			out.writeByte(STRING_TYPE_NULL);
		} else {
			out.writeByte(STRING_TYPE_UTF);
			out.writeUTF(root);
		}
		// Resources follow as a short count, then each name and its tagged path; readExternal
		// reads them in this same order.
		out.writeShort(resources.length);
		String path;
		for(int i = 0; i < resources.length; i++) {
			out.writeUTF(resources[i].name);
			path = resources[i].path;
			if(path == null) {
				out.writeByte(STRING_TYPE_NULL);
			} else {
				out.writeByte(STRING_TYPE_UTF);
				out.writeUTF(path);
			}
		}
	}
	
	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		in.readByte(); // version number - currently unused but must be present
		byte linkBaseType = in.readByte();
		switch(linkBaseType) {
		case LINKBASE_TYPE_NULL:
			this.linkBase = null;
			break;
		case LINKBASE_TYPE_WM:
			this.linkBase = WOLFRAMMATHEMATICA;
			break;
		case LINKBASE_TYPE_UTF:
			this.linkBase = in.readUTF();
			break;
		default:
			break;
		}
		byte languageType = in.readByte();
		switch(languageType) {
		case LANGUAGE_TYPE_NULL:
			this.language = null;
			break;
		case LANGUAGE_TYPE_ENGLISH:
			this.language = ENGLISH;
			break;
		case LANGUAGE_TYPE_JAPANESE:
			this.language = JAPANESE;
			break;
		case LANGUAGE_TYPE_UTF:
			this.language = in.readUTF();
			break;
		default:
			break;
		}
		byte strType = in.readByte();
		if(strType != STRING_TYPE_NULL) {
			this.root = in.readUTF();
		}
		short numResources = in.readShort();
		int resStrType;
		this.resources = new DocResource[numResources];
		String name, path;
		for(int i = 0; i < numResources; i++) {
			name = in.readUTF();
			resStrType = in.readByte();
			if(resStrType == STRING_TYPE_NULL)
				path = null;
			else
				path = in.readUTF();
			this.resources[i] = new DocResource(name, path);
		}
	}
	
	/**
	 * Name and path of one documentation resource; a null path means only the name is known, and
	 * getResourcePath then adds ".nb" to the requested name.
	 */
	public static class DocResource {
		String name;
		String path;
		public DocResource(String name, String path) {
			this.name = name;
			this.path = path;
		}
	}

}
