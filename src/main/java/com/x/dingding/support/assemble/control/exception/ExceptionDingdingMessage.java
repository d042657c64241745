/*
 * Error for a failed DingTalk call, e.g. code 60121 gives "… errcode：60121".
 */
package com.x.dingding.support.assemble.control.exception;

public class ExceptionDingdingMessage extends Exception {

	public ExceptionDingdingMessage(Integer errcode, String message) {
		super(message + " errcode：" + errcode);
	}
}
