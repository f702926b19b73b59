/*
 * Keeps Spring Cloud Gateway route definitions in the Redis hash GATEWAY_ROUTES and hands them to
 * the gateway. The Redis read in getRouteDefinitions runs when the method is called, before the
 * Flux is subscribed. Save and delete touch Redis only once the given Mono emits.
 */
package org.galrerex.gateway.component.route;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.galrerex.stone.commmon.util.JsonUtil;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Route definitions in one Redis hash: field = route id, value = the route as JSON.
 * Reads block and emit on the subscribing thread, as VersionServiceReactiveFilter expects.
 */
@Component
public class RedisRouteDefinitionRepository implements RouteDefinitionRepository {

    /**
     * The tests use this same key to write and remove routes directly.
     */
    public static final String GATEWAY_ROUTES = "gateway_routes";

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Override
    public Flux<RouteDefinition> getRouteDefinitions() {
        // If fromJson throws on any one stored value, the whole call fails and no routes are
        // returned.
        List<RouteDefinition> routeDefinitions = stringRedisTemplate.<String, String>opsForHash().values(GATEWAY_ROUTES).stream()
                .map(json -> JsonUtil.fromJson(json, RouteDefinition.class))
                .collect(Collectors.toList());
        return Flux.fromIterable(routeDefinitions);
    }

    @Override
    public Mono<Void> save(Mono<RouteDefinition> route) {
        return route.flatMap(routeDefinition -> {
            // A put on an id that already exists overwrites that route's JSON.
            stringRedisTemplate.opsForHash().put(GATEWAY_ROUTES, routeDefinition.getId(), JsonUtil.toJson(routeDefinition));
            return Mono.empty();
        });
    }

    @Override
    public Mono<Void> delete(Mono<String> routeId) {
        return routeId.flatMap(id -> {
            // The hash delete returns how many fields it removed. Zero means the id was absent, so
            // the Mono ends in NotFoundException, which the test expects to see as a 404.
            if (stringRedisTemplate.opsForHash().delete(GATEWAY_ROUTES, id) > 0) {
                return Mono.empty();
            }
            return Mono.error(new NotFoundException("RouteDefinition not found: " + id));
        });
    }
}
