/*
 * Shows the ad's pictures in a grid backed by SyiImagesAdapter, and replaces the grid and its
 * title with an empty view when there are none. The adapter reads the images from the shared data
 * model, so callers report changes through notifyDataSetChanged rather than setValue, which
 * ignores its argument. onDestroyView detaches the adapter and item animator from the grid and
 * drops the references to them.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import be.syvirex.m.R;

public class SyiPicturesWidget extends SyiWidget<Object> {
	public static final String                   TAG = "pictures_widget";

	private RecyclerView             picturesView;
	private RecyclerView.Adapter             adapter;
	private LinearLayoutManager      layoutManager;
	private View titleView;
	private View emptyView;

	public SyiPicturesWidget(Context context) {
		super(context);
		init();
	}

	public SyiPicturesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SyiPicturesWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SyiPicturesWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.widget_syi_pictures, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleView = findViewById(R.id.title_of_widget_layout);
		picturesView = (RecyclerView) findViewById(R.id.pictures);
		emptyView = findViewById(R.id.empty_view);

		// The span count comes from an integer resource, so it can differ between device
		// configurations.
		layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.syi_picture_rows_count));
		adapter = new SyiImagesAdapter(picturesView);
		picturesView.setLayoutManager(layoutManager);
		picturesView.setAdapter(adapter);
		picturesView.setItemAnimator(new DefaultItemAnimator());

		// Sets the starting visibility from the image count once the adapter and views exist.
		updateUiState();
	}

	public void onDestroyView() {
		if (picturesView != null) {
			// Clearing the animator and adapter before the reference is dropped unbinds the
			// RecyclerView from the adapter.
			picturesView.setItemAnimator(null);
			picturesView.setAdapter(null);
			picturesView = null;
		}

		adapter = null;
		layoutManager = null;
	}

	@Override
	public void setValue(Object value) {}

	private void updateUiState() {
		// Example: with zero images, the title and grid are hidden and emptyView is shown. A null
		// adapter is treated the same way.
		if (adapter == null || adapter.getItemCount() == 0) {
			titleView.setVisibility(GONE);
			picturesView.setVisibility(GONE);
			emptyView.setVisibility(VISIBLE);
		}
		else {
			titleView.setVisibility(VISIBLE);
			picturesView.setVisibility(VISIBLE);
			emptyView.setVisibility(GONE);
		}
	}

	public void notifyDataSetChanged() {
		// Visibility is updated before the adapter rebinds, using the image count already held by
		// the data model.
		updateUiState();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public static class OnPictureClickedEvent {
		/**
		 * The index the tapped item had in the image list when it was last bound. SyiImagesAdapter
		 * posts this event on each click.
		 */
		public final int position;

		public OnPictureClickedEvent(int position) {
			this.position = position;
		}
	}
}
