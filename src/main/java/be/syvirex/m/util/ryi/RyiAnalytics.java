/*
 * Supplies the edit-ad action base name and category to SyiAnalytics through one lazily created
 * shared instance.
 */
package be.syvirex.m.util.ryi;

import be.syvirex.m.util.syi.SyiAnalytics;

public class RyiAnalytics extends SyiAnalytics {

	private static RyiAnalytics instance;
	
	public static RyiAnalytics getInstance() {
		if (instance == null)
			instance = new RyiAnalytics();
		return instance;
	}
	
	@Override
	protected String actionBaseName() {
		return "EditAd";
	}

	@Override
	protected String category() {
		return "RYI";
	}
}
