/*
 * Checks a signed license response: the Ed25519 signature is verified over the base64url payload
 * text as received, and only then is the payload decoded and searched for the entry whose keyHash
 * matches. That entry must name the requested plugin, be ACTIVE, carry an expiry that is "never"
 * or a parseable instant still in the future, and list the server ID or "*". Each outcome becomes
 * a VerificationResult with a ResultCode, and failures inside verify become INVALID_RESPONSE
 * rather than escaping as exceptions. The key is fixed in the constructor, so every call verifies
 * against the same key.
 */
package com.peldetec.license;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public final class LicenseVerifier {
    private final PublicKey publicKey;

    /**
     * Expects standard Base64 of an X.509 SubjectPublicKeyInfo encoding; any decode or key error
     * is rethrown as IllegalArgumentException, so a bad key fails at construction rather than on
     * the first verify.
     */
    public LicenseVerifier(String base64PublicKey) {
        try {
            byte[] encoded = Base64.getDecoder().decode(base64PublicKey);
            this.publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Chave publica Ed25519 invalida", exception);
        }
    }

    public VerificationResult verify(String rawJson, String keyHash, String serverId, String plugin, Instant now) {
        try {
            JsonObject root = JsonParser.parseString(rawJson).getAsJsonObject();
            String payloadString = requiredString(root, "payload");
            String signature = requiredString(root, "signature");
            // The signature is checked before the payload is decoded, so no field of an unsigned
            // payload is ever read.
            if (!verifySignature(payloadString, signature)) {
                return VerificationResult.denied(ResultCode.INVALID_SIGNATURE, "Assinatura Ed25519 invalida.");
            }

            // Payload and signature use URL-safe Base64, unlike the standard Base64 of the public
            // key.
            byte[] payloadBytes = Base64.getUrlDecoder().decode(payloadString);
            JsonObject payload = JsonParser.parseString(new String(payloadBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // If "licenses" exists but is not an array, getAsJsonArray throws ClassCastException,
            // which the outer catch maps to INVALID_RESPONSE.
            JsonArray licenses = payload.getAsJsonArray("licenses");
            if (licenses == null) {
                return VerificationResult.denied(ResultCode.INVALID_RESPONSE, "Payload sem a lista licenses.");
            }

            JsonObject license = null;
            // The first matching entry wins; non-object entries are skipped, and entries without a
            // primitive keyHash never match because secureEquals rejects null.
            for (JsonElement element : licenses) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject candidate = element.getAsJsonObject();
                String candidateHash = optionalString(candidate, "keyHash");
                if (secureEquals(keyHash, candidateHash)) {
                    license = candidate;
                    break;
                }
            }

            if (license == null) {
                return VerificationResult.denied(ResultCode.NOT_FOUND, "Licenca nao encontrada no payload assinado.");
            }

            String signedPlugin = optionalString(license, "plugin");
            // Plugin names match ignoring case; a missing plugin field counts as WRONG_PLUGIN, not
            // INVALID_RESPONSE.
            if (signedPlugin == null || !signedPlugin.equalsIgnoreCase(plugin)) {
                return VerificationResult.denied(ResultCode.WRONG_PLUGIN, "A chave pertence a outro plugin.");
            }

            String status = optionalString(license, "status");
            // Case-sensitive: "active" or a missing status is reported as BLOCKED.
            if (!"ACTIVE".equals(status)) {
                return VerificationResult.denied(ResultCode.BLOCKED, "Licenca bloqueada no painel.");
            }

            String expiresRaw = optionalString(license, "expiresAt");
            if (expiresRaw == null || expiresRaw.isBlank()) {
                return VerificationResult.denied(ResultCode.INVALID_RESPONSE, "Licenca sem expiresAt.");
            }

            Instant expiresAt = null;
            // "never" in any case leaves expiresAt null, so results for non-expiring licenses
            // report a null expiry.
            if (!expiresRaw.equalsIgnoreCase("never")) {
                try {
                    expiresAt = Instant.parse(expiresRaw);
                } catch (DateTimeException exception) {
                    return VerificationResult.denied(ResultCode.INVALID_RESPONSE, "expiresAt nao e um ISO instant valido.");
                }
                // Expiry is exclusive: a now equal to expiresAt already counts as expired. EXPIRED
                // keeps the expiry and plugin so callers can show them.
                if (!now.isBefore(expiresAt)) {
                    return new VerificationResult(ResultCode.EXPIRED, false, "Licenca expirada.", expiresAt, signedPlugin);
                }
            }

            List<String> servers = readServers(license.get("servers"));
            if (servers.isEmpty()) {
                return VerificationResult.denied(ResultCode.INVALID_RESPONSE, "Licenca sem servidores autorizados.");
            }
            // A "*" anywhere in the list admits any server ID; otherwise the match is exact and
            // case-sensitive.
            boolean wildcard = servers.stream().anyMatch(value -> "*".equals(value));
            boolean allowed = wildcard || servers.stream().anyMatch(value -> value.equals(serverId));
            if (!allowed) {
                return new VerificationResult(ResultCode.SERVER_NOT_ALLOWED, false, "Server ID nao autorizado para esta licenca.", expiresAt, signedPlugin);
            }

            return new VerificationResult(ResultCode.ACTIVE, true, "Licenca ACTIVE e valida.", expiresAt, signedPlugin);
        } catch (Exception exception) {
            return VerificationResult.denied(ResultCode.INVALID_RESPONSE, "Resposta de licenca invalida: " + exception.getClass().getSimpleName() + ".");
        }
    }

    /**
     * Verifies over the UTF-8 bytes of the still-encoded payload string, not the decoded JSON; any
     * failure, including malformed Base64 or null arguments, yields false.
     */
    public boolean verifySignature(String encodedPayload, String encodedSignature) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(encodedPayload.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getUrlDecoder().decode(encodedSignature));
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Accepts a JSON array of strings or one comma-separated string; entries are trimmed and
     * blanks dropped, so " a, ,b " gives [a, b]. Non-string array elements and other value types
     * are ignored, leaving a list that verify rejects when empty.
     */
    private static List<String> readServers(JsonElement value) {
        List<String> result = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return result;
        }
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String item = element.getAsString().trim();
                    if (!item.isEmpty()) {
                        result.add(item);
                    }
                }
            }
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            for (String item : value.getAsString().split(",")) {
                String cleaned = item.trim();
                if (!cleaned.isEmpty()) {
                    result.add(cleaned);
                }
            }
        }
        return result;
    }

    /**
     * A blank value counts as missing; the exception is caught in verify and becomes
     * INVALID_RESPONSE.
     */
    private static String requiredString(JsonObject object, String field) {
        String value = optionalString(object, field);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Campo ausente: " + field);
        }
        return value;
    }

    /**
     * Returns null for absent, JSON null, object or array values; numbers and booleans come back
     * as their text.
     */
    private static String optionalString(JsonObject object, String field) {
        JsonElement value = object.get(field);
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return null;
        }
        return value.getAsString();
    }

    /**
     * Null on either side never matches; MessageDigest.isEqual compares without its duration
     * depending on where the first differing byte is.
     */
    private static boolean secureEquals(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        return MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }

    public enum ResultCode {
        ACTIVE,
        NOT_FOUND,
        WRONG_PLUGIN,
        BLOCKED,
        EXPIRED,
        SERVER_NOT_ALLOWED,
        INVALID_SIGNATURE,
        INVALID_RESPONSE
    }

    /**
     * allowed is true only for ACTIVE; denied results carry no expiry or plugin.
     */
    public record VerificationResult(ResultCode code, boolean allowed, String message, Instant expiresAt, String plugin) {
        private static VerificationResult denied(ResultCode code, String message) {
            return new VerificationResult(code, false, message, null, null);
        }
    }
}
