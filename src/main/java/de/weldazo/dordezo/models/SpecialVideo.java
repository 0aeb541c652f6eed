/*
 * Plain mutable holder for one ad content row; each field starts at 0 or null and changes only
 * through its setter.
 */
package de.weldazo.dordezo.models;

/**
 * Holder for an ad content row: its id, description and (for video content) its URL.
 */
public class SpecialVideo {
	private int id;
	private String description;
	private String url;

	public void setId(int id) {
		this.id = id;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
