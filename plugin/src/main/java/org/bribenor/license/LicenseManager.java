/*
 * Settles the licence at start-up by posting the configured key, the installation id and the
 * product name as JSON, then recording the outcome in the shared LicenseState. A verified 2xx
 * answer authorizes the state and is saved to authorization.json. Other answers reset the state to
 * a refusal status, and a failed request falls back to the saved envelope. After that,
 * plugin.loadRegistryFallback runs: at once when no key is set, and otherwise on the main thread
 * through the scheduler.
 */
package org.bribenor.license;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bribenor.internal.ConsoleLogger;
import org.bribenor.veraTotems;

/**
 * Asks the licence server for a signed authorization, verifies it and keeps it for offline use;
 * start-up finishes on the main thread once the outcome is known.
 */
public final class LicenseManager {

    private static final String product = "veratotems";
    private static final String defaultApiUrl = "https://api.license-issuer.example";
    /**
     * applyAnswer compares the verifier's error text with this string; any other text, even a
     * reworded one, is recorded as PAYLOAD_INVALID.
     */
    private static final String badSignature = "The authorization signature is invalid.";
    /**
     * Used both as the connect timeout and as the timeout for the whole request.
     */
    private static final Duration timeout = Duration.ofSeconds(10);

    private final veraTotems plugin;
    private final LicenseState state;
    private final ConsoleLogger logger;
    private final AuthorizationVerifier verifier;
    private final Path envelopeFile;
    private CompletableFuture<Void> pending;

    public LicenseManager(veraTotems plugin, LicenseState state) {
        this.plugin = plugin;
        this.state = state;
        this.logger = plugin.getPluginLogger();
        this.verifier = new AuthorizationVerifier();
        this.envelopeFile = plugin.getDataFolder().toPath().resolve("authorization.json");
    }

    public void start() {
        String key = plugin.getConfig().getString("license.key", "").trim();
        // A blank key sends nothing, and the registry then loads synchronously on the calling
        // thread.
        if (key.isBlank()) {
            state.resetTo(LicenseStatus.NOT_CONFIGURED);
            plugin.loadRegistryFallback();
            return;
        }

        logger.logValidating();
        JsonObject body = new JsonObject();
        body.addProperty("key", key);
        body.addProperty("installation_id", installationId());
        body.addProperty("product", product);
        // A malformed or non-HTTP license.api-url throws IllegalArgumentException here, before any
        // request. The state is then left as it was and the registry load is skipped.
        HttpRequest request = HttpRequest.newBuilder(URI.create(plugin.getConfig().getString("license.api-url", defaultApiUrl)))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();

        // The callbacks need not run on the main thread, hence runTask for the registry load;
        // non-2xx statuses arrive as responses, not as errors.
        pending = HttpClient.newBuilder().connectTimeout(timeout).build()
                .sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        useOfflineAuthorization();
                    } else {
                        applyAnswer(response);
                    }
                    return null;
                })
                .thenAccept(ignored -> Bukkit.getScheduler().runTask(plugin, plugin::loadRegistryFallback));
    }

    public void stop() {
        if (pending != null) {
            // This cancels only the last stage: the request goes on and the state may still
            // change, but a registry load that is not yet scheduled is skipped.
            pending.cancel(true);
            pending = null;
        }
    }

    private void applyAnswer(HttpResponse<String> response) {
        int code = response.statusCode();
        // The 5xx test comes first, so a 5xx answer never reads the body. For example, a 403 with
        // {"status":"Revoked"} reaches the next branch and becomes REVOKED.
        if (code >= 500) {
            refuse(LicenseStatus.SERVER_ERROR, "The license server answered with an error (HTTP " + code + "); using Free mode.");
            return;
        }
        if (code < 200 || code >= 300) {
            String word = readStatusWord(response.body());
            refuse(refusalStatus(word), "The license key was refused (" + word + "); using Free mode.");
            return;
        }

        VerificationResult result = verify(response.body());
        if (!result.isValid()) {
            refuse(
                    badSignature.equals(result.getError()) ? LicenseStatus.SIGNATURE_INVALID : LicenseStatus.PAYLOAD_INVALID,
                    result.getError() + " Using Free mode."
            );
            return;
        }

        // The state is authorized before saving, so a failed write only logs a warning; the raw
        // body is kept so that the offline path re-verifies the same envelope.
        state.authorize(result.getLicense(), false);
        logger.logAuthorized();
        try {
            Files.writeString(envelopeFile, response.body(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.logWarning("The authorization could not be kept for offline use: " + ex.getMessage());
        }
    }

    private void useOfflineAuthorization() {
        if (Files.isRegularFile(envelopeFile)) {
            try {
                VerificationResult result = verify(Files.readString(envelopeFile, StandardCharsets.UTF_8));
                // The saved envelope must be valid and now must be strictly before
                // offlineGraceUntil. A missing file, an invalid envelope, a passed grace period or
                // a read error all lead to NETWORK_UNAVAILABLE, not EXPIRED.
                if (result.isValid() && Instant.now().isBefore(result.getLicense().getOfflineGraceUntil())) {
                    state.authorize(result.getLicense(), true);
                    logger.logOfflineAuthorization();
                    return;
                }
            } catch (IOException ignored) {
                // An unreadable kept authorization is not used.
            }
        }
        refuse(LicenseStatus.NETWORK_UNAVAILABLE, "The license server could not be reached; using Free mode.");
    }

    private VerificationResult verify(String json) {
        try {
            JsonObject envelope = JsonParser.parseString(json).getAsJsonObject();
            // Absent or non-text fields reach the verifier as null. Any RuntimeException, such as
            // a body that is not a JSON object, becomes one generic failure, which applyAnswer
            // records as PAYLOAD_INVALID.
            return verifier.verify(new SignedAuthorization(
                    readString(envelope, "algorithm"),
                    readString(envelope, "key_id"),
                    readString(envelope, "payload"),
                    readString(envelope, "signature")
            ), installationId());
        } catch (RuntimeException ex) {
            return VerificationResult.failure("The authorization answer is not a valid envelope.");
        }
    }

    private String readStatusWord(String json) {
        try {
            String word = readString(JsonParser.parseString(json).getAsJsonObject(), "status");
            // An unparsable body or an unusable status field yields "invalid", which maps to
            // INVALID.
            return word == null ? "invalid" : word.toLowerCase(Locale.ROOT);
        } catch (RuntimeException ex) {
            return "invalid";
        }
    }

    private LicenseStatus refusalStatus(String word) {
        return switch (word) {
            case "expired" -> LicenseStatus.EXPIRED;
            case "suspended" -> LicenseStatus.SUSPENDED;
            case "revoked" -> LicenseStatus.REVOKED;
            default -> LicenseStatus.INVALID;
        };
    }

    private String readString(JsonObject object, String name) {
        // Gives null for a missing field, JSON null, an array or an object; numbers and booleans
        // come back as text.
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
    }

    private void refuse(LicenseStatus status, String message) {
        // Clears any earlier authorization, so a refused re-check drops a previous VALID state.
        state.resetTo(status);
        logger.logLicenseMessage(message);
    }

    private String installationId() {
        return plugin.getLicenseData().getValue();
    }

}
