/*
 * A shared per-thread holder of request values, read by code that runs on the request's thread.
 */
package com.mitetec.NextService.util;

import java.util.Map;

public class Variables {
    /** The request's branchId, academicSessionId and userId, set by RequestParamInterceptor. */
    public static final ThreadLocal<Map<String, String>> userThreadLocal = new ThreadLocal<>();
}
