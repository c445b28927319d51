/*
 * Carries app-wide settings: switches for encryption, ads, push, maps and connection mode, a
 * default connection mode number, two service keys, an image bundling mode, a flag for hiding
 * downloaded content and the about page URL. It is a plain holder with getters and setters. Every
 * constructor points the about page at the bundled asset page, and any field a constructor does
 * not set keeps the Java default (false, 0 or null).
 */
package com.galtetia.model;

public class PropertiesItem {

	// ATRIBUTOS
	private boolean encrypt;
	private boolean ads;
	private boolean push;
	private boolean maps;
	private boolean connMode;
	/**
	 * Read back through isDefConnMode, which returns this int rather than a boolean.
	 */
	private int defConnMode;
	private String admobKey;
	private String gmapsKey;
	/**
	 * Expected to hold one of the bundle constants below; it is 0, NOT_BUNDLE_IMAGES, whenever no
	 * constructor or setter has set it.
	 */
	private int bundleConfig;
	private boolean hideDownloadContent;
	private String aboutUsHtmlUrl;
	
	/**
	 * Values for bundleConfig: bundle no images, all images, or only the first image.
	 */
	public static final int NOT_BUNDLE_IMAGES		= 0;
	public static final int BUNDLE_ALL_IMAGES		= 1;
	public static final int BUNDLE_FIRST_IMAGE	= 2;
	
	public static final String URI_INFO_LIG	= "file:///android_asset/web/iphone.html";

	// CONSTRUCTORS
	public PropertiesItem() {
		super();
		this.aboutUsHtmlUrl = URI_INFO_LIG;
	}
	
	/**
	 * Leaves bundleConfig at NOT_BUNDLE_IMAGES and hideDownloadContent false.
	 */
	public PropertiesItem(boolean encrypt, boolean ads, boolean push, boolean maps, 
			boolean connMode, int defConnMode, String admobKey, String gmapsKey) {
		super();
		this.encrypt = encrypt;
		this.ads = ads;
		this.push = push;
		this.maps = maps;
		this.connMode = connMode;
		this.defConnMode = defConnMode;
		this.admobKey = admobKey;
		this.gmapsKey = gmapsKey;
		this.aboutUsHtmlUrl = URI_INFO_LIG;
	} 

	public PropertiesItem(boolean encrypt, boolean ads, boolean push, boolean maps, 
			boolean connMode, int defConnMode, String admobKey, String gmapsKey, int bundleConfig, boolean hideDownloadContent) {
		super();
		this.encrypt = encrypt;
		this.ads = ads;
		this.push = push;
		this.maps = maps;
		this.connMode = connMode;
		this.defConnMode = defConnMode;
		this.admobKey = admobKey;
		this.gmapsKey = gmapsKey;
		this.bundleConfig = bundleConfig;
		this.hideDownloadContent = hideDownloadContent;
		this.aboutUsHtmlUrl = URI_INFO_LIG;
	} 
	
	public boolean isEncrypt() {
		return encrypt;
	}
	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}
	public boolean isAds() {
		return ads;
	}
	public void setAds(boolean ads) {
		this.ads = ads;
	}
	public boolean isPush() {
		return push;
	}
	public void setPush(boolean push) {
		this.push = push;
	}
	public boolean isMaps() {
		return maps;
	}
	public void setMaps(boolean maps) {
		this.maps = maps;
	}
	public boolean isConnMode() {
		return connMode;
	}
	public void setConnMode(boolean connMode) {
		this.connMode = connMode;
	}
	public int isDefConnMode() {
		return this.defConnMode;
	}
	public void setDefConnMode(int defConnMode) {
		this.defConnMode = defConnMode;
	}
	public String getAdmobKey() {
		return admobKey;
	}
	public void setAdmobKey(String admobKey) {
		this.admobKey = admobKey;
	}
	public String getGmapsKey() {
		return gmapsKey;
	}
	public void setGmapsKey(String gmapsKey) {
		this.gmapsKey = gmapsKey;
	}

	public int getBundleConfig() {
		return bundleConfig;
	}

	public void setBundleConfig(int bundleConfig) {
		this.bundleConfig = bundleConfig;
	}

	public boolean isHideDownloadContent() {
		return hideDownloadContent;
	}

	public void setHideDownloadContent(boolean hideDownloadContent) {
		this.hideDownloadContent = hideDownloadContent;
	}
	
	public String getAboutUsHtmlUrl() {
		return aboutUsHtmlUrl;
	}

	public void setAboutUsHtmlUrl(String aboutUsHtmlUrl) {
		this.aboutUsHtmlUrl = aboutUsHtmlUrl;
	}

}
