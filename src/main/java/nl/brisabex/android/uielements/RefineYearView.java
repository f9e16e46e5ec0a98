package nl.brisabex.android.uielements;

import java.text.NumberFormat;

import nl.brisabex.android.uielements.refinerange.RefineRangeView;

class RefineYearView extends RefineRangeView {
	// Years are shown without number formatting
	@Override
	public void setFormatter(NumberFormat numberFormat) {
		// Any formatter passed in is discarded, and null goes to the range view instead.
		super.setFormatter(null);
	}
}
