/*
 * Groups a list of ConclusionModel entries under one type string, as a serializable value object
 * whose toString prints both fields.
 */
package com.telratix.zixuan.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConclusionGroupModel implements Serializable {

	private String type;
	/**
	 * Starts as an empty list, so getConclusions returns null only after setConclusions is given
	 * null.
	 */
	private List<ConclusionModel> conclusions = new ArrayList<ConclusionModel>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<ConclusionModel> getConclusions() {
		return conclusions;
	}

	public void setConclusions(List<ConclusionModel> conclusions) {
		this.conclusions = conclusions;
	}

	@Override
	public String toString() {
		return "ConclusionGroupModel [type=" + type + ", conclusions="
				+ conclusions + "]";
	}
	
	
}
