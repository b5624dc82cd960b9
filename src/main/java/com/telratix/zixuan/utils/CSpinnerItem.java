/*
 * Pairs an integer ID with display text; toString returns the text, so views that show items by
 * toString display it.
 */
package com.telratix.zixuan.utils;

// 下拉框选项：ID和显示的文字
public class CSpinnerItem {
	private final int ID;
	private final String Value;

	public CSpinnerItem(int id, String value) {
		ID = id;
		Value = value;
	}

	public int GetID() {
		return ID;
	}

	public String GetValue() {
		return Value;
	}

	@Override
	public String toString() {
		return Value;
	}
}
