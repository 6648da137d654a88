package com.fenvetra.paclet;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.ui.SyntaxTokenizer;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Logger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Utils {

	/**
	 * Shared by pacletNameToQualifiedName and qualifiedNameToPacletName. Both must use the same
	 * character.
	 */
	private static char BLOCK_SEPARATOR_CHAR = '-';
	
	private static Logger logger = Logger.getLogger("com.fenvetra.paclet.Utils");
	private static HashMap matchingPacletSpecs = new HashMap();

	private static int PACLETGROUP_BIN_FILE_FORMAT_VERSION_NUMBER = 1;
	private static int PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER = 1;
	
	
	/**
	 * Function to find all the matching paclets from a list of paclets.
	 * 
	 */
	public static void findMatchingPaclets( Iterator pacletsIterator, String pacletName,
					String pacletVersion, String mathematicaVersion,
					String systemID, ArrayList retPaclets) {

		IPaclet paclet;
		IPacletInfo pacletinfo;
		// An empty paclet version means any version. For mathematicaVersion and systemID, only
		// null means "no constraint".
		boolean versionNull = (pacletVersion == null || (pacletVersion.length() == 0)) ? true : false;
		boolean mathVersionNull = (mathematicaVersion == null) ? true : false;
		boolean systemIDNull = (systemID == null) ? true : false;
		boolean versionMatches, mathVersionMatches, systemIDMatches;

		while (pacletsIterator.hasNext()) {
		
			versionMatches = systemIDMatches = mathVersionMatches = false;
			
			paclet = (IPaclet) pacletsIterator.next();
			pacletinfo = paclet.getPacletInfo();
			
			/* First find the version that matches */			

			if (pacletinfo.getName().equals(pacletName)) {
				if (!versionNull) {
					versionMatches =
							pacletinfo.getVersion().equals(pacletVersion) ? true : false;
				} else {
					versionMatches = true;
				}
			}
			
			if (versionMatches) {
			
				if (!systemIDNull) {
					systemIDMatches = pacletinfo.matchesSystemID( systemID );
				} else {
					systemIDMatches = true;
				}
				
				if (systemIDMatches) {
				
					if (!mathVersionNull) {
						mathVersionMatches =
							pacletinfo.matchesMathematicaVersion(mathematicaVersion);
					} else {
						mathVersionMatches = true;				
					}
					
					if (mathVersionMatches) {
						retPaclets.add(paclet);
						if (!versionNull) {
							// When a specific version is asked for, only the first match is added.
							// Otherwise every matching version is collected, in iterator order.
							break;		// Stop because if we have a match we are done.
						}
					}
					
				}
			}
		}
	}


	/**
	 * Create the Mathematica information for the given paclet.
	 * 
	 */
	public static Expr makePacletInformation(IPaclet paclet) {
		Expr pacletInfo, pacletvalues;
		
		IPacletInfo pacletinfo = paclet.getPacletInfo();

		Expr name = new Expr( pacletinfo.getName() );
		Expr version = new Expr( pacletinfo.getVersion() );
		Expr qualifiedName = new Expr( pacletinfo.getQualifiedName() );
		Expr location = new Expr( paclet.getLocation() );
		Expr description = new Expr( pacletinfo.getDescription() );
		Expr mathematicaVersion = new Expr( pacletinfo.getMathematicaVersion() );
		
		//
		// This Guarantees not to have an empty List[] expr.
		//
		int l = pacletinfo.getSystemIDs().length;

		if (l == 0) {
			pacletvalues = null;
		} else {
			Expr[] systemRequirements = new Expr[ l ];

			for (int i = 0; i < systemRequirements.length; i++) {
				systemRequirements[i] = (new Expr(pacletinfo.getSystemIDs()[i] ));
			}
			pacletvalues = new Expr( Expr.SYM_LIST, systemRequirements);
		}
	
		
		//
		// The paclet is considered local if it is not zipped and not remote.
		//
		Expr isLocal = (!paclet.isPacked() && !paclet.isRemote()) ? Expr.SYM_TRUE : Expr.SYM_FALSE;

		Expr symbol =
			new Expr(Expr.SYMBOL, "PacletManager`Package`makePacletInformation");

		// The eight arguments are positional. Their order must stay in step with the parameters of
		// PacletManager`Package`makePacletInformation.
		pacletInfo =
			new Expr( symbol, new Expr[] { name, version, qualifiedName,
				location, description, mathematicaVersion, 
				pacletvalues, isLocal} );

		return pacletInfo;
	}
	

	/**
	 * Sorts a List of IPaclet objects by Version.  The newest version is first in
	 * the List.
	 * 
	 * This function uses the Collections.sort function, with the VersionNumberComparator,
	 * which uses the compareVersions function.
	 * 
	 *  @param	aPaclets	A List of IPaclet objects to sort by reference.
	 */
	public static void sortPacletsByVersion(List aPaclets) {	
		
		// Collections.sort is stable, so paclets with equal versions keep their relative order.
		Collections.sort(aPaclets, VersionNumberComparator.getInstance() );
	}

	
	/**
	 * Compares two IPaclet objects by Version.
	 *
	 *  @param	a	An IPaclet object.
	 *  @param	b	An IPaclet object.
	 *  @return	integer		Returns 1, -1, 0 if a > b , a < b , a == b respectively.
	 */
	public static int comparePacletVersions(IPaclet a, IPaclet b) {
	
		// Negating the newest-first comparator again gives the plain order of compareVersions, so
		// a newer a yields 1.
		return -VersionNumberComparator.getInstance().compare(a, b);
	}
	
	
	/**
	 * Compares two version strings.
	 * 
	 * @param pacletVersionA	Version string of paclet A.
	 * @param pacletVersionB	Version string of paclet B.
	 * @return					Returns 1, -1, 0 if a > b , a < b , a == b respectively.
	 */
	public static int compareVersions(String pacletVersionA, String pacletVersionB) {
	
		int majorA, minorA, patchA, buildA;
		int majorB, minorB, patchB, buildB;
		String verA[], verB[];
		
		verA = pacletVersionA.split("\\.");
		verB = pacletVersionB.split("\\.");

		/* Major */
		
		majorA = Integer.parseInt(verA[0]);
		majorB = Integer.parseInt(verB[0]);

		if (majorA > majorB) return 1;
		if (majorA < majorB) return -1;
			
		/* Minor */		

		minorA = (verA.length > 1) ? Integer.parseInt(verA[1]) : 0;
		minorB = (verB.length > 1) ? Integer.parseInt(verB[1]) : 0;
		
		if (minorA > minorB) return 1;
		if (minorA < minorB) return -1;
		
		/* Patch */	
				
		patchA = (verA.length > 2) ? Integer.parseInt(verA[2]) : 0;
		patchB = (verB.length > 2) ? Integer.parseInt(verB[2]) : 0;
		
		if (patchA > patchB) return 1;
		if (patchA < patchB) return -1;
		
		/* Build */	
		
		buildA = (verA.length > 3) ? Integer.parseInt(verA[3]) : 0;
		buildB = (verB.length > 3) ? Integer.parseInt(verB[3]) : 0;
							
		if (buildA > buildB) return 1;
		if (buildA < buildB) return -1;
		
		return 0;
	}
		

	/**
	 * This function clears the HashMap that holds the list of version numbers
	 * and booleans whether they match.
	 */
	public static void clearVersionCache() {
		// Replacing the map makes the next kernelVersionMatches call recompute every spec.
		matchingPacletSpecs = new HashMap();
	}

	
	
	/**
	 * This function is used to determine if the major, minor revision numbers match.
	 * This function also supports a comma seperated version, the "+" character, and
	 * the "*" character.
	 */

	public static boolean kernelVersionMatches( String kernelVersion, String versionSpec ) {
		// The keys are the version spec and have values of Booleans.
		Boolean result = null;
		boolean reallyResult = false;
		boolean match = false; // Used if there end up being multiple version specs.
		
		if (versionSpec == null) return true;
		
		// The cache is keyed by versionSpec alone. A cached answer is reused for any
		// kernelVersion, so call clearVersionCache whenever the kernel version being tested
		// changes.
		result = (Boolean)matchingPacletSpecs.get( versionSpec );
		if (result != null) {
			return result.booleanValue();
		} else {
			// Do the real algorithim.
			
			String versionSpecSubString[] = versionSpec.split(",");
			
			// See if there are multiple specs, if so we just return true
			// if the current kernelVersion matches one of them.
			if (versionSpecSubString.length > 1) {
				// Each trimmed part goes through the cache on its own. The loop stops at the first
				// part that matches, so "8.0, 9.*" matches kernel "9.1".
				for (int i=0; i < versionSpecSubString.length; i++) {
					match = kernelVersionMatches( 
							kernelVersion, versionSpecSubString[i].trim() );
					if (match) {
						reallyResult = true;
						break;
					}
				}						
				// This is the optimization, this way we don't recalculate values
				// over and over.
				matchingPacletSpecs.put( versionSpec, reallyResult == true ?
					Boolean.TRUE : Boolean.FALSE );
			} else {
				// Real algorithm
				try {	
					// Without "+", only the spec's own fields are compared, "*" matches any value,
					// and missing kernel fields count as 0. So "10.*" matches "10.3", "10" also
					// matches "10.3", and "10.0.0" matches "10".
					if (!versionSpec.endsWith("+") ) {
						String a[] = versionSpec.split("\\.");
						String k[] = kernelVersion.split("\\.");	
						boolean b = true;
						
						for(int i=0; i<a.length; i++) {
							if (a[i].equals("*")==false) {
								int kver = (i < k.length) ? Integer.parseInt(k[i]) : 0;
								b = (kver == Integer.parseInt(a[i])) ? true : false;
								if (!b) break;
							}
						}
						result = b ? Boolean.TRUE : Boolean.FALSE;					
					} else {
						// Remove the last character.
						result = (compareVersions(kernelVersion, 
							versionSpec.substring(0,versionSpec.length()-1)) >= 0) ? 
							Boolean.TRUE : Boolean.FALSE;	
					}
				} catch (Exception ex) {
					logger.warning("Bad versionSpec string passed in to kernelVersionMatches(): " + versionSpec);
					result = Boolean.FALSE;
				}
				// This is the optimization, this way we don't recalculate values
				// over and over.
				matchingPacletSpecs.put( versionSpec, result );
				reallyResult = result.booleanValue();
			} 		
		}
		
		return reallyResult;
	}
	
	
	/**
	 * This function determines if the systemID matches in the given array of systemIDs
	 * of the paclet.
	 */
	public static boolean systemIDMatches( String systemID, String[] systemIDs) {
	
	
		// An empty list means the paclet runs on any system. IDs compare without regard to case.
		if (systemIDs.length == 0 ) {
			return true;
		}
		int l = systemIDs.length;
		
		for (int i=0; i<l; i++) {
			if (systemIDs[i].equalsIgnoreCase(systemID)) return true;
		}

		return false;
	}
	

	/**
	 * Converts a resource name in a resource link to it's long resource name.
	 * 
	 */
	public static String convertResourceNameToLongForm( String name ) {
		String retval = name;
		// String.split drops trailing empty strings, so "ref/" yields one part and is returned
		// unchanged. For example, "ref/Plot" becomes "ReferencePages/Symbols/Plot", and
		// "ref/message/General/argx" becomes "ReferencePages/Messages/General/argx".
		String parts[] = name.split( "/" );
		
		if (parts.length < 2) return retval;
		
		if (parts[0].equalsIgnoreCase("ref")) {
			if (parts.length == 2) {
				retval = "ReferencePages/Symbols/" + parts[1];
			} else {
				if (parts[1].equalsIgnoreCase("message")) {
					retval = "ReferencePages/Messages/" + resourceFromParts( parts, 2 );
				} else {
					if (parts[1].equalsIgnoreCase("character")) {
						retval = "ReferencePages/Characters/" + resourceFromParts( parts, 2 );				
					} else {
						if (parts[1].equalsIgnoreCase("format")) {
							retval = "ReferencePages/Formats/" + resourceFromParts( parts, 2 );						
						} else {
							if (parts[1].equalsIgnoreCase("menuitem")) {
								retval = "ReferencePages/MenuItems/" + resourceFromParts( parts, 2 );
							} else {
								if (parts[1].equalsIgnoreCase("net")) {
									retval = "ReferencePages/NET/" + resourceFromParts( parts, 2 );
								} else {
									if (parts[1].equalsIgnoreCase("program")) {
										retval = "ReferencePages/Programs/" + resourceFromParts( parts, 2 );
									} else {
										if (parts[1].equalsIgnoreCase("frontendobject")) {
											retval = "ReferencePages/FrontEndObjects/" + resourceFromParts( parts, 2 );
										} else {
											if (parts[1].equalsIgnoreCase("applescript")) {
												retval = "ReferencePages/AppleScript/" + resourceFromParts( parts, 2 );
											} else {
												if (parts[1].equalsIgnoreCase("method")) {
													retval = "ReferencePages/Methods/" + resourceFromParts( parts, 2 );
												} else if (parts[1].equalsIgnoreCase("file")) {
													retval = "ReferencePages/Files/" + resourceFromParts( parts, 2 );
												} else {
													/* First letter is upper case, the rest is kept as is. */
													if (parts[1].length() > 0) {
														StringBuffer buf = 
														new StringBuffer("ReferencePages/").append(Character.toUpperCase(parts[1].charAt(0))).
														append(parts[1].substring(1)).append("/").append(resourceFromParts( parts, 2 ));
														retval = buf.toString();														
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} else {
			// A name whose first segment is not one of the known prefixes is returned unchanged.
			if (parts[0].equalsIgnoreCase("guide")) {
				retval = "Guides/" + resourceFromParts( parts, 1 );
			} else {
				if (parts[0].equalsIgnoreCase("tutorial")) {
					retval = "Tutorials/" + resourceFromParts( parts, 1 );
				} else {
					if (parts[0].equalsIgnoreCase("note")) {
						retval = "Notes/" + resourceFromParts( parts, 1 );
					}
				}
			}
		}
		return retval;
	}
	
	
	/**
	 * Rejoins parts[start..] with "/": with start 2, the parts {"ref","message","General","argx"}
	 * give "General/argx".
	 */
	private static String resourceFromParts(String parts[], int start) {
		if (parts.length == start+1) {
			return parts[start];
		}
		StringBuffer result = new StringBuffer();
		for (int i=start; i<parts.length; i++) {
			result.append(parts[i]);
			if (i<parts.length-1) result.append("/");
		}
		return result.toString();
	}
	
	
	/**
	 * When a system docs paclet is received by the paclet manager, it must determine if the paclet
	 * is a system docs group paclet or not.
	 */
	 public static boolean isSystemDocsGroup( IPacletInfo pinfo ) {
	 	boolean result = false;
		
		// A group needs the "SystemDocs_" name prefix and only "Documentation" extensions. A
		// paclet with no extensions at all also counts as a group.
		if (pinfo.getName().startsWith("SystemDocs_")) {
			result = true;
			Extension extensions[] = pinfo.getExtensions();
			for (int i=0; i<extensions.length; i++) {
				if (!extensions[i].getType().equals( "Documentation" )) {
					return false;
				}
			}
		}
		return result;
	 }

	
	public static String constructPacletKey( IPaclet paclet ) {
		
		StringBuffer sbuf = new StringBuffer();
		// Qualified name and location are joined with no separator. The two overloads must build
		// the same string for the same paclet.
		sbuf.append(paclet.getPacletInfo().getQualifiedName()).append(paclet.getLocation());

		return sbuf.toString();
	}
	
	public static String constructPacletKey( String qualifiedName, String location ) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(qualifiedName).append(location);

		return sbuf.toString();
	}
	
	
	/**
	 * Constructs a qualified name from the URL-encoded paclet name, the optional
	 * prefix and the suffix, joined by the block separator character.
	 */
	public static String pacletNameToQualifiedName(String pacletName, String prefix, String suffix) {

		String result = null;
		
		try {
			// The paclet name "Foo", with a null prefix and suffix "1.0", gives "Foo-1.0". Spaces
			// in the name become "+". UTF-8 is always supported, so result is not left null in
			// practice.
			result = URLEncoder.encode(pacletName, "UTF-8") + 
					(prefix == null ? "" : BLOCK_SEPARATOR_CHAR + prefix) + 
					BLOCK_SEPARATOR_CHAR + suffix;
		} catch(UnsupportedEncodingException exception) {}
		
		return result;
	}
	
	public static String qualifiedNameToPacletName(String qualifiedName) {
	
		// Pull off everything up to the first '-'
		String name = qualifiedName.substring(0, qualifiedName.indexOf( BLOCK_SEPARATOR_CHAR ));
		try {
			name = URLDecoder.decode(name,"UTF-8");
		} catch(UnsupportedEncodingException exception) {}
		
		return name;
		
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Write the array of paclets out to a binary file.
	 */
	public static void writePacletGroupBinFile(Paclet[] paclets, String fileloc)
		throws IOException
	{
		ObjectOutputStream oos = null;	
		
		try {
			DeflaterOutputStream dos = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(fileloc)));
			oos = new ObjectOutputStream(dos);
		
			oos.writeInt(PACLETGROUP_BIN_FILE_FORMAT_VERSION_NUMBER); // version number
			oos.writeInt(paclets.length);
			for (int i=0; i<paclets.length; i++) {
				paclets[i].writeExternal(oos);
				// Runs at i = 0, 500, 1000 and so on. Resetting clears the stream's table of
				// already written objects, so it does not grow with every paclet. The reader needs
				// no matching call.
				if (i % 500 == 0) oos.reset();
			}
		} finally {
			if (oos != null) {
				// Closing finishes the deflate stream. Without the close, the compressed file ends
				// early and cannot be read back.
				oos.flush();
				oos.close();
			}
		}
	}
	
	
	
	
	/**
	 * Returns the entire contents of the deflated file in the given File
	 * object.
	 */
	public static Paclet[] readPacletGroupBinFile( File file )
		throws ClassNotFoundException, IOException
	{
		ObjectInputStream ois = null;
		InflaterInputStream iis = null;
		
		try {
			iis = new InflaterInputStream(
				new BufferedInputStream(new FileInputStream(file)));
			ois = new ObjectInputStream(iis);		
		
			//
			// Files without a format version number start directly with the
			// paclet count; a first int above 5 is taken as that count.
			//
			int versionOrCount = ois.readInt();
			int n;
			int version;
			// Format version numbers must stay at or below 5. A legacy file with more than 5
			// paclets starts with that count and is read as version 0.
			if (versionOrCount > 5) {
				version = 0;		
				n = versionOrCount; 
			} else {
				version = versionOrCount;	// It is a version number.
				n = ois.readInt();
			}
				
			//
			// Reject files written in a newer format.
			//
			if (version > PACLETGROUP_BIN_FILE_FORMAT_VERSION_NUMBER) {
				throw new IOException("PacletInfo.bin file is in a newer format not supported by this version of the PacletManager.");
			}
			// Rejects a negative count before any paclet is read.
			if (n < 0) {
				throw new IOException("PacletInfo.bin file has an invalid paclet count: " + n);
			}

			ArrayList pacletList = new ArrayList();
			for (int i=0; i<n; i++) {
				Paclet paclet = new Paclet();
				paclet.readExternal(ois);
				// The saved data does not decide where the paclet lives. Each paclet is tied to
				// the folder that holds the bin file, so a moved folder still resolves.
				paclet.setLocation( file.getParent() ); // Re-associate the paclet with the folder.
				pacletList.add(paclet);
			}
			return (Paclet[]) pacletList.toArray(new Paclet[pacletList.size()]);
			
		} finally {
			// Closing the object stream also closes the inflater and file below it. The inflater
			// is closed directly only when the ObjectInputStream constructor failed, for example
			// on a bad stream header.
			if (ois != null) ois.close();
			else if (iis != null) iis.close();
		}
	}
	

	
	/**
	 * Write the paclet infos of the array of paclets out to a binary file.
	 */
	public static void writePacletSiteBinFile( Paclet[] paclets, String fileloc)
		throws IOException
	{
		ObjectOutputStream oos = null;	
		
		try {
			DeflaterOutputStream dos = new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(fileloc)));
			oos = new ObjectOutputStream(dos);
		
			oos.writeInt(PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER); // version number
			oos.writeInt(paclets.length);
			for (int i=0; i<paclets.length; i++) {
				paclets[i].getPacletInfo().writeExternal(oos);
				if (i % 500 == 0) oos.reset();
			}
		} finally {
			if (oos != null) {
				oos.flush();
				oos.close();
			}
		}
	}
	
	
	
	/**
	 * Returns the entire contents of the deflated data in the given
	 * stream.
	 */
	public static IPacletInfo[] readPacletSiteBinFile( InputStream is )
		throws ClassNotFoundException, IOException
	{		
		ObjectInputStream ois = null;
		
		try {
			ois = new ObjectInputStream(new InflaterInputStream(is));
						
			//
			// Files without a format version number start directly with the
			// paclet count; a first int above 5 is taken as that count.
			//
			int versionOrCount = ois.readInt();
			int n;
			int version;
			if (versionOrCount > 5) {
				version = 0;		
				n = versionOrCount; 
			} else {
				version = versionOrCount;	// It is a version number.
				n = ois.readInt();
			}
				
			//
			// Reject files written in a newer format.
			//
			if (version > PACLETSITE_BIN_FILE_FORMAT_VERSION_NUMBER) {
				throw new IOException("PacletSite.bin file on server is in a newer format not supported by this version of the PacletManager.");
			}
			// Rejects a negative count before any paclet info is read.
			if (n < 0) {
				throw new IOException("PacletSite.bin file on server has an invalid paclet count: " + n);
			}

			ArrayList pacletsinfo = new ArrayList();
			for (int i=0; i<n; i++) {
				PacletInfo pacletinfo = new PacletInfo();
				pacletinfo.readExternal(ois);
				pacletsinfo.add(pacletinfo);
			}
			return (PacletInfo[]) pacletsinfo.toArray(new PacletInfo[pacletsinfo.size()]);
			
		} finally {
			if (ois != null) ois.close();
		}
	
	}	
	

	
	/**
	 * Utility function to change any string of the form "something" to something.
	 */
	public static String trimQuotes( String s ) {
		if (s.startsWith("\"")) {
			// Removes the first character and the last one, whatever the last one is.
			return s.substring(1, s.length()-1);
		} else {
			return s;
		}
	}
	
	public static void indent(StringBuffer sbuf, int level) {
		for (int i=0; i < level; i++) {
			sbuf.append("\t");
		}
	}
	
	
	public static Object deserialize(String file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		try {
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object ret = ois.readObject();
			ois.close();
			return ret;
		} finally {
			fis.close();
		}
	}
	
	
	/**
	 * Reads the whole file, tokenizes it, and counts the listed symbols. The return value is only
	 * the milliseconds spent tokenizing; file reading is not timed.
	 */
	public static int tokenizer( String filename )
				throws Exception {

		StringBuffer stringbuf = new StringBuffer(20000);
		BufferedReader reader = new BufferedReader(new FileReader(filename));	
		char[] streamBuffer = new char[ 10000 ];  // Make it big so it goes fast.  10K at a go.

		int cnt = 0;
		int bytes_read = 0;		
		 		
		while((bytes_read = reader.read(streamBuffer)) > -1) {
			stringbuf.append(streamBuffer, 0, bytes_read);
		} 
		reader.close();
		
		SyntaxTokenizer tok = new SyntaxTokenizer();
		
		String tokString = stringbuf.toString();
		
		tok.setText( tokString );
		SyntaxTokenizer.SyntaxRecord syntaxRecord = null;
		
		long s = System.currentTimeMillis();
		
		
		while (tok.hasMoreRecords()) {
			syntaxRecord = tok.getNextRecord();
			if (syntaxRecord.type == SyntaxTokenizer.SYMBOL) {
			
				String sym = tokString.substring( syntaxRecord.start, syntaxRecord.start + syntaxRecord.length );
				
				if (sym.equals("Paclet")) {
					cnt++;
				} else {
				if (sym.equals("Name")) {
					cnt++; 
				} else {
				if (sym.equals("Version")) {
					cnt++;
				} else {
				if (sym.equals("MathematicaVersion")) {
					cnt++;
				} else {
				if (sym.equals("Extensions")) {
					cnt++;
				} else {
				if (sym.equals("Root")) {
					cnt++;
				} else {
				if (sym.equals("InstallFromDocRequest")) {
					cnt++;
				}
				}
				}
				}
				}
				}
				}
			}
		}
		return (int)(System.currentTimeMillis() - s);
	}


	/**
	 * Timing helper: builds n random entries and returns the milliseconds for an array scan and a
	 * list-iterator scan, in that order.
	 */
	public static long[] searchForName(int n) {
		NameAndVersion[] pacmatrix = new NameAndVersion[n];	
		for (int i=0; i<n; i++) {
			pacmatrix[i] = new NameAndVersion( "ABCDEfghijklmnopQRSTUV" + Math.round(Math.random()*10000000), 
											String.valueOf(Math.round(Math.random()*10000000)) );
		}

		List pacarray = Arrays.asList(pacmatrix);
		ArrayList pacvec = new ArrayList( pacarray );
		
		NameAndVersion pi;
		String pactofind = "ABCDEfghijklmnopQRSTUV" + Math.round(Math.random()*10000000);
		int cnt = 0;
		
		//
		// Array search
		//		
		long s = System.currentTimeMillis();
		for (int i=0; i<n; i++) {
			pi = pacmatrix[i];
			if (pi.getName().equals(pactofind)) {
				cnt++;
			}
		}
		long s1 = System.currentTimeMillis() - s;
		//
		// List Search
		//
		s = System.currentTimeMillis();
		cnt = 0;
		ListIterator iter = pacvec.listIterator();
		while (iter.hasNext()) {
			pi = (NameAndVersion) iter.next();
			if (pi.getName().equals(pactofind)) {
				cnt++;
			}
		}
		long s2 = System.currentTimeMillis() - s;
		
		return new long[] { s1, s2 };
	}		
	
	static class NameAndVersion {
		
		private String name;
		private String version;
	
		public NameAndVersion( String name, String version ) {
			this.name = name;
			this.version = version;
		}
		
		public String getName() {
			return name;
		}
		
		public String getVersion() {
			return version;
		}
	}

	
}
