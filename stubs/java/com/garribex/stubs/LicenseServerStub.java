// STAND-IN: this is not the real licence server (it cannot be had here). It always refuses: every licence check answers
// "not validated, over" in the encrypted form License.licenseCheck decodes, every trial registration is refused;
// VersioningV3 answers the version given at start, so the update check can be tried both ways.
// Run: java com.garribex.stubs.LicenseServerStub <port> <version>, then start Ariane with -Dariane.licenseServer=http://127.0.0.1:<port>/api/
package com.garribex.stubs;

import com.garribex.licensing.Crypto;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDate;

public class LicenseServerStub {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
    }

    // serves http://127.0.0.1:<port>/api/ (port 0 = any free port)
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/JavaLicensing", exchange -> {
            String refusal = "{\"ValidUntil\":\"" + LocalDate.now() + "\",\"IsOver\":true,\"IsValidated\":false,\"LicenseType\":0}";
            try {
                reply(exchange, "\"" + Crypto.encrypt(refusal, Crypto.getSaltforInstallToken()) + "\"");
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        });
        server.createContext("/api/JavaTrialLicensing", exchange -> reply(exchange, "\"Trial registration refused.\""));
        server.createContext("/api/VersioningV3", exchange -> reply(exchange, "\"" + version + "\""));
        server.start();
        System.out.println("Licence server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/ (version " + version + ")");
        return server;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
