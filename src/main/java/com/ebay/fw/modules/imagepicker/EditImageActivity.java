package com.ebay.fw.modules.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.ShBaseDrawerActivity;

import com.ebay.fw.common.utils.BitmapUtils;
import com.ebay.fw.modules.imagepicker.cropimage.CroppableImageView;
import com.ebay.fw.modules.imagepicker.cropimage.HighlightView;
import com.ebay.fw.modules.imagepicker.cropimage.RotateBitmap;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;

import nl.brisabex.android.MpApplication;

/**
 * The Image Picker comes with a simple image editor functionality in the form
 * of this activity (most of the heavy lifting with image manipulation is done
 * in CroppableImageView). The edit image activity currently supports the
 * following edit operations: Rotate (in 90-degree increments); brightness
 * enhancement; cropping; and circular cropping.
 * 
 * Events in this activity drive changes in a single CroppableImageView control
 * living in edit mode. This sometimes can result in expensive image
 * manipulation to occur. Because of that, jobs like loading and saving are
 * pushed to background threads.
 */
public class EditImageActivity extends ShBaseDrawerActivity {

	/**
	 * Returns a marker so that a restart caused by a configuration change can
	 * be detected.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Any non-null value works, because onCreate only checks for null.
		return Boolean.TRUE;
	}

	/**
	 * This is the result code returned by this module. Preconditions failed
	 * means that the activity could not load the image to edit.
	 */
	public interface ModuleReturnCodes {
		/**
		 * These are offsets from RESULT_FIRST_USER, which keeps them apart from RESULT_OK and
		 * RESULT_CANCELED.
		 */
		public static final int PRECONDITIONS_FAILED = Activity.RESULT_FIRST_USER;
		public static final int STANDARD_SYSTEM_MESSAGE = Activity.RESULT_FIRST_USER + 1;
	}

	/**
	 * Provided request code for edit spawn return data
	 */
	public static final int EDIT_IMAGE = 13;

	/**
	 * Key for original image to edit. Expected inbound
	 */
	public static final String DATA_KEY_ORIGINAL_IMAGE_ITEM = "DATA_KEY_ORIGINAL_IMAGE_ITEM";

	/**
	 * Key for edited image item. Expected outbound
	 */
	public static final String DATA_KEY_EDITED_IMAGE_ITEM = "DATA_KEY_EDITED_IMAGE_ITEM";

	private static final String CROPPING = "cropping";

	private static final String MAIN_BITMAP = "mainBitmap";

	private static final String IMAGE_EDITED = "imageEdited";

	private static final String EDITING_BRIGHTNESS = "editingBrightness";

	/** Logging friendly. */
	private static final String TAG = EditImageActivity.class.getSimpleName();

	/**
	 * Indicates whether circular cropping mode is enabled.
	 */
	private boolean circularCroppingMode = false;

	/**
	 * If enabled, the user can choose between cropping a circle, or a
	 * rectangular area
	 */
	private boolean enableCircularCropping;

	/**
	 * The aspect ratio of the cropping region
	 */
	private float fixCroppingAspectX;
	private float fixCroppingAspectY;

	/**
	 * The maximum size of the bitmap to be manipulated in the editor
	 */
	private int maxEditorBitmapSize;

	/**
	 * Did we restart ourselves as a result of a configuration change?
	 */
	protected boolean isRestartedFromConfigChange = false;

	/**
	 * The image matrix of the edit view, taken when cropping starts.
	 */
	private android.graphics.Matrix mImageMatrix;

	/**
	 * Utility for formatting percentages.
	 */
	private static DecimalFormat df = new DecimalFormat("###%");

	private ImageItem originalImageItem;

	private ImageItem editedImageItem;

	/**
	 * Used to track bitmaps that were created in the context of this editor.
	 * Whenever any of those are created a reference is added to this set, so
	 * that they can all be recycled when the activity is destroyed.
	 */
	private Set<Bitmap> monitoredBitmapSet = new HashSet<Bitmap>();

	/**
	 * This indicates whether a crop or a brightness edit was performed on the
	 * image since we loaded this activity. If so (or if the image was rotated),
	 * the edited image is stored when the user is done; otherwise the activity
	 * finishes with RESULT_CANCELED.
	 */
	private boolean imageEdited = false;

	/**
	 * This indicates whether a rotation was performed on an image. In this case
	 * the edited image is also stored when the user is done.
	 **/
	private int rotationCount = 0;

	/**
	 * This holds the mainBitmap. It is the bitmap which is involved whenever
	 * rotation, cropping, or brightness edits are performed. Thus if a series
	 * of edits are performed this is the bitmap which holds the current state.
	 */
	private Bitmap mainBitmap;

	/**
	 * This is restored from CROPPING, and restoreState then reopens crop mode.
	 */
	private boolean cropping = false;

	private boolean editingBrightness = false;

	private ImageView rotateRightButton;
	private ImageView rotateLeftButton;
	private ImageView cropButton;

	private ImageView brightnessButton;
	private ImageView deleteButton;
	private ImageView toggleCircleButtom;
	private ImageView saveCropButton;
	private ImageView saveBrightnessButton;
	private ImageView cancelCropButton;
	private ImageView cancelBrightnessButton;

	private CroppableImageView editImageView;

	private SeekBar brightnessBar;
	private TextView brightnessText;

	private ProgressBar progressBar;
	private Bitmap inputBitmap;
	private ColorMatrixColorFilter colorMatrixColorFilter;

	/**
	 * While this is true, the user should not be able to invoke any actions -
	 * Just wait until we're complete.
	 */
	private boolean isBusy;

	private Menu menu;

	/**
	 * The highlight view of the current crop operation.
	 */
	HighlightView cropHighlightView;

	/**
	 * Used to indicate that we're waiting for an image to be picked.
	 */
	boolean mWaitingToPick;

	/**
	 * onCreate - called whenever activity is started, initially and if config
	 * is changed (orientation switch for example)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If we wake up for some arcane reason, see if we were instantiated
		// as a result of a configuration change (most likely an orientation
		// change)
		if (getLastCustomNonConfigurationInstance() != null) {
			isRestartedFromConfigChange = true;
		}

		setContentView(R.layout.ebay_fw_mod_imagepicker_edit);

		/**
		 * Locate all of our editing controls
		 */
		rotateRightButton = (ImageView) findViewById(R.id.button_rotate_right);
		rotateLeftButton = (ImageView) findViewById(R.id.button_rotate_left);
		cropButton = (ImageView) findViewById(R.id.button_crop);
		brightnessButton = (ImageView) findViewById(R.id.button_brightness);
		deleteButton = (ImageView) findViewById(R.id.button_delete);
		toggleCircleButtom = (ImageView) findViewById(R.id.button_toggle_circle);
		saveCropButton = (ImageView) findViewById(R.id.button_save_crop);
		saveBrightnessButton = (ImageView) findViewById(R.id.button_save_brightness);
		cancelCropButton = (ImageView) findViewById(R.id.button_cancel_crop);
		cancelBrightnessButton = (ImageView) findViewById(R.id.button_cancel_brightness);
		brightnessBar = (SeekBar) findViewById(R.id.seekbar_brightness);
		brightnessText = (TextView) findViewById(R.id.textview_brightness);

		editImageView = (CroppableImageView) findViewById(R.id.cropimageview);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		/*
		 * Keep a reference to the original image item
		 */
		originalImageItem = getIntent().getParcelableExtra(DATA_KEY_ORIGINAL_IMAGE_ITEM);

		/*
		 * Reconcile the circular cropping property
		 */
		enableCircularCropping = getBooleanProperty(ImagePickerProperty.ENABLE_CIRCULAR_CROPPING.key,
			ImagePickerProperty.ENABLE_CIRCULAR_CROPPING.defaultValue);

		fixCroppingAspectX = getFloatProperty(ImagePickerProperty.FIX_CROPPING_ASPECT_X.key,
			ImagePickerProperty.FIX_CROPPING_ASPECT_X.defaultValue);

		fixCroppingAspectY = getFloatProperty(ImagePickerProperty.FIX_CROPPING_ASPECT_Y.key,
			ImagePickerProperty.FIX_CROPPING_ASPECT_Y.defaultValue);

		// If only one aspect value is set, the other becomes 1. For example, X=4 and Y=0 gives a
		// 4:1 crop. If both are 0, the crop aspect is left free.
		if (fixCroppingAspectX != 0 || fixCroppingAspectY != 0) {
			if (fixCroppingAspectX == 0) {
				fixCroppingAspectX = 1;
			}
			if (fixCroppingAspectY == 0) {
				fixCroppingAspectY = 1;
			}
		}

		/*
		 * Maximum editor bitmap size
		 */
		maxEditorBitmapSize = getIntProperty(ImagePickerProperty.MAX_EDITOR_BITMAP_SIZE.key,
			ImagePickerProperty.MAX_EDITOR_BITMAP_SIZE.defaultValue);

		// This clears isBusy, so controls work until a worker task sets it again.
		hideProgressBar();

		SeekBar.OnSeekBarChangeListener brightnessBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// This also fires for programmatic progress changes. It only sets a preview filter
				// on the view, and mainBitmap stays untouched until onSaveBrightness.
				brighten(getBrightnessValue());
			}
		};

		brightnessBar.setOnSeekBarChangeListener(brightnessBarChangeListener);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Restore activity if required
		if (savedInstanceState != null) {
			// A bitmap restored here makes onResume skip the background load.
			mainBitmap = savedInstanceState.getParcelable(MAIN_BITMAP);
			imageEdited = savedInstanceState.getBoolean(IMAGE_EDITED, false);
			cropping = savedInstanceState.getBoolean(CROPPING);
			editingBrightness = savedInstanceState.getBoolean(EDITING_BRIGHTNESS);
		}

	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.ebay_fw_mod_imagepicker_edit_image_activity_name);
	}

	/**
	 * Resize bitmap
	 * 
	 * @param photo
	 * @param newHeightInDp
	 * @return resized bitmap
	 */
	public Bitmap scaleDownBitmap(Bitmap photo, int newHeightInDp) {

		float densityMultiplier = this.getResources().getDisplayMetrics().density;

		int h = (int) (newHeightInDp * densityMultiplier);
		// For example, 100dp at density 2 gives h=200. A 3000x2000 photo then gives
		// w=200*3000/2000=300. The source bitmap is not recycled.
		int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

		photo = Bitmap.createScaledBitmap(photo, w, h, true);

		return photo;
	}

	/**
	 * If we arrive here, we should already have an image for cropping
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// A bitmap restored from saved state is shown directly. A missing or recycled one forces a
		// reload from the original item.
		if (mainBitmap == null || mainBitmap.isRecycled()) {
			/**
			 * If we have no main bitmap, we need to get one and start from well
			 * established base.
			 */
			new BitmapLoadingWorkerTask().execute();
		} else {
			/**
			 * If we have a main bitmap, assume it's in a well maintained state for
			 * display. TODO: reset rotation and anything else we do while editing to
			 * base state.
			 */
			restoreState();
		}
	}

	/**
	 * Once an original bitmap is loaded, or an internal bitmap state is restored,
	 * we have to associate the bitmap with the main bitmap master and restore
	 * progress.
	 */
	private void restoreState() {
		// Runs again on every resume. The item is kept: a replaced one would recycle the shown
		// bitmap once collected (ImageItem.finalize).
		if (editedImageItem == null) {
			editedImageItem = new ImageItem();
		}
		editedImageItem.setBitmap(mainBitmap);
		editedImageItem.setPreviewVersionOfBitmap(false);

		// This must come before showCroppingView, which reads the view's image matrix.
		editImageView.setImageBitmapResetBase(mainBitmap, true);

		if (cropping) {
			showCroppingView();
		} else if (editingBrightness) {
			showBrightnessEditing();
		} else {
			setForMainEdits();
		}

		updateMenuItemsState(true);
	}

	@Override
	protected void onStop() {
		super.onStop();

		/**
		 * The input bitmap is only kept when it is to be recycled by this editor.
		 */
		if (inputBitmap != null) {
			// This is set only when RECYCLE_INPUT_BITMAP is enabled, and editing then uses a copy,
			// so mainBitmap is unaffected.
			inputBitmap.recycle();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mainBitmap may also be in the monitored set, and the recycled check there skips it the
		// second time.
		if (mainBitmap != null && !isBusy) {
			mainBitmap.recycle();
		}

		if (!isBusy) {
			ensureBitmapsRecycled();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		try {

			// Capture the state of the currently active bitmap manipulation UI and
			// the current working bitmap, so they survive an orientation change.
			outState.putBoolean(EDITING_BRIGHTNESS, saveBrightnessButton.getVisibility() == View.VISIBLE);
			outState.putBoolean(CROPPING, saveCropButton.getVisibility() == View.VISIBLE);

			/**
			 * Reset the brightness preview before saving the main bitmap.
			 */
			brighten(0);

			/** save the current working image, no matter what transforms are applied. */
			Bitmap bitmapToSave = mainBitmap.copy(mainBitmap.getConfig(), false);

			outState.putParcelable(MAIN_BITMAP, bitmapToSave);
			// rotationCount itself is not saved, so a pending rotation is folded into
			// IMAGE_EDITED. After recreation it still counts as an edit.
			outState.putBoolean(IMAGE_EDITED, rotationCount != 0 || imageEdited);

		} catch (Exception e) {
			// ignore
		}

	}

	protected void ensureBitmapsRecycled() {
		for (Bitmap b : monitoredBitmapSet) {
			// Bitmaps already recycled, such as those replaced by a rotation, are skipped.
			if (b != null && !b.isRecycled()) {
				b.recycle();
			}
		}
		monitoredBitmapSet.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.ebay_fw_mod_imagepicker_ab_done) {
			// Four right rotations, or right then left, bring rotationCount back to 0. With no
			// crop or brightness save, this counts as unedited, and no file is written.
			if (!imageEdited && rotationCount == 0) {
				finishWithResult(RESULT_CANCELED);
			} else {
				commitNewImageAsynchronously();
			}
		} else if (item.getItemId() == R.id.ebay_fw_mod_imagepicker_ab_cancel) {
			finishWithResult(RESULT_CANCELED);
		} else if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; go home
			finishWithResult(RESULT_CANCELED);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ebay_fw_mod_imagepicker_edit_ab_menu, menu);

		this.menu = menu;
		updateMenuItemsState(false);

		return true;
	}

	/**
	 * Simplest approach to maintaining the state of the toolbar buttons. Any new
	 * modes will need some kind of better approach, otherwise proliferation will
	 * win out pretty quickly.
	 */
	private void setForCropEdits() {
		setMainControlsVisibility(View.GONE);
		saveBrightnessButton.setVisibility(View.GONE);
		brightnessBar.setVisibility(View.GONE);
		cancelBrightnessButton.setVisibility(View.GONE);

		if (this.enableCircularCropping) {
			toggleCircleButtom.setVisibility(View.VISIBLE);
		} else {
			toggleCircleButtom.setVisibility(View.INVISIBLE);
		}

		saveCropButton.setVisibility(View.VISIBLE);
		cancelCropButton.setVisibility(View.VISIBLE);
		updateMenuItemsState(true);
	}

	private void setForBrightnessEdits() {
		setMainControlsVisibility(View.GONE);
		saveBrightnessButton.setVisibility(View.VISIBLE);
		brightnessBar.setVisibility(View.VISIBLE);
		cancelBrightnessButton.setVisibility(View.VISIBLE);
		toggleCircleButtom.setVisibility(View.GONE);
		saveCropButton.setVisibility(View.GONE);
		cancelCropButton.setVisibility(View.GONE);
		updateMenuItemsState(true);
	}

	private void setForMainEdits() {
		setMainControlsVisibility(View.VISIBLE);
		saveBrightnessButton.setVisibility(View.GONE);
		brightnessBar.setVisibility(View.GONE);
		cancelBrightnessButton.setVisibility(View.GONE);
		toggleCircleButtom.setVisibility(View.GONE);
		saveCropButton.setVisibility(View.GONE);
		cancelCropButton.setVisibility(View.GONE);
		updateMenuItemsState(true);
	}

	private void setMainControlsVisibility(int visibility) {
		rotateRightButton.setVisibility(visibility);
		rotateLeftButton.setVisibility(visibility);
		cropButton.setVisibility(visibility);
		brightnessButton.setVisibility(visibility);
		deleteButton.setVisibility(visibility);
	}

	/**
	 * Does all ye book keeping tasks regards the menus
	 * 
	 * @param invalidate
	 *          if true, invalidates the options menu
	 */
	private void updateMenuItemsState(boolean invalidate) {

		if (menu != null) {

			// Done and Cancel are hidden while cropping or editing brightness, so the user must
			// first save or cancel that edit.
			boolean menuItemEnabled = !cropping && !editingBrightness;

			MenuItem menuDoneItem = menu.findItem(R.id.ebay_fw_mod_imagepicker_ab_done);
			MenuItem menuCancelItem = menu.findItem(R.id.ebay_fw_mod_imagepicker_ab_cancel);

			if (menuDoneItem != null) {
				menuDoneItem.setEnabled(menuItemEnabled);
				menuDoneItem.setVisible(menuItemEnabled);
			}

			if (menuCancelItem != null) {
				menuCancelItem.setEnabled(menuItemEnabled);
				menuCancelItem.setVisible(menuItemEnabled);
			}

			if (invalidate) {
				invalidateOptionsMenu();
			}
		}
	}

	private void commitNewImageAsynchronously() {
		BitmapStoringWorkerTask bitmapStoringWorkerTask = new BitmapStoringWorkerTask(mainBitmap);
		bitmapStoringWorkerTask.execute();
	}

	/**
	 * Called by the storing task when the edited image could not be written.
	 */
	private void commitNewImageFailure() {
		// nothing has changed
		finishWithResult(RESULT_CANCELED);
	}

	private void removePictureAndFinish() {
		// A removal returns an item with an empty URI and no bitmap, along with the original item,
		// under RESULT_OK.
		ImageItem editedItem = new ImageItem("", null, true, 3);
		editedItem.setId(-1);

		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_KEY_EDITED_IMAGE_ITEM, editedItem);
		bundle.putParcelable(DATA_KEY_ORIGINAL_IMAGE_ITEM, originalImageItem);

		finishWithResult(Activity.RESULT_OK, bundle);

	}

	/**
	 * Called by the storing task once the edited image was written. Returns an
	 * image item with a thumbnail of the main bitmap and the written file.
	 * 
	 * @param outboundImageFileUri
	 */
	private void commitNewImageSuccessful(String outboundImageFileUri) {

		// The thumbnail is tracked, so onDestroy recycles it.
		Bitmap thumbnailBitmap = obtainThumbnail(mainBitmap);
		ImageItem editedItem = new ImageItem(outboundImageFileUri, thumbnailBitmap, true, 3);
		editedItem.setId(-1);

		Bundle bundle = new Bundle();
		bundle.putParcelable(DATA_KEY_EDITED_IMAGE_ITEM, editedItem);
		bundle.putParcelable(DATA_KEY_ORIGINAL_IMAGE_ITEM, originalImageItem);

		finishWithResult(Activity.RESULT_OK, bundle);
	}

	public void onRotateRight(View v) {
		if (isBusy) {
			return;
		}

		Bitmap oldBitmap = mainBitmap;
		mainBitmap = rotateImage(90);

		// rotateImage returns a new tracked bitmap, and the replaced one is released at once
		// unless it is the same instance.
		if (oldBitmap != null && oldBitmap != mainBitmap) {
			oldBitmap.recycle();
		}

		RotateBitmap bitmapToSet = new RotateBitmap(mainBitmap);

		editImageView.setImageRotateBitmapResetBase(bitmapToSet, true);

		rotationCount++;
		// Java's % keeps the sign, so the count stays within -3..3. For example, right then left
		// gives 0, and two lefts give -2. Any nonzero value means a net rotation is pending.
		rotationCount %= 4;

	}

	public void onRotateLeft(View v) {
		if (isBusy) {
			return;
		}

		Bitmap oldBitmap = mainBitmap;
		mainBitmap = rotateImage(-90);

		if (oldBitmap != null && oldBitmap != mainBitmap) {
			oldBitmap.recycle();
		}

		RotateBitmap bitmapToSet = new RotateBitmap(mainBitmap);

		editImageView.setImageRotateBitmapResetBase(bitmapToSet, true);

		rotationCount--;
		rotationCount %= 4;

	}

	public void onCrop(View view) {

		if (isBusy) {
			return;
		}

		cropping = true;

		// The base is reset before showCroppingView so the image matrix it reads fits the current
		// bitmap.
		editImageView.setImageBitmapResetBase(mainBitmap, true);

		showCroppingView();
	}

	public void onEditBrightness(View view) {
		if (isBusy) {
			return;
		}

		editingBrightness = true;

		showBrightnessEditing();
	}

	public void onRemovePicture(View view) {

		if (isBusy) {
			return;
		}

		removePictureAndFinish();
	}

	public void onSaveCrop(View view) {
		// get cropped bitmap and use that
		Bitmap croppedBitmap = obtainCroppedImage();

		// If the crop fails, mainBitmap and imageEdited stay as they were, but crop mode is still
		// left.
		if (croppedBitmap != null) {
			Bitmap oldBitmap = mainBitmap;
			mainBitmap = croppedBitmap;

			if (oldBitmap != null && oldBitmap != mainBitmap) {
				oldBitmap.recycle();
			}

			imageEdited = true;
		}

		editImageView.setImageBitmapResetBase(mainBitmap, true);

		cropping = false;
		hideCroppingView();
	}

	public void onCancelCrop(View view) {
		editImageView.setImageBitmapResetBase(mainBitmap, true);
		cropping = false;
		hideCroppingView();
	}

	public void onSaveBrightness(View view) {

		// get brightened bitmap and use that
		Bitmap brightenedImage = obtainBrightenedImage();

		if (brightenedImage != null) {
			Bitmap oldImage = mainBitmap;
			mainBitmap = brightenedImage;

			if (oldImage != null && oldImage != mainBitmap) {
				oldImage.recycle();
			}

			imageEdited = true;
			// The brightness offset is now part of mainBitmap, so the preview filter must go.
			// Otherwise the offset would show twice on screen.
			editImageView.setColorFilter(null);
		}

		editImageView.setImageBitmapResetBase(mainBitmap, true);
		editingBrightness = false;
		hideBrightnessEditing();

	}

	public void onCancelBrightness(View view) {
		editingBrightness = false;
		hideBrightnessEditing();
	}

	/** Called when the circle button is pressed */
	public void onToggleCircle(View view) {
		// Toggling rebuilds the highlight centred again, so any crop area the user moved or
		// resized is lost.
		this.circularCroppingMode = !circularCroppingMode;

		// force crop highlight view to re-draw in a different mode
		editImageView.setImageBitmapResetBase(mainBitmap, true);

		showCroppingView();
	}

	/** Whether we're waiting to pick */
	public boolean isWaitingToPick() {
		return mWaitingToPick;
	}

	/**
	 * Sets whether we're waiting for a new image
	 * 
	 * @param waitingToPick
	 */
	public void setWaitingToPick(boolean waitingToPick) {
		mWaitingToPick = waitingToPick;
	}

	public void setCropHighlightView(HighlightView hv) {
		this.cropHighlightView = hv;
	}

	/**
	 * This method returns the bitmap which has been altered according to the
	 * users brightness setting, which is an offset between -255 and 255 added
	 * to each RGB value, with 0 being an unmodified image.
	 * 
	 * @return a new Bitmap with the user defined brightness setting, or null if
	 *         it could not be created.
	 */
	private Bitmap obtainBrightenedImage() {
		Bitmap brightenedImage = BitmapUtils.createBitmap(
			getApplicationContext(),
			mainBitmap.getWidth(),
			mainBitmap.getHeight(),
			mainBitmap.getConfig());

		if (brightenedImage == null) {
			return null;
		}

		// Keep track of this bitmap for recycling
		monitoredBitmapSet.add(brightenedImage);

		float brightnessValue = getBrightnessValue();

		/**
		 * A brightness value is the offset which is added to each of the rgb
		 * values. Our brightness values are between -255 and 255.
		 * 
		 */
		ColorMatrix cm = new ColorMatrix(new float[] { 1, 0, 0, 0, brightnessValue, 0, 1, 0, 0, brightnessValue, 0, 0, 1, 0, brightnessValue, 0, 0, 0, 1, 0, });

		colorMatrixColorFilter = new ColorMatrixColorFilter(cm);

		Paint paint = new Paint();
		// set the brightness value
		paint.setColorFilter(colorMatrixColorFilter);

		Canvas c = new Canvas(brightenedImage);
		// render the default image with the given paint
		c.drawBitmap(mainBitmap, 0, 0, paint);

		return brightenedImage;
	}

	/**
	 * The brightness bar starts at a progress of 255, indicating that the current
	 * intent is not to adjust the RGB values at all. The brightness value is then
	 * set by subtracting 255.
	 * 
	 * This means that all brightness settings fall on the interval of -255 to
	 * +255. The value of zero leaves the image unmodified.
	 * 
	 * Negative integers dim the picture by the given amount, while positive
	 * integers brighten the picture by the given amount.
	 * 
	 * @return returns a value between -255 and 255 indicating how bright to make
	 *         the colors in the image.
	 */
	private int getBrightnessValue() {
		// Progress 255 maps to 0, which means no change. Progress 0 maps to -255.
		return brightnessBar.getProgress() - 255;
	}

	private void showCroppingView() {
		setForCropEdits();

		final HighlightView hv = new HighlightView(editImageView);

		// Note that we don't restore the last crop highlight view; the crop area
		// is simply put in the middle of the image.
		int width = mainBitmap.getWidth();
		int height = mainBitmap.getHeight();

		Rect imageRect = new Rect(0, 0, width, height);

		// Make the default size about 4/5 of the width or height
		int cropWidth = Math.min(width, height) * 4 / 5;

		int cropHeight = cropWidth;

		if (fixCroppingAspectX != 0 && fixCroppingAspectY != 0) {
			if (fixCroppingAspectX > fixCroppingAspectY) {
				// The longer side of the aspect keeps cropWidth and the other side shrinks. For
				// example, a 1000x800 bitmap gives 640 for both sides. With a 4:3 aspect, height
				// becomes 640*3/4=480, and the rect is centred at x=180, y=160.
				cropHeight = (int) ((cropWidth * fixCroppingAspectY) / fixCroppingAspectX);
			} else {
				cropWidth = (int) ((cropHeight * fixCroppingAspectX) / fixCroppingAspectY);
			}
		}

		int x = (width - cropWidth) / 2;
		int y = (height - cropHeight) / 2;

		RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);

		// The matrix is read after setImageBitmapResetBase, so the highlight maps bitmap
		// coordinates to the view as it is now.
		mImageMatrix = editImageView.getImageMatrix();
		hv.setup(mImageMatrix,
			imageRect,
			cropRect,
			circularCroppingMode,
			fixCroppingAspectX != 0 && fixCroppingAspectY != 0);

		editImageView.clearHighlightViews();
		editImageView.add(hv);

		if (editImageView.getNumHighlightViews() == 1) {
			cropHighlightView = editImageView.getHighlightView(0);
			cropHighlightView.setFocus(true);
		}

		editImageView.invalidate();
	}

	private void hideBrightnessEditing() {
		setForMainEdits();

		// Moving the bar back to 255 fires onProgressChanged, which calls brighten(0) and removes
		// the preview filter. This is also how cancelling a brightness edit undoes the preview.
		brightnessBar.setProgress(255);
		brightnessBar.setVisibility(View.INVISIBLE);
		brightnessText.setVisibility(View.INVISIBLE);
	}

	private void showBrightnessEditing() {
		setForBrightnessEdits();
		brightnessBar.setVisibility(View.VISIBLE);
		brightnessText.setVisibility(View.VISIBLE);
	}

	private void hideCroppingView() {
		setForMainEdits();

		editImageView.clearHighlightViews();
	}

	private void showProgressBar() {
		isBusy = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {

		progressBar.setVisibility(View.INVISIBLE);

		isBusy = false;
	}

	/**
	 * 
	 * This method generates the bitmap of a cropped image. In other words, it
	 * grabs the portion of the image that the user has chosen by dragging and
	 * scaling the square or circle around the image.
	 * 
	 * If the operation fails this will return null, so the caller can perform any
	 * action required.
	 * 
	 * @return a cropped bitmap that is of the dimension and shape described by
	 *         the crop highlight view.
	 */
	private Bitmap obtainCroppedImage() {

		Bitmap croppedImage = null;

		// Check to see if the user has selected an area to crop
		if (cropHighlightView == null) {
			// shouldn't happen
			return null;
		}

		// Retrieve the cropped dimensions
		Rect r = cropHighlightView.getCropRect();

		int width = r.width();
		int height = r.height();

		// A circular crop needs an alpha channel for the cleared corners, which RGB_565 lacks.
		croppedImage = BitmapUtils.createBitmap(
			getApplicationContext(),
			width,
			height,
			circularCroppingMode
				? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);

		if (croppedImage == null) {
			return null;
		}

		// Keep track of this bitmap for recycling
		monitoredBitmapSet.add(croppedImage);

		Canvas canvas = new Canvas(croppedImage);

		// The destination of the bitmap draw, which is the crop rectangle
		Rect dest = new Rect(0, 0, width, height);

		// The image is rendered to the crop area
		canvas.drawBitmap(mainBitmap, r, dest, null);

		if (circularCroppingMode == true) {

			Canvas circleCrop = new Canvas(croppedImage);
			Path trimArea = new Path();
			// The radius is half the crop width, so the circle touches the left and right edges.
			// With a non-square crop, the top and bottom are not touched.
			trimArea.addCircle(width / 2f, height / 2f, width / 2f, Path.Direction.CW);

			// clear everything outside the circle.
			circleCrop.clipPath(trimArea, Region.Op.DIFFERENCE);
			// overwriting the cleared region to make it transparent
			circleCrop.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

		return croppedImage;
	}

	private Bitmap obtainThumbnail(Bitmap sourceBitmap) {

		int size = (int) getResources().getDimension(R.dimen.ebay_fw_mod_imagepicker_collection_thumbnail_size);

		Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, size, size);

		// Keep track of this image so it can be recycled properly.
		monitoredBitmapSet.add(thumbBitmap);

		return thumbBitmap;
	}

	/**
	 * Changes the brightness of the main image on the screen
	 * 
	 * @param value
	 *          a brightness value between -255 and 255 which is added to each
	 *          RGB value.
	 */

	private void brighten(float value) {

		/**
		 * A brightness value is the offset which is added to each of the rgb
		 * values. Our brightness values are between -255 and 255.
		 * 
		 */
		ColorMatrix cm = new ColorMatrix(new float[] { 1, 0, 0, 0, value, 0, 1, 0, 0, value, 0, 0, 1, 0, value, 0, 0, 0, 1, 0, });

		colorMatrixColorFilter = new ColorMatrixColorFilter(cm);

		editImageView.setColorFilter(colorMatrixColorFilter);
		editImageView.invalidate();
	}

	private Bitmap rotateImage(float theta) {

		Matrix matrix = new Matrix();
		// rotate by the given angle
		matrix.postRotate(theta);

		// the matrix is applied to the bitmap, which
		// will be propagated through
		// the imageview

		Bitmap bmp = BitmapUtils.createBitmap(
			this,
			mainBitmap,
			0,
			0,
			mainBitmap.getWidth(),
			mainBitmap.getHeight(),
			matrix,
			true);

		// monitor for recycling
		monitoredBitmapSet.add(bmp);

		return bmp;
	}

	/**
	 * =================== Property helpers ===========================
	 */

	protected boolean getBooleanProperty(String propertyName, Object defaultValue) {
		assert defaultValue instanceof Boolean;
		// If the extra is absent, the default is used. An extra of another type makes the cast
		// throw ClassCastException. The assert only runs when assertions are enabled.
		Boolean val = (Boolean) getProperty(propertyName);
		return val == null ? (Boolean) defaultValue : val;
	}

	protected Integer getIntProperty(String propertyName, Object defaultValue) {
		assert defaultValue instanceof Integer;
		Integer val = (Integer) getProperty(propertyName);
		return val == null ? (Integer) defaultValue : val;
	}

	protected Float getFloatProperty(String propertyName, Object defaultValue) {
		assert defaultValue instanceof Float;
		Float val = (Float) getProperty(propertyName);
		return val == null ? (Float) defaultValue : val;
	}

	protected Object getProperty(String property) {
		Intent in = getIntent();
		Bundle datas = in.getExtras();
		// The launching intent must carry extras, because a null bundle here throws.
		Object o = datas.get(property);
		return o;
	}

	public void finishWithResult(int resultCode) {
		// The result carries an Intent with no extras.
		finishWithResult(resultCode, new Intent());
	}

	public void finishWithResult(int resultCode, Intent intent) {
		setResult(resultCode, intent);
		finish();
	}

	public void finishWithResult(int resultCode, Bundle bundle) {
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(resultCode, intent);
		finish();
	}

	/**
	 * Loads the bitmap to edit in the background.
	 */
	class BitmapLoadingWorkerTask extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		@Override
		protected Bitmap doInBackground(Void... voids) {
			Bitmap bitmap = null;

			if (originalImageItem.getBitmap() != null &&
				!originalImageItem.isPreviewVersionOfBitmap() &&
				!originalImageItem.getBitmap().isRecycled()) {
				if (getBooleanProperty(ImagePickerProperty.RECYCLE_INPUT_BITMAP.key,
					ImagePickerProperty.RECYCLE_INPUT_BITMAP.defaultValue)) {
					/**
					 * Keep a reference to the input bitmap so that it is recycled when
					 * the activity stops.
					 */
					inputBitmap = originalImageItem.getBitmap();

					/**
					 * Edit a mutable copy of the input bitmap.
					 **/
					bitmap = inputBitmap.copy(inputBitmap.getConfig(), true);
					monitoredBitmapSet.add(bitmap);
				} else {
					inputBitmap = null;
					// Without recycling, a mutable copy is edited, so the caller's own bitmap is
					// never recycled by this editor.
					bitmap = originalImageItem.getBitmap().copy(originalImageItem.getBitmap().getConfig(), true);
					monitoredBitmapSet.add(bitmap);
				}
			}

			String ID = originalImageItem.getUriAsString();
			// An item without a URI always ends up with a null bitmap, even when an in-memory
			// bitmap was picked above, so such an item finishes the activity with
			// PRECONDITIONS_FAILED.
			if (ID != null) {

				if (bitmap == null) {
					try {
						bitmap = MpApplication.getInstance().getImageManager().loadBitmap(EditImageActivity.this, ID);
						monitoredBitmapSet.add(bitmap);
					} catch (Exception e) {
						// On a load failure, the null result makes onPostExecute finish with
						// PRECONDITIONS_FAILED.
						return bitmap;
					}

				}
			} else {
				// An item without a URI yields no bitmap
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			super.onPostExecute(bitmap);
			hideProgressBar();

			if (bitmap != null) {
				mainBitmap = bitmap;
				restoreState();
			} else {
				// The caller gets an empty Intent, with no image items.
				finishWithResult(ModuleReturnCodes.PRECONDITIONS_FAILED);
			}
		}
	}

	class BitmapStoringWorkerTask extends AsyncTask<Void, Void, String> {

		private Bitmap bitmap;

		public BitmapStoringWorkerTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressBar();
		}

		/**
		 * Writes the main bitmap to a file and returns its name, or null on
		 * failure.
		 */
		@Override
		protected String doInBackground(Void... voids) {
			// This writes the current mainBitmap rather than the bitmap field passed to the
			// constructor.
			return BitmapUtils.writeBitmapToFile(mainBitmap);
		}

		@Override
		protected void onPostExecute(String outboundURI) {
			super.onPostExecute(outboundURI);

			if (outboundURI != null) {
				commitNewImageSuccessful(outboundURI);
			} else {
				// Failed to write temp file for edited image
				commitNewImageFailure();
			}

			// isBusy stays set until after the result is set, so rotate, crop, brightness and
			// delete are ignored while the file is written.
			hideProgressBar();
		}
	}

}
