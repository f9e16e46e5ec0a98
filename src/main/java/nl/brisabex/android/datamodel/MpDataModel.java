/*
 * Holds app-wide state in static fields set and read through static accessors, plus one instance
 * field, vipAd, reached through the eagerly created instance from getInstance. Setters just
 * replace the stored reference.
 */
package nl.brisabex.android.datamodel;

import be.syvirex.m.model.SyiAd;
import be.syvirex.m.util.syi.SyiSteps;

/**
 * simple class holding shared app data
 *
 */
public class MpDataModel 
{
	
	/**
	 * Log tag used by other classes, e.g. MpVersionInfo.
	 */
	public static final String TAG = "TWH";

	private static MpDataModel singletonInstance = new MpDataModel();

	private static SyiSteps syiSteps;
	
	private static SyiAd syiAd;
	private static Ad chatAd;
	
	public Ad vipAd;

	private MpDataModel()
	{

	}
	
	public static MpDataModel getInstance()
	{
		return singletonInstance;
	}

	public static SyiSteps getSyiSteps() {
		return syiSteps;
	}

	public static void setSyiSteps(SyiSteps steps) {
		syiSteps = steps;
	}


	public static SyiAd getSyiAd() {
		return syiAd;
	}

	public static void setSyiAd(SyiAd ad) {
		syiAd = ad;
	}


	public static Ad getChatAd() {
		return chatAd;
	}

	public static void setChatAd(Ad ad){
		chatAd = ad;
	}
}
