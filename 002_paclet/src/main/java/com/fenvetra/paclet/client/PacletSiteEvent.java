package com.fenvetra.paclet.client;

/**
 * Represents an event occurring on a paclet site.
 * Contains the <code>PacletSite</code> that generated the event and
 * the type of event.
 * 
 * @see PacletSiteListener
 */
public class PacletSiteEvent
{
    /**
     * These fields are package-visible and set once by the constructor. The type is
     * SITEEVENT_UPDATE or SITEEVENT_GETPACLET.
     */
    PacletSite ps;
    int type;
    
    /**
     * These codes are passed by PacletSite's notify methods. Listeners are told apart by the
     * callback that is invoked, not only by this type.
     */
    public static final int SITEEVENT_UPDATE = 0;
    public static final int SITEEVENT_GETPACLET = 1;
    
    // constructor
    public PacletSiteEvent(PacletSite ps, int type)
    {
        this.ps = ps;
        this.type = type;
    }

	/**
	 * Get the <code>PacletSite</code> which generated the event.
	 */
	public PacletSite getPacletSite()
	{
		return ps;
	}

	/**
	 * Get event type.
	 */
	public int getEventType()
	{
		return type;
	}
}
