/*
 * Builds per-verb routing tables from annotated handler methods and resolves request paths against
 * them. registerRoutes reads the controller prefix and verb annotations, turns each path template
 * into a regular expression and stores it with its Method in one of five shared static maps.
 * getRoute compiles the keys of the chosen map and returns the method whose pattern matches the
 * whole path; getPattern does the reverse lookup. Both lookups see only what registerRoutes has
 * already added.
 */
package cloud.torranor;

import cloud.fenlavo.Controller;
import cloud.fenlavo.Delete;
import cloud.fenlavo.Get;
import cloud.fenlavo.Patch;
import cloud.fenlavo.Post;
import cloud.fenlavo.Put;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteRegistry {
    /**
     * Keys are regex patterns from preparePath, not raw templates; registering a second method
     * under the same pattern replaces the first.
     */
    public static final Map<String, Method> getRoutes = new HashMap<>();
    public static final Map<String, Method> postRoutes = new HashMap<>();
    public static final Map<String, Method> patchRoutes = new HashMap<>();
    public static final Map<String, Method> putRoutes = new HashMap<>();
    public static final Map<String, Method> deleteRoutes = new HashMap<>();
    private static final Pattern pathVariablePattern = Pattern.compile("\\{(\\w+)\\}");

    public static void registerRoutes(Object handler){

        // Without a Controller annotation the prefix stays empty and annotation values are used as
        // full paths.
        String basePath = "";
        if ( handler.getClass().isAnnotationPresent(Controller.class)) {
            basePath = handler.getClass().getAnnotation(Controller.class).value();
        }

        // getDeclaredMethods includes non-public but not inherited methods; a method with several
        // verb annotations registers only under the first of Get, Post, Patch, Put, Delete.
        for (Method method : handler.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Get.class)) {
                Get get = method.getAnnotation(Get.class);
                String path = basePath + get.value();
                getRoutes.put(preparePath(path), method);
            } else if (method.isAnnotationPresent(Post.class)) {
                Post post = method.getAnnotation(Post.class);
                String path = basePath + post.value();
                postRoutes.put(preparePath(path), method);
            } else if (method.isAnnotationPresent(Patch.class)) {
                Patch patch = method.getAnnotation(Patch.class);
                String path = basePath + patch.value();
                patchRoutes.put(preparePath(path), method);
            } else if (method.isAnnotationPresent(Put.class)) {
                Put put = method.getAnnotation(Put.class);
                String path = basePath + put.value();
                putRoutes.put(preparePath(path), method);
            } else if (method.isAnnotationPresent(Delete.class)) {
                Delete delete = method.getAnnotation(Delete.class);
                String path = basePath + delete.value();
                deleteRoutes.put(preparePath(path), method);
            }
        }
    }

    /**
     * Each placeholder becomes a named group matching one non-empty segment, e.g. "/users/{id}"
     * becomes "/users/(?<id>[^/]+)".
     */
    private static String preparePath(String path) {
        Matcher matcher = pathVariablePattern.matcher(path);
        while (matcher.find()) {
            String paramName = matcher.group(1);
            path = path.replace("{" + paramName + "}", "(?<" + paramName + ">[^/]+)");
        }
        return path;
    }

    /**
     * Linear scan returning the stored regex for routeMethod, or null if it is not registered
     * under that verb; other verbs search the GET table.
     */
    public static String getPattern(Method routeMethod, String httpMethod) {
        return switch (httpMethod.toUpperCase()) {
            case "POST" -> postRoutes.entrySet().stream().filter(e -> e.getValue().equals(routeMethod)).map(Map.Entry::getKey).findFirst().orElse(null);
            case "PATCH" -> patchRoutes.entrySet().stream().filter(e -> e.getValue().equals(routeMethod)).map(Map.Entry::getKey).findFirst().orElse(null);
            case "PUT" -> putRoutes.entrySet().stream().filter(e -> e.getValue().equals(routeMethod)).map(Map.Entry::getKey).findFirst().orElse(null);
            case "DELETE" -> deleteRoutes.entrySet().stream().filter(e -> e.getValue().equals(routeMethod)).map(Map.Entry::getKey).findFirst().orElse(null);
            default -> getRoutes.entrySet().stream().filter(e -> e.getValue().equals(routeMethod)).map(Map.Entry::getKey).findFirst().orElse(null);
        };
    }

    /**
     * Requires matches() over the whole path, so "/users/42" matches "/users/(?<id>[^/]+)" but
     * "/users/42/x" does not; among several matches, HashMap iteration order decides.
     */
    public static Method getRoute(String path, String httpMethod) {
        Map<String, Method> routes = switch (httpMethod.toUpperCase()) {
            case "POST" -> postRoutes;
            case "PATCH" -> patchRoutes;
            case "PUT" -> putRoutes;
            case "DELETE" -> deleteRoutes;
            default -> getRoutes;
        };

        for (Map.Entry<String, Method> entry : routes.entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey());
            Matcher matcher = pattern.matcher(path);
            if (matcher.matches()) {
                return entry.getValue();
            }
        }
        return null;
    }
}
