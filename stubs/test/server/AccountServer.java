package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the account server that com.veldanor.history.ManagedClient talks to (the maker's
 * server can't be had here): JSON over HTTP POST on 127.0.0.1, on the JDK's HttpServer. It does
 * the work of each path the app calls: sign-in (client/login), SMS (sms/send), the owner's
 * registration (owner/register), the contacts backup (contacts/status|begin|chunk|commit|read|
 * delete) and screen sharing (screen/start|frame|stop). The start command and the tests start it
 * and point ManagedClient at url().
 */
public class AccountServer {

    public static final int CHUNK_BYTES = 32768;

    /** An account: password, archive user (first-phone mode when set) and its state here. */
    private static final class Account {
        final String password;
        final String archiveUser;
        String firstDevice = null;
        Map<String, Object> backup = null;
        final List<String> sms = new ArrayList<>();

        Account(String password, String archiveUser) {
            this.password = password;
            this.archiveUser = archiveUser;
        }
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> uploads = new HashMap<>();
    private final Map<String, String[]> screenSessions = new HashMap<>();
    private byte[] latestFrame = null;
    private String screenStopped = null;
    private JSONObject sip = null;

    private AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with the accounts, each "user:password" or "user:password:archiveUser". */
    public static AccountServer start(String... accountSpecs) throws IOException {
        AccountServer server = new AccountServer();
        for (String spec : accountSpecs) {
            String[] parts = spec.split(":");
            server.accounts.put(parts[0], new Account(parts[1], parts.length > 2 ? parts[2] : ""));
        }
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The SIP account that sign-in hands out: the SIP peer's host and port. */
    public synchronized void setSip(String host, int port) throws Exception {
        sip = new JSONObject().put("host", host).put("port", port);
    }

    public synchronized List<String> getSms(String account) {
        return new ArrayList<>(accounts.get(account).sms);
    }

    public synchronized byte[] getLatestFrame() {
        return latestFrame;
    }

    /** Ends the screen sessions, as the dashboard closing them would; their frames then get 410. */
    public synchronized void endScreenSessions() {
        screenSessions.clear();
    }

    public synchronized String getStoppedScreenSession() {
        return screenStopped;
    }

    public synchronized boolean hasScreenSession() {
        return !screenSessions.isEmpty();
    }

    public synchronized boolean hasBackup(String account) {
        return accounts.get(account).backup != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            answer = route(exchange.getRequestURI().getPath().substring(1), body);
        } catch (Failure failure) {
            code = failure.code;
            answer = new JSONObject();
        } catch (Exception error) {
            code = 400;
            answer = new JSONObject();
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** An answer other than 200. */
    private static final class Failure extends Exception {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** The account whose token the body carries; 401 otherwise. */
    private Account auth(JSONObject body) throws Failure {
        String account = tokens.get(body.optString("token"));
        if (account == null || !account.equals(body.optString("account"))) {
            throw new Failure(401);
        }
        return accounts.get(account);
    }

    private synchronized JSONObject route(String path, JSONObject body) throws Exception {
        switch (path) {
            case "client/login": {
                Account account = accounts.get(body.optString("user"));
                if (account == null || !account.password.equals(body.optString("password"))) {
                    throw new Failure(401);
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, body.getString("user"));
                JSONObject answer = new JSONObject().put("account", body.getString("user")).put("token", token);
                if (!account.archiveUser.isEmpty()) {
                    answer.put("archiveUser", account.archiveUser);
                }
                if (sip != null) {
                    answer.put("sip", new JSONObject(sip.toString()).put("user", body.getString("user")).put("password", account.password));
                }
                return answer;
            }
            case "owner/register": {
                String name = body.getString("account");
                Account account = accounts.get(name.substring(0, name.contains("|") ? name.indexOf('|') : name.length()));
                if (account == null) {
                    throw new Failure(401);
                }
                if (account.firstDevice == null) {
                    account.firstDevice = body.getString("deviceId");
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                return new JSONObject().put("token", token).put("primary", account.firstDevice.equals(body.getString("deviceId")));
            }
            case "sms/send": {
                Account account = auth(body);
                String to = body.getString("to");
                if (!to.matches("\\+?[0-9]{3,15}")) {
                    throw new Failure(400);
                }
                account.sms.add(to + ": " + body.getString("text"));
                return new JSONObject().put("id", account.sms.size());
            }
            default:
                break;
        }
        Account account = auth(body);
        if (path.startsWith("contacts/")) {
            return contacts(path.substring(9), account, body);
        }
        if (path.startsWith("screen/")) {
            return screen(path.substring(7), account, body);
        }
        throw new Failure(404);
    }

    private JSONObject contacts(String action, Account account, JSONObject body) throws Exception {
        switch (action) {
            case "status":
                return account.backup == null ? new JSONObject() : new JSONObject().put("snapshot", snapshot(account.backup));
            case "begin": {
                if (body.getInt("consentVersion") != 1) {
                    throw new Failure(400);
                }
                String id = UUID.randomUUID().toString();
                Map<String, Object> upload = new HashMap<>();
                upload.put("bytes", body.getInt("bytes"));
                upload.put("count", body.getInt("count"));
                upload.put("sha", body.getString("sha256"));
                upload.put("data", new ByteArrayOutputStream());
                uploads.put(id, upload);
                return new JSONObject().put("id", id).put("chunkBytes", CHUNK_BYTES);
            }
            case "chunk": {
                Map<String, Object> upload = uploads.get(body.getString("id"));
                if (upload == null) {
                    throw new Failure(404);
                }
                ByteArrayOutputStream data = (ByteArrayOutputStream) upload.get("data");
                if (body.getInt("offset") != data.size()) {
                    throw new Failure(409);
                }
                data.write(Base64.getDecoder().decode(body.getString("data")));
                return new JSONObject().put("next", data.size());
            }
            case "commit": {
                Map<String, Object> upload = uploads.remove(body.getString("id"));
                if (upload == null) {
                    throw new Failure(404);
                }
                byte[] data = ((ByteArrayOutputStream) upload.get("data")).toByteArray();
                if (data.length != (int) upload.get("bytes") || !sha256(data).equals(upload.get("sha"))) {
                    throw new Failure(422);
                }
                upload.put("id", body.getString("id"));
                upload.put("data", data);
                account.backup = upload;
                return new JSONObject().put("snapshot", snapshot(upload));
            }
            case "read": {
                if (account.backup == null || !account.backup.get("id").equals(body.getString("id"))) {
                    throw new Failure(404);
                }
                byte[] data = (byte[]) account.backup.get("data");
                int offset = body.getInt("offset");
                int length = Math.max(0, Math.min(CHUNK_BYTES, data.length - offset));
                return new JSONObject().put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length)))
                        .put("next", offset + length);
            }
            case "delete":
                if (account.backup == null || !account.backup.get("id").equals(body.getString("id"))) {
                    throw new Failure(404);
                }
                account.backup = null;
                return new JSONObject();
            default:
                throw new Failure(404);
        }
    }

    private static JSONObject snapshot(Map<String, Object> backup) throws Exception {
        return new JSONObject().put("count", backup.get("count")).put("size", ((byte[]) backup.get("data")).length)
                .put("id", backup.get("id")).put("sha", backup.get("sha"));
    }

    private JSONObject screen(String action, Account account, JSONObject body) throws Exception {
        switch (action) {
            case "start": {
                if (!body.optBoolean("consent")) {
                    throw new Failure(400);
                }
                String device = body.getString("deviceId");
                if (account.firstDevice == null) {
                    account.firstDevice = device;
                }
                if (!account.firstDevice.equals(device)) {
                    throw new Failure(403);
                }
                String session = UUID.randomUUID().toString();
                String publish = UUID.randomUUID().toString();
                screenSessions.put(session, new String[]{publish});
                return new JSONObject().put("sessionId", session).put("publishToken", publish);
            }
            case "frame": {
                String[] session = screenSessions.get(body.getString("sessionId"));
                if (session == null) {
                    throw new Failure(410);
                }
                if (!session[0].equals(body.getString("publishToken"))) {
                    throw new Failure(401);
                }
                latestFrame = Base64.getDecoder().decode(body.getString("jpeg"));
                return new JSONObject();
            }
            case "stop":
                screenSessions.remove(body.getString("sessionId"));
                screenStopped = body.getString("sessionId");
                return new JSONObject();
            default:
                throw new Failure(404);
        }
    }
}
