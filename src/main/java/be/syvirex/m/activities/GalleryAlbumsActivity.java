/*
 * onCreate reads the selection limit and wires an initially empty list, onResume starts
 * LoadAlbumsTask, and onPause cancels it and clears the field. The task turns cursor rows into
 * Album objects and onPostExecute moves them into the adapter. A tap hands the album's bucket id
 * and the limit to MultiselectGalleryActivity, and onActivityResult closes this screen only on an
 * accepted result. The loadAlbumsTask field is the one piece of state shared between the lifecycle
 * methods and the task, and is null whenever no load is running.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import nl.brisabex.android.MpApplication;

/**
 * Lists the picture albums of the device (the media store buckets), newest first. Tapping an album
 * opens MultiselectGalleryActivity for it with the same selection limit, and the picked pictures
 * are passed back to the caller unchanged: the content URI strings under
 * MultiselectGalleryActivity.EXTRA_SELECTED_PICTURES_URLS ("selected_urls").
 */
public class GalleryAlbumsActivity extends ShBaseDrawerActivity {

    /**
     * Stays NO_LIMIT when the intent has no limit extra, and then no subtitle is shown.
     */
    private int selectionLimit = MultiselectGalleryActivity.NO_LIMIT;

    private ListView albumsList;
    private AlbumsAdapter adapter;
    private LoadAlbumsTask loadAlbumsTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_albums);

        if (getIntent() != null) {
            // For example, a limit of 5 gives the maximum_n subtitle filled with 5, while a
            // missing extra keeps NO_LIMIT.
            selectionLimit = getIntent().getIntExtra(MultiselectGalleryActivity.SELECTION_LIMIT, MultiselectGalleryActivity.NO_LIMIT);
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (selectionLimit != MultiselectGalleryActivity.NO_LIMIT) {
            getSupportActionBar().setSubtitle(getString(R.string.maximum_n, selectionLimit));
        }

        adapter = new AlbumsAdapter();
        albumsList = (ListView) findViewById(R.id.albumsList);
        // The list starts empty; the rows appear only when LoadAlbumsTask delivers its result.
        albumsList.setAdapter(adapter);
        albumsList.setOnItemClickListener(albumClickedListener);
    }

    /**
     * The albums are queried again each time the screen comes back, so pictures taken meanwhile
     * are counted.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Both onPause and onPostExecute clear the field, so a load starts here unless one is
        // still running.
        if (loadAlbumsTask == null) {
            loadAlbumsTask = new LoadAlbumsTask();
            loadAlbumsTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadAlbumsTask != null) {
            // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so a load
            // cut off here never touches the adapter.
            loadAlbumsTask.cancel(false);
            loadAlbumsTask = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from an album without accepting leaves the user here to pick another album.
        if (requestCode == MultiselectGalleryActivity.REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.select_album);
    }

    private final AdapterView.OnItemClickListener albumClickedListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Album album = adapter.getItem(position);
            Intent intent = new Intent(GalleryAlbumsActivity.this, MultiselectGalleryActivity.class);
            // The bucket id tells MultiselectGalleryActivity which album's pictures to show.
            intent.putExtra(MultiselectGalleryActivity.SELECTED_ALBUM, album.bucketId);
            intent.putExtra(MultiselectGalleryActivity.SELECTION_LIMIT, selectionLimit);
            // The same request code is matched in onActivityResult to forward the picked pictures.
            startActivityForResult(intent, MultiselectGalleryActivity.REQUEST_CODE);
        }
    };

    /**
     * One media store bucket, with its newest picture as cover.
     */
    static class Album {
        final String bucketId;
        final String name;
        final String coverUri;
        /**
         * Not final because LoadAlbumsTask raises it by one for every row of the bucket.
         */
        int count;

        Album(String bucketId, String name, String coverUri) {
            this.bucketId = bucketId;
            this.name = name;
            this.coverUri = coverUri;
        }
    }

    private class AlbumsAdapter extends ArrayAdapter<Album> {

        AlbumsAdapter() {
            // The resource id is 0 because getView inflates its own row layout instead of relying
            // on the default one.
            super(GalleryAlbumsActivity.this, 0, new ArrayList<Album>());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // A recycled row is kept, and its name, count and cover are overwritten below for the
            // new album.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.gallery_album_item, parent, false);
            }
            Album album = getItem(position);

            ImageView cover = (ImageView) row.findViewById(R.id.albumCover);
            ((TextView) row.findViewById(R.id.albumName)).setText(album.name);
            ((TextView) row.findViewById(R.id.albumCount)).setText(getResources().getQuantityString(R.plurals.n_pictures, album.count, album.count));
            // The cover loads off the main thread into this row's ImageView, showing the loading
            // drawable until it arrives.
            MpApplication.appContext.getImageManager().generateThumbnailInBackground(album.coverUri, null, cover, R.drawable.imageloading_onwhite);

            return row;
        }
    }

    /**
     * Groups the media store pictures by bucket off the main thread. The pictures come newest
     * first, so the albums are in the order of their newest picture, which is also the cover.
     */
    private class LoadAlbumsTask extends AsyncTask<Void, Void, ArrayList<Album>> {

        @Override
        protected ArrayList<Album> doInBackground(Void... voids) {
            // LinkedHashMap keeps the buckets in the order they first appear in the cursor; a
            // plain HashMap would lose that order.
            LinkedHashMap<String, Album> albums = new LinkedHashMap<String, Album>();
            String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
            String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            // The query can return null; then the result is an empty list and the empty view
            // shows.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

            if (cursor != null) {
                try {
                    int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                    // isCancelled is checked on every row, so a cancel from onPause stops a long
                    // scan early.
                    while (!isCancelled() && cursor.moveToNext()) {
                        String bucketId = cursor.getString(bucketIdColumn);
                        // Pictures without a bucket id are left out of every album and every
                        // count.
                        if (bucketId == null) {
                            continue;
                        }
                        Album album = albums.get(bucketId);
                        if (album == null) {
                            String name = cursor.getString(bucketNameColumn);
                            // The first row seen for a bucket is its newest picture, so its _ID
                            // makes the cover; for example, id 42 gives the content URI with /42
                            // appended.
                            Uri cover = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(cursor.getInt(idColumn)));
                            // A bucket without a display name is labelled by its id.
                            album = new Album(bucketId, name != null ? name : bucketId, cover.toString());
                            albums.put(bucketId, album);
                        }
                        album.count++;
                    }
                } finally {
                    // The cursor is closed in finally, so an exception while reading does not leak
                    // it.
                    cursor.close();
                }
            }
            return new ArrayList<Album>(albums.values());
        }

        @Override
        protected void onPostExecute(ArrayList<Album> albums) {
            // Cleared first, so the next onResume starts a fresh load.
            loadAlbumsTask = null;
            // Clearing replaces the albums of an earlier load instead of adding duplicates to
            // them.
            adapter.clear();
            for (Album album : albums) {
                adapter.add(album);
            }
            // Only set now, so "no pictures" does not show while the albums are still loading.
            albumsList.setEmptyView(findViewById(R.id.albumsEmpty));
        }
    }
}
