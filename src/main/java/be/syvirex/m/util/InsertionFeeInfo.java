/*
 * Holds an amount and three string fields as a serializable object.
 */
package be.syvirex.m.util;

import java.io.Serializable;

public class InsertionFeeInfo implements Serializable {
    public int amount;
    public String payment_url;
    public String adv_id;
    public String arcName;
}
