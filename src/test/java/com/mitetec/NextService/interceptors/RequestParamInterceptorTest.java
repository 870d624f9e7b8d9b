/*
 * Starts the whole application on a random port and adds a Jersey resource, used only by this
 * test, that echoes Variables.userThreadLocal plus the MDC's lbid. It then calls that resource
 * over HTTP to check what RequestParamInterceptor leaves for each request. The query parameters
 * lbid, lasid and luid are expected as branchId, academicSessionId and userId, and lbid also in
 * the MDC.
 */
package com.mitetec.NextService.interceptors;

import static org.assertj.core.api.Assertions.assertThat;

import com.mitetec.NextService.util.Variables;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jersey.ResourceConfigCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RequestParamInterceptorTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void requestValuesReachTheThreadAndTheMdc() {
        assertThat(rest.getForObject("/held?lbid=7&lasid=3&luid=42", Map.class)).containsExactlyInAnyOrderEntriesOf(
                Map.of("branchId", "7", "academicSessionId", "3", "userId", "42", "lbid", "7"));

        // With no parameters the map must still be set, with each key present and null, and no
        // lbid from the earlier request may linger in the MDC. Map.of rejects nulls, hence the
        // HashMap.
        Map<String, String> none = new HashMap<>();
        none.put("branchId", null);
        none.put("academicSessionId", null);
        none.put("userId", null);
        none.put("lbid", null);
        assertThat(rest.getForObject("/held", Map.class)).containsExactlyInAnyOrderEntriesOf(none);
    }

    @Path("held")
    public static class HeldResource {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        public Map<String, String> held() {
            // Copying the map also proves that it was set: a null would make the HashMap
            // constructor throw, failing the request.
            Map<String, String> held = new HashMap<>(Variables.userThreadLocal.get());
            held.put("lbid", MDC.get("lbid"));
            return held;
        }
    }

    @TestConfiguration
    static class HeldResourceConfig {
        @Bean
        ResourceConfigCustomizer heldResource() {
            // The customizer adds HeldResource to the application's own ResourceConfig, so the
            // interceptor registered there applies to it too.
            return config -> config.register(HeldResource.class);
        }
    }
}
