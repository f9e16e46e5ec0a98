/*
 * Serializable holder for a postcode with its place name and an id.
 */
package be.syvirex.m.model;

import java.io.Serializable;

public class PostcodeInfo implements Serializable {

	public String geonamepcid;
	public String postalcode;
	public String placename;
	
}
