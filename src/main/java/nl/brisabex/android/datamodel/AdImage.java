/*
 * Holds the normal and tiny renditions of one ad image, which Ad reads for edit copies and its
 * first image.
 */
package nl.brisabex.android.datamodel;

public class AdImage {

    public ImageInfo normal;

    public ImageInfo tiny;

}
