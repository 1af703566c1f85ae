/*
 * Checks how startup treats the license. A key refused by a local HTTP server leaves the Free
 * edition, and the request body carries the key, the installation ID and the product. An
 * unreachable server gives NETWORK_UNAVAILABLE, and a kept authorization.json with a signature
 * that can't verify is not used. AuthorizationVerifier reports its own error for each broken
 * envelope. configure writes the key and API URL into config.yml, so it has to run before
 * TestServer.start.
 */
package org.bribenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.bribenor.license.AuthorizationVerifier;
import org.bribenor.license.Edition;
import org.bribenor.license.LicenseStatus;
import org.bribenor.license.SignedAuthorization;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.LicenseServerStandIn;

class LicenseTest {
    /**
     * Envelopes carry this Key ID so that they pass the Key ID check and reach the later Base64
     * and signature checks.
     */
    private static final String KEY_ID = "VTT-01M0PSEMKC7E3CVBN4J9R26QPW";

    @TempDir
    Path folder;

    private void configure(String apiUrl) throws Exception {
        TestServer.write(folder, "plugins/VeraTotems/config.yml", "license: {key: 'VT-TEST-KEY', api-url: '" + apiUrl + "'}\n");
    }

    @Test
    void aRefusedKeyLeavesTheFreeEdition() throws Exception {
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        // Port 0 asks for any free port, and the port actually bound is read back from getAddress.
        // Each request is printed into requests so its body can be checked.
        HttpServer licenseServer = LicenseServerStandIn.start(0, new PrintStream(requests, true, StandardCharsets.UTF_8));
        try {
            configure("http://127.0.0.1:" + licenseServer.getAddress().getPort() + "/v1/authorize");
            try (TestServer server = TestServer.start(folder)) {
                String output = server.output();
                assertTrue(output.contains("Validating authorization...") && output.contains("The license key was refused (invalid)"), output);
                assertTrue(output.contains("│ License          │ INVALID") && output.contains("│ Edition          │ FREE")
                        && output.contains("│ Totems           │ 1 / 10"), output);
                assertEquals(Edition.FREE, server.plugin().getLicenseState().getEdition());
                // The plugin writes this file during startup, and its exact content must appear as
                // installation_id in the request.
                String installationId = Files.readString(folder.resolve("plugins/VeraTotems/installation-id"));
                String request = requests.toString(StandardCharsets.UTF_8);
                assertTrue(request.contains("POST /v1/authorize {\"key\":\"VT-TEST-KEY\",\"installation_id\":\"" + installationId
                        + "\",\"product\":\"veratotems\"}"), request);
            }
        } finally {
            // Stopped in finally so the HTTP server is released even when an assertion fails.
            licenseServer.stop(0);
        }
    }

    @Test
    void anUnreachableServerIsNetworkUnavailableAndABadKeptEnvelopeIsNotUsed() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once yields a port that nothing is listening
        // on, so the license request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        configure("http://127.0.0.1:" + closedPort + "/");
        // A well-formed envelope with the expected Key ID and a signature of 86 Base64URL
        // characters, the length of a 64-byte Ed25519 signature. The signature can't verify, so
        // the status must stay NETWORK_UNAVAILABLE.
        TestServer.write(folder, "plugins/VeraTotems/authorization.json",
                "{\"algorithm\":\"Ed25519\",\"key_id\":\"" + KEY_ID + "\",\"payload\":\"e30\",\"signature\":\"" + "A".repeat(86) + "\"}");
        String firstId;
        try (TestServer server = TestServer.start(folder)) {
            assertEquals(LicenseStatus.NETWORK_UNAVAILABLE, server.plugin().getLicenseState().getStatus());
            assertTrue(server.output().contains("│ License          │ NETWORK UNAVAILABLE"), server.output());
            firstId = server.plugin().getLicenseData().getValue();
        }
        // A second start on the same folder must report the same value as the first start, so the
        // value is kept on disk rather than made anew.
        try (TestServer server = TestServer.start(folder)) {
            assertEquals(firstId, server.plugin().getLicenseData().getValue());
        }
    }

    @Test
    void theVerifierRefusesBrokenAuthorizations() {
        AuthorizationVerifier verifier = new AuthorizationVerifier();
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{}".getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[64]);
        // Each case gets one check further than the one before: a null envelope, the wrong
        // algorithm, the wrong Key ID, an undecodable payload, and finally a well-formed envelope
        // whose 64-byte signature doesn't match.
        Object[][] cases = {
            {null, "The authorization envelope is missing."},
            {new SignedAuthorization("RSA", KEY_ID, payload, signature), "The authorization algorithm is invalid."},
            {new SignedAuthorization("Ed25519", "VTT-OTHER", payload, signature), "The authorization Key ID is invalid."},
            {new SignedAuthorization("Ed25519", KEY_ID, "not base64!", signature), "The authorization contains invalid Base64URL data."},
            {new SignedAuthorization("Ed25519", KEY_ID, payload, signature), "The authorization signature is invalid."},
        };
        for (Object[] testCase : cases) {
            // The cast lets the null first case through as a SignedAuthorization.
            var result = verifier.verify((SignedAuthorization) testCase[0], "installation");
            // The failure message puts the expected and actual errors side by side.
            assertTrue(!result.isValid() && testCase[1].equals(result.getError()), testCase[1] + " / " + result.getError());
        }
    }
}
