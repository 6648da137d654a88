package com.fenvetra.paclet;

import com.fenvetra.mexprparser.MExprParser;
import com.fenvetra.paclet.impl.Paclet;
import com.fenvetra.paclet.impl.PacletInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Instantiates objects within the PacletSupport framework.
 */
public class PacletFactory {

    /**
     * Zero-length array used only as the type argument to toArray. A right-sized PacletInfo[] is
     * allocated because the list is never empty there.
     */
    private static final PacletInfo[] PACLETINFO_ARRAY_TYPE = new PacletInfo[0];

    /**
     * Generates a list of Paclet objects from the specified location.
     * @param location the full path to a paclet file, or a directory or PacletInfo.m file that 
     * contains a PacletInfo.m file.
     * @return a list of Paclet objects from the specified location.
     * @throws java.io.FileNotFoundException for io-related errors
     * @throws PacletException for paclet-related errors
     */
    public static IPaclet[] createPaclets(String location) throws FileNotFoundException, PacletException {
        return createPaclets(new File(location));
    }

    /**
     * Generates a list of Paclet objects from the specified location.
     * @param dest the File descriptor of a paclet file, or of a directory or PacletInfo.m file that 
     * contains a PacletInfo.m file.
     * @return a list of Paclet objects from the specified location.
     * @throws java.io.FileNotFoundException for io-related errors
     * @throws PacletException for paclet-related errors
     */
    public static IPaclet[] createPaclets(File dest) throws FileNotFoundException, PacletException {
        try {
            // This check is inside the try, so the FileNotFoundException surfaces wrapped as a
            // PacletException by the catch below.
            if(!dest.exists())
                throw new FileNotFoundException("Paclet file or directory does not exist: "+dest.getAbsolutePath());

            String location;
            File infoFile;
            IPacletInfo[] pilists;
            // The canonical path judges the resolved file. The ".paclet" suffix test is
            // case-sensitive, unlike the PacletInfo.m name test below.
            boolean isZipFile=dest.isFile() && dest.getCanonicalPath().endsWith(".paclet");

            // An archive always yields exactly one Paclet, built from the file itself.
            if(isZipFile) {

                // Create paclet from archive file
                return new Paclet[] { new Paclet(dest) };
            } else {

            	if(dest.isFile()) {
            		if(!dest.getName().equalsIgnoreCase("PacletInfo.m"))
            			throw new PacletInfoException(PacletInfoException.NOT_FOUND,dest.getAbsolutePath());
            		
            		// create paclet from destination expressed as a PacletInfo.m file
            		infoFile=dest;
            		// The paclet location is the folder holding PacletInfo.m. getParent is null
            		// for a bare name such as new File("PacletInfo.m"). Unlike the directory
            		// branch, this path is not canonicalized.
            		location=dest.getParent();
            		if(location==null)
            			throw new PacletInfoException(PacletInfoException.NOT_FOUND,dest.getAbsolutePath());
                } else {
                
                    // create paclet from a directory that has an embedded PacletInfo.m file
                    infoFile=new File(dest,"PacletInfo.m");
                    if(!infoFile.exists())
                        throw new PacletInfoException(PacletInfoException.NOT_FOUND,dest.getAbsolutePath());
                    location=dest.getCanonicalPath();
                }

                pilists=createPacletInfos(infoFile);
            }

            // Every PacletInfo read from one file shares the same location.
            return createPaclets(pilists,location);
        } catch(PacletException e) {
            // PacletExceptions, including PacletInfoException, pass through unchanged; anything
            // else is wrapped with the location.
            throw e; 
        } catch(Exception e) {
            throw new PacletException("Error creating paclets from location "+dest.getAbsolutePath(),e);
        }
    }

    /**
     * Instantiates Paclet objects by reading a character stream and extracting paclets.
     * @param is the character stream from which to read.
     * @param location the location of the paclet
     * @return a list of Paclet objects; never null.
     * @throws java.io.IOException for io-related errors
     * @throws PacletInfoException for paclet-related errors
     */
    public static IPaclet[] createPaclets(Reader is, String location) throws IOException, PacletInfoException {
        return createPaclets(createPacletInfos(is,location), location);
    }

    /**
     * Instantiates a list of Paclet objects.
     * @param pi the list of PacletInfo objects underlying these paclets
     * @param location the location of the paclet
     * @return a list of Paclet objects; never null.
     */
    public static IPaclet[] createPaclets(IPacletInfo[] pi, String location) {
    	// An empty array gives an empty result; null pi throws NullPointerException.
    	Paclet[] paclets=new Paclet[pi.length];

    	for(int i=0;i<paclets.length;i++)
    		paclets[i]=new Paclet(pi[i],location);

    	return paclets;
    }
    
    /**
     * Instantiates a single Paclet object.
     * @param pi the PacletInfo object underlying this paclet
     * @param location the location of the paclet
     * @return a Paclet object; never null.
     */
    public static IPaclet createPaclet(IPacletInfo pi, String location) {
    	return new Paclet(pi,location);
    }

    /**
     * Instantiates a list of PacletInfo objects from the specified PacletInfo.m file.
     * @param location the full path of the PacletInfo.m file
     * @return a list of PacletInfo objects; never null.
     * @throws PacletInfoException error parsing the PacletInfo file
     * @throws java.io.IOException other IO error
     */
    public static IPacletInfo[] createPacletInfos(String location) throws PacletInfoException, IOException {
        return createPacletInfos(new File(location));
    }

    /**
     * Instantiates a list of PacletInfo objects from the specified PacletInfo.m file.
     * @param dest the PacletInfo.m file
     * @return a list of PacletInfo objects; never null.
     * @throws PacletInfoException error parsing the PacletInfo file
     * @throws java.io.IOException other IO error
     */
    public static IPacletInfo[] createPacletInfos(File dest) throws PacletInfoException, IOException {
        // FileReader decodes with the platform default charset. The reader is closed in finally
        // whether parsing succeeds or throws.
        Reader reader=new BufferedReader(new FileReader(dest));
        try {
            return createPacletInfos(reader, dest.getAbsolutePath());
        } finally {
            reader.close();
        }
    }

    /**
     * Instantiates a list of PacletInfo objects by reading a character stream and extracting the respective object info.
     * @param is the character stream from which to read.
     * @param location the original location of the PacletInfo.m file
     * @return a list of PacletInfo objects; never null.
     * @throws IOException for io-related errors
     * @throws PacletInfoException for paclet-related errors
     */
    public static IPacletInfo[] createPacletInfos(Reader is, String location) throws PacletInfoException, IOException {
        // The filter gathers PacletInfo objects as the parser closes each Paclet[...] expression.
        PacletInfoFilter filter=new PacletInfoFilter(location);
        MExprParser parser=new MExprParser();

        parser.setMExprFilter(filter);

        parser.generate(is);
        // Syntax errors are reported first, with the parser's character, line and column.
        if(parser.isParseError()) {
            throw new PacletInfoException(
                "Parsing error in PacletInfo.m file "
                    +location
                    +" at character position "
                    +parser.getCharPosition()
                    +" (line "
                    +parser.getLine()
                    +", column "
                    +parser.getColumn()
                    +")."
            );
        }
        // Errors caught in the filter don't stop parsing. Only the last one is kept, and its
        // detail is replaced by this generic message.
        if(filter.exc!=null) {
            throw new PacletInfoException("Parsing error in PacletInfo.m file "+
                location+
                ". Illegal format.");
        }

        ArrayList pilist=filter.pacletInfos;
        // A file with no Paclet expression is an error rather than an empty result, so callers
        // always get at least one element.
        if(pilist.size()==0)
            throw new PacletInfoException("No paclet information could be extracted from PacletInfo.m file "+location);

        // Validate each paclet information item
        for(Iterator it=pilist.iterator(); it.hasNext();) {
            PacletInfo pi=(PacletInfo)it.next();
            // Any exception from validate aborts the whole file; no partial list is returned.
            pi.validate();
        }

        return (PacletInfo[])pilist.toArray(PACLETINFO_ARRAY_TYPE);
    }
}
