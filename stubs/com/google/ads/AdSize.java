// Stand-in for the legacy AdMob SDK (6.x) com.google.ads.AdSize: the banner size (no ad is shown).
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
