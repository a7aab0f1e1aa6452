/*
 * Unchecked exception holding the HTTP status of a failed request, or -1 when there was none, such
 * as a timeout or missing status line.
 */
package com.melmefen.www.utils;

/**
 * 网络异常信息
 */
public class ZJHttpException extends RuntimeException {

    private static final long serialVersionUID = -3537304844268409258L;

    public int getHttpCode() {
        return httpCode;
    }

    private final int httpCode;

    public ZJHttpException(Throwable t) {
        super(t);
        httpCode = -1;
    }

    public ZJHttpException(int code) {
        super();
        httpCode = code;
    }

    public ZJHttpException() {
        this(-1);
    }
}
