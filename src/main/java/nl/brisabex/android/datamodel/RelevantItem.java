/*
 * Serializable holder for an item id with its picture and price.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

public class RelevantItem implements Serializable {

    public String id;
    public AdPicture picture;
    public AdPrice price;

}
