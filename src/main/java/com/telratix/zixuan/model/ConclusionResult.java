/*
 * Carries two public int fields, result and withxl, read and written directly, plus a list of
 * ConclusionGroupModel groups reached through accessors.
 */
package com.telratix.zixuan.model;

import java.util.ArrayList;
import java.util.List;

public class ConclusionResult {
	
	public int result;
	public int withxl;
	/**
	 * Starts empty; getConclusionall returns this same list, so entries added to it show up in the
	 * result.
	 */
	private List<ConclusionGroupModel> conclusionall = new ArrayList<ConclusionGroupModel>();
	
	public List<ConclusionGroupModel> getConclusionall() {
		return conclusionall;
	}

	public void setConclusionall(List<ConclusionGroupModel> conclusionall) {
		this.conclusionall = conclusionall;
	}

	@Override
	public String toString() {
		return "ConclusionResult [result=" + result + ", withxl=" + withxl
				+ ", conclusionall=" + conclusionall + "]";
	}

	
	
}
