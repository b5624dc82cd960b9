/*
 * Bundles a list of PointLogModel entries, the current points as a String and an int result code,
 * with accessor names that differ from the field names.
 */
package com.telratix.zixuan.model;

import java.util.ArrayList;
import java.util.List;

public class PointLogResult {
	
	private List<PointLogModel> pointlog = new ArrayList<PointLogModel>();
	private String pointsnow;
	private int result;
	
	public List<PointLogModel> getPointlogList() {
		return pointlog;
	}
	public void setPointlogList(List<PointLogModel> pointloglist) {
		this.pointlog = pointloglist;
	}
	public String getPointnow() {
		return pointsnow;
	}
	public void setPointnow(String pointsnow) {
		this.pointsnow = pointsnow;
	}
	/**
	 * The int field is boxed on return; setResult unboxes its argument, so passing null throws
	 * NullPointerException.
	 */
	public Integer getResult() {
		return result;
	}
	public void setResult(Integer result) {
		this.result = result;
	}
	
	@Override
	public String toString() {
		return "PointLogResult [pointlog=" + pointlog + ", pointsnow="
				+ pointsnow + ", result=" + result + "]";
	}
	
	
	
}
