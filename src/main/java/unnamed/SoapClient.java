/*
 * Each public call puts its parameters into an insertion-ordered map and passes them to soapCall.
 * soapCall wraps them as children of the method element inside a SOAP Envelope and Body, POSTs the
 * result with one shared HttpClient, and completes with the text of the result element. Every call
 * is asynchronous, and failures show up as exceptionally completed futures. serviceUrl is read
 * from ModellerProperties when an instance is created and is public, so each later call uses
 * whatever value it holds at that time.
 */
package unnamed;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.XMLOutputter;

// SOAP 1.1 client of the LiveEnergy server
public final class SoapClient {
    private static final Namespace soapNamespace = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
    private static final Namespace serviceNamespace = Namespace.getNamespace("http://tempuri.org/");
    private static final HttpClient httpClient = HttpClient.newHttpClient();

    public String serviceUrl = ModellerProperties.get("serviceUrl");

    public CompletableFuture<String> login(String username, String password) {
        // LinkedHashMap keeps the put order, so the request lists username before password.
        var params = new LinkedHashMap<String, String>();
        params.put("username", username);
        params.put("password", password);
        return soapCall(serviceUrl, "Login", params);
    }

    // An "Error:" answer fails the future, so that a refused token does not log in
    public CompletableFuture<String> loginWithToken(String token) {
        var params = new LinkedHashMap<String, String>();
        params.put("token", token);
        // Only this call checks for an "Error:" prefix; login and getRememberMeToken return such
        // text as an ordinary result.
        return soapCall(serviceUrl, "LoginWithToken", params).thenApply(response -> {
            if (response.startsWith("Error:")) {
                throw new IllegalStateException(response);
            }
            return response;
        });
    }

    public CompletableFuture<String> getRememberMeToken(String sessionId) {
        var params = new LinkedHashMap<String, String>();
        params.put("sessionId", sessionId);
        return soapCall(serviceUrl, "GetRememberMeToken", params);
    }

    public static CompletableFuture<String> soapCall(String url, String method, LinkedHashMap<String, String> params) {
        var call = new Element(method, serviceNamespace);
        params.forEach((name, value) -> call.addContent(new Element(name, serviceNamespace).setText(value)));
        var envelope = new Element("Envelope", soapNamespace).addContent(new Element("Body", soapNamespace).addContent(call));
        var request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"" + serviceNamespace.getURI() + method + "\"")
                .POST(HttpRequest.BodyPublishers.ofString(new XMLOutputter().outputString(new Document(envelope))))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            // The body is not read on any non-200 status, so a SOAP fault, which SOAP 1.1 sends
            // with status 500, also fails here.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("LiveEnergy server answered HTTP " + response.statusCode());
            }
            // Body > MethodResponse > MethodResult
            var body = XmlUtils.parseXml(response.body()).getRootElement().getChild("Body", soapNamespace);
            // A missing Body makes getChild return null, and an element with no children makes
            // get(0) throw; either way the future fails.
            return body.getChildren().get(0).getChildren().get(0).getText();
        });
    }
}
