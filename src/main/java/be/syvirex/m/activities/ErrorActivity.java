package be.syvirex.m.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import be.syvirex.m.R;

/**
 * Shown instead of the home page on devices where the support library's views can't be loaded,
 * so it uses none of them.
 */
public class ErrorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER);
		message.setText(R.string.unknownError);
		setContentView(message);
	}
}
