package com.x.base.core.project.http;

import com.x.base.core.project.gson.GsonPropertyObject;

/** Stand-in for the platform's action result: the data, or the error type and message. */
public class ActionResult<T> extends GsonPropertyObject {
	private String type = "success";
	private T data;
	private String message;

	public void setData(T data) {
		this.data = data;
	}

	public void error(Exception e) {
		this.type = "error";
		this.message = e.getMessage();
	}
}
