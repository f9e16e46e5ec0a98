/*
 * Lists the image picker's settings, each with a string key and a default value. The defaults have
 * mixed runtime types, such as String[], Integer, Boolean, Float, String or null, so callers must
 * cast each one according to its key.
 */
package com.ebay.fw.modules.imagepicker;

public enum ImagePickerProperty {

	/**
	 * The default is the full list of allowed entry points rather than a single value.
	 */
	ENTRY_POINT("entryPoint", new String[]{"collection", "gallery", "camera", "editor"}),
	MAX_NUM_IMAGES("maxNumImages", 12),
	MAX_EDITOR_BITMAP_SIZE("maxEditorBitmapSize", 2048),
	RETURN_SOURCES("returnSources", true),

	LIBRARY_PHOTO_FOOTER_TEXT("libraryPhotoFooterText", "Select photos to add to your listing"),
	ENABLE_FRONT_CAMERA("enableFrontCamera", true),
	ENABLE_AUTO_FOCUS("enableAutoFocus", true),
	ENABLE_AUTO_FLASH("enableAutoFlash", true),
	ENABLE_FOCUS_CONTROL("enableFocusControl", true),
	ENABLE_FLASH_CONTROL("enableFlashControl", true),
	ENABLE_ZOOM_CONTROL("enableZoomControl", true),
	ENABLE_SHUTTER_SOUND("enableShutterSound", true),
	USE_NATIVE_GALLERY_AND_CAMERA("useNativeGalleryAndCamera", false),
	ENABLE_CIRCULAR_CROPPING("enableCircularCropping", true),
	RECYCLE_INPUT_BITMAP("recycleInputBitmap", true),
	FIX_CROPPING_ASPECT_X("fixCroppingAspectX", 0.0f),
	FIX_CROPPING_ASPECT_Y("fixCroppingAspectY", 0.0f),

	/**
	 * These four carry results, not settings, so they have no default.
	 */
	URI("uri", null),
	SOURCE("source", null),
	URIS("uris", null),
	SOURCES("sources", null);

	/**
	 * Both fields are public and non-final, and each constant exists once. Changing key or
	 * defaultValue therefore affects every reader of that constant.
	 */
	public String key;
	public Object defaultValue;


	private ImagePickerProperty(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
}
