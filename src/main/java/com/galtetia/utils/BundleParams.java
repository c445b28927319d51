package com.galtetia.utils;

/**
 * Ids of the attraction side-menu options. They are used as the rows' view ids, so they differ
 * from each other and from 1, the Google Maps option.
 */
public final class BundleParams {

	public static final int ID_INDOOR_MAPS = 2;
	public static final int ID_GALLERY = 3;
	public static final int ID_PANORAMAS = 4;
	public static final int ID_COMMENTS = 5;

	private BundleParams() {
	}
}
