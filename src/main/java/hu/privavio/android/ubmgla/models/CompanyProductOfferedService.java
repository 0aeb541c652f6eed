/*
 * Mutable holder for four strings about an offered service: a title, a description and two button
 * texts. Each is read and written directly by its own getter and setter, without checks or
 * defaults beyond null.
 */
package hu.privavio.android.ubmgla.models;

import java.io.Serializable;

/**
 * A service a company offers for a product (or for itself). Serializable, so it can travel in a
 * fragment's extras.
 */
public class CompanyProductOfferedService implements Serializable {
	/**
	 * A fixed serialVersionUID saves the runtime from computing one from the class's shape when an
	 * instance is serialized or read back.
	 */
	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String buttontext_action;
	private String buttoninfo;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getButtontext_action() {
		return buttontext_action;
	}
	public void setButtontext_action(String buttontext_action) {
		this.buttontext_action = buttontext_action;
	}
	public String getButtoninfo() {
		return buttoninfo;
	}
	public void setButtoninfo(String buttoninfo) {
		this.buttoninfo = buttoninfo;
	}
}
