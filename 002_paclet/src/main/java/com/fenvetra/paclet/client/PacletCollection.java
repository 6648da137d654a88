package com.fenvetra.paclet.client;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.impl.Paclet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Logger;

/**
 * A collection of Paclets indexed by key, with methods to add more Paclets and
 * iterate over the collection. Paclets that are to be persisted on disk to a
 * temporary file are stored in a separate internal Map (
 * <code>pacletsThatSerialize</code>) from Paclets that are not to be
 * persisted.
 * <p>
 * This class is <b>not</b> thread-safe.
 */
public class PacletCollection
{

    /**
     * Paclets indexed by their paclet key. These Paclets are written out when
     * the collection is serialized.
     */
    private HashMap pacletsThatSerialize;


    /**
     * Paclets indexed by their paclet key. These Paclets are not written out
     * when the collection is serialized.
     */
    private HashMap pacletsThatDontSerialize;

    /** A flag to indicate whether the data was completely rebuilt. */
    private boolean wasRebuilt;


    /** A flag to indicate whether the data should not be cleared. */
    private boolean isLocked;

    /**
     * A list of error messages that occurred when building or rebuilding the
     * data.
     */
    private ArrayList restoreErrors;


    /** An object to synchronize over to serialize/deserialize on this class. */
    private static Object serializationLock = short.class;

    /**
     * A byte value to (try to) identify the version of the serialized Paclet
     * files. Data cached with a newer version than this is rebuilt from the
     * PacletInfo.m files instead of being read.
     */
    private static final int SERIALIZATION_VERSION_CODE = 1;

    private static Logger logger = Logger.getLogger("com.fenvetra.paclet.client.PacletCollection");

    /**
     * Paclet data is read from binary files if possible but if not found, raw
     * data is read from PacletInfo.m files.
     */
    PacletCollection(File paclettempdata, File userpacletfolder, File docpacletfolder, File[] localpacletfolders, File[] installedpacletfolders, File[] docfolders,
            boolean isRebuilding, boolean isRebuildingLocalData)
    {
        // Restore errors never propagate from the constructor; even an unexpected Throwable
        // becomes an entry in restoreErrors.
        wasRebuilt = false;
        isLocked = false;
        restoreErrors = new ArrayList();
        try
        {
            restore(paclettempdata, userpacletfolder, docpacletfolder, localpacletfolders, installedpacletfolders, docfolders, isRebuilding,
                    isRebuildingLocalData);
        }
        catch (Throwable t)
        {
            restoreErrors.add("Serious error restoring or rebuilding "
                    + "paclet data: " + t);
        }
    }


    /**
     * Construct a paclet collection from existing paclet collection hash maps.
     */
    private PacletCollection(HashMap toSerialize, HashMap notToSerialize)
    {
        // Null maps are replaced with empty ones, so the other methods never need null checks.
        pacletsThatSerialize = (toSerialize == null) ? new HashMap() : toSerialize;
        pacletsThatDontSerialize = (notToSerialize == null) ? new HashMap() : notToSerialize;
        wasRebuilt = false;
        isLocked = false;
        restoreErrors = new ArrayList();
    }


    /**
     * Returns the number of paclets in this collection.
     */
    int size()
    {
        return pacletsThatSerialize.size() + pacletsThatDontSerialize.size();
    }

    /**
     * Adds a paclet, or replaces an existing paclet with the same key. We
     * assume that the paclets being added are serializable, so they are put in
     * the "pacletsThatSerialize" map.
     * 
     * @param p
     *            The Paclet to add.
     */
    void add(IPaclet p)
    {
        add(p, true);
    }


    /**
     * Adds a paclet, or replaces an existing paclet with the same key.
     * 
     * @param p
     *            The Paclet to add.
     * @param use_serialization_map -
     *            If true, we will add the paclet to the
     *            <code>pacletsThatSerialize</code> map. If false, we will add
     *            it to the <code>pacletsThatDontSerialize</code> map.
     */
    void add(IPaclet p, boolean use_serialization_map)
    {
        String name = Utils.constructPacletKey(p);
        if (use_serialization_map)
        {
            // A paclet with the same key in the other map is not removed, so both maps may hold
            // that key.
            pacletsThatSerialize.put(name, p);
        }
        else
        {
            pacletsThatDontSerialize.put(name, p);
        }
    }

    /**
     * Get a Paclet by key from the collection, or <code>null</code> if the
     * Paclet is not found.
     * 
     * @param name
     *            The key of the Paclet to find.
     * @return the Paclet, or <code>null</code> if not found.
     */
    IPaclet get(String name)
    {
        IPaclet ret_val = (IPaclet) pacletsThatSerialize.get(name);
        // When both maps hold a key, the serializing map wins; iteration still yields both
        // entries.
        if (ret_val == null) ret_val = (IPaclet) pacletsThatDontSerialize.get(name);
        return ret_val;
    }


    /**
     * Return an Iterator over the values in this collection.
     */
    public Iterator iterator()
    {
        return new PacletCollectionIterator();
    }

    /**
     * Return a shallow copy of this collection. Basically, the HashMaps are
     * cloned but not the Paclet objects.
     */
    PacletCollection shallowCopy()
    {
        // The paclets are shared with this collection, but adding or removing entries in the copy
        // does not affect it.
        return new PacletCollection((HashMap) pacletsThatSerialize.clone(), (HashMap) pacletsThatDontSerialize.clone());
    }

    /**
     * Provides a mechanism to indicate if the data was completely rebuilt.
     */
    boolean wasRebuilt()
    {
        return wasRebuilt;
    }


    /**
     * Returns the error messages that occurred during restoration (rebuilding
     * or otherwise).
     */
    String[] getRestoreErrors()
    {
        return (String[]) restoreErrors.toArray(new String[0]);
    }


    /**
     * Perform a paclet-by paclet serialization to a file.
     * 
     * @param output_file
     *            the file to write the serialized data to.
     * @param temp_dir
     *            the directory in which the temporary file is written first.
     * @return true if serialization succeeded.
     */
    boolean serialize(File output_file, File temp_dir)
    {
        Exception ex = null;
        long start_time = System.currentTimeMillis();
        logger.info("Serializing data on locally-installed Paclets");
        synchronized (serializationLock)
        {
            ObjectOutputStream out = null;
            FileChannel channel = null;
            FileLock lock = null;

            // Serialize to a temp directory first, then transfer to
            // real file when done.
            File temp_file = new File(temp_dir, output_file.getName() + ".temp");
            try
            {
                // Direct output stream so we can use the FileChannel object to
                // lock the file.
                FileOutputStream fos = new FileOutputStream(temp_file);
                out = new ObjectOutputStream(new BufferedOutputStream(fos));
                channel = fos.getChannel();

                // Exclusive lock; blocks until the lock can be acquired.
                lock = channel.lock();

                // The reader compares this first byte against its own code and rebuilds when the
                // byte is larger, so raise the code whenever the layout changes.
                out.writeByte(SERIALIZATION_VERSION_CODE);
                // Write number of Paclets.
                out.writeInt(pacletsThatSerialize.size());
                int i = 0;
                // Write Paclets externally.
                for (Iterator it = pacletsThatSerialize.values().iterator(); it.hasNext(); i++)
                {
                    Paclet p = (Paclet) it.next();
                    p.writeExternal(out);
                    // reset the ObjectOutputStream every n objects to save RAM.
                    if (i % 500 == 0) out.reset();
                }
            }
            catch (Exception e)
            {
                ex = e;
            }
            finally
            {
                try
                {
                    try
                    {
                        if (out != null) out.flush();
                        // The lock is released only after flush, so no other process can read a
                        // partly written temp file while it is held.
                        if (lock != null) lock.release();
                        if (out != null) out.close();
                    }
                    finally
                    {
                        // Closing the channel also releases the lock and closes the file if a step
                        // above failed.
                        if (channel != null) channel.close();
                    }
                }
                catch (IOException ioe)
                {
                    // A close failure overrides any earlier exception and prevents the copy.
                    ex = ioe;
                }
            }
            // Copy temp file to real file.
            if (ex == null)
            {
                try
                {
                    // The real file is only overwritten after the temp file has been fully written
                    // and closed; a failed write leaves the old cache intact.
                    FileUtils.copy(temp_file, output_file, true, true);
                }
                catch (IOException e)
                {
                    ex = e;
                }
            }
        }
        if (ex == null)
        {
            long elapsed = (System.currentTimeMillis() - start_time);
            logger.info("Finished serializing Paclets. Elapsed millis: " + elapsed);
        }
        else
        {
            logger.warning("Error serializing Paclets: " + ex);
        }
        // Failures are logged and reported through the return value only; no exception leaves this
        // method.
        return ex == null;
    }


    /**
     * Deserializes or rebuilds the data in this collection.
     * 
     * This PacletCollection is considered invalid until this method is called.
     * Implementing this as a private method so people don't accidentally
     * construct a PacletCollection and then forget to call the restore method.
     * 
     * @param paclettempdata
     * @param userpacletfolder
     * @param docpacletfolder
     * @param localpacletfolders
     * @param installedpacletfolders
     * @param docfolders
     * @param isRebuilding
     * @param isRebuildingLocalData
     */
    private void restore(File paclettempdata, File userpacletfolder, File docpacletfolder, File[] localpacletfolders, File[] installedpacletfolders, File[] docfolders,
            boolean isRebuilding, boolean isRebuildingLocalData)
    {
        // Both maps are replaced here, so anything held before restore is discarded.
        pacletsThatSerialize = new HashMap(50); // 50 paclets by default
        pacletsThatDontSerialize = new HashMap(1); // 1 by default

        long start_time = System.currentTimeMillis();

        //Gather locally-installed paclet data if we need to.
        logger.info("Restoring Paclet data from disk.");
        if (isRebuildingLocalData)
        {
            for (int i = 0; i < localpacletfolders.length; i++)
            {
                File f = localpacletfolders[i];
                if (f.exists())
                {
                    // listFiles returns null for an unreadable folder, and this loop would then
                    // throw; the constructor catches that and records it as one serious error.
                    File[] subdirs = f.listFiles();
                    for (int j = 0; j < subdirs.length; j++)
                    {
                        File dir = subdirs[j];

                        if (dir.isDirectory())
                        {
                            File binfile = new File(dir, "PacletInfo.bin");
                            if (binfile.exists())
                            {
                                IPaclet[] paclets = null;
                                try
                                {
                                    paclets = Utils.readPacletGroupBinFile(binfile);
                                }
                                catch (Throwable t)
                                {
                                    //try the .m file
                                    logger.warning("Failure reading PacletInfo.bin"
                                            + " file from dir " + dir
                                            + ". Will read from PacletInfo.m"
                                            + " file instead, if present " + "(slower). Exception was: " + t);
                                    try
                                    {
                                        paclets = PacletFactory.createPaclets(dir);
                                    }
                                    catch (Throwable tt)
                                    {
                                        logger.warning("Failure reading PacletInfo.m file from"
                                                + " dir " + dir + ". Cannot get"
                                                + " paclet information from this"
                                                + " directory. Exception was: " + tt);
                                        restoreErrors.add("Failure reading " + "PacletInfo.m file from dir " + dir
                                                + ". Cannot get paclet information"
                                                + " from this directory. Exception " + "was: " + tt);
                                        paclets = null;
                                    }
                                }

                                // Paclets from .bin files go to the non-serializing map so they
                                // are not written into the cache file.
                                if (paclets != null)
                                {
                                    // The map is resized only while still empty; later folders add
                                    // into the existing map.
                                    if(pacletsThatDontSerialize.size() == 0){
                                    	pacletsThatDontSerialize = new HashMap(paclets.length + 100);
                                    }
                                    for (int pk = 0; pk < paclets.length; pk++)
                                    {
                                        IPaclet p = paclets[pk];
                                        pacletsThatDontSerialize.put(Utils.constructPacletKey(p), p);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        //Read the serialized paclet data unless we are rebuilding.
        boolean unserialized_correctly = false;
        if (!isRebuilding)
        {
            synchronized (serializationLock)
            {
                ObjectInput in = null;
                FileChannel channel = null;
                FileLock lock = null;
                try
                {
                    FileInputStream fis = new FileInputStream(paclettempdata);
                    // The channel is taken first, so closing it closes the file even when the
                    // stream header cannot be read.
                    channel = fis.getChannel();
                    in = new ObjectInputStream(new BufferedInputStream(fis));
                    // Shared lock, so other processes can get a shared lock.
                    lock = channel.lock(0, Long.MAX_VALUE, true);
                    byte serialization_version = in.readByte();
                    // Only newer versions are refused; an equal or older version byte is read in
                    // the current layout.
                    if (serialization_version > SERIALIZATION_VERSION_CODE)
                    {
                        throw new InvalidClassException("Paclet data was cached in a newer format " +
                                "that is not compatible with this version of the PacletManager. Paclet data " + "will be automatically rebuilt.");
                    }
                    int num_paclets = in.readInt();
                    // The extra 100 slots let later additions during rebuild proceed without an
                    // immediate resize.
                    pacletsThatSerialize = new HashMap(num_paclets + 100); // add
                    // cushion for easy Hashmap resize avoidance
                    for (int i = 0; i < num_paclets; i++)
                    {
                        // Read in Paclet data.
                        Paclet paclet = new Paclet();
                        paclet.readExternal(in);
                        pacletsThatSerialize.put(Utils.constructPacletKey(paclet), paclet);
                    }
                    // Set only after every paclet is read; any exception leaves it false and
                    // triggers the full rebuild below.
                    unserialized_correctly = true;
                }
                catch (Throwable ex)
                {
                    logger.warning("Exception deserializing paclet data: " + ex);
                    // Paclets read before the failure may be stale; the rebuild below finds them
                    // again.
                    pacletsThatSerialize.clear();
                }
                finally
                {
                    try
                    {
                        if (lock != null) lock.release();
                        if (in != null) in.close();
                        if (channel != null) channel.close();
                    }
                    catch (IOException ioex)
                    {
                        logger.warning("Exception deserializing paclet data: " + ioex);
                    }
                }
            }
        }

        // A failed read leaves pacletsThatSerialize empty, so the rebuild fills it afresh.
        if (isRebuilding || !unserialized_correctly)
        {
            logger.info("Starting full rebuild of paclet data from PacletInfo.m files.");
            wasRebuilt = true;


            //Read paclets from PacletInfo.m files in directories without a .bin file
            for (int i = 0; i < localpacletfolders.length; i++)
            {
                File f = localpacletfolders[i];
                if (f.exists())
                {
                    File[] subdirs = f.listFiles();
                    for (int j = 0; j < subdirs.length; j++)
                    {
                        File dir = subdirs[j];

                        if (dir.isDirectory())
                        {
                            File binaryfile = new File(dir, "PacletInfo.bin");
                            File plaintextfile = new File(dir, "PacletInfo.m");
                            // Folders with a .bin file are skipped here because the local-data
                            // pass above handles them.
                            if (plaintextfile.exists() && !binaryfile.exists())
                            {
                                try
                                {
                                    IPaclet[] paclets = PacletFactory.createPaclets(dir);
                                    for (int pk = 0; pk < paclets.length; pk++)
                                    {
                                        IPaclet p = paclets[pk];
                                        pacletsThatSerialize.put(Utils.constructPacletKey(p), p);
                                    }
                                }
                                catch (Throwable t)
                                {
                                    logger.warning("Error reading PacletInfo.m or .bin file from " + dir + ". Cannot get paclet " + "information from this directory. Exception was " + t);
                                    restoreErrors.add("Error reading " + "PacletInfo.m or .bin file from " + dir + ". Cannot get paclet " + "information from this directory. Exception " + "was " + t);
                                }
                            }
                        }
                    }
                }
            }

            //Process any files in the system documentation folder.
            try
            {
                File dir = docpacletfolder;
                // Only the top level of the documentation folder is checked, not its subfolders.
                if (new File(dir, "PacletInfo.m").exists())
                {
                    IPaclet[] paclets = PacletFactory.createPaclets(dir);
                    for (int pk = 0; pk < paclets.length; pk++)
                    {
                        IPaclet p = paclets[pk];
                        pacletsThatSerialize.put(Utils.constructPacletKey(p), p);
                    }
                }
            }
            catch (Throwable e)
            {
                String msg = "Error reading information for System documentation paclets" + " in " + docpacletfolder + ". Exception was " + e.toString();
                logger.warning(msg);
                restoreErrors.add(msg);
            }

            //Read all paclets from the user-local directory.
            File[] user_subdirs = userpacletfolder.listFiles();
            // Unlike the other folder lists, a missing or unreadable user folder is tolerated
            // here.
            if (user_subdirs != null)
            {
                for (int i = 0; i < user_subdirs.length; i++)
                {
                    File dir = user_subdirs[i];
                    if (dir.isDirectory())
                    {
                        try
                        {
                            IPaclet[] paclets = PacletFactory.createPaclets(dir);
                            for (int pk = 0; pk < paclets.length; pk++)
                            {
                                IPaclet p = paclets[pk];
                                pacletsThatSerialize.put(Utils.constructPacletKey(p), p);
                            }
                        }
                        catch (Throwable t)
                        {
                            logger.warning("Failure reading PacletInfo.m file from" + " dir " + dir + ". Cannot get paclet information " + " from this directory. Exception was: " + t);
                            restoreErrors.add("Failure reading " + "PacletInfo.m file from dir " + dir + ". Cannot get paclet information " + " from this directory. Exception " + "was: " + t);
                        }
                    }
                }
            }

        }


        //Instantiate non-serializable paclets
        for (int i = 0; i < installedpacletfolders.length; i++)
        {
            File dir = installedpacletfolders[i];
            // listFiles on an existing directory can still return null if it is unreadable.
            if (dir.isDirectory())
            {
                File[] subdirs = dir.listFiles();
                for (int j = 0; j < subdirs.length; j++)
                {
                    File subdir = subdirs[j];
                    if (subdir.isDirectory() &&
                            new File(subdir, "PacletInfo.m").exists())
                    {
                        try
                        {
                            IPaclet[] paclets = PacletFactory.createPaclets(subdir);
                            for (int pk = 0; pk < paclets.length; pk++)
                            {
                                IPaclet p = paclets[pk];
                                pacletsThatDontSerialize.put(Utils.constructPacletKey(p), p);
                            }
                        }
                        catch (Throwable t)
                        {
                            logger.warning("Error reading PacletInfo.m file from " + subdir + ". Cannot get paclet " + "information from this directory. Exception was " + t);
                            restoreErrors.add("Error reading " + "PacletInfo.m file from " + subdir + ". Cannot get paclet " + "information from this directory. Exception " + "was " + t);
                        }
                    }
                }
            }
        }
        for (int i = 0; i < docfolders.length; i++)
        {
            File dir = docfolders[i];
            if (dir.isDirectory())
            {
                // Process level with PacletInfo.m files?
                if (new File(dir, "PacletInfo.m").exists())
                {
                    try
                    {
                        IPaclet[] paclets = PacletFactory.createPaclets(dir);
                        for (int pk = 0; pk < paclets.length; pk++)
                        {
                            IPaclet p = paclets[pk];
                            pacletsThatDontSerialize.put(Utils.constructPacletKey(p), p);
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.warning("Error reading PacletInfo.m file from " + dir + ". Cannot get paclet " + "information from this directory. Exception was " + t);
                        restoreErrors.add("Error reading " + "PacletInfo.m file from " + dir + ". Cannot get paclet " + "information from this directory. Exception " + "was " + t);
                    }
                }
                else
                {
                    // Process level. Check for dirs with PacletInfo.m
                    // files.
                    File[] subdirs = dir.listFiles();
                    for (int j = 0; j < subdirs.length; j++)
                    {
                        File subdir = subdirs[j];
                        if (subdir.isDirectory() &&
                                new File(subdir, "PacletInfo.m").exists())
                        {
                            try
                            {
                                IPaclet[] paclets = PacletFactory.createPaclets(subdir);
                                for (int pk = 0; pk < paclets.length; pk++)
                                {
                                    IPaclet p = paclets[pk];
                                    pacletsThatDontSerialize.put(Utils.constructPacletKey(p), p);
                                }
                            }
                            catch (Throwable t)
                            {
                                logger.warning("Error reading PacletInfo.m file from " + subdir + ". Cannot get paclet " + "information from this directory. Exception was " + t);
                                restoreErrors.add("Error reading " + "PacletInfo.m file from " + subdir + ". Cannot get paclet " + "information from this directory. Exception " + "was " + t);
                            }
                        }
                    }

                }
            }
        }

        // The elapsed time covers every branch, including local-data and rebuild work.
        long elapsed = (System.currentTimeMillis() - start_time);
        logger.info("Finished deserializing or rebuilding local Paclets. Elapsed millis: " + elapsed);
    }


    /**
     * An Iterator implementation that iterates over the two separate maps that
     * store Paclets.
     */
    class PacletCollectionIterator implements Iterator
    {
        private Iterator sub_iterator1;
        private Iterator sub_iterator2;

        private Iterator active_it = null;

        PacletCollectionIterator()
        {
            sub_iterator1 = pacletsThatSerialize.values().iterator();
            sub_iterator2 = pacletsThatDontSerialize.values().iterator();
        }

        public boolean hasNext()
        {
            // Both maps are walked in sequence, serializing ones first, with no deduplication of
            // keys present in both.
            return sub_iterator1.hasNext() || sub_iterator2.hasNext();
        }

        public Object next()
        {
            if (sub_iterator1.hasNext())
            {
                active_it = sub_iterator1;
            }
            else if (sub_iterator2.hasNext())
            {
                active_it = sub_iterator2;
            }
            else
            {
                throw new NoSuchElementException();
            }

            return active_it.next();
        }

        public void remove()
        {
            // After next() the remove goes to whichever map supplied the last element; repeated
            // removes are refused by that map's iterator.
            if (active_it == null)
            {
                throw new IllegalStateException("The next() method has not " + "yet been called for this iterator.");
            }

            active_it.remove();
        }
    }

}
