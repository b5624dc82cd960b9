/*
 * Serializable holder for a conclusion's id and text, exposed only through getters.
 */
package com.telratix.zixuan.model;

import java.io.Serializable;

public class ConclusionModel implements Serializable {

	private String cid;
	private String ctext;

	public String getCid() {
		return cid;
	}

	public String getCtext() {
		return ctext;
	}
}
