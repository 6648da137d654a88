package fr.lorlero.ibmc.paradise.core.analysis;

import java.io.Serializable;

/**
 * The parameters of an analysis, sent to the service along with the molecules of a request. The
 * analyses asked here take none of their own.
 */
public class Parameters implements Serializable {

	/**
	 * Parameters travel with requests, so any field added here must be serializable too.
	 */
	private static final long serialVersionUID = 1L;

}
