/*
 * A SearchView that, each time its action view expands, hands the query text field to an optional
 * listener. The field is looked up by id and then cached.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.widget.EditText;

import be.syvirex.m.R;

import org.jetbrains.annotations.Nullable;

public class TwhSearchView extends SearchView {

	public interface OnActionViewExpandedListener {
		void onActionViewExpanded(@Nullable EditText queryTextView);
	}

	@Nullable
	private OnActionViewExpandedListener onActionViewExpandedListener;
	@Nullable
	private EditText queryTextView;

	public TwhSearchView(Context context) {
		super(context);
	}

	public TwhSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwhSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public void onActionViewExpanded() {
		super.onActionViewExpanded();

		// The lookup runs after the base expansion. If the id is not found, the field stays null,
		// is looked up again on the next expansion, and the listener receives null.
		if (queryTextView == null) {
			queryTextView = (EditText) findViewById(R.id.search_src_text);
		}
		if (onActionViewExpandedListener != null) {
			onActionViewExpandedListener.onActionViewExpanded(queryTextView);
		}
	}

	public void setOnActionViewExpandedListener(@Nullable OnActionViewExpandedListener onActionViewExpandedListener) {
		this.onActionViewExpandedListener = onActionViewExpandedListener;
	}
}
