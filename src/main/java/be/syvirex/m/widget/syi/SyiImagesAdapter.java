/*
 * Feeds a drag-sortable grid with the current ad's images. The images are read from the shared
 * data model on every call, so the adapter keeps no list of its own. Binding loads a thumbnail for
 * each image, or shows a placeholder colour for the item being dragged. A long press starts a drag
 * and a tap posts the item's position on the event bus. Moves change the ad's image list directly,
 * and item ids come from the image URI so the drag library can follow an image as its position
 * changes.
 */
package be.syvirex.m.widget.syi;

import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;

import com.makeramen.dragsortadapter.DragSortAdapter;
import com.makeramen.dragsortadapter.NoForegroundShadowBuilder;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.images.ImageManager;

public class SyiImagesAdapter extends DragSortAdapter<SyiImagesAdapter.MainViewHolder> {

	/**
	 * Background for the item being dragged. COLOR_MAIN has zero alpha, so items that are not
	 * being dragged show no background behind their image.
	 */
	private final int COLOR_PLACEHOLDER = MpApplication.getAppContext().getResources().getColor(R.color.syvirex_brand_semitransparent);
	private final int COLOR_MAIN = Color.argb(0, 0, 0, 0);

	public SyiImagesAdapter(RecyclerView recyclerView) {
		super(recyclerView);
	}

	@Override
	public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.image_item, parent, false);
		final MainViewHolder views = new MainViewHolder(this, v);
		v.setOnClickListener(views);
		v.setOnLongClickListener(views);

		return views;
	}

	@Override
	public void onBindViewHolder(final MainViewHolder views, final int position) {
		ImageManager imageManager = MpApplication.getInstance().getImageManager();

		final long itemId = getItemId(position);
		// The dragged item's view is blanked: its pending image request is cancelled so a late
		// load cannot fill it, and only the placeholder colour remains.
		if (getDraggingId() == itemId) {
			imageManager.cancelRequest(views.imageView);
			views.imageView.setBackgroundColor(COLOR_PLACEHOLDER);
			views.imageView.setImageDrawable(null);
		} else {
			// The position is stored only for items that are not being dragged, and it is the
			// value a tap reports.
			views.setPosition(position);
			views.imageView.setBackgroundColor(COLOR_MAIN);

			loadPicture(ad().getImages().get(position).uri, views.imageView);
		}
	}

	private void loadPicture(String imageUrl, final ImageView imageView) {
		Uri uri = Uri.parse(imageUrl);
		// A relative URI is treated as a file name in the app's private files directory and is
		// turned into a file URI for the image manager.
		if (uri.isRelative()) {
			imageUrl = MpApplication.getAppContext().getFileStreamPath(imageUrl).toURI().toString();
		}

		MpApplication.appContext.getImageManager().generateThumbnailInBackground(imageUrl, null, imageView,  R.drawable.imageloading_onwhite);
	}

	/**
	 * The id is the hash of the image URI, so it follows the image through moves rather than
	 * staying with a position.
	 */
	@Override
	public long getItemId(int position) {
		return ad().getImages().get(position).uri.hashCode();
	}

	@Override
	public int getItemCount() {
		return ad().getImages().size();
	}

	@Override
	public int getPositionForId(long id) {
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemId(i) == id) {
				return i;
			}
		}

		// An id that matches no image maps to the first position.
		return 0;
	}

	@Override
	public boolean move(int fromPosition, int toPosition) {
		// The dragged image is taken out and put back at the drop position, so the images between
		// shift by one, as the user sees them move. Always reported as accepted.
		SyiAd.SyiImage image = ad().getImages().get(fromPosition);
		// Example: with images A, B, C, D, move(0, 2) removes A to give B, C, D, then inserts it
		// at index 2 to give B, C, A, D.
		ad().removeImage(image);
		ad().addImage(toPosition, image);

		return true;
	}

	static class MainViewHolder extends ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		private int position;
		private ImageView imageView;

		public MainViewHolder(DragSortAdapter adapter, View itemView) {
			super(adapter, itemView);

			imageView = ((ImageView) itemView.findViewById(R.id.image));
		}

		@Override
		public void onClick(@NonNull View v) {
			// Reports the position stored at the last bind, not one computed at click time.
			MpApplication.getEventBus().post(new SyiPicturesWidget.OnPictureClickedEvent(position));
		}

		@Override
		public boolean onLongClick(@NonNull View v) {

			MpApplication.getGaTracker().sendEvent("other", "long_click_on_image_in_syi", null, 1L);
			// startDrag passes the item to DragSortAdapter, and returning true consumes the long
			// press so no click follows it.
			startDrag();
			return true;
		}

		@Override
		public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
			return new NoForegroundShadowBuilder(itemView, touchPoint);
		}

		private void setPosition(int position) {
			this.position = position;
		}
	}

	private SyiAd ad() {
		return MpDataModel.getSyiAd();
	}
}
