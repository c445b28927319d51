/*
 * Stores one downloaded attraction through GuideCache's transaction. uploadAttractionDetailDB
 * calls upload, which runs write; only on success does it stamp the attraction's detail time.
 * write replaces the gallery rows or the panorama rows only when the answer holds them, so an
 * answer without a gallery or panorama leaves the stored ones in place.
 */
package com.galtetia.cache;

import android.content.ContentValues;
import android.content.Context;

import com.galtetia.api.model.AttractionJSON;
import com.galtetia.api.model.MediasJSON;
import com.galtetia.api.model.PanoramaJSON;

/**
 * Stores one attraction's detail: its row and texts, its gallery and its panorama sides (their
 * download urls; the images themselves are fetched when shown).
 */
public class AttractionDetailCache extends GuideCache {

	/**
	 * Panorama rows are inserted in this order, and these strings are the side names passed to
	 * getUrlPanoramaSide.
	 */
	private static final String[] SIDES = { "front", "back", "left", "right", "top", "bottom" };

	private int idAttraction;
	private AttractionJSON datosAtt;
	private long lastUpdated;

	/**
	 * @param lastUpdated the time of the download, or -1 to leave the attraction's time as it is
	 */
	public AttractionDetailCache(Context context, int idAttraction, AttractionJSON datosAtt, long lastUpdated) {
		super(context);
		this.idAttraction = idAttraction;
		this.datosAtt = datosAtt;
		this.lastUpdated = lastUpdated;
	}

	public boolean uploadAttractionDetailDB() {
		// With nothing to store, the method returns true, the same value as an error.
		if (datosAtt == null) {
			return true;
		}
		boolean error = upload();
		// The time is stamped only after a committed write, and -1 skips it.
		if (!error && lastUpdated != -1L) {
			bd.updateLastUpdatedPTRFromTable("attraction", "lastUpdatedAttDet", lastUpdated, idAttraction);
		}
		return error;
	}

	@Override
	protected void write() {
		saveAttraction(datosAtt);
		String[] id = { String.valueOf(idAttraction) };
		MediasJSON medias = datosAtt.getMedias();
		if (medias != null) {
			// Deletes the old gallery rows but keeps the icon row, which saveAttraction has just
			// written with is_icon 1.
			bd.deleteValuesFromTable(db, "image", "fk_attraction=? AND (is_icon IS NULL OR is_icon<>1)", id);
			for (int i = 0; i < medias.getCount(); i++) {
				String url = medias.getMediaItem(i).getUrl();
				ContentValues cv = new ContentValues();
				cv.put("fk_attraction", idAttraction);
				// Builds the local file name, e.g. attraction 12, index 2, a .png url gives
				// att12_2.png; a url without an extension gives jpg.
				cv.put("url", "att" + idAttraction + "_" + i + "." + extension(url));
				cv.put("external_url", encode(url));
				cv.put("is_icon", 0);
				// The rank keeps the answer's gallery order.
				cv.put("rank", i);
				bd.insertData(db, "image", cv);
			}
		}
		PanoramaJSON panorama = datosAtt.getPanorama();
		if (panorama != null) {
			bd.deleteValuesFromTable(db, "panorama", "fk_attraction=?", id);
			for (String side : SIDES) {
				String url = panorama.getUrlPanoramaSide(side);
				// A side the answer lacks gets no row, since the old rows were already deleted.
				if (url != null) {
					ContentValues cv = new ContentValues();
					cv.put("fk_attraction", idAttraction);
					cv.put("panorama_side", side);
					cv.put("url", "pano" + idAttraction + "_" + side + "." + extension(url));
					cv.put("external_url", encode(url));
					bd.insertData(db, "panorama", cv);
				}
			}
		}
	}

	public void cleanAttractionDetailCache() {
		// clean nulls bd as well, so a later upload returns true at its first check.
		datosAtt = null;
		clean();
	}
}
