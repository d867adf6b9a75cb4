/*
 * Stand-in for the portal's servers, which can't be had here: the sign-in server (POST /auth/api,
 * POST /auth/reset) and the update server (GET /api/0/kernel/version.json). One small program on
 * 127.0.0.1, using only the JDK. Users come from a properties file (username=password), kept in
 * memory while it runs; the version is read from a properties file on each request.
 *
 * Run by hand: java stubs/server/stub/PortalStubServer.java 8080 stubs/users.properties stubs/version.properties
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class PortalStubServer {
    private final HttpServer server;
    private final Path versionFile;
    /** username -> password */
    private final Map<String, String> passwords = new HashMap<>();
    /** secret token -> username; each one is good for a single renewal */
    private final Map<String, String> secretTokens = new HashMap<>();

    public static PortalStubServer start(int port, Path usersFile, Path versionFile) throws IOException {
        return new PortalStubServer(port, usersFile, versionFile);
    }

    private PortalStubServer(int port, Path usersFile, Path versionFile) throws IOException {
        this.versionFile = versionFile;
        for (Map.Entry<Object, Object> user : load(usersFile).entrySet()) {
            passwords.put((String) user.getKey(), (String) user.getValue());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/api", exchange -> handle(exchange, this::auth));
        server.createContext("/auth/reset", exchange -> handle(exchange, this::reset));
        server.createContext("/api/0/kernel/version.json", exchange -> handle(exchange, form -> version()));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private interface Handler {
        Reply answer(Map<String, String> form) throws IOException;
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final String body;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static Reply json(int status, String body) {
        return new Reply(status, "application/json; charset=utf-8", body);
    }

    private static Reply message(int status, String text) {
        return json(status, "{\"m\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        Reply reply;
        try (InputStream in = exchange.getRequestBody()) {
            Map<String, String> form = parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = handler.answer(form);
            }
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** Sign-in with username and password, or renewal with the secret token "sc". */
    private Reply auth(Map<String, String> form) {
        String username;
        String secretToken = form.get("sc");
        if (secretToken != null) {
            username = secretTokens.remove(secretToken);
            if (username == null) return message(403, "La sesión expiró");
        } else {
            username = form.get("username");
            if (username == null || username.isEmpty()) {
                return new Reply(400, "text/plain; charset=utf-8", "Falta el usuario");
            }
            String password = passwords.get(username);
            if (password == null || !password.equals(form.get("password"))) {
                return message(401, "Usuario o contraseña incorrectos");
            }
        }
        String newSecretToken = newToken();
        secretTokens.put(newSecretToken, username);
        return json(200, "{\"sc\":\"" + newSecretToken + "\",\"token\":\"" + newToken() + "\"}");
    }

    /** "_accion" send asks for a reset mail; reset changes the password. */
    private Reply reset(Map<String, String> form) {
        String username = form.get("username");
        if (username == null || username.isEmpty()) {
            return new Reply(400, "text/plain; charset=utf-8", "Falta el usuario");
        }
        String current = passwords.get(username);
        if ("send".equals(form.get("_accion"))) {
            if (current == null) return message(404, "No existe el usuario " + username);
            return message(200, "Se envió un correo a " + username);
        }
        if (!"reset".equals(form.get("_accion"))) return message(400, "Acción desconocida");
        if (current == null || !current.equals(form.get("pass"))) {
            return message(403, "La contraseña actual no es correcta");
        }
        String password = form.get("password");
        if (password == null || password.isEmpty() || !password.equals(form.get("password2"))) {
            return message(400, "Las contraseñas nuevas no coinciden");
        }
        passwords.put(username, password);
        return message(200, "Contraseña cambiada");
    }

    private Reply version() throws IOException {
        Properties version = load(versionFile);
        return json(200, String.format("{\"android_min_sdk\":%s,\"android_version_code\":%s,\"android_version_name\":\"%s\"}",
                version.getProperty("android_min_sdk"),
                version.getProperty("android_version_code"),
                version.getProperty("android_version_name")));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    public static void main(String[] args) throws IOException {
        PortalStubServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println("Portal stand-in on http://127.0.0.1:" + server.getPort());
    }
}
