// Stand-in for the legacy AdMob SDK (6.x) com.google.ads.Ad: something that loads an ad.
package com.google.ads;

public interface Ad {

	boolean isReady();

	void loadAd(AdRequest request);

	void setAdListener(AdListener listener);

	void stopLoading();
}
