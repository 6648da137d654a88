package com.fenvetra.paclet.impl;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.extension.ApplicationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.ResourceExtension;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Class to represent a Mathematica Paclet.  This object provides various pieces of information about
 * the paclet, including the paclet's <code>PacletInfo</code>.
 *
 */
public class Paclet implements IPaclet, Externalizable
{
    //////////////////////
    //  Instance fields
    //////////////////////

    IPacletInfo pacletInfo;
    String location;
    boolean isPacked; // True if the paclet is a .paclet file
    boolean isRemote; // True if the paclet represents a remote repository

	 /**
	  * Cached hashCode. It is volatile so a value stored by one thread is seen by others.
	  */
	 private volatile int hashValue = 0;

    //////////////////////
    //  String constants
    //////////////////////

    static final long serialVersionUID = -561845000295588564L;
    private static final String[] StringArrayType = new String[]{};
    private static final int SERIALIZATION_VERSION_CODE = 1;


    ///////////////////
    // Constructors
    ///////////////////

    /** Default constructor */
    public Paclet()
    {
    }

    /**
     * Constructs a Paclet object from a local file-based paclet
     * @param pacletPath Filename of the .paclet to install
     * @throws PacletException Thrown if there is an error reading the file or if the file format is incorrect
     */
    public Paclet(String pacletPath) throws PacletException
    {
        this(new File(pacletPath));
    }

    /**
     * Constructs a Paclet object from a local file-based paclet
     * @param paclet .paclet to install
     * @throws PacletException Thrown if there is an error reading the file or if the file format is incorrect
     */
    public Paclet(File paclet) throws PacletException
    {
        try
        {
            this.isPacked = true;
            if (!paclet.exists())
            {
                throw new FileNotFoundException("Paclet archive file does not exist: " + paclet.getAbsolutePath());
            }

            // Extract the PacletInfo from the .paclet file
            this.pacletInfo  = PacletPacker.getPacletInfo(paclet);
            this.location    = paclet.getAbsolutePath();
            this.isRemote    = false;
        }
        catch (Exception ex)
        {
            throw new PacletException("Error using paclet from file " + paclet.getAbsolutePath() + ".", ex);
        }
    }


    /**
     * Constructs a Paclet object from an unpacked paclet represented
     * in a PacletInfo object.
     */
    public Paclet(IPacletInfo paclet, String pacletRoot)
    {
        this.pacletInfo = paclet;
        this.location   = pacletRoot;
        this.isPacked   = false;
        // Locations given as http: or file: URLs, in any letter case, count as remote.
        this.isRemote   = pacletRoot.toLowerCase().startsWith("http:") ||
                          pacletRoot.toLowerCase().startsWith("file:");
    }


    /**
     * Gets the paclet name.
     * @return The paclet name.
     */
    public String getName()
    {
        return this.getPacletInfo().getName();
    }


    /**
     * Gets the paclet version.
     * @return The paclet version.
     */
    public String getVersion()
    {
        return this.getPacletInfo().getVersion();
    }


    /**
     * Gets the paclet description.
     * @return The paclet description
     */
    public String getDescription()
    {
        return this.getPacletInfo().getDescription();
    }


    /**
     * Gets the paclet information represented by this paclet.
     * @return The PacletInfo structure for the paclet
     */
    public IPacletInfo getPacletInfo()
    {
        return this.pacletInfo;
    }


    /**
     * Return true if this paclet represents a packed paclet (.paclet) file
     * @return True if the paclet is in a packed format and false if the paclet is
     * expanded or remote.
     */
    public boolean isPacked()
    {
        return this.isPacked;
    }


    /**
     * Return the root directory for the paclet files
     * @return A string representing the paclet root directory
     */
    public String getRoot()
    {
        return this.getPacletInfo().getRoot();
    }


    /**
     * Gets the paclet location as the location where the paclet data is located.  The value
     * and form of the location value will be appropriate to the paclet source.
     * @return The location of the paclet with respect to its source repository.
     */
    public String getLocation()
    {
        return this.location;
    }


    /**
     * Set the paclet location to the new value
     * @param newLocation New paclet location
     */
    public void setLocation(String newLocation)
    {
        this.location = newLocation;
        // The location is part of the hash code, so a cached one no longer holds.
        this.hashValue = 0;
    }


    /**
     * Return true if this paclet is from a remote source and false if it is locally installed.
     * @return False for locally-installed paclets and true for paclets installed from remote sources.
     */
    public boolean isRemote()
    {
        return this.isRemote;
    }


    /**
     * Gets an array of <CODE>Extension</CODE> objects
     * for this paclet.
     * @return An array of <CODE>Extension</CODE> objects.
     */
    public Extension[] getExtensions()
    {
        return this.getPacletInfo().getExtensions();
    }


    /**
     * Returns true if this paclet contains the given linkbase.  A paclet is said to "have" a linkbase
     * of the paclet name or any of the DocumentationExtension objects within the paclet contain the
     * linkbase.
     * @param lb The name of the linkbase to test
     * @return True if the paclet has the given linkbase.
     */
    public boolean hasLinkBase(String lb)
    {
        if (this.getName().equals(lb))
        {
            return true;
        }

        Extension[] ext = this.getExtensions();

        for (int i = 0; i < ext.length; i++)
        {
            if (ext[i].getType().equals("Documentation") &&
                lb.equals(((DocumentationExtension)ext[i]).getLinkBase()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true if this paclet contains the given context.  A paclet is said to contain
     * a context if one of the ApplicationExtension objects within the paclet contains the
     * context.
     * @param ctx The name of the context as a String
     * @return True if the paclet contains the given context.
     */
    public boolean hasContext(String ctx)
    {
        Extension[] ext = this.getExtensions();

        /* We test all the ApplicationExtension objects to find any that contain the context */
        for (int i = 0; i < ext.length; i++)
        {
            if (ext[i].getType().equals("Application"))
            {
                String[] ctxts = ((ApplicationExtension)ext[i]).getContexts();
                for (int j = 0; j < ctxts.length; j++)
                {
                    if (ctxts[j].equals(ctx))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Determine if two paclets are the same, by comparing their qualified names.
     * @param paclet2 The paclet (as an IPaclet) to compare to.
     * @return True if this paclet is the same as paclet2
     */
    public boolean isEquivalent(IPaclet paclet2)
    {
        // Only qualified names are compared, so the same paclet at two locations is equivalent
        // though not equal.
        return this.getPacletInfo().getQualifiedName().equals(paclet2.getPacletInfo().getQualifiedName());
    }


    /**
     * Deletes the Paclet files from their location
     */
    public void deleteContents() throws PacletException
    {
		// Only unpacked, locally installed paclets have files here to delete.
		if (isPacked() || isRemote())
         throw new PacletException(PacletException.PACLET_NOT_INSTALLED, getName());
         
		File pdir;
		
      if (getRoot().equals("."))
      {
      	pdir = new File(getLocation());
      }
      else
      {
         pdir = new File(getLocation(), getRoot());

         // A root other than "." must still resolve inside the location, or nothing is deleted.
         if (! isInside(new File(getLocation()), pdir))
         {
            throw new PacletException(PacletException.COULD_NOT_BE_DELETED, pdir.getAbsolutePath());
         }
      }

		if (Utils.isSystemDocsGroup(getPacletInfo()))
		{
         // Don't remove other files that may be installed in the same parent directories;
         // only the documentation resources listed by the paclet are deleted.
            
         boolean ok = true;
         Extension[] exts = getPacletInfo().getExtensions();

         for (int i = 0; i < exts.length; i++)
         {
            if (! (exts[i] instanceof DocumentationExtension))
            {
               continue;
            }

            DocumentationExtension docx = (DocumentationExtension)exts[i];

            String extroot = docx.getRoot();
            File dir = new File(pdir, extroot);
            String language = docx.getLanguage();
            // With no language the resources lie right under the root, where getDocResource finds
            // them as English.
            File langdir = (language != null) ? new File(dir, language) : dir;
            
            String[] resfiles = docx.getResourceNames();
            File[] fullnames = new File[resfiles.length];

            for (int j = 0; j < resfiles.length; j++)
            {
               String resource = docx.getResourcePath(resfiles[j]);
               File target = new File(langdir, resource);

               // A resource outside the paclet directory is skipped and counted as a failure. The
               // remaining files are still tried, and one exception is raised at the end.
               if (! isInside(pdir, target))
               {
                  ok = false;
                  continue;
               }
                  
               if (! FileUtils.deleteFile(target))
               {
                  ok = false;
               }
            }
         }

         if (! ok)
         {
            throw new PacletException(PacletException.COULD_NOT_BE_DELETED_SYSTEMDOCS, getName());
         }
		}
		else if (pdir.exists())
		{
			// A directory that is already gone is not an error.
			if(!FileUtils.deleteFile(pdir))
				throw new PacletException(PacletException.COULD_NOT_BE_DELETED, pdir.getAbsolutePath());
		}
    }


    /**
     * Canonical paths resolve "." and ".." before the prefix test. The separator is appended so
     * that /a/bc is not taken to be inside /a/b. A path that can't be resolved counts as outside,
     * so callers refuse to delete it.
     */
    private static boolean isInside(File base, File target)
    {
        try
        {
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return t.equals(b) || t.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }


   /**
    * Returns the Mathematica expression form of the paclet, as a call to
    * PacletManager`Package`makePaclet with the name, version, qualified name
    * and location.
    * @return Returns the Mathematica expression form of a paclet object
    */
    public Expr toExpressionForm()
    {
        // The argument order is name, version, qualified name, location.
        Expr pacletManagerMakePacletHead = new Expr(Expr.SYMBOL,
                "PacletManager`Package`makePaclet");
        Expr name  = new Expr(this.getName());
        Expr ver   = new Expr(this.getVersion());
        Expr qname = new Expr(this.getPacletInfo().getQualifiedName());
        Expr loc   = new Expr(this.getLocation());
        return new Expr(pacletManagerMakePacletHead,
                new Expr[] {name, ver, qname, loc});
    }

    public ArrayList getDocResource(String name, String ctx, String resname, String lang, boolean ignoreCase)
    {
        // At most one of name and ctx may be given. lang is compared with equals below, so it must
        // be non-null.
        assert (name == null) || (ctx == null);

        ArrayList result = new ArrayList(3);

        // No documentation for packed paclets
        if (this.isPacked())
        {
            return result;
        }


        resname = Utils.convertResourceNameToLongForm(resname);


        // If a context restraint is given, only match on paclets whose Application
        // extension contains the context

        boolean entire = false; // True if match on entire paclet (e.g. System)

        if (ctx != null)
        {
            // The last character of ctx, the context backtick, is cut off, so "Foo`" becomes
            // "Foo". An empty ctx throws StringIndexOutOfBoundsException.
            String pctx = ctx.substring(0, ctx.length() - 1);

            if (pctx.equals(this.getName()) || this.hasContext(ctx) || this.hasLinkBase(pctx))
            {
                entire = true;
            }
            else
            {
                return result;
            }
        }


        // If a paclet restraint is given, then only match on paclets whose name
        // corresponds to the given id

        if ((name != null) && name.equals(this.getName()))
        {
            entire = true;
        }


        boolean english = false;


        Extension[] ext = this.getExtensions();

        for (int i = 0; i < ext.length; i++)
        {
            if (! (ext[i] instanceof DocumentationExtension))
            {
                continue;
            }

            DocumentationExtension dx = (DocumentationExtension)ext[i];
            
            if ("English".equals(dx.getLanguage()))
            {
                english = true;
            }

            // With no name requested every extension passes. With a name, an extension passes if
            // its link base equals the name, or if it has no link base and the whole paclet
            // already matched.
            boolean right_name = ! ((name != null) && ((dx.getLinkBase() != null) || ! entire) &&
                                     ! name.equals(dx.getLinkBase()));
            // Asking for English also takes extensions that declare no language.
            boolean right_lang = lang.equals("English") && dx.getLanguage() == null ||
                                 lang.equals(dx.getLanguage());
            
            // A context request skips the name test and relies on language alone.
            if ((right_name || (ctx != null)) && right_lang)
            {
                // When the whole paclet matched, each extension in the right language contributes
                // a path even if it doesn't list the resource.
                if (entire || dx.hasNamedDocResource(resname, ignoreCase))
                {
                    String root = dx.getRoot();
                    String res = dx.getResourcePath(resname);
                  
                    // The language folder is added only when the extension names that language. An
                    // extension with no language keeps its files straight under its root.
                    if (lang.equals(dx.getLanguage()))
                    {
                        result.add(root + "/" + lang + "/" + res);
                    }
                    else
                    {
                        result.add(root + "/" + res);
                    }
                }
            }
        }


        // A whole-paclet English request with no English documentation extension falls back to two
        // guesses, each added once. For resname "Foo" these are Documentation/Foo.nb and
        // Documentation/English/Foo.nb.
        if (entire && ! english && lang.equals("English"))
        {
            String s1 = "Documentation/" + resname + ".nb";
            String s2 = "Documentation/English/" + resname + ".nb";
            
            if (! result.contains(s1))
            {
                result.add(s1);
            }

            if (! result.contains(s2))
            {
                result.add(s2);
            }
        }


        // Entries start as relative strings and are replaced in place: by URLs for remote paclets
        // and by Files for local ones. An entry that forms no valid URL is dropped.
        ListIterator resit = result.listIterator();

        while (resit.hasNext())
        {
            String rname = (String)resit.next();

            if (this.isRemote())
            {
                try
                {
                    // For location L the URL is L/Paclets/<qualified name>/<paclet root>/<entry>.
                    String rr = this.getLocation() + "/Paclets/" + this.getPacletInfo().getQualifiedName() +
                                                               "/" + this.getRoot() + "/" + rname;
                  
                    resit.set(new URL(rr));
                }
                catch (MalformedURLException e)
                {
                    resit.remove();
                }
            }
            else
            {
                File root = new File(this.getLocation(), this.getRoot());
                resit.set(new File(root, rname));
            }
        }


        return result;
    }


    public String getResource(String resname,String mathematicaVersion, String systemID)
    {
        Extension[] exts = this.getExtensions();

        for (int i = 0; i < exts.length; i++)
        {
            if (! (exts[i] instanceof ResourceExtension))
            {
                continue;
            }

            ResourceExtension resx = (ResourceExtension)exts[i];
            String mver = resx.getMathematicaVersion();
            String[] sids = resx.getSystemIDs();

            String path = resx.getResourcePath(resname);

            // The first Resource extension that lists the name and matches both version and system
            // ID wins. The target is location, then paclet root, then extension root, then path.
            if ((path != null) && Utils.kernelVersionMatches(mathematicaVersion,mver)
            	&& Utils.systemIDMatches(systemID,sids))
            {
               String root = getLocation();
               File r = new File(root,getRoot());
               File target = new File(r,resx.getRoot() + "/" + path);

               try
               {
                  return target.getCanonicalPath();
               }
               catch (java.io.IOException e)
               {
               }

               // Fall back to the absolute path if the canonical path can't be resolved
               return target.getAbsolutePath();
            }
        }

        return null;
    }


    /**
     * Write the object to the output stream
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The field order must match readExternal. location must be non-null for writeUTF.
        out.writeByte(SERIALIZATION_VERSION_CODE);
        out.writeBoolean(this.isPacked);
        out.writeBoolean(this.isRemote);
        out.writeUTF(this.location);

        this.pacletInfo.writeExternal(out);
    }


    /**
     * Read the object from the stream
     */
    public void readExternal(ObjectInput in)
                 throws ClassNotFoundException, IOException
    {
        int serVer = in.readByte();

        // Only format version 1 is known. Any other byte throws InvalidClassException before any
        // field is read.
        switch (serVer)
        {
            // Version 1, initial format
            case SERIALIZATION_VERSION_CODE:
                this.isPacked = in.readBoolean();
                this.isRemote = in.readBoolean();

                this.location = in.readUTF();
                // The info is always read back as a PacletInfo, whatever IPacletInfo type was
                // written.
                this.pacletInfo = new PacletInfo();
                this.pacletInfo.readExternal(in);
                break;

            default:
        throw new InvalidClassException(
        "A Paclet object was stored in a newer format that is not compatible with this version " +
        "of the PacletManager.");
        }
    }

    
    //////////////////////////////////////////
    // Implementation of Object functionality
    //////////////////////////////////////////

    /**
     * Compare two Paclets for "equality," as defined by the
     * IPaclet interface.
     * @param p2 The Paclet to compare to.
     * @return True if the given Paclet is equal to this Paclet
     */
    public boolean equals(Object p2)
    {
        if (p2 == this)
        {
            return true;
        }

        if (!(p2 instanceof Paclet))
        {
            return false;
        }

        Paclet q = (Paclet)p2;

        // Hash codes are compared first as a quick reject. They are built from the same four
        // fields, so equal paclets always agree.
        return  (this.hashCode() == q.hashCode()) &&
                (this.isPacked    == q.isPacked) &&
                (this.isRemote    == q.isRemote) &&
                (this.location.equals(q.location)) &&
                (this.pacletInfo.equals(q.pacletInfo));
    }


    /**
     * Hash code based on the identity fields of the object,
     * including the PacletInfo object.
     */
    public int hashCode()
    {
        // Zero marks "not yet computed", so a hash that works out to zero is recomputed on each
        // call.
        if (hashValue == 0)
        {
            int hash = 17;

            hash = 37 * hash + (this.isPacked ? 1 : 0);
            hash = 37 * hash + (this.isRemote ? 1 : 0);

            hash = 37 * hash + this.location.hashCode();
            hash = 37 * hash + this.pacletInfo.hashCode();

            hashValue = hash;
        }

        return hashValue;
    }


    /**
     * Returns the first Application extension only, or null if there is none.
     */
    protected ApplicationExtension getApplicationExtension()
    {
        Extension[] exts = this.getExtensions();

        for (int i = 0; i < exts.length; i++)
        {
            if (exts[i] instanceof ApplicationExtension )
            {
                return (ApplicationExtension)exts[i];
            }
        }

        return null;
    }



    static Class pacletClass;


    /**
     * A missing class becomes NoClassDefFoundError, and rethrowUnchecked lets any Throwable leave
     * without being declared.
     */
    static Class loadClass(String target)
    {
        try
        {
            try
        {
                return Class.forName(target);
            }
        catch (ClassNotFoundException ex)
            {
                throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(ex));
            }
        }
        catch (Throwable e)
        {
               throw rethrowUnchecked(e);
        }
    }

    /**
     * The cast to T is erased, so t is thrown as it is. The RuntimeException return type only lets
     * callers write throw in front, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T) t;
    }
}
