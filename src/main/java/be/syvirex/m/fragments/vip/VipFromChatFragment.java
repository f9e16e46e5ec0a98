/*
 * Item-detail fragment variant that keeps VipFragment's behaviour, with a views helper subclass
 * that overrides nothing.
 */
package be.syvirex.m.fragments.vip;

import android.os.Bundle;

public class VipFromChatFragment extends VipFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private class VipFromChatViewsHelper extends VipViewsHelper {

		public VipFromChatViewsHelper(VipFragment vipFragment) {
			super(vipFragment);
		}
	}
}
