/*
 * An unchecked error that carries, beside its message, a service name, a code (the tests expect
 * NS101 and NS102), a numeric status and a detail, all fixed at construction.
 */
package com.mitetec.NextService.exception;

public class NextServiceException extends RuntimeException {
    private final String service;
    private final String code;
    private final int status;
    private final String detail;

    /**
     * The message goes to the superclass, so getMessage returns it; no cause is passed, so none is
     * kept.
     */
    public NextServiceException(String service, String code, int status, String message, String detail) {
        super(message);
        this.service = service;
        this.code = code;
        this.status = status;
        this.detail = detail;
    }

    public String getService() {
        return service;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }
}
