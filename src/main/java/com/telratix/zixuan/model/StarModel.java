/*
 * Holds the star data for one chart position as strings, plus an index and a type. The three star
 * lists are each stored as a single semicolon-separated string, and getStarsArray1/2/3 split it
 * into separate names on each call. The gz, years, boshi, jiangqian, taisui and zhangsheng fields
 * are stored and returned as given.
 */
package com.telratix.zixuan.model;

/**
 * 星耀Model
 */

public class StarModel {
	/**
	 * Boxed, so it is null until setIndex is called.
	 */
	private Integer index;
	private String type;
	/**
	 * Read by getStarsArray1, which throws a NullPointerException if this is still null.
	 */
	private String stars1;
	private String stars2;
	private String stars3;
	private String gz; //干支
	
	private String years; //流年
	private String boshi; //博士
	private String jiangqian; //将前
	private String taisui; //太岁
	private String zhangsheng; //长生
	
	public Integer getIndex() {
		return index;
	}
	public void setIndex(Integer index) {
		this.index = index;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStars1() {
		return stars1;
	}
	//按分号拆分的字符串数组
	public String[] getStarsArray1() {
		// Trimming first removes outer spaces only: "  A;;B  " gives ["A", "", "B"], while "A;B;"
		// gives ["A", "B"] because split drops trailing empty strings, and an empty string gives
		// [""].
		return stars1.trim().split(";");
	}
	public void setStars1(String stars1) {
		this.stars1 = stars1;
	}
	public String getStars2() {
		return stars2;
	}
	public String[] getStarsArray2() {
		// Splits the same way as getStarsArray1, on stars2.
		return stars2.trim().split(";");
	}
	public void setStars2(String stars2) {
		this.stars2 = stars2;
	}
	public String getStars3() {
		return stars3;
	}
	public String[] getStarsArray3() {
		// Splits the same way as getStarsArray1, on stars3.
		return stars3.trim().split(";");
	}
	public void setStars3(String stars3) {
		this.stars3 = stars3;
	}
	public String getGz() {
		return gz;
	}
	public void setGz(String gz) {
		this.gz = gz;
	}
	
	public String getYears() {
		return years;
	}
	public void setYears(String years) {
		this.years = years;
	}
	
	public String getBoshi() {
		return boshi;
	}
	public void setBoshi(String boshi) {
		this.boshi = boshi;
	}
	
	public String getJiangQian() {
		return jiangqian;
	}
	public void setJiangQian(String jiangqian) {
		this.jiangqian = jiangqian;
	}
	
	public String getTaisui() {
		return taisui;
	}
	public void setTaisui(String taisui) {
		this.taisui = taisui;
	}
	
	public String getZhangsheng() {
		return zhangsheng;
	}
	public void setZhangsheng(String zhangsheng) {
		this.zhangsheng = zhangsheng;
	}
	
	/**
	 * Lists every field in declaration order, printing unset ones as "null".
	 */
	@Override
	public String toString() {
		return "StarModel [index=" + index + ", type=" + type + ", stars1="
				+ stars1 + ", stars2=" + stars2 + ", stars3=" + stars3
				+ ", gz=" + gz + ", years=" + years + ", boshi=" + boshi
				+ ", jiangqian=" + jiangqian + ", taisui=" + taisui
				+ ", zhangsheng=" + zhangsheng + "]";
	}

	
	
}
