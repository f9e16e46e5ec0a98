/*
 * Links each price option shown in the ad editor to a spinner position, Dutch display texts and a
 * PriceType; lookups by id or by PriceType scan the constants and fall back to FIXED.
 */
package nl.brisabex.android.datamodel;

import org.codehaus.jackson.annotate.JsonValue;

public enum EditAdPriceType 
{
	/**
	 * Ids are not in declaration order: MIN_BID has id 7 yet spinner index 2, so use
	 * getSpinnerIndex for positions.
	 */
	FIXED			(0, 0, "Vraagprijs", "Vraagprijs", PriceType.FIXED),
	FAST_BID		(1, 1, "Bieden", "Bieden", PriceType.FAST_BID),
	MIN_BID			(7, 2, "Bieden vanaf", "Bieden", PriceType.MIN_BID),
	NOTK			(2, 3, "Nader overeen te komen", "N.o.t.k.", PriceType.NOTK),
	ON_REQUEST		(3, 4, "Op aanvraag", "Op aanvraag", PriceType.ON_REQUEST),
	SEE_DESCRIPTION	(4, 5, "Zie omschrijving", "Zie omschrijving", PriceType.SEE_DESCRIPTION),
	EXCHANGE		(5, 6, "Ruilen", "Ruilen", PriceType.EXCHANGE),
	FREE			(6, 7, "Gratis", "Gratis", PriceType.FREE);
	
	private final int id;
	private final int spinnerIndex;
	private final String spinnerText;
	private final String snippetText;
	private final PriceType priceType;

	EditAdPriceType(int id, int spinnerIndex, String spinnerText, String snippetText, PriceType priceType)
	{
		this.id = id;
		this.spinnerIndex = spinnerIndex;
		this.spinnerText = spinnerText;
		this.snippetText = snippetText;
		this.priceType = priceType;
	}

	public int getId()
	{
		return id;
	}

	public int getSpinnerIndex()
	{
		return spinnerIndex;
	}

	/**
	 * Serialises as the constant name, e.g. MIN_BID, not the id.
	 */
	@JsonValue
	public String getJsonValue()
	{
		return name();
	}

	public String getSpinnerText()
	{
		return spinnerText;
	}

	public String getSnippetText()
	{
		return snippetText;
	}
	
	public static EditAdPriceType getPriceTypeById(int id) 
	{
		for (EditAdPriceType vt : EditAdPriceType.values()) 
		{
			if (vt.getId() == id) 
			{
				return vt;
			}
		}
		// Any unmatched id, e.g. 9, yields FIXED rather than null.
		return FIXED;
	}

	public static EditAdPriceType getByPriceType(PriceType priceType)
	{
		for (EditAdPriceType type : EditAdPriceType.values())
		{
			if (type.priceType.equals(priceType))
			{
				return type;
			}
		}
		// RESERVED, FREE_BID, NVT and null have no constant here and also yield FIXED.
		return FIXED;
	}

	@Override
	public String toString()
	{
		return spinnerText;
	}

	public PriceType getPriceType()
	{
		return priceType;
	}
}
