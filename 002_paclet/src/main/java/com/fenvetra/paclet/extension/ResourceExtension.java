/*
 * Builds a Resource paclet extension from a parsed extension expression. It reads the rules after
 * the first element, matching each key by its long or short name, and records a Mathematica
 * version, system IDs, a root directory, a language and a list of named resources with optional
 * paths. Lookups resolve a resource name case-insensitively to a relative path. toFormattedString
 * writes the fields back as expression text. writeExternal and readExternal store the same fields
 * in a compact binary layout whose order of reads must match the order of writes.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Object representation of a Mathematica PacletInfo Resource extension
 *
 */
public class ResourceExtension extends Extension implements Externalizable
{
	//////////////////////
	//  Instance data
	//////////////////////

	public  String mVersion    = null;
	/**
	 * Empty by default. toFormattedString then omits the SystemID rule, and writeExternal writes a
	 * count of 0.
	 */
	public  String[] systemIDs = new String[0];
	/**
	 * Null means no Root rule was given. getRoot then reports "." and toFormattedString leaves the
	 * key out.
	 */
	public  String root        = null;
	public  String language    = null;
	/**
	 * Each entry pairs a name with an optional path. A null path means the resource name itself is
	 * used as the relative path.
	 */
	public  Resource[] resources = new Resource[0];


	//////////////////////
	//  String constants
	//////////////////////

	static final long serialVersionUID = 4154820490603366136L;

	public static final String TYPE = "Resource";

	public static final String RESEXT =
	    "Resource";

	public static final String RESEXT_SHORT = "R";

	public static final String RESEXT_MATHEMATICAVERSION =
	    "MathematicaVersion";

	public static final String RESEXT_MATHEMATICAVERSION_SHORT = "MV";

	public static final String RESEXT_SYSTEMID =
	    "SystemID";

	public static final String RESEXT_SYSTEMID_SHORT = "S";

	public static final String RESEXT_ROOT =
	    "Root";

	/**
	 * This short key is the same string as RESEXT_SHORT. In the constructor, a rule keyed "R"
	 * always sets root.
	 */
	public static final String RESEXT_ROOT_SHORT = "R";

	public static final String RESEXT_LANGUAGE =
	    "Language";

	public static final String RESEXT_LANGUAGE_SHORT = "L";

	public static final String RESEXT_RESOURCES =
	    "Resources";

	public static final String RESEXT_RESOURCES_SHORT = "RS";
	

  /**
   * Written as the first byte by writeExternal. readExternal reads this byte but does not check
   * its value.
   */
  private static final int SERIALIZATION_VERSION_CODE = 1;

    ///////////////////
   // Constructors
   ///////////////////

   /**
    * Default constructor
    */
   public ResourceExtension()
   {
      super();
   }

   /*
     Package-private constructor that builds a ResourceExtension object
     from an MNormal extension expression.
    */
   ResourceExtension(MNormal ext) throws PacletInfoException
   {
      super();

      int len = ext.length();

      // Starts at part 2, so part 1 is never read as a rule. toFormattedString writes the type
      // name in that position.
      for (int i = 2; i <= len; i++)
      {
         MExpr rule = ext.part(i);

         // Any element that is not a rule aborts construction with a PacletInfoException. Fields
         // set by earlier rules are lost along with the object.
         if (! rule.head().sameQ(MExpr.RULEexpr))
         {
            throw new PacletInfoException("Invalid Resource extension. Elements of extensions must be rules.");
         }

         // The key is compared after Utils.trimQuotes on its text form. Keys matching none of the
         // names below are skipped without error.
         String name = Utils.trimQuotes(rule.part(1).toString());
         MExpr value = rule.part(2);

         if (name.equals(RESEXT_MATHEMATICAVERSION_SHORT) || name.equals(RESEXT_MATHEMATICAVERSION))
         {
            mVersion = Utils.trimQuotes(value.toString());
         }
         // A single string or symbol, or a list of them
         else if (name.equals(RESEXT_SYSTEMID_SHORT) || name.equals(RESEXT_SYSTEMID))
         {
	           // A single string or symbol gives a one-element array, and a list gives one entry
	           // per element. Any other value leaves systemIDs as the empty default.
	           if ((value instanceof MString) || (value instanceof MSymbol))
             {
                systemIDs = new String[]{Utils.trimQuotes(value.toString())};
             }
             else if (value.head().sameQ(MExpr.LISTexpr))
             {
                int numSystemIDs = value.length();
                systemIDs = new String[numSystemIDs];

                for (int j = 0; j < numSystemIDs; j++)
                {
                   systemIDs[j] = Utils.trimQuotes(value.part(j + 1).toString());
                }
             }
         }
         else if (name.equals(RESEXT_ROOT_SHORT) || name.equals(RESEXT_ROOT))
         {
            // The value is cast straight to MString, so a non-string Root raises
            // ClassCastException rather than PacletInfoException.
            root = ((MString)value).toJavaString();
         }
         else if (name.equals(RESEXT_LANGUAGE_SHORT) || name.equals(RESEXT_LANGUAGE))
         {
            language = Utils.trimQuotes(value.toString());
         }
         else if (name.equals(RESEXT_RESOURCES_SHORT) || name.equals(RESEXT_RESOURCES))
         {
            // Each element is either a bare string (a name with a null path) or a two-element list
            // {name, path}. Anything else throws.
            int numResources = value.length();
            resources = new Resource[numResources];

            for (int k = 0; k < numResources; k++)
            {
               MExpr resElem = value.part(k + 1);
               String resName = null;
               String resPath = null;

               if (resElem instanceof MString)
               {
                  resName = ((MString)resElem).toJavaString();
               }
               else if (resElem.head().sameQ(MExpr.LISTexpr) && resElem.length() == 2)
               {
                  // Both parts of the pair are cast to MString, so non-string parts raise
                  // ClassCastException.
                  resName = ((MString)resElem.part(1)).toJavaString();
                  resPath = ((MString)resElem.part(2)).toJavaString();
               }
               else
               {
                  throw new PacletInfoException("Error in Resources specification.");
               }

               resources[k] = new Resource(resName, resPath);
            }
         }
      }
   }

    //////////////////////////////
    // Extension Implementation
    //////////////////////////////

    /** Returns the type of this extension as defined in PacletInfo file. "Resource" */
    public String getType()
    {
        return TYPE;
    }

    ///////////////////////////////////
    //  ResourceExtension Methods
    ///////////////////////////////////

   /** Returns the version of Mathematica for which this extension is suitable */
   public String getMathematicaVersion()
   {
      return mVersion;
   }
   
   /** Returns the system IDs for which this extension is suitable */
   public String[] getSystemIDs()
   {
      return systemIDs;
   }

   /** Returns the language for which this extension is suitable, or <code>null</code> */
   public String getLanguage()
   {
      return language;
   }
   
   /** Returns the root resources directory */
   public String getRoot()
   {
      // Falls back to ".", meaning resources sit directly under the paclet root.
      return (root != null) ? root : ".";
   }
   
   /** Returns the names of the resources indexed by this extension */
   public String[] getResourceNames()
   {
      // Names are returned in declaration order and with their stored spelling.
      String[] names = new String[resources.length];

      for (int i = 0; i < resources.length; i++)
      {
         names[i] = resources[i].name;
      }

      return names;
   }

   /** Returns the resource with this name relative to the resources directory */
   public String getResourcePath(String resname)
   {
      // The first resource whose name matches, ignoring case, decides the result. If none match,
      // the method returns null.
      for (int i = 0; i < resources.length; i++)
      {
         if (resources[i].name.equalsIgnoreCase(resname))
         {
            String relpath = resources[i].path;

            if (relpath != null)
            {
               // Only the first '#' is replaced, and it is replaced by the caller's spelling of
               // the name. For example, path "Images/#.png" with resname "Logo" gives
               // "Images/Logo.png".
               int pc = relpath.indexOf('#');

               if (pc >= 0)
               {
                  StringBuffer sb = new StringBuffer(relpath);
                  sb.replace(pc, pc+1, resname);
                  relpath = sb.toString();
               }
            }

            // A resource without a path resolves to the requested name as passed in.
            return relpath != null ? relpath : resname;
         }
      }

      return null;
   }


   /** Does nothing */
   public void attach()
   {
      // Nothing for now
   }


   /**
    * Return the Mathematica expression version of this extension as a string.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer();
      
      // Uses long key names, for example MathematicaVersion rather than MV.
      toFormattedString(sb, 0, false);
      
      return sb.toString();
   }


   /**
    * Return the Mathematica expression version of this extension as a string.
    */
   public void toFormattedString(StringBuffer sb, int indent, boolean short_ext)
   {
      // Every rule appended below ends in a comma.
      sb.append("{\"");
      sb.append(short_ext ? RESEXT_SHORT : RESEXT);
      sb.append("\",");

      if (mVersion != null)
      {
         sb.append(short_ext ? RESEXT_MATHEMATICAVERSION_SHORT : RESEXT_MATHEMATICAVERSION);
         sb.append("->\"");
         sb.append(mVersion);
         sb.append("\",");
      }
      
      if (systemIDs.length > 0)
      {
         sb.append(short_ext ? RESEXT_SYSTEMID_SHORT : RESEXT_SYSTEMID);
         sb.append("->");
         
         // One ID is written as a bare string and several as a list. A one-element list read by
         // the constructor therefore comes back out in the bare form.
         if (systemIDs.length == 1)
         {
            sb.append("\"");
            sb.append(systemIDs[0]);
            sb.append("\",");
         }
         else
         {
            sb.append("{");
            
            for (int i = 0; i < systemIDs.length; i++)
            {
               sb.append("\"");
               sb.append(systemIDs[i]);
               sb.append("\",");
            }
            
            // Drops the comma after the last ID before closing the list.
            sb.setLength(sb.length() - 1);
            sb.append("},");
         }
      }

      if (language != null)
      {
         sb.append(short_ext ? RESEXT_LANGUAGE_SHORT : RESEXT_LANGUAGE);
         sb.append("->\"");
         sb.append(language);
         sb.append("\",");
      }

      if (root != null)
      {
         sb.append(short_ext ? RESEXT_ROOT_SHORT : RESEXT_ROOT);
         sb.append("->\"");
         sb.append(root);
         sb.append("\",");
      }

      if (resources.length > 0)
      {
         sb.append(short_ext ? RESEXT_RESOURCES_SHORT : RESEXT_RESOURCES);
         sb.append("->{");

         for (int i = 0; i < resources.length; i++)
         {
            Resource res = resources[i];

            // Uses the same two forms the constructor accepts: a bare name, or a {name, path}
            // pair.
            if (res.path == null)
            {
               sb.append("\"");
               sb.append(res.name);
               sb.append("\",");
            }
            else
            {
               sb.append("{\"");
               sb.append(res.name);
               sb.append("\",\"");
               sb.append(res.path);
               sb.append("\"},");
            }
         }
         
         sb.setLength(sb.length() - 1);
         sb.append("},");
      }

      // Removes the final trailing comma. With no fields set, this is the comma after the type
      // name, giving {"Resource"}.
      sb.setLength(sb.length() - 1);
      sb.append("}");
   }

   /**
    * Write the object to the output stream
    */
   public void writeExternal(ObjectOutput out) throws IOException
   {
      // Layout: version byte; tagged mVersion; ID count byte plus UTF strings; language code;
      // tagged root; short resource count; then each name with a tagged path.
      out.writeByte(SERIALIZATION_VERSION_CODE);

      if (mVersion == null)
      {
         out.writeByte(STRING_TYPE_NULL);
      }
      else
      {
         out.writeByte(STRING_TYPE_UTF);
         out.writeUTF(mVersion);
      }

      // The count takes a single byte. writeByte keeps only the low 8 bits of the length.
      out.writeByte(systemIDs.length);
             
      for (int i = 0; i < systemIDs.length; i++)
      {
         out.writeUTF(systemIDs[i]);
      }

      // English and Japanese are stored as one-byte codes with no string. Any other language is
      // tagged LANGUAGE_TYPE_UTF and followed by its UTF text.
      if (language == null)
      {
         out.writeByte(LANGUAGE_TYPE_NULL);
      }
      else if (language.equals("English"))
      {
         out.writeByte(LANGUAGE_TYPE_ENGLISH);
      }
      else if (language.equals("Japanese"))
      {
         out.writeByte(LANGUAGE_TYPE_JAPANESE);
      }
      else
      {
         out.writeByte(LANGUAGE_TYPE_UTF);
         out.writeUTF(language);
      }

      if (root == null)
      {
         out.writeByte(STRING_TYPE_NULL);
      }
      else
      {
         out.writeByte(STRING_TYPE_UTF);
         out.writeUTF(root);
      }

      // Written as a short, so only the low 16 bits of the length are kept.
      out.writeShort(resources.length);

      for (int i = 0; i < resources.length; i++)
      {
         out.writeUTF(resources[i].name);
         String path = resources[i].path;
         
         if (path == null)
         {
            out.writeByte(STRING_TYPE_NULL);
         }
         else
         {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF(path);
         }
      }
   }


   /**
    * Read the object from the stream
    */
   public void readExternal(ObjectInput in)
                    throws ClassNotFoundException, IOException
   {
      // Serialization version code
      in.readByte();

      // Any tag other than STRING_TYPE_UTF leaves mVersion as it was, which is null on a freshly
      // constructed object.
      if (in.readByte() == STRING_TYPE_UTF)
      {
         mVersion = in.readUTF();
      }

      // Reads the one-byte count written by writeExternal. The same number of UTF strings follows
      // it.
      final int numSystemIDs = in.readByte();
      
      systemIDs = new String[numSystemIDs];
      
      for (int i = 0; i < systemIDs.length; i++)
      {
         systemIDs[i] = in.readUTF();
      }

      // A code outside the four cases leaves language unchanged and reads no string.
      switch (in.readByte())
      {
         case LANGUAGE_TYPE_NULL:
            language = null;
            break;
         case LANGUAGE_TYPE_ENGLISH:
            language = "English";
            break;
         case LANGUAGE_TYPE_JAPANESE:
            language = "Japanese";
            break;
         case LANGUAGE_TYPE_UTF:
            language = in.readUTF();
            break;
      }

      // Here any tag other than STRING_TYPE_NULL is taken to mean a UTF string follows.
      if (in.readByte() != STRING_TYPE_NULL)
      {
         root = in.readUTF();
      }

      int numResources = in.readShort();
      resources = new Resource[numResources];

      for (int i = 0; i < numResources; i++)
      {
         String name = in.readUTF();
         // The path string is read only when its tag is not STRING_TYPE_NULL, mirroring the tagged
         // write.
         String path = in.readByte() == STRING_TYPE_NULL ? null : in.readUTF();
         resources[i] = new ResourceExtension.Resource(name, path);
      }
   }



    /////////////////////
    //  Nested class
    /////////////////////
   public static class Resource
   {
      /**
       * Package-visible, so only this package reads it directly. Other code sees it through
       * getResourceNames and getResourcePath.
       */
      String name;
      /**
       * Null when the resource was declared as a bare name.
       */
      String path;

      public Resource(String name, String path)
      {
         this.name = name;
         this.path = path;
      }
   }

   /**
    * Stored byte codes for the language field. Changing these values would misread data already
    * written.
    */
   private static final int LANGUAGE_TYPE_NULL     = 0;
   private static final int LANGUAGE_TYPE_ENGLISH  = 1;
   private static final int LANGUAGE_TYPE_JAPANESE = 2;
   private static final int LANGUAGE_TYPE_UTF      = 3;

   /**
    * Tag bytes that precede an optional string: 0 for null and 1 for a UTF string that follows.
    */
   private static final int STRING_TYPE_NULL       = 0;
   private static final int STRING_TYPE_UTF        = 1;

}  // End class ResourceExtension
