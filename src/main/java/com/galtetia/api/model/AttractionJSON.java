/*
 * One attraction as the guide server sends it or as the detail screens rebuild it from the guide
 * database: names, contact data, position, votes and the optional gallery, prices, opening hours
 * and panorama. Every reference stays null until set, and callers check them.
 */
package com.galtetia.api.model;

/**
 * A plain holder of getters and setters. The long constructor fills only the scalar and string
 * fields, leaving categoriesId and the four nested objects null.
 */
public class AttractionJSON {
	private String phone;
	private int positiveVotes;
	private int negativeVotes;
	private String iconUrl;
	private String uri;
	private String url;
	private int id;
	private String address;
	private String description;
	private String name;
	/**
	 * Coordinates stay 0.0 until set, so an unset position reads as latitude 0, longitude 0.
	 */
	private double longitude;
	private double latitude;
	/**
	 * categories is one string and categoriesId a separate array set only through its setter;
	 * nothing here keeps the two matched.
	 */
	private String categories;
	private boolean featured;
	private String email;
	private String videoUrl;
	private String[] categoriesId;
	private MediasJSON medias;
	private RatesJSON rates;
	private SchedulesJSON schedules;
	private PanoramaJSON panorama;

	/**
	 * An empty attraction for parsers to fill through the setters: numbers start at 0 and featured
	 * at false.
	 */
	public AttractionJSON() {
	}

	/**
	 * The last parameter, video, is stored as videoUrl; the parameters come in their own order,
	 * with longitude before latitude.
	 */
	public AttractionJSON(String phone, int positiveVotes, int negativeVotes, String iconUrl, String uri, String url, int id, String address, String description, String name, double longitude, double latitude, String categories, boolean featured, String email, String video) {
		this.phone = phone;
		this.positiveVotes = positiveVotes;
		this.negativeVotes = negativeVotes;
		this.iconUrl = iconUrl;
		this.uri = uri;
		this.url = url;
		this.id = id;
		this.address = address;
		this.description = description;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.categories = categories;
		this.featured = featured;
		this.email = email;
		this.videoUrl = video;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public int getPositiveVotes() {
		return positiveVotes;
	}

	public void setPositiveVotes(int positiveVotes) {
		this.positiveVotes = positiveVotes;
	}

	public int getNegativeVotes() {
		return negativeVotes;
	}

	public void setNegativeVotes(int negativeVotes) {
		this.negativeVotes = negativeVotes;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String[] getCategoriesId() {
		return categoriesId;
	}

	public void setCategoriesId(String[] categoriesId) {
		this.categoriesId = categoriesId;
	}

	public MediasJSON getMedias() {
		return medias;
	}

	public void setMedias(MediasJSON medias) {
		this.medias = medias;
	}

	public RatesJSON getRates() {
		return rates;
	}

	public void setRates(RatesJSON rates) {
		this.rates = rates;
	}

	public SchedulesJSON getSchedules() {
		return schedules;
	}

	public void setSchedules(SchedulesJSON schedules) {
		this.schedules = schedules;
	}

	public PanoramaJSON getPanorama() {
		return panorama;
	}

	public void setPanorama(PanoramaJSON panorama) {
		this.panorama = panorama;
	}

	/**
	 * Nulls the strings and cleans the nested lists and the panorama when they are set.
	 */
	public void cleanJSON() {
		// Only references are cleared. id, votes, coordinates and featured keep their values, so
		// after this getName returns null while getId still returns the old id.
		this.phone = null;
		this.iconUrl = null;
		this.uri = null;
		this.url = null;
		this.address = null;
		this.description = null;
		this.name = null;
		this.categories = null;
		this.email = null;
		this.videoUrl = null;
		this.categoriesId = null;
		if (this.medias != null) {
			// Each nested list runs its own cleanList before the reference is dropped, and the
			// null check skips parts that were never set.
			this.medias.cleanList();
			this.medias = null;
		}
		if (this.rates != null) {
			this.rates.cleanList();
			this.rates = null;
		}
		if (this.schedules != null) {
			this.schedules.cleanList();
			this.schedules = null;
		}
		if (this.panorama != null) {
			// The panorama is emptied with its own cleanJSON, not a list method.
			this.panorama.cleanJSON();
			this.panorama = null;
		}
	}
}
