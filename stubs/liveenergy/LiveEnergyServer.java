// Stand-in for the LiveEnergy sign-in server, which is outside this project: a SOAP 1.1 endpoint at
// http://localhost:8085/LiveEnergy serving Login, LoginWithToken, GetRememberMeToken and ClearRememberMeToken for the
// accounts in accounts.properties beside this file. Start it from /work/main: java stubs/liveenergy/LiveEnergyServer.java
package liveenergy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpServer;

public final class LiveEnergyServer {
    public static void main(String[] args) throws IOException {
        start(8085);
        System.out.println("LiveEnergy stand-in at http://localhost:8085/LiveEnergy");
    }

    // Port 0 takes a free port: see getAddress().getPort()
    public static HttpServer start(int port) throws IOException {
        var accounts = new Properties();
        try (var in = Files.newInputStream(Path.of("stubs/liveenergy/accounts.properties"))) {
            accounts.load(in);
        }
        Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> user
        Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> user
        var server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/LiveEnergy", exchange -> {
            String operation;
            Map<String, String> params = new HashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                var factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                var body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "Body").item(0);
                var call = firstElement(body.getFirstChild());
                operation = call.getLocalName();
                for (var p = firstElement(call.getFirstChild()); p != null; p = firstElement(p.getNextSibling())) {
                    params.put(p.getLocalName(), p.getTextContent());
                }
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            String result = switch (operation) {
                case "Login" -> params.getOrDefault("password", "").equals(accounts.getProperty(params.getOrDefault("username", "")))
                        ? newId(sessions, params.get("username")) : "Error: Invalid username or password";
                case "LoginWithToken" -> tokens.containsKey(params.getOrDefault("token", ""))
                        ? newId(sessions, tokens.get(params.get("token"))) : "Error: Invalid token";
                case "GetRememberMeToken" -> sessions.containsKey(params.getOrDefault("sessionId", ""))
                        ? newId(tokens, sessions.get(params.get("sessionId"))) : "Error: Invalid session";
                case "ClearRememberMeToken" -> {
                    var user = sessions.get(params.getOrDefault("sessionId", ""));
                    if (user == null) {
                        yield "Error: Invalid session";
                    }
                    tokens.values().removeIf(user::equals);
                    yield "";
                }
                default -> "Error: Unknown operation " + operation;
            };
            var answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<%1$sResponse xmlns=\"http://tempuri.org/\"><%1$sResult>%2$s</%1$sResult></%1$sResponse>"
                    + "</soap:Body></soap:Envelope>").formatted(operation, result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String newId(Map<String, String> ids, String user) {
        var id = UUID.randomUUID().toString();
        ids.put(id, user);
        return id;
    }

    private static Element firstElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
