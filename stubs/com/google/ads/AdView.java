// Stand-in for the legacy AdMob SDK (6.x) com.google.ads.AdView: a banner view that loads no ad.
// Each loadAd ends, on the main thread, in AdListener.onFailedToReceiveAd(NO_FILL).
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;
	private boolean destroyed;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public void loadAd(AdRequest request) {
		if (destroyed) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
			}
		});
	}

	@Override
	public void stopLoading() {
		handler.removeCallbacksAndMessages(null);
	}

	public void destroy() {
		destroyed = true;
		stopLoading();
		listener = null;
	}
}
