/*
 * Checks a single runtime permission, asks for it from an activity or a fragment, and later reads
 * its grant from the arrays handed to the result callback. The three-argument fragment request
 * stores a null reason, so getReason gives null for that code.
 */
package be.syvirex.m;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import org.jetbrains.annotations.Nullable;

/**
 * Runtime permissions. The reason given with a request is kept under its request code, so the
 * result handler can resume what asked for the permission.
 */
public class PermissionsUtils {

	private final SparseArray<String> reasons = new SparseArray<>();

	public boolean permissionAlreadyGranted(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission(Activity activity, String permission, int requestCode, @Nullable String reason) {
		// A later request with the same code overwrites the earlier reason, so the result handler
		// sees only the latest.
		reasons.put(requestCode, reason);
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
	}

	public void requestPermission(Fragment fragment, String permission, int requestCode, @Nullable String reason) {
		reasons.put(requestCode, reason);
		fragment.requestPermissions(new String[]{permission}, requestCode);
	}

	public void requestPermission(Fragment fragment, String permission, int requestCode) {
		requestPermission(fragment, permission, requestCode, null);
	}

	public boolean isPermissionGrantedOnRuntime(String permission, String[] permissions, int[] grantResults) {
		// Stops at the shorter array, so mismatched arrays are never read past their end, and a
		// permission that is not found counts as denied.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (permission.equals(permissions[i])) {
				return grantResults[i] == PackageManager.PERMISSION_GRANTED;
			}
		}
		return false;
	}

	@Nullable
	public String getReason(int requestCode) {
		return reasons.get(requestCode);
	}
}
