/*
 * Jersey's resource configuration as a Spring bean, registering RequestParamInterceptor; the tests
 * add resources through ResourceConfigCustomizer beans.
 */
package com.mitetec.NextService.configure;

import com.mitetec.NextService.interceptors.RequestParamInterceptor;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.stereotype.Component;

@Component
public class JerseyConfig extends ResourceConfig {

    public JerseyConfig() {
        register(RequestParamInterceptor.class);
    }
}
