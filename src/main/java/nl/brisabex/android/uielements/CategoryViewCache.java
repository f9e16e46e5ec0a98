/*
 * Lazily finds and caches the itemName button of a row view, so its findViewById runs once per
 * holder.
 */
package nl.brisabex.android.uielements;

import android.view.View;
import android.widget.Button;

import be.syvirex.m.R;

public class CategoryViewCache {

    private final View baseView;
    private Button button;

    public CategoryViewCache(View baseView) {
        this.baseView = baseView;
    }

    public Button getButton() {
        if (button == null) {
            button = (Button) baseView.findViewById(R.id.itemName);
        }
        return button;
    }
}
