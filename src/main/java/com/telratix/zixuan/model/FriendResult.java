/*
 * Pairs an Integer result with a list of FriendModel entries; result is public and also has
 * accessors, so it can be set either way and may be null.
 */
package com.telratix.zixuan.model;

import java.util.ArrayList;
import java.util.List;

public class FriendResult {
	
	public Integer result;
	/**
	 * Starts empty, so toString shows friendlist=[] when nothing was added.
	 */
	private List<FriendModel> friendlist = new ArrayList<FriendModel>();
	
	
	public Integer getResult() {
		return result;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public List<FriendModel> getFriendlist() {
		return friendlist;
	}

	public void setFriendlist(List<FriendModel> friendlist) {
		this.friendlist = friendlist;
	}
	
	@Override
	public String toString() {
		return "FriendResult [result=" + result + ", friendlist=" + friendlist
				+ "]";
	}
	
	
}
