/*
 * A ListAdapter that can be told whether more results exist.
 */
package nl.brisabex.android.uielements;

import android.widget.ListAdapter;

public interface ListingSnippetAdapter extends ListAdapter {
    public void setHasMoreResults(boolean pHasMoreResults);
}
