/*
 * Holds one friend or person entry as a plain bean with a getter and setter per field and no
 * checks of its own. Values are stored exactly as given, so any formatting or validation of the
 * birthday, icon or link strings is left to the caller.
 */
package com.telratix.zixuan.model;

public class FriendModel {
	/**
	 * A primitive, so it reads false on a new instance.
	 */
	private boolean detail;
	/**
	 * Boxed types stay null until set, so unboxing personid or category into an int before a
	 * setter is called throws a NullPointerException.
	 */
	private Integer personid;
	private String name;
	private String icon;
	private String birthday;
	private String mainstars;
	private String advlink;
	private Integer category;
	
	public boolean getDetail() {
		return detail;
	}
	public void setDetail(boolean detail) {
		this.detail = detail;
	}
	public Integer getPersonid() {
		return personid;
	}
	public void setPersonid(Integer personid) {
		this.personid = personid;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getMainstars() {
		return mainstars;
	}
	public void setMainstars(String mainstars) {
		this.mainstars = mainstars;
	}
	public String getAdvlink() {
		return advlink;
	}
	public void setAdvlink(String advlink) {
		this.advlink = advlink;
	}
	public Integer getCategory() {
		return category;
	}
	public void setCategory(Integer category) {
		this.category = category;
	}
	
	/**
	 * Lists every field in declaration order, printing unset ones as "null".
	 */
	@Override
	public String toString() {
		return "FriendModel [detail=" + detail + ", personid=" + personid
				+ ", name=" + name + ", icon=" + icon + ", birthday="
				+ birthday + ", mainstars=" + mainstars + ", advlink="
				+ advlink + ", category=" + category + "]";
	}
	
	
	
}
