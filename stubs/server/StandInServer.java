// Stand-in for the provider's servers (version check, host lists, releases, code validation), which can't be had
// here. One local HTTP server that the app reaches through Java's proxy setting (http.proxyHost/http.proxyPort and
// https.*), so it answers for whatever host a request names, by path. The code validation and the account update are
// the subscription check: this stand-in always refuses them.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StandInServer {
    public String lastVersion = "1.0";
    public File release;
    // each request as "URI client-match-APP header"
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // points the app's HTTP and HTTPS traffic at this server
    public void proxy() {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(port()));
        }
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String host = "http://" + (uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host"));
        requests.add(uri + " " + exchange.getRequestHeaders().getFirst("client-match-APP"));
        byte[] body;
        if (path.contains("/validate_version/check/")) {
            String url = release == null ? "" : host + "/release/" + release.getName();
            body = ("{\"last_version\":\"" + lastVersion + "\",\"url\":\"" + url + "\"}").getBytes("UTF-8");
        } else if (path.contains("/host_update_request/")) {
            body = ("{\"host\":\"" + host + "/user_validation/loginapp/validate/\",\"version\":\"" + host
                    + "/user_validation/validate_version/check/\",\"update\":\"" + host
                    + "/user_validation/update_accountapp/update/\"}").getBytes("UTF-8");
        } else if (release != null && path.equals("/release/" + release.getName())) {
            body = Files.readAllBytes(release.toPath());
        } else if (path.contains("/loginapp/validate/") || path.contains("/update_accountapp/update/")) {
            body = "{\"key_login\":\"\",\"message\":\"This code is not active.\"}".getBytes("UTF-8");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
