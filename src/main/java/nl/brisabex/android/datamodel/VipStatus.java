/*
 * Enum of three states, NORMAL, RETREIVING and UPDATING, with no extra data.
 */
package nl.brisabex.android.datamodel;

public enum VipStatus {
    NORMAL, RETREIVING, UPDATING
}
