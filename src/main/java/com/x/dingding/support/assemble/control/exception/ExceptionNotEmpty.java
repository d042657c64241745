/*
 * Error naming a missing value, e.g. "person" gives "person不能为空。".
 */
package com.x.dingding.support.assemble.control.exception;

public class ExceptionNotEmpty extends Exception {

	public ExceptionNotEmpty(String what) {
		super(what + "不能为空。");
	}
}
