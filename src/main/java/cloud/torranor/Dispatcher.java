/*
 * Routes each HTTP request to a controller method found by RouteRegistry and runs it by reflection
 * on the instance registered in start. handle looks the route up, sets the CORS origin and answers
 * a preflight at once. Otherwise it checks the JWT, builds arguments from path, query and body,
 * and writes the result as JSON with status 200. Every exception, including one thrown inside the
 * controller method, ends in fail, which maps it to a status and a JSON error object. start fills
 * the controllers map before the server begins accepting requests.
 */
package cloud.torranor;

import cloud.calnovan.EnvUtils;
import cloud.fenlavo.Body;
import cloud.fenlavo.Cors;
import cloud.fenlavo.EnableJwt;
import cloud.fenlavo.JwtIgnore;
import cloud.fenlavo.Param;
import cloud.fenlavo.Path;
import cloud.jalrinor.BusinessException;
import cloud.jalrinor.NotFoundException;
import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the routes of RouteRegistry on the JDK's HttpServer: binds @Path, @Param and @Body
 * arguments, writes return values as JSON, answers @Cors and checks JWTs for @EnableJwt classes.
 */
public class Dispatcher {
    /**
     * Shared for reading arguments and bodies and for writing every response.
     */
    private static final Gson gson = new Gson();
    /**
     * The instance handed to start for each controller class; its route methods run on it.
     */
    private static final Map<Class<?>, Object> controllers = new HashMap<>();

    /**
     * Registers the controllers and starts serving on the port; port 0 picks a free one.
     */
    public static HttpServer start(int port, Object... handlers) throws IOException {
        for (Object handler : handlers) {
            RouteRegistry.registerRoutes(handler);
            // Keyed by class, so a second handler of the same class replaces the first.
            controllers.put(handler.getClass(), handler);
        }
        // A backlog of 0 lets the JDK use its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // The root context catches every path, and handle answers unknown ones with 404.
        server.createContext("/", Dispatcher::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String verb = exchange.getRequestMethod();
        // A preflight is looked up under the verb that the browser asks about.
        String preflight = verb.equalsIgnoreCase("OPTIONS")
                ? exchange.getRequestHeaders().getFirst("Access-Control-Request-Method") : null;
        try {
            // E.g. OPTIONS /items/1 asking about DELETE is looked up as DELETE /items/1.
            Method method = RouteRegistry.getRoute(path, preflight == null ? verb : preflight);
            if (method == null) {
                throw new NotFoundException("No route for " + verb + " " + path);
            }
            // Set before the preflight and token checks, so the origin header also reaches 401
            // answers and errors raised after this point.
            allowOrigin(exchange, method);
            // Preflights are answered without a token check or running the method; -1 tells
            // HttpServer there is no body.
            if (preflight != null) {
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", preflight);
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "Content-Type, Authorization");
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            String denied = denied(exchange, method);
            if (denied != null) {
                send(exchange, 401, Collections.singletonMap("error", denied));
                return;
            }
            // Looked up by declaring class, the key that start used.
            Object controller = controllers.get(method.getDeclaringClass());
            send(exchange, 200, method.invoke(controller, arguments(exchange, method, verb, path)));
        } catch (InvocationTargetException e) {
            // Unwraps the controller's own exception so its status, e.g. 404 from find, reaches
            // fail instead of a 500.
            fail(exchange, e.getCause());
        } catch (Exception e) {
            fail(exchange, e);
        }
    }

    /**
     * Sets Access-Control-Allow-Origin from the method's @Cors, or else its class's.
     */
    private static void allowOrigin(HttpExchange exchange, Method method) {
        Cors cors = method.isAnnotationPresent(Cors.class)
                ? method.getAnnotation(Cors.class) : method.getDeclaringClass().getAnnotation(Cors.class);
        if (cors == null) {
            return;
        }
        List<String> origins = Arrays.asList(cors.value());
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // A listed "*" wins. Otherwise the request's Origin is echoed only when it is listed, and
        // a request with no Origin gets no header.
        String allowed = origins.contains("*") ? "*" : origins.contains(origin) ? origin : null;
        if (allowed != null) {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", allowed);
        }
    }

    /**
     * Returns why the request may not run the method, or null when it needs no token or has a
     * valid one, signed with HMAC-SHA256 and the JWT_SECRET variable.
     */
    private static String denied(HttpExchange exchange, Method method) {
        // Only a class-level @EnableJwt turns checking on, and @JwtIgnore on a method exempts it.
        if (!method.getDeclaringClass().isAnnotationPresent(EnableJwt.class) || method.isAnnotationPresent(JwtIgnore.class)) {
            return null;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        // The prefix is matched case-sensitively and with exactly one space.
        if (header == null || !header.startsWith("Bearer ")) {
            return "Missing bearer token";
        }
        // Read on every request, so without it every protected call is refused.
        String secret = EnvUtils.getEnv("JWT_SECRET");
        if (secret == null) {
            return "Invalid token: no secret is set";
        }
        try {
            // Throws on a bad signature, e.g. a token signed with another secret, and its message
            // becomes the 401 text.
            JWT.require(Algorithm.HMAC256(secret)).build().verify(header.substring("Bearer ".length()));
            return null;
        } catch (JWTVerificationException e) {
            return "Invalid token: " + e.getMessage();
        }
    }

    /**
     * Builds the method's arguments from the path, the query string and the JSON body.
     */
    private static Object[] arguments(HttpExchange exchange, Method method, String verb, String path) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // Duplicate names keep their first value, and a name without "=" maps to an empty string.
        // URLDecoder turns both "+" and "%20" into a space.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        // The route pattern has named groups, e.g. /items/(?<id>[^/]+); matches() must run before
        // group() can read them.
        Matcher matcher = Pattern.compile(RouteRegistry.getPattern(method, verb)).matcher(path);
        matcher.matches();

        Parameter[] parameters = method.getParameters();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            String text = null;
            if (parameter.isAnnotationPresent(Path.class)) {
                text = matcher.group(parameter.getAnnotation(Path.class).value());
            } else if (parameter.isAnnotationPresent(Param.class)) {
                Param param = parameter.getAnnotation(Param.class);
                text = query.get(param.value());
                if (text == null && param.required()) {
                    throw new BusinessException("Missing required parameter " + param.value());
                }
            } else if (parameter.isAnnotationPresent(Body.class)) {
                // Reads the whole body. An empty body parses to null, and malformed JSON throws
                // JsonParseException, which fail answers with 400.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                arguments[i] = gson.fromJson(body, parameter.getParameterizedType());
                continue;
            }
            // Path and query text that is not a String is read as a JSON value, e.g. "42" as an int.
            boolean convert = text != null && parameter.getType() != String.class;
            // A failed conversion, e.g. "abc" for an int id, throws Gson's JsonSyntaxException, a
            // JsonParseException, so fail answers 400. A parameter with no annotation gets null.
            arguments[i] = convert ? gson.fromJson(text, parameter.getParameterizedType()) : text;
        }
        return arguments;
    }

    private static void fail(HttpExchange exchange, Throwable e) throws IOException {
        // BusinessException and NotFoundException carry their own status, bad JSON gets 400, and
        // anything else gets 500.
        int status = e instanceof BusinessException business ? business.getStatusCode()
                : e instanceof NotFoundException notFound ? notFound.getStatusCode()
                : e instanceof JsonParseException ? 400 : 500;
        if (status == 500) {
            e.printStackTrace();
        }
        // A 500 hides its message from the client; other statuses show it, e.g. {"error":"No item
        // 999"}.
        send(exchange, status, Collections.singletonMap("error", status == 500 ? "Internal server error" : e.getMessage()));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        // A null result, as from a void method, is written as the JSON text null.
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Content-Length is the byte count after UTF-8 encoding, not the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
