/*
 * A stand-in for AWS KMS and DynamoDB, not AWS itself: one HTTP server on loopback that answers the
 * AWS JSON protocol (POST, the operation in X-Amz-Target, blobs in base64) for the operations that
 * NextService calls: KMS CreateKey, CreateAlias, Encrypt, Decrypt and DynamoDB GetItem, PutItem.
 * Keys and items live in memory; signatures are not checked and key policies are not applied.
 * Each table is declared with its hash key, as it would be created in AWS.
 * Start: AwsStandIn [port, default 4566] [table:hashKey ...]
 */
package aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class AwsStandIn {
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Real KMS ARNs carry the caller's region and account, but here every ARN uses this fixed
     * prefix, whatever region the client is configured with.
     */
    private static final String KEY_ARN = "arn:aws:kms:us-east-1:000000000000:key/";
    private static final int IV_LENGTH = 12;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, SecretKey> keys = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final Map<String, String> tableKeys;
    private final Map<String, Map<JsonNode, JsonNode>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        Map<String, String> tableKeys = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] table = args[i].split(":");
            tableKeys.put(table[0], table[1]);
        }
        AwsStandIn standIn = new AwsStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 4566, tableKeys);
        System.out.println("AWS stand-in (KMS, DynamoDB " + tableKeys + ") at " + standIn.endpoint());
    }

    public AwsStandIn(int port, Map<String, String> tableKeys) throws IOException {
        this.tableKeys = tableKeys;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized int keyCount() {
        return keys.size();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        int status = 200;
        JsonNode answer;
        try {
            answer = answer(target.substring(target.indexOf('.') + 1), JSON.readTree(exchange.getRequestBody()));
        } catch (AwsError e) {
            status = 400;
            answer = JSON.createObjectNode().put("__type", e.type).put("message", e.getMessage());
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonNode answer(String operation, JsonNode request) throws IOException {
        switch (operation) {
            case "CreateKey": return createKey(request);
            case "CreateAlias": return createAlias(request);
            case "Encrypt": return encrypt(request);
            case "Decrypt": return decrypt(request);
            case "PutItem": return putItem(request);
            case "GetItem": return getItem(request);
            default: throw new AwsError("UnknownOperationException", "Not served by the stand-in: " + operation);
        }
    }

    private JsonNode createKey(JsonNode request) {
        String keyId = UUID.randomUUID().toString();
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, random);
            keys.put(keyId, generator.generateKey());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        ObjectNode metadata = JSON.createObjectNode().put("KeyId", keyId).put("Arn", KEY_ARN + keyId)
                .put("Description", request.path("Description").asText()).put("KeyState", "Enabled");
        return JSON.createObjectNode().set("KeyMetadata", metadata);
    }

    /**
     * KMS requires alias names to begin with alias/ and accepts only a key id or key ARN as
     * TargetKeyId. This accepts any name and also an alias as the target.
     */
    private JsonNode createAlias(JsonNode request) {
        String alias = request.path("AliasName").asText();
        if (aliases.containsKey(alias)) {
            throw new AwsError("AlreadyExistsException", "Alias " + alias + " already exists");
        }
        aliases.put(alias, keyIdOf(request.path("TargetKeyId").asText()));
        return JSON.createObjectNode();
    }

    /** The key id named by a key ARN, key id, alias name or alias ARN. */
    private String keyIdOf(String name) {
        String resource = name.startsWith("arn:") ? name.substring(name.lastIndexOf(':') + 1) : name;
        String keyId = resource.startsWith("alias/") ? aliases.get(resource) : resource.replaceFirst("^key/", "");
        if (keyId == null || !keys.containsKey(keyId)) {
            throw new AwsError("NotFoundException", "Key " + name + " does not exist");
        }
        return keyId;
    }

    /** The blob: the key id's length and bytes, the IV, then the AES-GCM ciphertext. */
    private JsonNode encrypt(JsonNode request) throws IOException {
        // KMS binds an EncryptionContext to the ciphertext and limits plaintext to 4096 bytes;
        // here the context is ignored and there is no limit.
        String keyId = keyIdOf(request.path("KeyId").asText());
        byte[] id = keyId.getBytes(StandardCharsets.UTF_8);
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keys.get(keyId), new GCMParameterSpec(128, iv));
            sealed = cipher.doFinal(request.path("Plaintext").binaryValue());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        ByteBuffer blob = ByteBuffer.allocate(1 + id.length + iv.length + sealed.length)
                .put((byte) id.length).put(id).put(iv).put(sealed);
        return JSON.createObjectNode().put("CiphertextBlob", blob.array()).put("KeyId", KEY_ARN + keyId)
                .put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
    }

    /**
     * KMS rejects a Decrypt whose KeyId does not match the blob's key; here KeyId and
     * EncryptionContext are ignored, and the key comes only from the blob.
     */
    private JsonNode decrypt(JsonNode request) {
        try {
            ByteBuffer blob = ByteBuffer.wrap(request.path("CiphertextBlob").binaryValue());
            byte[] id = new byte[blob.get()];
            byte[] iv = new byte[IV_LENGTH];
            blob.get(id).get(iv);
            String keyId = new String(id, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.get(keyId), new GCMParameterSpec(128, iv));
            byte[] plaintext = cipher.doFinal(blob.array(), blob.position(), blob.remaining());
            return JSON.createObjectNode().put("Plaintext", plaintext).put("KeyId", KEY_ARN + keyId)
                    .put("EncryptionAlgorithm", "SYMMETRIC_DEFAULT");
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new AwsError("InvalidCiphertextException", "The ciphertext cannot be decrypted");
        }
    }

    /**
     * DynamoDB honors a ConditionExpression and checks attribute types, but here both are ignored,
     * and PutItem always replaces the item.
     */
    private JsonNode putItem(JsonNode request) {
        JsonNode item = request.path("Item");
        JsonNode key = item.get(hashKey(request));
        if (key == null) {
            throw new AwsError("ValidationException", "The item lacks its key attribute");
        }
        tables.computeIfAbsent(request.path("TableName").asText(), table -> new HashMap<>()).put(key, item);
        return JSON.createObjectNode();
    }

    private JsonNode getItem(JsonNode request) {
        JsonNode key = request.path("Key").path(hashKey(request));
        JsonNode item = tables.getOrDefault(request.path("TableName").asText(), Map.of()).get(key);
        return item == null ? JSON.createObjectNode() : JSON.createObjectNode().set("Item", item);
    }

    private String hashKey(JsonNode request) {
        String table = request.path("TableName").asText();
        if (!tableKeys.containsKey(table)) {
            throw new AwsError("ResourceNotFoundException", "Requested resource not found: Table: " + table + " not found");
        }
        return tableKeys.get(table);
    }

    private static class AwsError extends RuntimeException {
        final String type;

        AwsError(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
