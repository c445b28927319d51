package com.galtetia.model;

import java.util.Vector;

/**
 * Audio tracks of an attraction, in rank order, for the audio player.
 */
public class AudioList {

	private Vector<AudioItem> audiolist;

	public AudioList() {
		this.audiolist = new Vector<AudioItem>();
	}

	public void addAudioItem(String url, String titulo, String descripcion) {
		this.audiolist.addElement(new AudioItem(url, titulo, descripcion));
	}

	public String[] getAudioItemUrls() {
		String[] urls = new String[audiolist.size()];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = audiolist.elementAt(i).getUrl();
		}
		return urls;
	}
}
