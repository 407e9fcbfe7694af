/*
 * Thrown by Unpack for a read past the end or a negative length; blocking clients report it as a
 * NetworkException's cause.
 */
package com.yy.ent.commons.protopack.exception;

/**
 * 解包失败：a frame or a value that cannot be read. Unchecked, so that an Unpack can be popped
 * where no exception is declared.
 */
public class UnpackException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UnpackException(String message) {
		super(message);
	}
}
