package com.fenvetra.paclet.client;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.net.HttpHandler;
import com.fenvetra.paclet.client.net.HttpHandlerException;
import com.fenvetra.paclet.client.net.HttpTransaction;
import com.fenvetra.paclet.impl.Paclet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Represents a paclet site.
 * 
 * This class contains methods to update the <code>PacletSite</code> (i.e.,
 * reads <code>PacletSite</code> files and recreates its paclet data), and
 * access its paclet and other information.
 * 
 * This class is thread-safe.
 * 
 * @see PacletSiteListener PacletSiteEvent
 */
public class PacletSite implements Serializable
{

    // Logger for update progress and errors
    final static private Logger logger = Logger.getLogger("com.fenvetra.paclet.PacletSite");

    /**
     * Object type name of a paclet site.
     */
    public static final String PACLET_SITE = "PacletSite";

    // Serialization format version code written first by writeObject;
    // a stream with version 1 is rejected by readObject.
    private static final int SERIALIZATION_VERSION_CODE = 2;

    private static final IPaclet[] IPacletArrayType = new IPaclet[0];

    static final long serialVersionUID = 6765710759331625113L;

    /**
     * URL used to contact the paclet site.
     * 
     * Note that this is always the URL set by the user.  The URL actually used
     * to download paclets is the return value of getDownloadURL()
     * and can vary depending upon whether or not the paclet site is the
     * paclet server (and if it's using a failover site).
     */
    private final String baseURL;

    /**
     * The short name of the site.
     */
    private String name;

    /**
     * Whether the paclet site is enabled.
     */
    private Boolean isEnabled;

    /**
     * Array of the paclets in this site.
     */
    private IPaclet[] paclets;

    /**
     * Update Times.
     */
    private Date lastAttemptedUpdateTime;
    private Date lastSuccessfulUpdateTime;

    /**
     * Used for the paclet server failover:  failover aliases
     * range from 1 to 6.
     */
    private transient int pacletServerAlias;

    /**
     * The actual URL used to download its paclets.
     */
    private transient String trueURL;

    /**
     * Whether we are using the failover site.  Toggled each time
     * <code>switchToFailoverSite</code> succeeds.
     */
    private transient boolean isUsingFailoverSite;

    /**
     * These tell whether the last attempt to contact the paclet site
     * (whether normal site or site's failover site) succeeded.
     */
    private transient boolean isBaseSiteOK;
    private transient boolean isFailoverSiteOK;

    /**
     * The object used to synchronize updating.
     */
    private transient Object updateLock;

    /**
     * Whether an update is already in progress (enforces that only one update
     * request be in progress at once).
     */
    private transient boolean updateInProgress;

    /**
     * The most recent failure message, if any.
     */
    private transient Exception lastException;

    /**
     * The objects listening for PacletSiteEvents.
     */
    protected transient Vector siteListeners;

    /**
     * Create a new, default-initialized paclet site object.
     * <P>
     * This constructor as a parameter of the URL used to contact the paclet site.
     * The object can then be populate via a call to <code>update</code>.
     * 
     * @param	baseURL	A URL to access a paclet site.
     * 					Should only be HTTP or a File pointing to the paclets site directory.
     * @param	name	The name to give this paclet site.
     */
    public PacletSite(String baseURL, String name)
    {
        this.baseURL = baseURL;
        this.name = name;
        this.isEnabled = Boolean.TRUE;
        this.paclets = new IPaclet[0];

        this.lastAttemptedUpdateTime = null;
        this.lastSuccessfulUpdateTime = null;

        initObject();
    }

    /**
     * Gets the URL that was used to define this paclet site in the first place.
     * 
     * @return	Base URL of this paclet site.
     */
    public String getBaseURL()
    {
        return this.baseURL;
    }

    /**
     * Gets actual URL used to download paclets of this site.
     * <p>This differs from the URL passed to the {@link #PacletSite}
     * constructor if that URL is the default paclet server, in which case the URL
     * used contains a server alias number between 1 and 6, which changes when
     * switching to a failover site.
     * <p>If this <code>PacletSite</code> is not the paclet server, then calling
     * this method instead of <code>getBaseURL()</code> simply gets you the same
     * URL you passed to the constructor.
     * 
     * @return	The URL from which paclets of this site can be downloaded.
     * 
     * @see #getBaseURL
     */
    synchronized public String getDownloadURL()
    {
        return trueURL;
    }

    /**
     * Gets the short, user-defined name of this paclet site.
     * 
     * @return	The short, user-defined name of this paclet site.
     * 
     * @see #setName
     */
    synchronized public String getName()
    {
        return this.name;
    }

    /**
     * Sets the short, user-defined name of this paclet site.
     * 
     * @param name	The short, user-defined name of this paclet site.
     * 
     * @see #getName
     */
    synchronized public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the last exception that was generated by this paclet site.
     * 
     * @param exc	The exception to remember.  If <code>null</code>, the
     * 				previous exception message is forgotten.
     * 
     * @see #getLastException
     */
    synchronized public void setLastException(Exception exc)
    {
        lastException = exc;

        // An HTTP failure reporting status 200 marks the current site as not OK.
        boolean badHTTPStatus = false;
        // Only an HttpHandlerException carrying status 200 clears the OK flag. Any other
        // exception, or null, sets the active flag back to true. The same 200 status counts as
        // "could not contact" in doUpdate, so a failed contact marks the current site as not OK.
        if (exc instanceof HttpHandlerException)
        {
            HttpHandlerException httpExc = (HttpHandlerException)exc;
            if (httpExc.httpStatusCode == HttpURLConnection.HTTP_OK)
                badHTTPStatus = true;
        }

        // The flag that gets written depends on which site is in use right now. After a failover
        // switch, the failure is recorded against the failover site, and the flag for the base URL
        // is left alone.
        if (!isUsingFailoverSite)
        { // trying base URL
            isBaseSiteOK = !badHTTPStatus;
        }
        else
        { // trying failover URL
            isFailoverSiteOK = !badHTTPStatus;
        }
    }

    /**
     * Gets the last failure message generated by this paclet site, or <code>null</code>
     * if the most recent update has succeeded.
     * 
     * @return	The last failure message generated by this paclet site.
     * 
     * @see #setLastException
     */
    synchronized public Exception getLastException()
    {
        return lastException;
    }

    /**
     * Gets the last time that an update of this <code>PacletSite</code> was attempted
     * via the update method.
     * 
     * @return	The last attempted update time of this <code>PacletSite</code>.
     * 
     * @see #getLastSuccessfulUpdateTime
     */
    synchronized public Date getLastAttemptedUpdateTime()
    {
        return lastAttemptedUpdateTime;
    }

    /**
     * Gets the last time that an update of this <code>PacletSite</code> succeeded
     * via the update method.
     * 
     * @return	The last successful update time of this <code>PacletSite</code>.
     * 
     * @see #getLastAttemptedUpdateTime
     */
    synchronized public Date getLastSuccessfulUpdateTime()
    {
        return lastSuccessfulUpdateTime;
    }

    /**
     * Switches to the "failover site".  The failover site is always the URL
     * of the next paclet server alias (see <code>generateNewPacletServerAlias</code>).
     * 
     * @return	<code>true</code> if failover occurred -- i.e., if this
     * 			was in fact the paclet server.
     * 
     * @see #generateNewPacletServerAlias(int)
     */
    synchronized public boolean switchToFailoverSite()
    {
        // Only the exact base URL of the paclet server has aliases. Every other site keeps trueURL
        // equal to baseURL and never fails over.
        if (!getBaseURL().equals("http://siteserver.example"))
            return false;
        // Each call moves to the next alias in the cycle, for example 6 becomes 1 and 3 becomes 4.
        pacletServerAlias = generateNewPacletServerAlias(pacletServerAlias);
        trueURL = "http://siteserver" + pacletServerAlias + ".example";
        lastException = null;

        // This toggles rather than sets. A second successful switch goes back to writing isBaseSiteOK,
        // even though the alias has moved on again. doUpdate calls this at most once per update,
        // on its first try.
        isUsingFailoverSite = !isUsingFailoverSite;

        return true;
    }

    /**
     * Notifies this object that one of its "managed" paclets was downloaded.
     */
    public void pacletDownloaded()
    {
        notifyPacletDownloaded();
    }

    /**
     * Gets the paclets of this site.
     * 
     * @return	Array of paclets managed/contained by this <code>PacletSite</code>.
     * 
     * @see #getPacletExpressions
     */
    synchronized public IPaclet[] getPaclets()
    {
        return paclets;
    }

    /**
     * Gets the paclets of this site in <code>Expr</code> form.
     * 
     * @return	Array of paclets managed/contained by this <code>PacletSite</code>.
     * 
     * @see #getPaclets
     */
    synchronized public Expr[] getPacletExpressions()
    {
        IPaclet[] paclets = getPaclets();
        Expr[] pacletExprs = new Expr[paclets.length];

        for (int i = 0; i < paclets.length; i++)
        {
            pacletExprs[i] = paclets[i].toExpressionForm();
        }

        return pacletExprs;
    }

    /**
     * Returns whether this paclet site appears to be valid.
     * 
     * If the failover site is currently being used, this method
     * returns whether the failover site was able to be contacted.
     * False usually means it is not a valid site, or that
     * the URL is incorrect, or that it is down.
     * 
     * @return	<code>true</code> if this paclet site appears to be valid
     * 			-- i.e., if it seems that it really is a paclet site.
     */
    synchronized public boolean isOK()
    {
        return isUsingFailoverSite ? isFailoverSiteOK : isBaseSiteOK;
    }

    /**
     * Returns whether this paclet site is enabled -- i.e., whether
     * its paclets should be included by the kernel.
     * 
     * @return	<code>true</code> if this site is enabled.
     * 
     * @see #setEnabled
     */
    synchronized public boolean isEnabled()
    {
        return isEnabled.booleanValue();
    }

    /**
     * Sets whether this paclet site is enabled -- i.e., whether
     * its paclets should be included by the kernel.
     * 
     * @param	setting	Whether this site should be enabled.
     * 
     * @see #isEnabled
     */
    synchronized public void setEnabled(boolean setting)
    {
        this.isEnabled = setting ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Gets the paclet on this site with the given
     * name and the highest version.
     * 
     * @param name	The name of the desired paclet.
     * @return		The highest version paclet available at this site with the given
     * 				name, or <code>null</code> if no paclet by that name is
     * 				available on this site.
     * 
     * @see #getPaclets
     */
    synchronized public IPaclet getPacletFromName(String name)
    {
        IPaclet res = null, p;
        for (int i = 0; i < paclets.length; i++)
        {
            p = paclets[i];
            if (p.getName().equals(name))
            {
                // Ties keep the paclet found first, and an unmatched name returns null.
                if (res == null || Utils.comparePacletVersions(p, res) > 0)
                {
                    res = p;
                }
            }
        }
        return res;
    }

    /**
     * Blocks the current thread until any update of this paclet site is
     * completed.
     * 
     * This methods is only useful if you initiated an update of this paclet
     * site via "update(handler, true)" (i.e., in background mode).
     * 
     * @see #update
     */
    public void waitForUpdate()
    {
        // Interrupts are swallowed, so this returns only after the flag clears.
        synchronized (updateLock)
        {
            while (updateInProgress)
            {
                try
                {
                    updateLock.wait();
                }
                catch (InterruptedException e)
                {
                } // ignore - we'll just check flag again
            }
        }
    }

    /**
     * Updates the paclet site object.
     * 
     * @param httpHandler	If this paclet site is http, the HTTP handler
     * 						used to manage the transactions.
     * @param	background	Whether the update should occur in the background
     * 						(i.e., in a separate thread) or in the foreground (blocks
     * 						the current thread).
     * 
     * @see #waitForUpdate
     */
    public void update(final HttpHandler httpHandler, boolean background)
    {
        if (background)
        {
            synchronized (updateLock)
            {
                // A background request made while another update is running is dropped rather than
                // queued.
                if (updateInProgress) return; // update already in progress
                updateInProgress = true;
            }
            LowPriorityThread.invoke(new Runnable() {
                public void run()
                {
                    doUpdate(httpHandler);
                }
            }
                                     );
        }
        else
        {
            // A foreground update waits for any running update, but it does not set
            // updateInProgress itself. Two foreground updates can therefore overlap.
            waitForUpdate();
            doUpdate(httpHandler);
        }
    }

    /**
     * Provides a formatted string representation of this site.
     * 
     * @see #toFormattedString
     */
    synchronized public String toString()
    {
        StringBuffer buf = new StringBuffer();
        toFormattedString(buf, 0, false);
        return buf.toString();
    }

    /**
     * Formats a string representation of this site into the given
     * string buffer.
     * 
     * @param buf			Where to put the string.
     * @param maxNameLen	Passed on to the formatting of each paclet's info.
     * @param indentEntries	Passed on to the formatting of each paclet's info.
     * 
     * @see #toString()
     */
    synchronized public void toFormattedString(StringBuffer buf, int maxNameLen, boolean indentEntries)
    {
        buf.append("PacletSite");
        buf.append("[\n");

        // All paclets but the last are followed by a comma. An empty site prints just the brackets
        // with a newline between them.
        for (int i = 0; i < paclets.length - 1; i++)
        {
            paclets[i].getPacletInfo().toFormattedString(buf, maxNameLen, indentEntries);
            buf.append(",\n");
        }

        if (paclets.length > 0)
        {
            paclets[paclets.length - 1].getPacletInfo().toFormattedString(buf, maxNameLen, indentEntries);
        }

        buf.append("\n");
        buf.append("]");
    }

    /**
     * Writes a formatted string version of paclet site object to the given
     * file in ordinary text form. If the file already exists, it is overwritten.
     * 
     * @see #toString
     * @see #toFormattedString
     */
    synchronized public void writeToFile(File file, boolean abbreviateFiles) throws IOException
    {
        StringBuffer buf = new StringBuffer();
        toFormattedString(buf, 0, abbreviateFiles);

        FileWriter out = new FileWriter(file);

        try
        {
            out.write(buf.toString());
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Returns an Expr that represents this paclet site, in a manner helpful to the Kernel.
     * <p>The returned <code>Expr</code> is of the form:
     * <pre>PacletManager`Package`makePacletSite["base URL", "name", enabled]</pre>
     * 
     * @return	The <code>Expr</code> representation of this paclet site.
     */
    public Expr toExpressionForm()
    {
        // The function to evaluate
        Expr cmd0 = new Expr(Expr.SYMBOL, "PacletManager`Package`makePacletSite");

        // The fixed URL
        Expr url = new Expr(this.getBaseURL());

        // The name
        Expr name = new Expr(this.getName());

        // The enabled status
        Expr enabled = isEnabled() ? Expr.SYM_TRUE : Expr.SYM_FALSE;

        // Compile the full command
        Expr cmd = new Expr(cmd0, new Expr[]{url, name, enabled});

        // done
        return cmd;
    }

    /**
     * Adds a <code>PacletSiteListener</code> to the list that will be
     * notified when an event of interest occurs.  If the
     * listener has already been added, this method has no effect.
     * 
     * @param listener		The <code>PacletSiteListener</code> to add.
     * 
     * @see #removePacletSiteListener
     */
    synchronized public void addPacletSiteListener(PacletSiteListener listener)
    {
        if (!siteListeners.contains(listener))
        {
            siteListeners.addElement(listener);
        }
    }

    /**
     * Removes a <code>PacletSiteListener</code> from the list of
     * listeners that will be notified of site events.
     * If the listener has not been added, this method has no effect.
     * 
     * @param listener		The <code>PacletSiteListener</code> to remove.
     * 
     * @see #addPacletSiteListener
     */
    synchronized public void removePacletSiteListener(PacletSiteListener listener)
    {
        if (siteListeners.contains(listener))
        {
            siteListeners.removeElement(listener);
        }
    }

    /**
     * Notifies all registered listeners that this paclet site was updated.
     * 
     * @see #siteListeners
     */
    protected void notifySiteUpdated()
    {
        PacletSiteEvent e = new PacletSiteEvent(this, PacletSiteEvent.SITEEVENT_UPDATE);
        Vector targets;
        synchronized (this)
        {
            // The listener list is copied under the lock, so callbacks run without holding this
            // object's monitor. A listener may add or remove listeners during a callback.
            targets = (Vector)siteListeners.clone();
        }
        int size = targets.size();
        for (int i = 0; i < size; i++)
        {
            PacletSiteListener target = (PacletSiteListener)targets.elementAt(i);
            target.siteUpdated(e);
        }
    }

    /**
     * Notifies all registered listeners that a paclet of this site was downloaded.
     * 
     * @see #siteListeners
     */
    protected void notifyPacletDownloaded()
    {
        PacletSiteEvent e = new PacletSiteEvent(this, PacletSiteEvent.SITEEVENT_GETPACLET);
        Vector targets;
        synchronized (this)
        {
            targets = (Vector)siteListeners.clone();
        }
        int size = targets.size();
        for (int i = 0; i < size; i++)
        {
            PacletSiteListener target = (PacletSiteListener)targets.elementAt(i);
            target.pacletDownloaded(e);
        }
    }

    synchronized private void writeObject(ObjectOutputStream s) throws IOException
    {
        // first the serialization version code
        s.write(SERIALIZATION_VERSION_CODE);

        // finally the remaining members
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        // A stream that starts with version code 1 is rejected. Any other leading byte is accepted
        // as the current format.
        if (s.read() == 1)
        {
            throw new IOException("Unsupported serialization format.");
        }

        // stream is ok
        s.defaultReadObject();

        // Transient state is not written, so it must be rebuilt here. The listeners, the lock and
        // the alias are fresh after every deserialization.
        initObject();
    }

    /**
     * Initializes all transient stuff after deserialization or creation.
     */
    private void initObject()
    {
        // derived stuff
        if (baseURL.equals("http://siteserver.example"))
        {
            pacletServerAlias = generateNewPacletServerAlias(0);
            trueURL = "http://siteserver" + pacletServerAlias + ".example";
        }
        else
        {
            pacletServerAlias = 0;
            trueURL = baseURL;
        }

        // internally used stuff
        updateLock = new Object();
        updateInProgress = false;
        lastException = null;
        // Both sites start out OK until a failure is recorded through setLastException.
        isBaseSiteOK = true;
        isFailoverSiteOK = true;
        isUsingFailoverSite = false;

        siteListeners = new Vector();
    }

    /**
     * Does the actual work of updating the paclet site.
     * 
     * This function attempts to read <b>PacletSite.bin</b>, then
     * <b>PacletSite.mz</b>, then <b>PacletSite.m</b>, stopping at the first
     * one that can be read.  If the site cannot be contacted, it switches
     * to the failover site (if any) and tries once more.
     * 
     * @param handler		An HTTP handler to use
     *      			 	in case this is an http-based paclet site (ignored otherwise).
     */
    protected void doUpdate(HttpHandler handler)
    {
        long startTime = System.currentTimeMillis();
        logger.info("Starting update of PacletSite " + getDownloadURL());

        Date nowUpdateTime = new Date();

        IPaclet[] pkts = null;

        String[] siteFiles = new String[]{"PacletSite.bin", "PacletSite.mz",
           "PacletSite.m"}
        ;
        boolean isOK = true;
        boolean pacletSiteExists = true;
        boolean badParsedPacletSiteExists = false;
        Exception lastTryException = null;
        boolean retry = false;

        // The outer loop runs once, and a second time only if the first try could not contact the
        // site and failover succeeded.
        for (boolean isFirstTry = true; isFirstTry || retry; isFirstTry = false)
        {

            // try each site file format in turn
            for (int i = 0; i < siteFiles.length && pkts == null && isOK; i++)
            {

                String fileName = siteFiles[i];
                // This is reset for each format, so after the loop it only reflects whether the
                // last file tried was missing.
                pacletSiteExists = true;

                try
                {
                    pkts = getPacletsFromSiteFile(handler, fileName);
                }
                catch (HttpHandlerException exc)
                {
                    logger.info("Exception reading paclets from site file " + fileName + ": " + exc);
                    lastTryException = exc;
                    // Status 200 inside an HttpHandlerException is treated as a contact failure,
                    // the same as 502 and 504.
                    if (exc.httpStatusCode == HttpURLConnection.HTTP_OK ||
                     exc.httpStatusCode == HttpURLConnection.HTTP_BAD_GATEWAY ||
                     exc.httpStatusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                    {
                        // could not contact paclet site
                        isOK = false;
                    }
                    else if (exc.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND)
                    {
                        pacletSiteExists = false;
                    }
                }
                catch (PacletInfoException exc)
                {
                    logger.info("Exception reading paclets from site file " + fileName + ": " + exc);
                    lastTryException = exc;
                    badParsedPacletSiteExists = true;
                }
                catch (Exception exc)
                {
                    logger.info("Exception reading paclets from site file " + fileName + ": " + exc);
                    lastTryException = exc;
                }
            }

            if (!isOK)
            { // could not contact paclet site
                setLastException(lastTryException);
                // Failover is attempted only on the first try. If the failover site also fails,
                // the loop ends with isOK false.
                if (isFirstTry && switchToFailoverSite())
                {
                    retry = true;
                    // This is reset so that the inner loop runs again against the failover URL.
                    // pkts is still null at this point.
                    isOK = true;
                }
                else
                {
                    retry = false;
                }
            }
            else
            {
                retry = false;
            }
        }

        Exception exc = null;
        // Error precedence runs in this order: contact failure, then last file missing, then a
        // parse error on some file, then the raw last exception. The raw exception may be null.
        if (pkts == null)
        {
            if (!isOK)
            {
                exc = new PacletSiteException("Error contacting site " + getDownloadURL() + ".", lastTryException);
            }
            else
            {
                if (!pacletSiteExists)
                    exc = new PacletSiteException(getDownloadURL() + " does not appear to be a valid paclet site.");
                else
                {
                    if (badParsedPacletSiteExists)
                    {
                        exc = new PacletSiteException("Paclet site " + getDownloadURL() + " has invalid PacletSite data.", lastTryException);
                    }
                    else
                    {
                        exc = lastTryException;
                    }
                }
            }
        }

        synchronized (this)
        {
            if (exc == null)
            { // no error
                // The paclets and the success time are replaced only when no error was built. A
                // failed update keeps the old paclet list.
                paclets = pkts;
                lastSuccessfulUpdateTime = nowUpdateTime;
            }
            // Passing null here clears the last exception and also marks the active site as OK.
            setLastException(exc);
            lastAttemptedUpdateTime = nowUpdateTime;
        }

        // The update flag is cleared before listeners are notified, so a listener may start a new
        // update from its callback.
        synchronized (updateLock)
        {
            updateInProgress = false;
            updateLock.notifyAll();
        }
        notifySiteUpdated();

        long deltaTime = System.currentTimeMillis() - startTime;
        // lastException is read outside the lock here, so a concurrent update may already have
        // changed it.
        if (lastException == null)
        {

            logger.info("Finished successful update of PacletSite " + getDownloadURL() + ". Elapsed millis: " + deltaTime);
        }
        else
        {
            logger.warning("Error in update of PacletSite " + getDownloadURL() + ": " + lastException);
        }
    }

    /**
     * Gets the IPaclet objects from a site file, either an actual
     * file or a file on a remote server accessed via HTTP.
     * 
     * @param handler		An HttpHandler, if the remote site is http.
     * @param fileName		The file name of the site file to read.  This should be
     * 						the basic file name, like PacletSite.bin (i.e., no slashes!).
     * @return				An array of IPaclets represented by the file.
     * @throws Exception	If something goes wrong (contacting remote site, parsing, etc.).
     */
    private IPaclet[] getPacletsFromSiteFile(HttpHandler handler, String fileName) throws Exception
    {

        InputStream stream = null;
        HttpTransaction tran = null;
        String name = getDownloadURL() + "/" + fileName;
        boolean isBinaryFile = fileName.endsWith(".bin");
        boolean isZipFile = fileName.endsWith(".mz");

        try
        {
            // Only base URLs starting with "http:" go through the handler. Everything else, such
            // as file URLs, is opened with URLConnection.
            if (getBaseURL().toLowerCase().startsWith("http:"))
            { // http-based paclet site
                tran = handler.beginTransaction(name);
                stream = tran.getResponseStream();
            }
            else
            {
                URL url = new URL(name);
                URLConnection connection = url.openConnection();
                stream = connection.getInputStream();
            }

            // if paclet site file is in zip format, extract PacletSite.m file
            if (isZipFile)
            {
                // The stream is rewrapped so that reading continues from inside the archive. This
                // stops at the PacletSite.m entry, and other entries are ignored.
                stream = new ZipInputStream(stream);

                ZipEntry zipEntry = null;

                boolean foundMFile = false;

                while ((zipEntry = ((ZipInputStream)stream).getNextEntry()) != null)
                {
                    if (zipEntry.getName().equals("PacletSite.m"))
                    {
                        foundMFile = true;
                        break;
                    }
                }
                // An archive that has no entry named PacletSite.m is reported as a site exception,
                // which doUpdate treats as a generic failure.
                if (!foundMFile)
                {
                    throw new PacletSiteException("PacletSite.mz file is not valid.");
                }
            }

            // read file
            logger.info("Reading paclet data from file " + fileName);
            IPaclet[] pkts;
            if (!isBinaryFile)
            { // text file
                pkts = PacletFactory.createPaclets(new BufferedReader(new InputStreamReader(stream)), getBaseURL());
            }
            else
            { // binary file
                IPacletInfo[] infos = Utils.readPacletSiteBinFile(stream);
                int n = infos.length;
                Paclet pkts2[] = new Paclet[n];
                for (int i = 0; i < n; i++)
                {
                    pkts2[i] = new Paclet(infos[i], getBaseURL());
                }
                pkts = pkts2; // ok if zero length too
            }
            return pkts;
        }
        finally
        {
            // The stream is closed before the transaction is released. Both happen even when
            // parsing throws.
            if (stream != null)
            {
                stream.close();
            }
            if (tran != null)
            {
                tran.release();
            }
        }
    }

    /**
     * Used for failover of contacting the paclet server: given the
     * old alias, returns the next alias from 1 to 6, wrapping from 6
     * back to 1.  An old alias of 0 means no alias has been chosen yet,
     * in which case one is picked at random.
     * 
     * @param oldAlias	The old alias, which will be 0 if it is uninitialized.
     * @return			The new alias.
     */
    public static int generateNewPacletServerAlias(int oldAlias)
    {
        if (oldAlias == 0)
        { // uninitialized value -- randomly pick a server number from 1-6
            // Math.random() is in [0, 1), so this gives 1 to 6 inclusive. For example, 0.95 gives
            // 1 + 5 = 6.
            return 1 + (int)(6.0 * Math.random());
        }
        else if (oldAlias == 6)
        { // goes back to 1
            return 1;
        }
        else
        {
            return oldAlias + 1;
        }
    }

}
