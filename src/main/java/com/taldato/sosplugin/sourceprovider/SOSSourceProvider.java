package com.taldato.sosplugin.sourceprovider;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * <code> SOSSourceProvider</code> class is used to enable/disable the menu items
 * based on whether SOS is running or not for a given workspace.
 * 
 */
public class SOSSourceProvider extends AbstractSourceProvider {

	public static final String IS_SOS_RUNNING = "isSOSRunning";
	private static final String YES = "Yes";
	private static final String NO = "No";

	/**
	 * a flag to indicate whether SOS menu needs to displayed/enabled.
	 */
	private boolean enabled = false;

	@Override
	public void dispose() {
		// nothing to dispose
	}

	@Override
	public Map<String, Object> getCurrentState() {
		Map<String, Object> map = new HashMap<String, Object>(1);
		// The state map reports the flag with the strings "Yes" or "No", as setSOSRunning fires it.
		String flag = enabled ? YES : NO;
		map.put(IS_SOS_RUNNING, flag);
		return map;
	}

	@Override
	public String[] getProvidedSourceNames() {
		// The single source name returned here must match the key used in getCurrentState and
		// fireSourceChanged.
		return new String[] { IS_SOS_RUNNING };
	}

	/**
	 * Enable/Disable SOS menu/s based on parameter passed
	 * 
	 * @param isSOSRunning
	 *            - set true to enable the menu/s else set false to disable the
	 *            menu/s.
	 */
	public void setSOSRunning(boolean isSOSRunning) {

		// Returning early when the state is unchanged means listeners are only notified on a real
		// transition, so repeated calls with the same value fire nothing.
		if (enabled == isSOSRunning)
			return;

		enabled = isSOSRunning;
		String currentState = isSOSRunning ? YES : NO;
		fireSourceChanged(ISources.WORKBENCH, IS_SOS_RUNNING, currentState);
	}
}
