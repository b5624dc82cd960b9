/*
 * Holds the texts drawn in the centre area of the chart: a user name, the solar and lunar strings,
 * and three titles. It has only plain getters and setters with no checks, so any field stays null
 * until it is set.
 */
package com.telratix.zixuan.model;

/**
 * 命盘中心区域的文字
 */
public class Center {
	private String username;
	private String solar;
	private String lunar;
	private String title1;
	private String title2;
	private String title3;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSolar() {
		return solar;
	}

	public void setSolar(String solar) {
		this.solar = solar;
	}

	public String getLunar() {
		return lunar;
	}

	public void setLunar(String lunar) {
		this.lunar = lunar;
	}

	public String getTitle1() {
		return title1;
	}

	public void setTitle1(String title1) {
		this.title1 = title1;
	}

	public String getTitle2() {
		return title2;
	}

	public void setTitle2(String title2) {
		this.title2 = title2;
	}

	public String getTitle3() {
		return title3;
	}

	public void setTitle3(String title3) {
		this.title3 = title3;
	}
}
