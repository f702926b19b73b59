/*
 * Decides which route version a request reaches from its versionInfo header and from the Path and
 * Header predicates of route definitions held by the repository. getCollectVersionSort keeps the
 * routes whose path pattern matches the request and sorts them newest version first. filter then
 * keeps an exact version match, rewrites the header to the newest route with the same major
 * version, or, for a missing or 0.0.0 header, sets it to the newest route's version. If no route
 * shares the requested major version, the exchange is answered with 426 Upgrade Required instead
 * of going down the chain.
 */
package org.galrerex.gateway.component.filter;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.PathContainer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;
import org.springframework.web.util.pattern.PathPattern;
import org.springframework.web.util.pattern.PathPatternParser;
import org.galrerex.gateway.component.route.RedisRouteDefinitionRepository;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.filter.server.ReactiveFilter;

import reactor.core.publisher.Mono;

@Component
public class VersionServiceReactiveFilter implements ReactiveFilter {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 0.0.0 is handled the same as a missing header, and it is the version assumed for any route
     * without a versionInfo regexp.
     */
    String defaultVersion = "0.0.0";

    @Autowired
    @Lazy
    RedisRouteDefinitionRepository redisRouteDefinitionRepository;

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // A holder is needed because lambdas can only capture effectively final variables. It
        // starts as the original request, so the request is forwarded unchanged unless a branch
        // replaces it.
        AtomicReference<ServerHttpRequest> build = new AtomicReference<>(exchange.getRequest());
        String versionInfo = exchange.getRequest().getHeaders().getFirst("versionInfo");
        PathContainer path = PathContainer.parsePath(exchange.getRequest().getURI().getPath());
        // "0" lets the request continue; "1" means no route has the requested major version, and
        // the 426 response is sent.
        AtomicReference<String> versionFlag = new AtomicReference<>("0");
        // versionFlag and build are read as soon as subscribe returns, so they reflect the routes
        // only if the route lookup emits while subscribe is still running.
        redisRouteDefinitionRepository.getRouteDefinitions().collectList().subscribe(routeDefinition -> {
            List<RouteDefinition> list = getCollectVersionSort(path, routeDefinition);
            // If no route matches the path, the request passes through without any version
            // handling.
            if (CollectionUtils.isEmpty(list)) {
                return;
            }

            if (!ValueUtils.isNull(versionInfo) && !defaultVersion.equals(versionInfo)) {

                // Only the major part is used for the fallback: for example, "2.3.1" splits into
                // ["2","3","1"] and the major version is "2".
                final String[] versions = versionInfo.split("\\.");
                // The regexp argument is compared as a literal string, so "2.3.1" matches only a
                // route whose versionInfo regexp is exactly "2.3.1".
                Optional<RouteDefinition> routeDefinitionInfo = list.stream().filter(v -> CollectionUtils.isNotEmpty(
                        v.getPredicates().stream()
                                .filter(p -> "Header".equals(p.getName()))
                                .filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                .filter(p -> versionInfo.equals(p.getArgs().get("regexp"))).collect(Collectors.toList()))
                ).findFirst();


                // an exact version match keeps the request as it is; otherwise fall back to the same major version
                routeDefinitionInfo.ifPresentOrElse(v -> {

                }, () -> {
                    // Suppliers are used because a Java stream can be consumed only once, and
                    // mainVersion is traversed twice: once for the emptiness check and once for
                    // findFirst.
                    Supplier<Stream<RouteDefinition>> routeDefinitionVersionInfo = () -> list.stream().filter(v -> CollectionUtils.isNotEmpty(
                            v.getPredicates().stream()
                                    .filter(p -> "Header".equals(p.getName()))
                                    .filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                    .collect(Collectors.toList()))
                    );

                    Supplier<Stream<RouteDefinition>> mainVersion = () -> routeDefinitionVersionInfo.get()
                            .filter(v -> CollectionUtils.isNotEmpty(
                                    v.getPredicates().stream()
                                            .filter(p -> "Header".equals(p.getName()))
                                            .filter(p -> {
                                                // This checks any Header predicate, with a missing
                                                // regexp read as 0.0.0, and compares only the first
                                                // dot-separated part with the request's major
                                                // version.
                                                final String[] infoVersion = p.getArgs().getOrDefault("regexp", defaultVersion).split("\\.");
                                                return versions[0].equals(infoVersion[0]);
                                            })
                                            .collect(Collectors.toList()))
                            );

                    // Example: the request asks for 3.0.0 but only 1.x and 2.x routes exist, so
                    // the flag is set and the client gets 426.
                    if (CollectionUtils.isEmpty(mainVersion.get().collect(Collectors.toList()))) {
                        versionFlag.set("1");
                        return;
                    }
                    // The list is sorted newest first, so for a 2.9.0 request with routes 2.1.0
                    // and 2.0.5 the header becomes 2.1.0.
                    mainVersion.get()
                            .findFirst()
                            .ifPresent(v -> {
                                        // The old value is removed before the new one is added, so
                                        // only the chosen version is forwarded.
                                        build.set(exchange.getRequest().mutate().headers(h -> h.remove("versionInfo")).header("versionInfo",
                                                v.getPredicates().stream()
                                                        .filter(p -> "Header".equals(p.getName()))
                                                        .filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                                        .findFirst().map(f -> f.getArgs().get("regexp")).get()).build()
                                        );
                                    }
                            );


                });
            } else {
                // With no usable header, the newest matching route is chosen, and its versionInfo
                // regexp is written to the header, or 0.0.0 if it has none.
                Optional<RouteDefinition> routeDefinitionInfo = list.stream().findFirst();
                routeDefinitionInfo.ifPresent(v ->
                        build.set(exchange.getRequest().mutate().header("versionInfo",
                                v.getPredicates().stream()
                                        .filter(p -> "Header".equals(p.getName()))
                                        .filter(p -> p.getArgs().get("header").equals("versionInfo"))
                                        .findFirst().map(f -> f.getArgs().get("regexp")).orElse(defaultVersion)).build()
                        )
                );
            }
        });

        // The rejection body is a JSON ResultVO with code 426 and a fixed message saying the
        // version is too low and an upgrade is needed.
        if (versionFlag.get().equals("1")) {
            ServerHttpResponse response = exchange.getResponse();
            response.setStatusCode(HttpStatus.UPGRADE_REQUIRED);
            response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
            final ResultVO resultVO = new ResultVO();
            resultVO.setCode(HttpStatus.UPGRADE_REQUIRED.toString());
            resultVO.setMessage("版本太低，需要升级");
            return response.writeWith(Mono.just(response.bufferFactory().wrap(JsonUtil.toJson(resultVO).getBytes())));
        }


        // The exchange goes on with either the original request or the one whose versionInfo
        // header was rewritten.
        return chain.filter(exchange.mutate().request(build.get()).build());
    }

    /**
     * Returns the routes with at least one Path predicate whose pattern matches the request path,
     * ordered by the version in their versionInfo Header predicate, highest first.
     */
    private List<RouteDefinition> getCollectVersionSort(PathContainer path, List<RouteDefinition> routeDefinition) {
        return routeDefinition.stream().filter(route -> {
                    return CollectionUtils.isNotEmpty(route.getPredicates().stream()
                            .filter(v -> "Path".equals(v.getName()))
                            .filter(v -> {
                                // A new parser is built and the route's pattern argument is parsed
                                // again for each Path predicate on every request.
                                PathPatternParser pathPatternParser = new PathPatternParser();
                                PathPattern pathPattern = pathPatternParser.parse(v.getArgs().get("pattern"));
                                return pathPattern.matches(path);
                            }).collect(Collectors.toList())
                    );
                }
        ).sorted((o1, o2) -> {
            // highest version first

            AtomicReference<String> version1 = new AtomicReference<>(defaultVersion);
            // Routes without a versionInfo Header predicate keep 0.0.0, so they sort after every
            // versioned route.
            AtomicReference<String> version2 = new AtomicReference<>(defaultVersion);

            o1.getPredicates().stream()
                    .filter(v -> "Header".equals(v.getName()))
                    .filter(v -> v.getArgs().get("header").equals("versionInfo"))
                    .findFirst().ifPresent(v -> version1.set(v.getArgs().get("regexp")));

            o2.getPredicates().stream()
                    .filter(v -> "Header".equals(v.getName()))
                    .filter(v -> v.getArgs().get("header").equals("versionInfo"))
                    .findFirst().ifPresent(v -> version2.set(v.getArgs().get("regexp")));

            // Each version must have at least three dot-separated parts, because indexes 1 and 2
            // are read below.
            final String[] versions1 = version1.get().split("\\.");
            final String[] versions2 = version2.get().split("\\.");
            // The comparison is o2 against o1, so it is reversed: comparing 1.5.3 with 2.1.0 gives
            // a positive result, which puts 2.1.0 first. Minor and patch parts are compared only
            // when the major parts are equal.
            if (ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0])) != 0) {
                return ValueUtils.isLongNull(versions2[0]).compareTo(ValueUtils.isLongNull(versions1[0]));
            }
            if (ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1])) != 0) {
                return ValueUtils.isLongNull(versions2[1]).compareTo(ValueUtils.isLongNull(versions1[1]));
            }
            if (ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2])) != 0) {
                return ValueUtils.isLongNull(versions2[2]).compareTo(ValueUtils.isLongNull(versions1[2]));
            }
            return 0;
        }).collect(Collectors.toList());
    }
}
