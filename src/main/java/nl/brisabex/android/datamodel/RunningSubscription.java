/*
 * Subscription option: duration in days, fee in cents, two selection flags.
 */
package nl.brisabex.android.datamodel;

public class RunningSubscription {

    public Integer durationInDays;

    public Integer feeInCents;

    public boolean defaultSubscription;

    public boolean preferredChoice;
}
