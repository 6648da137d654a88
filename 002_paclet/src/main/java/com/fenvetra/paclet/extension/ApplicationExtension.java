/*
 * Parses an Application extension from a list of rules into a root string and a list of context
 * names, and writes it back either as expression text or as a compact binary form. The constructor
 * and toFormattedString use the same long and short keys, so formatted output can be parsed again.
 * writeExternal and readExternal must stay in step field by field.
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

public class ApplicationExtension extends Extension implements Externalizable {
	String root;
	/**
	 * Starts empty rather than null, so formatting and serialization can read its length without
	 * checks.
	 */
	String[] contexts = new String[0];
	
	static final long serialVersionUID = 2496694874957022290L;
	
	public final static String TYPE = "Application";
	public final static String APPEXT = "Application";
	public final static String APPEXT_SHORT = "A";
	public final static String APPEXT_ROOT = "Root";
	public final static String APPEXT_ROOT_SHORT = "R";
	public final static String APPEXT_CONTEXT = "Context";
	public final static String APPEXT_CONTEXT_SHORT = "C";
	
	/**
	 * Written as the first byte of the binary form; readExternal reads it and ignores it.
	 */
	private static final int SERIALIZATION_VERSION_CODE = 1;
	
	/**
	 * Tag byte before the root: 0 means no string follows, 1 means a modified-UTF string follows.
	 */
	private static final int STRING_TYPE_NULL = 0;
	private static final int STRING_TYPE_UTF = 1;
	
	public ApplicationExtension() {
		// default constructor is required for serialization
	}
	
	ApplicationExtension(MNormal extConfig) throws PacletInfoException {
		MExpr rule;
		
		// Part 1 holds the type name, so rules are read from part 2 to the last part; keys other
		// than root and context are ignored, and a repeated key overwrites the earlier value.
		for(int i = 2, n = extConfig.length(); i <= n; i++) {
			rule = extConfig.part(i);
			
			if(!rule.head().sameQ(MExpr.RULEexpr))
				throw new PacletInfoException("Invalid Application extension. Elements of extensions must be rules.");
			
			String key = Utils.trimQuotes(rule.part(1).toString());
			MExpr value = rule.part(2);
			if(key.equals(APPEXT_ROOT) || key.equals(APPEXT_ROOT_SHORT)) {
				this.root = Utils.trimQuotes(value.toString());
			} else if(key.equals(APPEXT_CONTEXT) || key.equals(APPEXT_CONTEXT_SHORT)) {
				// A single string becomes a one-element array, a list gives one entry per element,
				// and an empty list leaves the array empty.
				if(value instanceof MString) {
					contexts = new String[1];
					contexts[0] = ((MString) value).toJavaString();
				} else {
					if(!value.head().sameQ(MExpr.LISTexpr))
						throw new PacletInfoException("Invalid Context specification in Application extension.");
					MExpr contextConfig = value;
					contexts = new String[contextConfig.length()];
					for(int j = 0; j < contextConfig.length(); j++)
						contexts[j] = ((MString) contextConfig.part(j+1)).toJavaString();
				}
			}
		}
	}
	
	public String getType() {
		return TYPE;
	}
	
	public void attach() {
		// nothing to do
	}
	
	public String getRoot() {
		return root;
	}
	
	public String[] getContexts() {
		return contexts;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		this.toFormattedString(buffer, 0, false);
		return buffer.toString();
	}
	
	public void toFormattedString(StringBuffer buffer, int indentLevel, boolean manifestFormat) {
		// Each field is appended with a trailing comma and the last comma is cut at the end, so
		// root "Java" with contexts "A`","B`" gives
		// {"Application",Root->"Java",Context->{"A`","B`"}}, while no fields give {"Application"}.
		buffer.append("{\"");
		buffer.append(manifestFormat ? APPEXT_SHORT : APPEXT);
		buffer.append("\",");
		if(root != null) {
			buffer.append(manifestFormat ? APPEXT_ROOT_SHORT : APPEXT_ROOT);
			buffer.append("->\"");
			buffer.append(root);
			buffer.append("\",");
		}
		if(contexts.length > 0) {
			// A single context is written bare, as Context->"A`", which matches the single-string
			// form the constructor accepts.
			boolean multipleItems = (contexts.length > 1);
			buffer.append(manifestFormat ? APPEXT_CONTEXT_SHORT : APPEXT_CONTEXT);
			buffer.append("->");
			if(multipleItems)
				buffer.append("{");
			for(int i = 0; i < contexts.length; i++) {
				buffer.append("\"");
				buffer.append(contexts[i]);
				buffer.append("\",");
			}
			buffer.setLength(buffer.length()-1);
			if(multipleItems)
				buffer.append("}");
			buffer.append(",");
		}
		buffer.setLength(buffer.length()-1);
		buffer.append("}");
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(SERIALIZATION_VERSION_CODE);
		if(root == null) {
			out.writeByte(STRING_TYPE_NULL);
		} else {
			out.writeByte(STRING_TYPE_UTF);
			out.writeUTF(root);
		}
		out.writeShort(contexts.length);
		for(int i = 0; i < contexts.length; i++)
			out.writeUTF(contexts[i]);
	}
	
	public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
		in.readByte(); // version number - currently unused but must be present
		byte rootType = in.readByte();
		// When the tag marks no string, root keeps the null it has after the no-argument
		// constructor.
		if(rootType != STRING_TYPE_NULL) {
			this.root = in.readUTF();
		}
		short numContexts = in.readShort();
		this.contexts = new String[numContexts];
		for(int i = 0; i < numContexts; i++)
			this.contexts[i] = in.readUTF();
	}

}
