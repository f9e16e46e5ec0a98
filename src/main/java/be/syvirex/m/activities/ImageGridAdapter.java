package be.syvirex.m.activities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import be.syvirex.m.R;
import be.syvirex.m.activities.MultiselectGalleryActivity.ImageData;

import java.util.ArrayList;

import nl.brisabex.android.MpApplication;

/**
 * Adapter of the MultiselectGalleryActivity grid: square thumbnails of the media store pictures.
 * The selection lives here, in the order the pictures were picked, so the caller gets them back in
 * that order. Toggling does not rebind the cells: the activity animates the clicked cell itself
 * through its GalleryItemViewCache tag.
 */
public class ImageGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ImageData> images;
    private final ArrayList<ImageData> selectedImages = new ArrayList<ImageData>();
    /** Width and height of one cell: the screen width shared by the cells of a row. */
    private final int cellSize;

    /**
     * @param selectedImages pictures to show as selected from the start, or null for none
     */
    public ImageGridAdapter(MultiselectGalleryActivity activity, ArrayList<ImageData> images, ArrayList<ImageData> selectedImages) {
        this.inflater = LayoutInflater.from(activity);
        this.images = images;
        if (selectedImages != null) {
            for (ImageData image : selectedImages) {
                if (!this.selectedImages.contains(image)) {
                    this.selectedImages.add(image);
                }
            }
        }
        cellSize = activity.getResources().getDisplayMetrics().widthPixels / activity.itemsPerGridRow();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public ImageData getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return images.get(position).imageId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        GalleryItemViewCache cache;

        if (cell == null || !(cell.getTag() instanceof GalleryItemViewCache)) {
            cell = inflater.inflate(R.layout.gallery_item, parent, false);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
            cache = new GalleryItemViewCache(cell);
            cell.setTag(cache);
        } else {
            cache = (GalleryItemViewCache) cell.getTag();
        }

        ImageData image = images.get(position);
        // Picasso cancels the earlier load of a recycled cell when it gets the new one.
        MpApplication.appContext.getImageManager().generateThumbnailInBackground(image.imagePath, String.valueOf(image.magic), cache.imageView, R.drawable.imageloading_onwhite);
        cache.setSelected(selectedImages.contains(image));

        return cell;
    }

    /**
     * @return the selected pictures, in the order they were picked
     */
    public ArrayList<ImageData> getSelectedImages() {
        return selectedImages;
    }

    /**
     * @return the media store ids of the selected pictures, to save in the instance state
     */
    public ArrayList<Integer> getSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>(selectedImages.size());
        for (ImageData image : selectedImages) {
            ids.add(image.imageId);
        }
        return ids;
    }

    public void clearSelection() {
        selectedImages.clear();
    }

    public boolean isItemSelected(int position) {
        return selectedImages.contains(images.get(position));
    }

    /**
     * Selects the picture at the position, or deselects it when it was selected.
     *
     * @return true when the picture is selected now
     */
    public boolean toggleItemSelection(int position) {
        ImageData image = images.get(position);
        boolean selected;
        if (selectedImages.remove(image)) {
            selected = false;
        } else {
            selectedImages.add(image);
            selected = true;
        }
        return selected;
    }
}
