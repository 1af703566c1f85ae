/*
 * Checks a signed license authorization: verify takes an envelope holding an Ed25519 signature
 * over a Base64URL-encoded JSON payload, confirms the envelope's algorithm and key ID, checks the
 * signature against a public key built once per instance, and only then parses the payload.
 * Parsing reads each field with a strict typed reader, then enforces fixed key ID, product,
 * issuer, version and installation values, an ordered time window and edition-specific
 * entitlements. Field and rule checks report failure by throwing IllegalArgumentException with a
 * readable message, and verify turns any exception into a failed VerificationResult, so callers
 * get a result object and never an exception.
 */
package org.bribenor.license;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.Base64;
import java.util.Locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * One instance can verify any number of envelopes; its only state is the public key decoded at
 * construction, and no method writes to it.
 */
public final class AuthorizationVerifier {

    // X.509 SubjectPublicKeyInfo header that precedes a raw 32-byte Ed25519 key
    private static final byte[] publicKeyPrefix = new byte[]{
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    /**
     * Built during construction, so a key that fails to decode or has the wrong length makes the
     * constructor throw IllegalStateException instead of letting verify run without a key.
     */
    private final PublicKey publicKey = loadPublicKey();

    /**
     * Steps run in a fixed order: envelope fields, the caller's installation ID, decoding, the
     * signature, and only after a valid signature is the payload parsed, so no field of unsigned
     * content affects the result.
     */
    public VerificationResult verify(SignedAuthorization envelope, String expectedInstallationId) {
        try {
            validateEnvelope(envelope);

            // Checked before any decoding so a blank ID fails fast; parseLicense later compares it
            // with the trimmed installation_id from the payload, while this value itself is not
            // trimmed.
            requireNonBlank(expectedInstallationId, "expected installation ID");

            byte[] payloadBytes = decodeBase64Url(envelope.getPayload());
            byte[] signatureBytes = decodeBase64Url(envelope.getSignature());

            // A false result means the bytes decoded but the signature does not match; a signature
            // the library cannot process throws GeneralSecurityException instead and reaches the
            // catch below.
            if (!verifySignature(payloadBytes, signatureBytes)) {
                return VerificationResult.failure("The authorization signature is invalid.");
            }

            JsonObject payload = parsePayload(payloadBytes);
            LicenseAuthorization license = parseLicense(payload, expectedInstallationId);

            return VerificationResult.success(license);

        } catch (Exception exception) {

            // Each internal check throws with a readable message, which becomes the failure reason
            // unchanged; a null or blank message falls back to the generic text.
            String message = exception.getMessage();

            return VerificationResult.failure(
                    message == null || message.isBlank()
                            ? "The authorization could not be verified."
                            : message
            );
        }
    }

    private void validateEnvelope(SignedAuthorization envelope) {
        if (envelope == null) {
            throw new IllegalArgumentException("The authorization envelope is missing.");
        }

        // Exact, case-sensitive match; the key ID below pins the envelope to the one key this
        // class holds, and the payload's own key_id is checked again against the same value in
        // parseLicense.
        if (!"Ed25519".equals(envelope.getAlgorithm())) {
            throw new IllegalArgumentException("The authorization algorithm is invalid.");
        }

        if (!"VTT-01M0PSEMKC7E3CVBN4J9R26QPW".equals(
                envelope.getKeyId()
        )) {
            throw new IllegalArgumentException("The authorization Key ID is invalid.");
        }

        // Rejecting blank here keeps decodeBase64Url from turning an empty string into an empty
        // payload or signature.
        requireNonBlank(envelope.getPayload(), "authorization payload");
        requireNonBlank(envelope.getSignature(), "authorization signature");
    }

    private JsonObject parsePayload(byte[] payloadBytes) {

        // Decoded as UTF-8; malformed JSON makes JsonParser throw a JsonParseException, which
        // verify's catch turns into a failure.
        JsonElement element = JsonParser.parseString(
                new String(
                        payloadBytes,
                        StandardCharsets.UTF_8
                )
        );

        // A valid JSON array, string or number is rejected here, since every later read expects
        // named properties.
        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(
                    "The authorization payload is not a JSON object."
            );
        }

        return element.getAsJsonObject();
    }

    private LicenseAuthorization parseLicense(
            JsonObject payload,
            String expectedInstallationId
    ) {

        // Read first so an unsupported format is refused before any other field is interpreted;
        // only a value whose text is exactly "1" passes, whether sent as a JSON string or number.
        String authorizationVersion =
                readVersion(payload);

        if (!"1".equals(
                authorizationVersion
        )) {
            throw new IllegalArgumentException(
                    "The authorization version is unsupported."
            );
        }

        String issuer =
                readStringProperty(payload, "issuer");

        // The issuer is normalized before comparing, so a trailing slash does not cause a
        // mismatch; the license still stores the raw trimmed issuer.
        if (!"https://api.license-issuer.example".equals(
                normalizeIssuer(issuer)
        )) {
            throw new IllegalArgumentException(
                    "The authorization issuer is invalid."
            );
        }

        // Each of these reads throws if its property is absent, not a string, or blank after
        // trimming, so all seven values are non-null when the checks below run.
        String authorizationId =
                readStringProperty(payload, "authorization_id");

        String keyId =
                readStringProperty(payload, "key_id");

        String licenseId =
                readStringProperty(payload, "license_id");

        String product =
                readStringProperty(payload, "product");

        String editionValue =
                readStringProperty(payload, "edition");

        String installationId =
                readStringProperty(payload, "installation_id");

        String licenseStatus =
                readStringProperty(payload, "license_status");

        if (!"VTT-01M0PSEMKC7E3CVBN4J9R26QPW".equals(keyId)) {
            throw new IllegalArgumentException(
                    "The payload Key ID does not match VeraTotems."
            );
        }

        // Product is compared case-sensitively, while licenseStatus below accepts any case, so
        // "Active" passes but a capitalized product does not.
        if (!"veratotems".equals(product)) {
            throw new IllegalArgumentException(
                    "The payload product does not match VeraTotems."
            );
        }

        if (!expectedInstallationId.equals(installationId)) {
            throw new IllegalArgumentException(
                    "The payload installation ID does not match this server."
            );
        }

        if (!"active".equalsIgnoreCase(licenseStatus)) {
            throw new IllegalArgumentException(
                    "The license is not active."
            );
        }

        Edition edition =
                parseEdition(editionValue);

        // Each timestamp may be whole epoch seconds or an ISO-8601 instant string; see
        // readTimestamp.
        Instant issuedAt =
                readTimestamp(payload, "issued_at");

        Instant expiresAt =
                readTimestamp(payload, "expires_at");

        Instant offlineGraceUntil =
                readTimestamp(
                        payload,
                        "offline_grace_until"
                );

        validateTimeWindow(
                issuedAt,
                expiresAt,
                offlineGraceUntil
        );

        // A missing or null product_configuration becomes an empty object, so the license never
        // holds null here.
        JsonObject productConfiguration =
                readOptionalObject(
                        payload,
                        "product_configuration"
                );

        JsonObject entitlementsObject =
                readObjectProperty(
                        payload,
                        "entitlements"
                );

        // Entitlements are read one by one first, then validateEntitlements checks that together
        // they agree with the edition.
        boolean licenseRequired =
                readBooleanEntitlement(
                        entitlementsObject,
                        "license_required"
                );

        boolean unlimitedCustomTotems =
                readBooleanEntitlement(
                        entitlementsObject,
                        "unlimited_custom_totems"
                );

        Integer maximumCustomTotems =
                readIntegerEntitlement(
                        entitlementsObject,
                        "max_custom_totems"
                );

        validateEntitlements(
                edition,
                licenseRequired,
                maximumCustomTotems,
                unlimitedCustomTotems
        );

        // Both JSON objects passed in are deep copies, so the license shares no nodes with the
        // parsed payload tree.
        return new LicenseAuthorization(
                authorizationVersion,
                issuer,
                authorizationId,
                keyId,
                licenseId,
                product,
                edition,
                installationId,
                licenseStatus,
                issuedAt,
                expiresAt,
                offlineGraceUntil,
                productConfiguration,
                entitlementsObject.deepCopy(),
                maximumCustomTotems,
                unlimitedCustomTotems
        );
    }

    /**
     * Enforces issuedAt < expiresAt <= offlineGraceUntil <= issuedAt + OFFLINE_GRACE_PERIOD +
     * CLOCK_SKEW_TOLERANCE; for example issuedAt equal to expiresAt fails the first check, while
     * offlineGraceUntil equal to expiresAt passes because only isBefore rejects.
     */
    private void validateTimeWindow(
            Instant issuedAt,
            Instant expiresAt,
            Instant offlineGraceUntil
    ) {

        if (!issuedAt.isBefore(expiresAt)) {
            throw new IllegalArgumentException(
                    "The authorization expiration is invalid."
            );
        }

        if (offlineGraceUntil.isBefore(expiresAt)) {
            throw new IllegalArgumentException(
                    "The offline grace expiration is invalid."
            );
        }

        Instant maximumAllowed =
                issuedAt
                        .plus(
                                LicenseConstants.OFFLINE_GRACE_PERIOD
                        )
                        .plus(
                                LicenseConstants.CLOCK_SKEW_TOLERANCE
                        );

        if (offlineGraceUntil.isAfter(maximumAllowed)) {
            throw new IllegalArgumentException(
                    "The offline grace period exceeds the allowed duration."
            );
        }
    }

    /**
     * Any edition other than PRO is held to the free rules. A limit sent as 10.0 reaches here as
     * 10 and passes, because readIntegerEntitlement accepts a zero fraction.
     */
    private void validateEntitlements(
            Edition edition,
            boolean licenseRequired,
            Integer maximumCustomTotems,
            boolean unlimitedCustomTotems
    ) {

        if (edition == Edition.PRO) {

            if (!licenseRequired) {
                throw new IllegalArgumentException(
                        "The Pro authorization must require a license."
                );
            }

            if (!unlimitedCustomTotems) {
                throw new IllegalArgumentException(
                        "The Pro authorization is missing its unlimited entitlement."
                );
            }

            if (maximumCustomTotems != null) {
                throw new IllegalArgumentException(
                        "The Pro totem limit must be null."
                );
            }

            return;
        }

        if (licenseRequired) {
            throw new IllegalArgumentException(
                    "The Free authorization cannot require a license."
            );
        }

        if (unlimitedCustomTotems) {
            throw new IllegalArgumentException(
                    "The Free authorization cannot be unlimited."
            );
        }

        // The null check comes first because comparing a null Integer with 10 would unbox it and
        // throw NullPointerException.
        if (maximumCustomTotems == null
                || maximumCustomTotems != 10) {
            throw new IllegalArgumentException(
                    "The Free authorization must have a limit of 10 totems."
            );
        }
    }

    /**
     * Uppercases with Locale.ROOT so "pro" maps to PRO whatever the default locale; value is never
     * null because it comes from readStringProperty, and an unknown name gets a readable message
     * in place of valueOf's.
     */
    private Edition parseEdition(String value) {
        try {
            return Edition.valueOf(
                    value.toUpperCase(Locale.ROOT)
            );
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    "The payload edition is invalid."
            );
        }
    }

    private boolean verifySignature(
            byte[] payloadBytes,
            byte[] signatureBytes
    ) throws GeneralSecurityException {

        // A new Signature per call keeps calls to verify independent, since a Signature carries
        // state between initVerify, update and verify.
        Signature signature =
                Signature.getInstance("Ed25519");

        signature.initVerify(publicKey);
        signature.update(payloadBytes);

        return signature.verify(signatureBytes);
    }

    private PublicKey loadPublicKey() {

        try {

            // The decoded key must be exactly 32 bytes, the raw Ed25519 public key length, before
            // the X.509 header is prepended.
            byte[] rawKey =
                    decodeBase64Url(
                            "BCGki0r_5bzMrnRkV47B0ZDsG7RQGqJqpMP_cDabVh0"
                    );

            if (rawKey.length != 32) {
                throw new IllegalStateException(
                        "The VeraTotems public key must contain 32 bytes."
                );
            }

            byte[] x509Encoded =
                    new byte[
                            publicKeyPrefix.length
                                    + rawKey.length
                            ];

            System.arraycopy(
                    publicKeyPrefix,
                    0,
                    x509Encoded,
                    0,
                    publicKeyPrefix.length
            );

            System.arraycopy(
                    rawKey,
                    0,
                    x509Encoded,
                    publicKeyPrefix.length,
                    rawKey.length
            );

            KeyFactory keyFactory =
                    KeyFactory.getInstance("Ed25519");

            return keyFactory.generatePublic(
                    new X509EncodedKeySpec(x509Encoded)
            );

        } catch (Exception exception) {

            // Any failure here, including a platform without an Ed25519 provider, is rethrown with
            // the cause attached.
            throw new IllegalStateException(
                    "The VeraTotems public key could not be initialized.",
                    exception
            );
        }
    }

    /**
     * Uses the URL-safe alphabet with '-' and '_'; trailing '=' padding is accepted but not
     * required. The library's message is replaced with a fixed one.
     */
    private byte[] decodeBase64Url(String value) {
        try {
            return Base64.getUrlDecoder().decode(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    "The authorization contains invalid Base64URL data."
            );
        }
    }

    private String readVersion(JsonObject object) {
        JsonElement element =
                object.get("authorization_version");

        // Unlike readStringProperty, a number primitive is allowed here; getAsString then yields
        // the number's text.
        if (element == null
                || element.isJsonNull()
                || !element.isJsonPrimitive()
                || !(element.getAsJsonPrimitive().isString()
                || element.getAsJsonPrimitive().isNumber())) {

            throw new IllegalArgumentException(
                    "The authorization version is invalid."
            );
        }

        String value =
                element.getAsString().trim();

        requireNonBlank(
                value,
                "authorization version"
        );

        return value;
    }

    private String readStringProperty(
            JsonObject object,
            String name
    ) {
        JsonElement element =
                object.get(name);

        // JSON null, objects, arrays, numbers and booleans are all rejected; only a string
        // primitive passes.
        if (element == null
                || element.isJsonNull()
                || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isString()) {

            throw new IllegalArgumentException(
                    "The payload property '" + name + "' is invalid."
            );
        }

        String value =
                element.getAsString().trim();

        requireNonBlank(
                value,
                "payload property '" + name + "'"
        );

        return value;
    }

    private JsonObject readObjectProperty(
            JsonObject object,
            String name
    ) {
        JsonElement element =
                object.get(name);

        // JSON null fails isJsonObject, so a null entitlements value is rejected like a missing
        // one.
        if (element == null
                || !element.isJsonObject()) {

            throw new IllegalArgumentException(
                    "The payload property '" + name + "' must be an object."
            );
        }

        return element.getAsJsonObject();
    }

    private JsonObject readOptionalObject(
            JsonObject object,
            String name
    ) {
        JsonElement element =
                object.get(name);

        // Absent and JSON null are treated alike; a present value of any other type is still
        // rejected below.
        if (element == null
                || element.isJsonNull()) {

            return new JsonObject();
        }

        if (!element.isJsonObject()) {
            throw new IllegalArgumentException(
                    "The payload property '" + name + "' must be an object."
            );
        }

        return element
                .getAsJsonObject()
                .deepCopy();
    }

    private boolean readBooleanEntitlement(
            JsonObject object,
            String name
    ) {
        JsonElement element =
                object.get(name);

        // Only real JSON booleans pass; the string "true" or the number 1 is rejected, and JSON
        // null fails isJsonPrimitive.
        if (element == null
                || !element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isBoolean()) {

            throw new IllegalArgumentException(
                    "The entitlement '" + name + "' must be a boolean."
            );
        }

        return element.getAsBoolean();
    }

    private Integer readIntegerEntitlement(
            JsonObject object,
            String name
    ) {
        JsonElement element =
                object.get(name);

        // Absent and JSON null both mean no limit and come back as null, which
        // validateEntitlements requires for PRO.
        if (element == null || element.isJsonNull()) {
            return null;
        }

        if (!element.isJsonPrimitive()
                || !element.getAsJsonPrimitive().isNumber()) {

            throw new IllegalArgumentException(
                    "The entitlement '" + name + "' must be an integer or null."
            );
        }

        // Going through BigDecimal keeps the exact value: 10 and 10.0 give 10, while 10.5 or a
        // number beyond int range throws ArithmeticException and is reported as invalid.
        try {
            return element
                    .getAsBigDecimal()
                    .intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "The entitlement '" + name + "' must be a valid integer."
            );
        }
    }

    private Instant readTimestamp(
            JsonObject object,
            String name
    ) {

        JsonElement element =
                object.get(name);

        if (element == null
                || element.isJsonNull()
                || !element.isJsonPrimitive()) {

            throw new IllegalArgumentException(
                    "The timestamp '" + name + "' is invalid."
            );
        }

        try {

            JsonPrimitive primitive =
                    element.getAsJsonPrimitive();

            // A number is taken as whole epoch seconds: 1000 is accepted, while 1000.5 fails
            // longValueExact. Any other primitive, including a boolean, is parsed as text by
            // Instant.parse and must be an ISO-8601 instant ending in Z.
            if (primitive.isNumber()) {

                BigDecimal value =
                        element.getAsBigDecimal();

                return Instant.ofEpochSecond(
                        value.longValueExact()
                );
            }

            return Instant.parse(
                    element.getAsString()
            );

        } catch (ArithmeticException
                 | DateTimeException
                 | NumberFormatException exception) {

            throw new IllegalArgumentException(
                    "The timestamp '" + name + "' has an invalid format."
            );
        }
    }

    private String normalizeIssuer(
            String issuer
    ) {
        try {

            String normalized =
                    URI
                            .create(issuer)
                            .normalize()
                            .toString();

            while (normalized.endsWith("/")
                    && normalized.length() > 1) {

                normalized =
                        normalized.substring(
                                0,
                                normalized.length() - 1
                        );
            }

            return normalized;

        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    "The authorization issuer is invalid."
            );
        }
    }

    private void requireNonBlank(
            String value,
            String fieldName
    ) {
        // Blank covers empty and whitespace-only strings; fieldName only shapes the message.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(
                    "The " + fieldName + " is missing."
            );
        }
    }

}
