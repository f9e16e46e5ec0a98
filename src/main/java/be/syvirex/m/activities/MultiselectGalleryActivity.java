/*
 * Lets the user pick several images from the device media store, optionally only from one album
 * bucket and capped by a selection limit, and returns their content URIs to the caller. Every
 * onResume starts UpdateImagesTask, which queries the images newest first on a background thread
 * and rebuilds the selection by matching rows against selectedIds. It then hands both lists to
 * updateImagesFinished, which installs a fresh ImageGridAdapter. From then on the adapter owns the
 * selection: clicks and the clear button change it, onPause copies its ids back into selectedIds,
 * and onSaveInstanceState stores the ids with the limit and album.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import be.syvirex.m.R;
import be.syvirex.m.fragments.dialogs.WaitingDialogFragment;
import be.syvirex.m.widget.ButtonBarWidget;

import java.util.ArrayList;

import nl.brisabex.android.MpApplication;

public class MultiselectGalleryActivity extends ShBaseDrawerActivity {

    /**
     * Bundle key for the selected image ids; it is written by onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SELECTED_IDS = "selected_ids";
    public static final String SELECTED_ALBUM = "album";
    public static final int REQUEST_CODE = 22;

    public static final String EXTRA_SELECTED_PICTURES_URLS = "selected_urls";
    /**
     * Integer.MAX_VALUE never blocks the size check in the click listener, and code compares
     * against it to hide the limit text in the subtitle.
     */
    public static final int NO_LIMIT = Integer.MAX_VALUE;
    public static final String SELECTION_LIMIT = "selection_limit";

    public static final int ITEMS_PER_ROW_NORMAL_SCREEN = 3;
    public static final int ITEMS_PER_ROW_LARGE_SCREEN = 5;
    private int selectionLimit = NO_LIMIT;

    /**
     * Ids to reselect on the next load; UpdateImagesTask removes each id it matches, and onPause
     * refills the list from the adapter.
     */
    ArrayList<Integer> selectedIds = null;
    /**
     * Bucket id used in the media query filter; null lists every external image.
     */
    private String selectedAlbum = null;

    private View selectionLimitReachedView;

    private GridView gridView;
    private UpdateImagesTask updateImagesTask;
    private ButtonBarWidget buttonBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_view);

        // Saved state wins over the intent extras, and the subtitle is set from the restored count
        // before any image has loaded.
        if (savedInstanceState != null) {
            selectionLimit = savedInstanceState.getInt(SELECTION_LIMIT, NO_LIMIT);
            selectedIds = savedInstanceState.getIntegerArrayList(SELECTED_IDS);
            selectedAlbum = savedInstanceState.getString(SELECTED_ALBUM);
            updatePageTitle(selectedIds.size());
        } else {
            if (getIntent() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    selectionLimit = extras.getInt(SELECTION_LIMIT, NO_LIMIT);
                    if (getSupportActionBar() != null) {
                        String title = getString(R.string.maximum_n, selectionLimit);
                        // With a limit of 5 the subtitle reads the maximum_n text with 5; with
                        // NO_LIMIT the subtitle is cleared by setting it to null.
                        title = selectionLimit == NO_LIMIT ? null : title;
                        getSupportActionBar().setSubtitle(title);
                    }
                    selectedAlbum = extras.getString(SELECTED_ALBUM);
                }
            }
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gridView = (GridView)findViewById(R.id.galleryGrid);

        gridView.setEmptyView(findViewById(R.id.galleryEmpty));
        // An empty adapter is installed at once so that the listeners, onPause and
        // onSaveInstanceState can cast the grid's adapter before the first load finishes.
        gridView.setAdapter(new ImageGridAdapter(this, new ArrayList<ImageData>(), null));
        gridView.setFastScrollEnabled(false);

        selectionLimitReachedView = findViewById(R.id.selectedTooManyPicturesWarning);
        buttonBar = (ButtonBarWidget)findViewById(R.id.buttonBar);

        // Buttons are addressed by slot number; slot 2 is looked up again by the item click
        // listener.
        buttonBar.setButton(1, R.drawable.ic_action_cancel, R.string.clearSelection, clearSelectionListener);
        buttonBar.setButton(2, R.drawable.ic_action_accept, R.string.acceptSelection, confirmSelectionListener);
        gridView.setOnItemClickListener(itemClickedListener);
    }

    /**
     * The waiting dialog is hidden again in updateImagesFinished; the task reference is kept so
     * that onPause can cancel the task.
     */
    private void startUpdateImages() {
        WaitingDialogFragment.showWaitingDialog(this);
        updateImagesTask = new UpdateImagesTask();
        updateImagesTask.execute();
    }

    /**
     * Replaces the adapter, so the old adapter's selection is dropped in favour of the list the
     * task rebuilt from selectedIds; clearing the task reference tells onPause to copy the ids
     * back.
     */
    private void updateImagesFinished(ArrayList<ImageData> images, ArrayList<ImageData> selectedImages) {
        gridView.setAdapter(new ImageGridAdapter(this, images, selectedImages));
        updateImagesTask = null;
        WaitingDialogFragment.hideWaitingDialog(this);
        updateSelectionLimitWarningVisibility();
    }

    protected void updatePageTitle(int selectedCount) {
        if (getSupportActionBar() != null) {
            // With no limit the plural text is used, for example 2 selected; with a limit of 5 the
            // n_from_m text is used with 2 and 5.
            String title = selectionLimit == NO_LIMIT ? getResources().getQuantityString(R.plurals.n_pictures_selected, selectedCount, selectedCount) : getString(R.string.n_from_m, selectedCount, selectionLimit);
            // A count of zero clears the subtitle whatever the limit is.
            title = selectedCount == 0 ? null : title;
            getSupportActionBar().setSubtitle(title);
        }
    }

    protected void updateSelectionLimitWarningVisibility() {
        boolean visible = false;
        if (gridView != null) {
            // The warning is shown only when the count equals the limit exactly, so it never
            // appears with NO_LIMIT.
            visible = ((ImageGridAdapter)gridView.getAdapter()).getSelectedImages().size() == selectionLimit;
        }
        selectionLimitReachedView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTION_LIMIT, selectionLimit);
        // Ids are read from the live adapter rather than the selectedIds field, so the selection
        // made since the last load is kept.
        outState.putIntegerArrayList(SELECTED_IDS, ((ImageGridAdapter)gridView.getAdapter()).getSelectedIds());
        outState.putString(SELECTED_ALBUM, selectedAlbum);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up images added while away and rematches the selection.
        startUpdateImages();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running task is cancelled without interrupting it; no restored selection has reached
        // the adapter yet, so selectedIds is left for the next load instead of being overwritten.
        if (updateImagesTask != null) {
            updateImagesTask.cancel(false);
            updateImagesTask = null;
        } else {
            selectedIds = ((ImageGridAdapter)gridView.getAdapter()).getSelectedIds();
        }
    }

    public int itemsPerGridRow() {
        // For example, 5 columns on a large screen and 3 otherwise.
        return MpApplication.hasLargeScreen() ? ITEMS_PER_ROW_LARGE_SCREEN : ITEMS_PER_ROW_NORMAL_SCREEN;
    }

    public void toggleZeroResultViews(boolean showZsr) {
        if (showZsr) {
            gridView.setVisibility(View.GONE);
            findViewById(R.id.emptyGrid).setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            findViewById(R.id.emptyGrid).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        // Hides the search entry that the inherited menu may contain, and leaves the base result
        // unchanged.
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult gives the caller RESULT_CANCELED.
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private final View.OnClickListener clearSelectionListener = new View.OnClickListener() {

        public void onClick(View v) {
            ImageGridAdapter adapter = (ImageGridAdapter)gridView.getAdapter();

            if (adapter != null) {
                // Visible cells are animated to the unselected look before the adapter state is
                // cleared; each cell's tag holds its GalleryItemViewCache.
                final int childCount = gridView.getChildCount();

                for (int i = 0; i <= childCount; ++i) {
                    View view = gridView.getChildAt(i);
                    if (view != null && view.isShown() && view.getTag() instanceof GalleryItemViewCache) {
                        ((GalleryItemViewCache) view.getTag()).animateSelected(false);
                    }
                }
                adapter.clearSelection();
                // After clearing, the count is 0, so the subtitle is removed and the warning is
                // hidden.
                updatePageTitle(adapter.getSelectedImages().size());
                updateSelectionLimitWarningVisibility();
            }
        }
    };

    private final View.OnClickListener confirmSelectionListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent extra = new Intent();
            ImageGridAdapter adapter = (ImageGridAdapter)gridView.getAdapter();
            ArrayList<String> photoList = new ArrayList<String>();
            // imagePath holds the content URI built in the task, for example the external images
            // URI followed by /42, not the file path kept in dataPath.
            for (ImageData id: adapter.getSelectedImages()) {
                photoList.add(id.imagePath);
            }

            extra.putStringArrayListExtra(EXTRA_SELECTED_PICTURES_URLS, photoList);
            setResult(RESULT_OK, extra);
            finish();
        }
    };

    private final AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> arg0, View clickedView, int position, long id) {
            ImageGridAdapter adapter = (ImageGridAdapter)gridView.getAdapter();
            // With a limit of 3 and 3 already chosen, tapping an unselected image does nothing,
            // while tapping a selected one still deselects it.
            boolean isAlreadySelected = adapter.isItemSelected(position);
            //Toggle selection only if we have not reached the selection limit or if we want to deselect
            if (isAlreadySelected || adapter.getSelectedImages().size() < selectionLimit) {
                // toggleItemSelection returns the new state, which drives the animation.
                boolean selectedItem = adapter.toggleItemSelection(position);
                Object cache = clickedView.getTag();
                if (cache instanceof GalleryItemViewCache) {
                    ((GalleryItemViewCache) cache).animateSelected(selectedItem);
                } else {
                    // When the tag is not a view cache, the selection has still changed but is not
                    // animated, and an IllegalStateException is recorded through MpApplication.
                    MpApplication.getCrashlytics().logException(new IllegalStateException("Cannot select image"));
                }
                int selectedCount = adapter.getSelectedImages().size();
                buttonBar.getButton(2).setEnabled(selectedCount <= selectionLimit);
                updatePageTitle(selectedCount);
                updateSelectionLimitWarningVisibility();
            }
        }
    };

    /**
     * One media store row: the content URI, row id, date taken, file path and thumbnail magic
     * value.
     */
    public static class ImageData {
        String imagePath;
        int imageId;
        long creationDate;
        public String dataPath;
        public int magic;

        public ImageData(String path, int id, long creationDate) {
            super();
            this.imagePath = path;
            this.imageId = id;
            this.creationDate = creationDate;
        }

        @Override
        public int hashCode() {
            // Equality and the hash use only creationDate and imageId, so records that differ only
            // in path, dataPath or magic are equal.
            final int prime = 31;
            int result = 1;
            // Folds the 64-bit date into an int by xoring its high and low 32-bit halves.
            result = prime * result + (int) (creationDate ^ (creationDate >>> 32));
            result = prime * result + imageId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Comparing classes means a subclass instance is never equal to a plain ImageData.
            if (getClass() != obj.getClass()) {
                return false;
            }
            ImageData other = (ImageData) obj;
            if (creationDate != other.creationDate) {
                return false;
            }
            if (imageId != other.imageId) {
                return false;
            }
            return true;
        }
    }

    private class UpdateImagesTask extends AsyncTask<Void, Void, ArrayList<ImageData>> {

        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private ArrayList<ImageData> selectedImages = new ArrayList<ImageData>();

        @Override
        protected ArrayList<ImageData> doInBackground(Void... image) {
            ArrayList<ImageData> images = new ArrayList<ImageData>();
            String columnNameId = MediaStore.Images.Media._ID;
            String columnNameData = MediaStore.Images.Media.DATA;
            String columnNameMagic = MediaStore.Images.Media.MINI_THUMB_MAGIC;
            String columnNameDateTaken = MediaStore.Images.Media.DATE_TAKEN;
            String[] columns = { columnNameId, columnNameData, columnNameDateTaken, columnNameMagic };
            // Newest photos come first.
            String orderBy = columnNameDateTaken + " DESC";
            String select = null;

            if (selectedAlbum != null) {
                // Restricts the query to the chosen bucket id.
                select = MediaStore.Images.Media.BUCKET_ID + " = " + selectedAlbum;
            }
            Cursor imagecursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, select, null, orderBy);
            try {

            // A null or empty cursor gives an empty list, and the grid then shows its empty view.
            if (imagecursor != null && imagecursor.getCount() > 0) {
                int imageIdColumnIndex = imagecursor.getColumnIndex(columnNameId);
                int imageDataColumnIndex = imagecursor.getColumnIndex(columnNameData);
                int dateTakenColumnIndex = imagecursor.getColumnIndex(columnNameDateTaken);
                int magicColumnIndex = imagecursor.getColumnIndex(columnNameMagic);

                imagecursor.moveToFirst();
                // A do-while is safe here because a count above zero guarantees a first row; a
                // cancelled task stops early, and AsyncTask does not call onPostExecute for it.
                do {
                    int id = imagecursor.getInt(imageIdColumnIndex);
                    Uri thumbnailUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                    long creationDate = imagecursor.getLong(dateTakenColumnIndex);
                    ImageData img = new ImageData(thumbnailUri.toString(), id, creationDate);
                    img.dataPath = imagecursor.getString(imageDataColumnIndex);
                    img.magic = imagecursor.getInt(magicColumnIndex);
                    images.add(img);
                    // contains autoboxes the id, and remove is given an Integer object so that
                    // remove(Object) is used and not remove(int index).
                    if (selectedIds != null && selectedIds.contains(img.imageId)) {
                        selectedImages.add(img);
                        // Make sure no duplicated id remains in the selected photos list
                        selectedIds.remove(Integer.valueOf(img.imageId));
                    }
                } while (!isCancelled() && imagecursor.moveToNext());
            }
            } finally {
                // The cursor is closed even if reading a row throws.
                if (imagecursor != null) {
                    imagecursor.close();
                }
            }
            return images;
        }

        @Override
        protected void onPostExecute(ArrayList<ImageData> images) {
            // Runs on the main thread with the list returned by doInBackground.
            updateImagesFinished(images, selectedImages);
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.select_many_photos);
    }
}
