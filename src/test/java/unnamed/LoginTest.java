/*
 * Starts the LiveEnergy server once for the class and points each SoapClient at it, then checks
 * password login and the remember-me token flow. Calls return futures, and get waits for each
 * result.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import liveenergy.LiveEnergyServer;

class LoginTest {
    private static HttpServer server;
    private final SoapClient client = new SoapClient();

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the constructor reads the real one.
        server = LiveEnergyServer.start(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    LoginTest() {
        // JUnit runs the constructor after startServer, so server is already set here.
        client.serviceUrl = "http://localhost:" + server.getAddress().getPort() + "/LiveEnergy";
    }

    @Test
    void rightPasswordGivesSessionId_wrongOneAnError() throws Exception {
        // A wrong password does not throw; it comes back as a result that starts with "Error:".
        assertFalse(client.login("demo", "demo").get().startsWith("Error:"));
        assertTrue(client.login("demo", "wrong").get().startsWith("Error:"));
    }

    @Test
    void rememberMeTokenLogsInUntilCleared() throws Exception {
        var sessionId = client.login("demo", "demo").get();
        var token = client.getRememberMeToken(sessionId).get();
        assertFalse(client.loginWithToken(token).get().isEmpty());

        var request = new LinkedHashMap<String, String>();
        request.put("sessionId", sessionId);
        // Sends the raw SOAP request with the session id. After that, the token login fails, and
        // get wraps the failure in an ExecutionException.
        SoapClient.soapCall(client.serviceUrl, "ClearRememberMeToken", request).get();
        assertThrows(ExecutionException.class, () -> client.loginWithToken(token).get());
    }
}
