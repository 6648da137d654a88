/*
 * Turns one extension expression into the matching extension object, choosing the class from its
 * type name and passing the whole list to that class's constructor.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

public class ExtensionFactory {
	
	public static Extension createExtension(MExpr extDef) throws PacletInfoException {
		// Returns null, without throwing, for a non-normal expression, an empty or non-List
		// expression, or an unknown type, so callers must check the result; a known type with bad
		// contents throws PacletInfoException from its constructor.
		if(!(extDef instanceof MNormal))
			return null;
		MNormal extConfig = (MNormal) extDef;
		int numElems = extConfig.length();
		if(extConfig.getHead().sameQ(MExpr.LISTexpr) && numElems > 0) {
			// Element 0 is the type name, with surrounding quotes trimmed before comparing. The short
			// names are those written in manifest format.
			String extType = Utils.trimQuotes(extConfig.getElem(0).toString());
			if(extType.equals(ApplicationExtension.TYPE) || extType.equals(ApplicationExtension.APPEXT_SHORT)) {
				return new ApplicationExtension(extConfig);
			} else if(extType.equals(DocumentationExtension.TYPE) || extType.equals(DocumentationExtension.DOCEXT_SHORT)) {
				return new DocumentationExtension(extConfig);
			} else if(extType.equals(ResourceExtension.TYPE) || extType.equals(ResourceExtension.RESEXT_SHORT)) {
				return new ResourceExtension(extConfig);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

}
