/*
 * Defines the two sides of a range refinement row: the View shows a title and value text and
 * passes the refinement and formatter on, while the Presenter handles clicks and owns the
 * formatting.
 */
package nl.brisabex.android.uielements.refinerange;

import android.content.Context;

import be.syvirex.m.api.model.SearchRefinement;

import java.text.NumberFormat;

public class RefineRangeContract {
    public interface View {
        void setPresenter(Presenter presenter);

        void setTitle(String title);

        void setValueText(String value);

        void setFormatter(NumberFormat formatter);

        void setRefinement(int searchSessionId, SearchRefinement refinement);
    }

    public interface Presenter {
        void onClick(Context context);
        void setRefinement(int searchSessionId, SearchRefinement refinement);

        void setFormatter(NumberFormat formatter);
    }
}
