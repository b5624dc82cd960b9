/*
 * Chart result that carries the person's info strings, an option value and a list of stars. The
 * star list starts empty rather than null, and getStars returns that same list, so callers can
 * change it in place.
 */
package com.telratix.zixuan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 命盘：十二宫按地支排(子=0)
 */
public class StarResult {

	public int result;
	private int paipanOpt;
	private String name;
	private String birthday;
	private String birthdayc;
	private String extrainfo1;
	private String extrainfo2;
	private List<StarModel> stars = new ArrayList<StarModel>();

	public int getPaipanOpt() {
		return paipanOpt;
	}

	public String getName() {
		return name;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getBirthdayc() {
		return birthdayc;
	}

	public String getExtrainfo1() {
		return extrainfo1;
	}

	public String getExtrainfo2() {
		return extrainfo2;
	}

	public List<StarModel> getStars() {
		return stars;
	}
}
