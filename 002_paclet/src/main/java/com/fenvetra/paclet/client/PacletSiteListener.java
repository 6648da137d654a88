package com.fenvetra.paclet.client;

/**
 * The listener interface for receiving "PacletSiteEvents".
 * <P>
 * The class that is interested in processing a <code>PacletSiteEvent</code> implements this
 * interface by registering itself with a <code>PacletSite</code> <code>addPacletSiteListener</code>
 * method.  When an event occurs, the <code>siteUpdated</code> or <code>pacletDownloaded</code>
 * method is called with a <code>PacletSiteEvent</code>.
 * 
 * @see PacletSiteEvent
 */
public interface PacletSiteListener {

	/**
	 * Invoked when an update of the paclet site is complete.
	 * 
	 * @param evt the <code>PacletSiteEvent</code> describing the event.
	 */
	public void siteUpdated(PacletSiteEvent evt);

	/**
	 * Invoked when a paclet is downloaded.
	 * 
	 * @param evt the <code>PacletSiteEvent</code> describing the event.
	 */
	public void pacletDownloaded(PacletSiteEvent evt);

}
