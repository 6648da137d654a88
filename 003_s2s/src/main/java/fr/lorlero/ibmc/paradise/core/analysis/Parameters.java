package fr.lorlero.ibmc.paradise.core.analysis;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Named parameters of an analysis, sent to the service along with the molecules of a request.
 */
public class Parameters implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Serializable> values = new HashMap<String, Serializable>();

	public Parameters() {
	}

	public void setParameter(String name, Serializable value) {
		values.put(name, value);
	}

	/**
	 * Returns the value set under that name, or null.
	 */
	public Serializable getParameter(String name) {
		return values.get(name);
	}

}
