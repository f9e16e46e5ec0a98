/*
 * Public, mutable fields describing a user, including an opt-in flag.
 */
package nl.brisabex.android.datamodel;

public class UserInfo {

	public String id;
	public String name;
	public String phone;
	public String zipCode;

	public String encryptedId;

	public boolean oneClickOptedIn;
}
