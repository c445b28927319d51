/*
 * Holds three lists of local file names built by the media parser and lets the download code ask
 * which kinds still have work and empty a kind once it is handled. The lists are the ones passed
 * in, not copies, so clearing here empties the caller's lists too.
 */
package com.galtetia.parser;

import java.util.List;

/**
 * The guide's media still to download, by local name: gallery images, audios and offline maps.
 */
public class FilteredMediaList {

	private List<String> imagesList;
	private List<String> audiosList;
	private List<String> mapsList;

	public FilteredMediaList(List<String> imagesList, List<String> audiosList, List<String> mapsList) {
		this.imagesList = imagesList;
		this.audiosList = audiosList;
		this.mapsList = mapsList;
	}

	public List<String> getImagesList() {
		return imagesList;
	}

	public List<String> getMapsList() {
		return mapsList;
	}

	public boolean isImagesToDownload() {
		return !imagesList.isEmpty();
	}

	public boolean isAudiosToDownload() {
		return !audiosList.isEmpty();
	}

	public boolean isMapsToDownload() {
		return !mapsList.isEmpty();
	}

	public void clearImagesList() {
		imagesList.clear();
	}

	public void clearAudiosList() {
		audiosList.clear();
	}

	public void clearMapsList() {
		mapsList.clear();
	}
}
