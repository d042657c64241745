/*
 * Fixed-message error the tests expect when DingTalk or messaging is disabled.
 */
package com.x.dingding.support.assemble.control.exception;

public class ExceptionDingdingNotEnable extends Exception {

	public ExceptionDingdingNotEnable() {
		super("钉钉未启用。");
	}
}
