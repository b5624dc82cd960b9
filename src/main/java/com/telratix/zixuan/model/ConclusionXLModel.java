/*
 * One analysis row kept in public fields, which the getters return unchanged as kind, id and text.
 */
package com.telratix.zixuan.model;

// 大限/流年分析的一行：0 标题，1 结论，2 关键词
public class ConclusionXLModel {

	public int ikind;
	public String cid;
	public String ctext;

	public int getKind() {
		return ikind;
	}

	public String getCid() {
		return cid;
	}

	public String getCtext() {
		return ctext;
	}
}
