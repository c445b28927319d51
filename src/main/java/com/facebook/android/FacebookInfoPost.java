package com.facebook.android;

/**
 * A post to share on Facebook: the link and its name, caption, description and picture.
 */
public class FacebookInfoPost {

	private String link;
	private String name;
	private String caption;
	private String description;
	private String picture;

	public FacebookInfoPost(String link, String name, String caption, String description, String picture) {
		this.link = link;
		this.name = name;
		this.caption = caption;
		this.description = description;
		this.picture = picture;
	}

	/**
	 * The post as text: name, caption and link, each on its own line when present.
	 */
	public String toText() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[] { name, caption, link }) {
			if ((s != null) && (s.length() > 0)) {
				if (sb.length() > 0)
					sb.append('\n');
				sb.append(s);
			}
		}
		return sb.toString();
	}
}
