/*
 * Serializable price holder pairing a PriceType with an optional amount and a display label.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

public class AdPrice implements Serializable {

    public PriceType priceType;

    public Long priceAmount;

    public String priceTypeLabel;
}
