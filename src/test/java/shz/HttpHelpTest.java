/*
 * Starts a plain and a TLS server on free loopback ports, sharing one handler. The handler stores
 * the last request's method, URI, headers and body in static fields, then replies with fixed UTF-8
 * text. It replies with a bare 404 for paths ending in /missing, and with no body for HEAD. Each
 * test calls HttpHelp, then checks the returned text and the stored request fields. Those fields
 * hold only the most recent request, so each check must follow its own call.
 */
package shz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpHelpTest {
    /**
     * The non-ASCII text and mixed CRLF and LF endings check that the reply is decoded as UTF-8
     * with its line breaks intact.
     */
    private static final String REPLY = "第一行\r\nline 2\n";

    private static HttpServer http;
    private static HttpsServer https;
    private static String base;
    private static String httpsBase;
    private static Certificate rootCert;
    private static Certificate otherCert;

    /**
     * Volatile because the handler runs on server threads while the assertions run on the test
     * thread.
     */
    private static volatile String method;
    private static volatile String uri;
    private static volatile Headers headers;
    private static volatile byte[] body;

    @BeforeAll
    static void start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = HttpHelpTest.class.getResourceAsStream("/localhost.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        // 服务端证书链: 服务端 <- 中间证书 <- 根证书
        Certificate[] chain = ks.getCertificateChain("server");
        // The last chain element is the root, so trusting the root alone works only if the
        // intermediate is validated too.
        rootCert = chain[chain.length - 1];
        otherCert = ks.getCertificate("other");
        // Removing the second entry leaves the key manager only the server key to present; its
        // certificate stays available as an unrelated trust anchor.
        ks.deleteEntry("other");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the JSSE defaults apply.
        ssl.init(kmf.getKeyManagers(), null, null);

        // Port 0 binds a free port, which is read back to build the base URLs.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", HttpHelpTest::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", HttpHelpTest::handle);
        https.start();
        httpsBase = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod();
        uri = ex.getRequestURI().toString();
        headers = ex.getRequestHeaders();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // The whole request body is read before replying, so POST and multipart bodies are fully
        // captured.
        for (int n; (n = ex.getRequestBody().read(buf)) != -1; ) {
            received.write(buf, 0, n);
        }
        body = received.toByteArray();
        byte[] reply = REPLY.getBytes(StandardCharsets.UTF_8);
        if (uri.endsWith("/missing")) {
            // A length of -1 sends no response body.
            ex.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        }
        ex.close();
    }

    @Test
    void jointUrlEncodesParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a b", "x&y");
        params.put("n", 1);
        // Parameters are appended in map order with form encoding: the space becomes "+", the
        // ampersand becomes %26, and the number is written as text.
        assertEquals("http://h/p?a+b=x%26y&n=1", HttpHelp.jointUrl("http://h/p", params));
        // An existing query string is joined with "&" rather than a second "?".
        assertEquals("http://h/p?q=0&a+b=x%26y&n=1", HttpHelp.jointUrl("http://h/p?q=0", params));
        // An empty or null map leaves the URL unchanged.
        assertEquals("http://h/p", HttpHelp.jointUrl("http://h/p", Collections.emptyMap()));
        assertEquals("http://h/p", HttpHelp.jointUrl("http://h/p", null));
    }

    @Test
    void verbsSendHeaderAndBodyAndReadReply() {
        assertEquals(REPLY, HttpHelp.get(base + "g", Collections.singletonMap("X-Test", "v1"), null));
        assertEquals("GET", method);
        assertEquals("v1", headers.getFirst("X-Test"));

        // The POST body must reach the server byte for byte.
        assertEquals(REPLY, HttpHelp.post(base + "p", null, "数据".getBytes(StandardCharsets.UTF_8)));
        assertEquals("POST", method);
        assertEquals("数据", new String(body, StandardCharsets.UTF_8));

        // HEAD has no reply body, so the result is an empty string.
        assertEquals("", HttpHelp.head(base + "h", null, null));
        assertEquals("HEAD", method);
    }

    @Test
    void non200EndsInPRExceptionWithServerCode() {
        // A non-200 status becomes a PRException carrying the status code and the server's reason
        // phrase.
        PRException e = assertThrows(PRException.class, () -> HttpHelp.get(base + "missing", null, null));
        assertEquals(404, e.failure().code());
        assertEquals("Not Found", e.failure().msg());
    }

    @Test
    void requestGoesThroughProxy() {
        // The proxy points at the local plain server, which then sees the absolute URL in the
        // request line; the named host itself is never contacted.
        String reply = HttpHelp.request("http://example.invalid/x", null, null, "GET", null
                , "127.0.0.1", http.getAddress().getPort(), 5000, 5000, StandardCharsets.UTF_8);
        assertEquals(REPLY, reply);
        assertEquals("http://example.invalid/x", uri);
    }

    @Test
    void uploadMultipartFileSendsFormData() {
        HttpHelp.uploadMultipartFile(base + "up", "文件".getBytes(StandardCharsets.UTF_8), "a.txt");
        String contentType = headers.getFirst("Content-Type");
        String prefix = "multipart/form-data; boundary=";
        assertEquals(prefix, contentType.substring(0, prefix.length()));
        // The boundary is read from the header to build the expected body.
        String boundary = contentType.substring(prefix.length());
        // One part named file with the given filename and no part Content-Type, then the data and
        // a closing boundary ending in "--".
        assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\n"
                + "文件\r\n--" + boundary + "--\r\n", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    void sslContextTrustsOnlyGivenRoot() {
        // Trusting only the chain's root is enough for the handshake.
        assertEquals(REPLY, HttpHelp.request(httpsBase, () -> HttpHelp.getDefaultSSLContext(rootCert), null
                , "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
        // An extra unrelated certificate beside the root does not stop trust.
        assertEquals(REPLY, HttpHelp.request(httpsBase, () -> HttpHelp.getDefaultSSLContext(otherCert, rootCert)
                , null, "GET", null, null, 0, 5000, 5000, StandardCharsets.UTF_8));
        // Trusting only the unrelated certificate fails the handshake. The TLS error is wrapped,
        // so failure() is null.
        PRException e = assertThrows(PRException.class, () -> HttpHelp.request(httpsBase
                , () -> HttpHelp.getDefaultSSLContext(otherCert), null, "GET", null, null, 0, 5000, 5000
                , StandardCharsets.UTF_8));
        assertNull(e.failure());
    }

    @Test
    void simpleVerbsOnHttpsKeepJvmTrust() {
        // The plain get passes no SSL context and is expected to succeed over TLS.
        assertEquals(REPLY, HttpHelp.get(httpsBase, null, null));
    }
}
