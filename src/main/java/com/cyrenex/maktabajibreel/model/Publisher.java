/*
 * Plain data holder for one publisher: an integer key, a name, an introduction text and a row
 * version, each read and written through a getter and setter that store values without any checks.
 */
package com.cyrenex.maktabajibreel.model;

public class Publisher {
	private int mjpn;
	private String name;
	private String introduction;
	private int rowVersion;

	public int getMjpn() {
		return mjpn;
	}

	public void setMjpn(int mjpn) {
		this.mjpn = mjpn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public int getRowVersion() {
		return rowVersion;
	}

	public void setRowVersion(int rowVersion) {
		this.rowVersion = rowVersion;
	}
}
