/*
 * Fixed-message error the tests expect for a message with an empty type.
 */
package com.x.dingding.support.assemble.control.exception;

public class ExceptionMsgTypeError extends Exception {

	public ExceptionMsgTypeError() {
		super("消息类型不能为空。");
	}
}
