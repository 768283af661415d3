/*
 * Starts one real server on a free port with a single ItemController and drives it over HTTP with
 * the JDK client. The tests check routing, argument binding, JSON errors, CORS and JWT checks, and
 * one test queries RouteRegistry directly. All tests share the store, so each creates its own item
 * and uses the id it gets back instead of assuming one. The protected calls only pass when the
 * JWT_SECRET variable is test-secret, the key AUTH is signed with.
 */
package cloud.torranor;

import cloud.example.ItemController;
import cloud.fenlavo.Controller;
import cloud.fenlavo.Get;
import cloud.fenlavo.Post;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DispatcherTest {
    /**
     * A header name and value as a pair, passed as varargs to send; the token has no claims, only
     * a signature.
     */
    private static final String[] AUTH = {"Authorization", "Bearer " + JWT.create().sign(Algorithm.HMAC256("test-secret"))};
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes start bind a free port, which is read back from the returned server.
        base = "http://localhost:" + Dispatcher.start(0, new ItemController()).getAddress().getPort();
    }

    private static HttpResponse<String> send(String verb, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(verb, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // headers(...) takes name-value pairs and is skipped when none are given.
        return HttpClient.newHttpClient().send(headers.length == 0 ? request.build() : request.headers(headers).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static String create(String name) throws Exception {
        String created = send("POST", "/items", "{\"name\":\"" + name + "\",\"quantity\":2}", AUTH).body();
        // Keeps only the digits of the id, which relies on id being the first field Gson writes,
        // in the record's component order.
        return created.replaceAll("\\{\"id\":(\\d+),.*", "$1");
    }

    @Test
    void routeIsFoundByVerbUnderBasePath() throws Exception {
        String id = create("cup");
        assertEquals(200, send("DELETE", "/items/" + id, null, AUTH).statusCode());
        // Only GET and POST are declared on the bare base path, so DELETE there has no route.
        assertEquals(404, send("DELETE", "/items", null, AUTH).statusCode());
        assertEquals(404, send("GET", "/cups", null).statusCode());
    }

    @Test
    void pathVariableIsBoundAndConverted() throws Exception {
        String id = create("pen");
        HttpResponse<String> response = send("GET", "/items/" + id, null, AUTH);
        assertEquals("{\"id\":" + id + ",\"name\":\"pen\",\"quantity\":2}", response.body());
        // "abc" cannot be read as the int id, so conversion fails with 400.
        assertEquals(400, send("GET", "/items/abc", null, AUTH).statusCode());
    }

    @Test
    void queryParameters() throws Exception {
        String id = create("lamp");
        HttpResponse<String> missing = send("PATCH", "/items/" + id, null, AUTH);
        // PATCH reads name from the query, and a missing one is refused before the method runs.
        assertEquals(400, missing.statusCode());
        assertEquals("{\"error\":\"Missing required parameter name\"}", missing.body());
        assertEquals(200, send("PATCH", "/items/" + id + "?name=big%20lamp", null, AUTH).statusCode());
        // The "+" here and the "%20" above both decode to a space, so the renamed item matches.
        assertTrue(send("GET", "/items?name=big+lamp", null).body().contains("\"id\":" + id + ","));
        assertTrue(send("GET", "/items", null).body().contains("\"id\":" + id + ","));
    }

    @Test
    void bodyIsParsedAndResultReturnedAsJson() throws Exception {
        String id = create("box");
        HttpResponse<String> response = send("PUT", "/items/" + id, "{\"name\":\"crate\",\"quantity\":5}", AUTH);
        assertEquals("{\"id\":" + id + ",\"name\":\"crate\",\"quantity\":5}", response.body());
        // Truncated JSON fails in Gson and is answered with 400, not 500.
        assertEquals(400, send("PUT", "/items/" + id, "{\"name\":", AUTH).statusCode());
    }

    @Test
    void exceptionsCarryTheirStatusAndMessage() throws Exception {
        HttpResponse<String> invalid = send("POST", "/items", "{\"name\":\"\"}", AUTH);
        assertEquals(400, invalid.statusCode());
        // The blank name is rejected by save, and its message reaches the client unchanged.
        assertEquals("{\"error\":\"name must not be empty\"}", invalid.body());
        HttpResponse<String> unknown = send("GET", "/items/999", null, AUTH);
        assertEquals(404, unknown.statusCode());
        assertEquals("{\"error\":\"No item 999\"}", unknown.body());
    }

    @Test
    void corsAllowsListedOriginsAndAnswersPreflight() throws Exception {
        String header = "Access-Control-Allow-Origin";
        HttpResponse<String> listed = send("GET", "/items", null, "Origin", "http://localhost:3000");
        assertEquals("http://localhost:3000", listed.headers().firstValue(header).orElse(null));
        assertFalse(send("GET", "/items", null, "Origin", "http://other.test").headers().firstValue(header).isPresent());
        // Item 1 need not exist and no token is sent, since a preflight neither runs the method
        // nor checks the JWT.
        HttpResponse<String> preflight = send("OPTIONS", "/items/1", null,
                "Origin", "http://localhost:3000", "Access-Control-Request-Method", "DELETE");
        assertEquals(204, preflight.statusCode());
        assertEquals("http://localhost:3000", preflight.headers().firstValue(header).orElse(null));
        assertEquals("DELETE", preflight.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
        assertTrue(preflight.headers().firstValue("Access-Control-Allow-Headers").orElse("").contains("Authorization"));
    }

    @Test
    void jwtProtectsAllButIgnoredRoutes() throws Exception {
        String id = create("key");
        assertEquals(401, send("GET", "/items/" + id, null).statusCode());
        String forged = "Bearer " + JWT.create().sign(Algorithm.HMAC256("other-secret"));
        // A token signed with another secret fails verification just as a missing one does.
        assertEquals(401, send("GET", "/items/" + id, null, "Authorization", forged).statusCode());
        assertEquals(200, send("GET", "/items/" + id, null, AUTH).statusCode());
        // The list route is exempt through @JwtIgnore.
        assertEquals(200, send("GET", "/items", null).statusCode());
    }

    @Controller("/rules")
    public static class Rules {
        @Get("/{id}")
        @Post("/{id}")
        public void both() {
        }
    }

    @Test
    void registryRules() throws Exception {
        RouteRegistry.registerRoutes(new Rules());
        Method both = Rules.class.getMethod("both");
        // Only the GET annotation is registered, so POST finds neither a route nor a pattern.
        assertEquals(both, RouteRegistry.getRoute("/rules/7", "GET"));
        assertNull(RouteRegistry.getRoute("/rules/7", "POST"));
        // The {id} placeholder becomes a named group that matches one path segment.
        assertEquals("/rules/(?<id>[^/]+)", RouteRegistry.getPattern(both, "GET"));
        assertNull(RouteRegistry.getPattern(both, "POST"));
    }
}
