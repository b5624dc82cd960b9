/*
 * Read-only record of one points entry: its time, signed point count and reason.
 */
package com.telratix.zixuan.model;

// 积分记录
public class PointLogModel {

	private String time;
	private int points;
	private String reason;

	public String getTime() {
		return time;
	}

	public int getPoints() {
		return points;
	}

	public String getReason() {
		return reason;
	}
}
