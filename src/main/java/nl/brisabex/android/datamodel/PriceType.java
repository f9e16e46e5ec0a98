/*
 * Lists the price kinds of an ad; from2dehandsApiString matches five exact lowercase strings and
 * maps anything else, including null, to FIXED.
 */
package nl.brisabex.android.datamodel;

public enum PriceType 
{
	FIXED,
	FREE_BID,
	NOTK,
	NVT,	
	FAST_BID,
	EXCHANGE,	
	FREE,
	RESERVED,
	SEE_DESCRIPTION,
	ON_REQUEST,
	MIN_BID;

	public static PriceType from2dehandsApiString(String str)
	{
		return "fixed".equals(str)  ? FIXED :
				"gratis".equals(str) ? FREE :
				"ruilen".equals(str) ? EXCHANGE :
				"teab".equals(str) ? ON_REQUEST :
				"nvt".equals(str) ? NVT : FIXED;
	}
}
