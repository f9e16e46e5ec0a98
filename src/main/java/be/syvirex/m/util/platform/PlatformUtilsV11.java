/*
 * For API 11 to 13, calls the adapter and choice methods directly on AbsListView, which offers
 * them from this level, instead of casting to ListView or GridView. Everything else is inherited
 * from the base.
 */
package be.syvirex.m.util.platform;

import android.annotation.TargetApi;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ListAdapter;

@TargetApi(11)
class PlatformUtilsV11 extends PlatformUtilsBase {

    @Override
    public void setAdapterToAbsList(AbsListView absListView, ListAdapter adapter) {
        absListView.setAdapter(adapter);
    }

    @Override
    public void setChoiceModeOnAbsList(AbsListView absListView,
                                       int choiceMethod) {
        absListView.setChoiceMode(choiceMethod);
    }

    @Override
    public void setItemCheckedOnAbsList(AbsListView absListView,
                                        int position,
                                        boolean value) {
        absListView.setItemChecked(position, value);
    }

    @Override
    public SparseBooleanArray getCheckedItemPositions(AbsListView absListView) {
        // Returns whatever the list gives, without the base's empty-array fallback.
        return absListView.getCheckedItemPositions();
    }

}
