/*
 * Lazily finds and caches the preview image, title and subtitle views of a recent-search row, so
 * each lookup normally runs once per holder. A lookup that returned null is simply repeated on the
 * next call.
 */
package nl.brisabex.android.uielements;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;

public class RecentSearchViewCache {
    private final View baseView;
    private ImageView image;
    private TextView title;
    private TextView subtitle;

    public RecentSearchViewCache(View baseView) {
        this.baseView = baseView;
    }

    public ImageView getImage() {
        if (image == null) {
            image = (ImageView) baseView.findViewById(R.id.preview_image);
        }
        return image;
    }

    public TextView getTitle() {
        if (title == null) {
            title = (TextView) baseView.findViewById(R.id.search_title);
        }
        return title;
    }

    public TextView getSubtitle() {
        if (subtitle == null) {
            subtitle = (TextView) baseView.findViewById(R.id.search_subtitle);
        }
        return subtitle;
    }
}
