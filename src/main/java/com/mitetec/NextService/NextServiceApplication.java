/*
 * Boots the Spring application, which scans this package and its subpackages for components such
 * as JerseyConfig.
 */
package com.mitetec.NextService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class NextServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(NextServiceApplication.class, args);
    }
}
