/*
 * Starts a Spring application that extends AppFlux. It loads any XML bean files matching
 * config/spring*.xml from the classpath. It scans the gateway component packages and the shared
 * common server packages. Auto-configuration for the JDBC data source, its transaction manager and
 * reactive security is switched off.
 */
package org.galrerex.gateway.component.common;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.reactive.ReactiveSecurityAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportResource;
import org.galrerex.stone.stoneComEx.common.AppFlux;

/**
 * With those auto-configurations excluded, no DataSource or DataSourceTransactionManager is
 * created automatically, and Spring Boot's default reactive security setup is not applied.
 */
@SpringBootApplication
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
@ImportResource({"classpath*:config/spring*.xml"})
@ComponentScan(basePackages = {"org.galrerex.stone.stoneComEx.common.*.server", "org.galrerex.gateway.component.*"})
@EnableAutoConfiguration(exclude = {
        ReactiveSecurityAutoConfiguration.class,
        DataSourceAutoConfiguration.class,
        DataSourceTransactionManagerAutoConfiguration.class})
public class Application extends AppFlux {

    // Application is the primary source of the context, and command-line arguments are passed
    // through unchanged.
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }


}
