/*
 * Copies tenant and user identifiers from each request's query string into per-thread state before
 * the request is handled. filter flattens the query parameters and maps lbid, lasid and luid onto
 * branchId, academicSessionId and userId in Variables.userThreadLocal. It also puts lbid into the
 * logging MDC, where the NECrypto converters read it as the tenant id. The other methods are
 * helpers for flattening parameters and testing the content type.
 */
package com.mitetec.NextService.interceptors;

import com.mitetec.NextService.util.Variables;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;

@Component
public class RequestParamInterceptor implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        MultivaluedMap<String, String> map = requestContext.getUriInfo().getQueryParameters();
        Map<String, String> params = convertMultiToRegularMap(map);
        // A missing parameter is stored as a null value under its key, so readers of the
        // thread-local must expect null.
        Map<String, String> paramsToThread = new HashMap<>();
        paramsToThread.put("branchId", params.get("lbid"));
        paramsToThread.put("academicSessionId", params.get("lasid"));
        paramsToThread.put("userId", params.get("luid"));
        Variables.userThreadLocal.set(paramsToThread);
        // This must run before any encrypted entity is written in this request, because the
        // encrypting converters throw when lbid is absent from the MDC.
        MDC.put("lbid", params.get("lbid"));
    }

    protected Map<String, String> convertMultiToRegularMap(MultivaluedMap<String, String> map) {
        if (map == null) {
            return null;
        }
        Map<String, String> regularMap = new HashMap<>();
        // Keeps only the first value of each key, so ?lbid=7&lbid=9 yields lbid=7.
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            regularMap.put(entry.getKey(), entry.getValue().get(0));
        }
        return regularMap;
    }


    protected String convertMultiToRegularMap(MultivaluedMap<String, String> multiMap, String key) {
        if (multiMap == null) {
            return null;
        }

        // Scans the entries for an exact, case-sensitive key match and returns that key's first
        // value, or null when the key is absent.
        for (Map.Entry<String, List<String>> entry : multiMap.entrySet()) {
            if (key.equals(entry.getKey())){
                return entry.getValue().get(0);
            }
        }
        return null;
    }
    /**
     * Checks to see if the media type of the request is json or multipart form data.
     *
     * @return true if the request is of content type application/json or multipart/form-data.
     */
    protected boolean isJson(ContainerRequestContext request) {
        if (request.getMediaType() == null)
            return false;
        String mediaType = request.getMediaType().toString();
        // Uses contains rather than equality so that a type with parameters, such as
        // application/json;charset=UTF-8, still matches.
        return mediaType.contains(MediaType.APPLICATION_JSON) ||
                mediaType.contains(MediaType.MULTIPART_FORM_DATA);
    }
}
