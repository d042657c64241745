package com.x.base.core.project.jaxrs;

import com.x.base.core.project.gson.GsonPropertyObject;

/** Stand-in for the platform's boolean wrapper. */
public class WrapBoolean extends GsonPropertyObject {
	private Boolean value;

	public Boolean getValue() {
		return value;
	}

	public void setValue(Boolean value) {
		this.value = value;
	}
}
