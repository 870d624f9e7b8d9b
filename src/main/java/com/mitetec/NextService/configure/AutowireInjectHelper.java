/*
 * Keeps the Spring context in a static field, so code that Spring did not create can have its
 * dependencies injected while at least one of them is still unset.
 */
package com.mitetec.NextService.configure;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Autowires objects that are made outside Spring, such as the JPA attribute converters.
 */
@Component
public class AutowireInjectHelper implements ApplicationContextAware {
    /**
     * This field is static so that autowire needs no instance. It stays null until Spring has
     * created this component and called setApplicationContext, so autowire must not run before
     * then.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    /** Autowires the target from the application context when any of the given beans is still null. */
    public static void autowire(Object target, Object... beans) {
        // For example, autowire(this, config) with config null fills every @Autowired field of
        // target. Once all the given beans are set, later calls skip the bean factory.
        if (Arrays.stream(beans).anyMatch(Objects::isNull)) {
            applicationContext.getAutowireCapableBeanFactory().autowireBean(target);
        }
    }
}
