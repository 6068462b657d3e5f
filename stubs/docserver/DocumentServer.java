/*
 * Stand-in for the real document server, which converts a user's office documents for the phone
 * and can't be had here. It answers the requests of unnamed.ServerClient from an accounts file
 * and a folder of documents stored already converted.
 */
package docserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Usage: DocumentServer [port [home folder [accounts file]]]; by default port 8080, the folder
 * stubs/Demo and the file stubs/accounts.txt.
 */
public class DocumentServer implements HttpHandler {
    /** The demo account ("Try demo": no country code, no phone, empty password). */
    private static final String DEMO_ACCOUNT = "+";
    private static final String REALM = "documents";
    private static final List<String> DOCUMENT_EXTENSIONS =
        Arrays.asList("doc", "wpd", "txt", "pdf", "xls", "qpw", "csv", "ppt", "shw");

    private final File home;
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** Nonces handed out and not used yet; each is good for one request. */
    private final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, Map<String, String>> profiles =
        Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
    private final SecureRandom random = new SecureRandom();

    public DocumentServer(File home, File accounts) throws IOException {
        this.home = home;
        passwords.put(DEMO_ACCOUNT, "");
        for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && !line.startsWith("#"))
                passwords.put(fields[0], fields[1]);
        }
    }

    /** Starts serving on the port of this machine's loopback; port 0 takes a free one. */
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File home = new File(args.length > 1 ? args[1] : "stubs/Demo");
        File accounts = new File(args.length > 2 ? args[2] : "stubs/accounts.txt");
        HttpServer server = new DocumentServer(home, accounts).start(port);
        System.out.println("Document server stand-in on http://localhost:"
                           + server.getAddress().getPort() + "/ serving " + home);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parameters(exchange);
            String account = params.get("account");
            String password = account == null ? null : passwords.get(account);
            String nonce = params.get("nonce");
            boolean fresh = nonce != null && nonces.remove(nonce);
            if (!fresh || password == null
                || !response(credentials(account, password), nonce).equals(params.get("response"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", nonce=\"" + newNonce() + "\"");
                send(exchange, 401, null, null, null, null);
            } else if (!account.equals(DEMO_ACCOUNT)) {
                // A right password of a paying account: the stand-in holds no paid subscription.
                send(exchange, 402, null, null, null, null);
            } else {
                answer(exchange, params, account, credentials(account, password));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null, null, null, null);
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange, Map<String, String> params, String account,
                        byte[] key) throws Exception {
        String action = params.get("action");
        File folder = params.get("dir") == null ? home : new File(home, stripExtension(params.get("dir")));
        String text;
        if ("login".equals(action)) {
            String session = hex(randomBytes());
            sessions.put(session, account);
            exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
            text = "homeDir=" + home.getName() + "\nmsg1=Welcome! Your folder " + home.getName()
                + " holds " + sorted(home.listFiles(), false).size() + " items.\n"
                + (profiles.containsKey(account) ? "" : "update=true\n");
        } else if ("list".equals(action)) {
            StringBuilder lines = new StringBuilder();
            for (Map.Entry<String, String> entry : list(folder).entrySet())
                lines.append(entry.getKey()).append('\033').append(entry.getValue()).append('\n');
            text = lines.toString();
        } else if ("fetch".equals(action)) {
            File file = find(folder, params.get("filename"));
            if (file == null) {
                send(exchange, 404, null, null, null, null);
                return;
            }
            String name = file.getName().toLowerCase();
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : null;
            byte[] data = Files.readAllBytes(file.toPath());
            if (type != null) {
                sendEncrypted(exchange, type, "twofish", data, key);
                return;
            }
            text = new String(data, StandardCharsets.UTF_8);
        } else if ("profile".equals(action)) {
            Map<String, String> profile = new TreeMap<String, String>(params);
            profile.keySet().removeAll(Arrays.asList("action", "change", "account", "nonce", "response"));
            profiles.put(account, profile);
            text = "stored=" + profile.size() + "\n";
        } else if ("share".equals(action)) {
            String fileName = params.get("filename");
            if (fileName == null || !new File(folder, fileName).exists()) {
                send(exchange, 404, null, null, null, null);
                return;
            }
            String scheme = "true".equals(params.get("useHTTPS")) ? "https" : "http";
            String link = scheme + "://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath() + "?action=view&filename=" + fileName
                + (params.get("dir") == null ? "" : "&dir=" + params.get("dir"));
            text = account + " shares " + fileName + " with " + params.get("shareTo") + ": " + link;
        } else if ("logout".equals(action)) {
            sessions.values().remove(account);
            // The account's nonce ends: the one this answer names is not accepted.
            String nonce = newNonce(false);
            send(exchange, 200, "text/plain; charset=utf-8", nonce, "gzip, twofish",
                 encrypt(gzip(new byte[0]), key, nonce));
            return;
        } else {
            send(exchange, 404, null, null, null, null);
            return;
        }
        sendEncrypted(exchange, "text/plain; charset=utf-8", "gzip, twofish",
                      gzip(text.getBytes(StandardCharsets.UTF_8)), key);
    }

    /**
     * The entries of a folder as the client lists them, by name: file name to title. A directory
     * with a document extension is one document whose files "n title" are its parts, in order of n.
     */
    private Map<String, String> list(File folder) {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        for (File file : sorted(folder.listFiles(), false)) {
            String name = file.getName();
            if (document(file) != null) {
                for (File part : sorted(file.listFiles(), true)) {
                    String[] numberAndTitle = part.getName().split(" ", 2);
                    entries.put(stripExtension(name) + "." + numberAndTitle[0] + "." + document(file),
                                numberAndTitle[1].replaceFirst("\\.(png|jpg)$", ""));
                }
            } else if (file.isDirectory()) {
                entries.put(name + ".dir", name);
            } else {
                entries.put(name, stripExtension(name));
            }
        }
        return entries;
    }

    /** The document extension of a directory that holds one converted document, else null. */
    private static String document(File file) {
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        return file.isDirectory() && DOCUMENT_EXTENSIONS.contains(extension) ? extension : null;
    }

    /** Files by name, or by their leading number. */
    private static List<File> sorted(File[] files, final boolean byNumber) {
        List<File> list = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
        Collections.sort(list, new Comparator<File>() {
            public int compare(File a, File b) {
                return byNumber ? number(a) - number(b) : a.getName().compareTo(b.getName());
            }
        });
        return list;
    }

    private static int number(File part) {
        return Integer.parseInt(part.getName().split(" ", 2)[0]);
    }

    /** The file a listed name stands for: a file as it is, or a document's part "Name.n.ext". */
    private File find(File folder, String fileName) {
        if (fileName == null)
            return null;
        File file = new File(folder, fileName);
        if (file.isFile())
            return file;
        String[] parts = fileName.split("\\.");
        if (parts.length < 3)
            return null;
        File document = new File(folder, stripExtension(stripExtension(fileName)) + "." + parts[parts.length - 1]);
        for (File part : sorted(document.listFiles(), false)) {
            if (part.getName().startsWith(parts[parts.length - 2] + " "))
                return part;
        }
        return null;
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot == -1 ? name : name.substring(0, dot);
    }

    /** The query's and the form body's parameters. */
    private static Map<String, String> parameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; )
            body.write(buffer, 0, n);
        String form = (query == null ? "" : query) + "&" + new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                           URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** MD5 of the UTF-8 bytes of "account:password". */
    static byte[] credentials(String account, String password) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("MD5").digest((account + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Lower-case hex MD5 of the credentials followed by ":nonce". */
    private static String response(byte[] credentials, String nonce) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(credentials);
        return hex(md5.digest((":" + nonce).getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] randomBytes() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }

    private String newNonce() {
        return newNonce(true);
    }

    private String newNonce(boolean accepted) {
        String nonce = hex(randomBytes());
        if (accepted)
            nonces.add(nonce);
        return nonce;
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    /** Twofish, OFB with 128-bit feedback, PKCS#7 padding; the IV is the hex-decoded nonce. */
    public static byte[] encrypt(byte[] data, byte[] key, String nonce) throws InvalidCipherTextException {
        byte[] iv = new byte[16];
        for (int i = 0; i < iv.length; i++)
            iv[i] = (byte) Integer.parseInt(nonce.substring(2 * i, 2 * i + 2), 16);
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new OFBBlockCipher(new TwofishEngine(), 128));
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        cipher.doFinal(out, length);
        return out;
    }

    /** A 200 answer whose next nonce is the IV of its encryption. */
    private void sendEncrypted(HttpExchange exchange, String type, String encoding, byte[] data,
                               byte[] key) throws Exception {
        String nonce = newNonce();
        send(exchange, 200, type, nonce, encoding, encrypt(data, key, nonce));
    }

    private static void send(HttpExchange exchange, int code, String type, String nextNonce,
                             String encoding, byte[] body) throws IOException {
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        if (nextNonce != null)
            exchange.getResponseHeaders().set("Authentication-Info", "nextnonce=\"" + nextNonce + "\"");
        if (encoding != null)
            exchange.getResponseHeaders().set("Content-Encoding", encoding);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
