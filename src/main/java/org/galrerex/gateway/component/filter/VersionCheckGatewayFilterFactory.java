/*
 * Registers a gateway filter factory whose filters hand every exchange straight to the next filter
 * without reading or changing it.
 */
package org.galrerex.gateway.component.filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.filter.GatewayFilter;
import org.springframework.cloud.gateway.filter.factory.GatewayFilterFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.galrerex.gateway.component.route.RedisRouteDefinitionRepository;

@Component
public class VersionCheckGatewayFilterFactory implements GatewayFilterFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;

    /**
     * The config argument is ignored, so adding this filter to a route leaves the request and
     * response as they were.
     */
    @Override
    public GatewayFilter apply(Object config) {
        return (exchange, chain) -> {
            return chain.filter(exchange);
        };
    }

    /**
     * Returns a plain Object with no properties, so route arguments have nothing to bind to.
     */
    @Override
    public Object newConfig() {
        return new Object();
    }
}
