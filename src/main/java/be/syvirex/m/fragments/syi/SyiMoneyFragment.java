/*
 * Fragment that observes through java.util.Observer, but its update callback takes no action on
 * any notification.
 */
package be.syvirex.m.fragments.syi;

import android.support.v4.app.Fragment;

import java.util.Observable;
import java.util.Observer;

public class SyiMoneyFragment extends Fragment implements Observer {
    @Override
    public void update(Observable observable, Object data) {

    }
}
