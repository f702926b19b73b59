/*
 * Runs end-to-end tests of the gateway against local HTTP servers. Each server answers every
 * request with its own name. Tests write route JSON into the Redis hash, ask the actuator to
 * refresh, then check which server's name comes back. The servers live for the whole class, while
 * routes are tracked per test and removed from Redis afterwards.
 */
package org.galrerex.gateway.component.common;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import org.galrerex.gateway.component.route.RedisRouteDefinitionRepository;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = Application.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class ApplicationTests {

    /**
     * Keyed by name; the name is also the response body, so a body shows which route handled the
     * request.
     */
    private static final Map<String, HttpServer> DOWNSTREAMS = new HashMap<>();

    @Autowired
    WebTestClient webTestClient;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    /**
     * JUnit 4 makes a new instance for each test, so this holds only the ids that the current test
     * wrote.
     */
    private final List<String> written = new ArrayList<>();

    @BeforeClass
    public static void startDownstreams() throws IOException {
        for (String name : new String[]{"1.0.0", "1.2.0", "2.0.0", "plain"}) {
            // Port 0 makes the system pick a free port; route() reads it back through
            // getAddress().
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Every path answers 200 with the server's name as the body.
            server.createContext("/", exchange -> {
                byte[] body = name.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            DOWNSTREAMS.put(name, server);
        }
    }

    @AfterClass
    public static void stopDownstreams() {
        DOWNSTREAMS.values().forEach(server -> server.stop(0));
    }

    @After
    public void removeRoutes() {
        // Only the Redis entries are removed here; no refresh is posted afterwards.
        written.forEach(id -> stringRedisTemplate.opsForHash().delete(RedisRouteDefinitionRepository.GATEWAY_ROUTES, id));
    }

    private String route(String id, String pattern, String version, String downstream, String filters) {
        written.add(id);
        return "{\"id\":\"" + id + "\",\"uri\":\"http://localhost:" + DOWNSTREAMS.get(downstream).getAddress().getPort()
                + "\",\"predicates\":[{\"name\":\"Path\",\"args\":{\"pattern\":\"" + pattern + "\"}}"
                + (version == null ? "" : ",{\"name\":\"Header\",\"args\":{\"header\":\"versionInfo\",\"regexp\":\"" + version + "\"}}") + "],"
                + "\"filters\":[" + filters + "]}";
    }

    /**
     * The refresh POST makes the gateway reload its routes, so the new entry takes effect. Without
     * it, the route is only in Redis.
     */
    private void writeAndRefresh(String id, String json) {
        stringRedisTemplate.opsForHash().put(RedisRouteDefinitionRepository.GATEWAY_ROUTES, id, json);
        webTestClient.post().uri("/actuator/gateway/refresh").exchange().expectStatus().isOk();
    }

    /**
     * A null versionInfo sends no header at all, unlike "", which sends an empty one. The tests
     * check both cases.
     */
    private WebTestClient.ResponseSpec get(String path, String versionInfo) {
        WebTestClient.RequestHeadersSpec<?> request = webTestClient.get().uri(path);
        if (versionInfo != null) {
            request.header("versionInfo", versionInfo);
        }
        return request.exchange();
    }

    @Test
    public void startsAndReadsRoutesFromRedis() {
        // Only checks that the routes endpoint answers 200 once the context has started.
        webTestClient.get().uri("/actuator/gateway/routes").exchange().expectStatus().isOk();
    }

    @Test
    public void routeWrittenToRedisIsServedAfterRefresh() {
        // The Header predicate needs versionInfo to match 1.0.0. Yet the request below sends no
        // header and still expects the plain server.
        writeAndRefresh("test-redis", route("test-redis", "/test-redis/**", "1.0.0", "plain", ""));

        get("/test-redis/a", null).expectStatus().isOk().expectBody(String.class).isEqualTo("plain");
    }

    @Test
    public void routeEndpointSavesListsAndDeletesInRedis() {
        String json = route("test-managed", "/test-managed/**", "1.0.0", "plain", "");
        // This goes through the actuator, which stores the route through the repository's save;
        // 201 is expected.
        webTestClient.post().uri("/actuator/gateway/routes/test-managed").contentType(MediaType.APPLICATION_JSON)
                .syncBody(json).exchange().expectStatus().isCreated();
        assertThat(stringRedisTemplate.opsForHash().hasKey(RedisRouteDefinitionRepository.GATEWAY_ROUTES, "test-managed")).isTrue();
        webTestClient.post().uri("/actuator/gateway/refresh").exchange().expectStatus().isOk();
        webTestClient.get().uri("/actuator/gateway/routes").exchange().expectStatus().isOk()
                .expectBody(String.class).value(body -> assertThat(body).contains("\"route_id\":\"test-managed\""));

        // The first delete removes the field. The second finds nothing, so the NotFoundException
        // is expected as a 404.
        webTestClient.delete().uri("/actuator/gateway/routes/test-managed").exchange().expectStatus().isOk();
        assertThat(stringRedisTemplate.opsForHash().hasKey(RedisRouteDefinitionRepository.GATEWAY_ROUTES, "test-managed")).isFalse();
        webTestClient.delete().uri("/actuator/gateway/routes/test-managed").exchange().expectStatus().isNotFound();
    }

    @Test
    public void requestIsRoutedByVersionInfo() {
        // Registers three routes on one path, each sent to the server with the same name as its
        // version. The checks that follow expect more than exact header matching. No header, an
        // empty one or 0.0.0 reach 2.0.0, and 1.5.0 reaches 1.2.0. 3.0.0 gets 426 with a JSON code
        // and message, and an unknown path gets 404.
        for (String version : new String[]{"1.0.0", "1.2.0", "2.0.0"}) {
            writeAndRefresh("test-v" + version, route("test-v" + version, "/test-versioned/**", version, version, ""));
        }

        get("/test-versioned/a", null).expectBody(String.class).isEqualTo("2.0.0");
        get("/test-versioned/a", "").expectBody(String.class).isEqualTo("2.0.0");
        get("/test-versioned/a", "0.0.0").expectBody(String.class).isEqualTo("2.0.0");
        get("/test-versioned/a", "1.0.0").expectBody(String.class).isEqualTo("1.0.0");
        get("/test-versioned/a", "1.5.0").expectBody(String.class).isEqualTo("1.2.0");
        get("/test-versioned/a", "3.0.0").expectStatus().isEqualTo(HttpStatus.UPGRADE_REQUIRED)
                .expectBody(String.class).isEqualTo("{\"code\":\"426 UPGRADE_REQUIRED\",\"message\":\"版本太低，需要升级\"}");
        get("/test-unrouted/a", "1.0.0").expectStatus().isNotFound();

        // This route has no Header predicate, so it is reached without any versionInfo header.
        writeAndRefresh("test-unversioned", route("test-unversioned", "/test-unversioned/**", null, "plain", ""));
        get("/test-unversioned/a", null).expectStatus().isOk().expectBody(String.class).isEqualTo("plain");
    }

    @Test
    public void versionCheckFilterForwards() {
        // Adds the VersionCheck filter with no args; a request with a matching version must still
        // reach the downstream unchanged.
        writeAndRefresh("test-checked", route("test-checked", "/test-checked/**", "1.0.0", "plain",
                "{\"name\":\"VersionCheck\",\"args\":{}}"));

        get("/test-checked/a", "1.0.0").expectStatus().isOk().expectBody(String.class).isEqualTo("plain");
    }
}
