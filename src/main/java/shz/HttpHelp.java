package shz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import shz.msg.FailureMsg;

/**
 * http协议函数式工具
 */
public final class HttpHelp {
    private HttpHelp() {
        throw new IllegalStateException();
    }

    /**
     * 拼接网址参数
     *
     * @param url    网址
     * @param params 参数
     * @return 拼接后的网址
     */
    public static String jointUrl(String url, Map<String, ?> params) {
        if (Validator.isEmpty(params)) {
            return url;
        }
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append("&").append(Coder.urlEncode(k)).append("=")
                .append(Coder.urlEncode(String.valueOf(v))));
        return url.contains("?") ? url + sb.toString() : url + "?" + sb.substring(1);
    }

    /*
    request
     */

    /**
     * 接报文体
     *
     * @param url            网址
     * @param sslContext     ssl上下文
     * @param header         头参数
     * @param method         请求方式
     * @param body           请求体
     * @param proxyHost      代理服务器
     * @param proxyPort      代理端口
     * @param connectTimeout 连接超时(ms)
     * @param readTimeout    读取超时(ms)
     * @return 相应输入流
     */
    public static InputStream requestIs(String url, Supplier<SSLContext> sslContext, Map<String, String> header
            , String method, byte[] body, String proxyHost, int proxyPort, int connectTimeout, int readTimeout) {
        try {
            URL uri = new URL(url);
            HttpURLConnection conn;
            // A proxy is used only when the host is non-blank and the port is positive; otherwise
            // the connection is opened without one.
            if (Validator.nonBlank(proxyHost) && proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                conn = (HttpURLConnection) uri.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) uri.openConnection();
            }
            // The supplier is called only for https connections. A null context keeps the
            // connection's default socket factory.
            if (sslContext != null && conn instanceof HttpsURLConnection) {
                SSLContext ssl = sslContext.get();
                if (ssl != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
                }
            }
            if (Validator.nonEmpty(header)) {
                header.forEach(conn::setRequestProperty);
            }
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            // Output is enabled only for a non-empty body, and it must be written before connect
            // and getResponseCode send the request. A null or empty body sends nothing.
            if (Validator.nonEmpty(body)) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other code, including other 2xx codes such as 204,
            // is thrown with its code and message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw PRException.of(FailureMsg.fail(responseCode, conn.getResponseMessage()));
            }
            return conn.getInputStream();
        } catch (Throwable t) {
            // Every failure leaves through PRException.of, including the one thrown just above.
            throw PRException.of(t);
        }
    }

    /**
     * 接报文体
     *
     * @param url    网址
     * @param header 头参数
     * @param method 请求方式
     * @param body   请求体
     * @return 相应输入流
     */
    public static InputStream requestIs(String url, Map<String, String> header, String method, byte[] body) {
        // A new SSL context with no certificates is built for each request. There is no proxy, and
        // both timeouts are 10 seconds.
        return requestIs(url, HttpHelp::getDefaultSSLContext, header, method, body
                , null, 0, 10000, 10000);
    }

    /**
     * 获取默认的ssl上下文工厂
     * 根证书为信任项
     *
     * @param certificates 根证书
     * @return ssl上下文
     */
    public static SSLContext getDefaultSSLContext(Certificate... certificates) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // With no certificates, the trust managers are null and init falls back to the
            // platform's default trust. With certificates, only the manager below decides whether
            // the server is trusted.
            context.init(null, certificates.length == 0 ? null : new SSL509TrustManager[]{new SSL509TrustManager(certificates)}, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            return null;
        }
    }

    private static final class SSL509TrustManager implements X509TrustManager {
        private final Certificate[] certificates;

        SSL509TrustManager(Certificate... certificates) {
            this.certificates = certificates;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Every certificate in the chain must be within its validity period. Each one is
            // verified against the next certificate when that one is a CA (getBasicConstraints >=
            // 0); otherwise it is verified against any of the given roots. The first issuer that
            // verifies ends the inner loop. Only the failure on the last candidate is thrown.
            for (int i = 0; i < chain.length; ++i) {
                X509Certificate cert = chain[i];
                // Make sure that it hasn't expired.
                cert.checkValidity();
                // Verify the certificate's public key chain.
                // 由链中下一张CA证书签发,否则由任一根证书签发
                Certificate[] issuers = i + 1 < chain.length && chain[i + 1].getBasicConstraints() >= 0
                        ? new Certificate[]{chain[i + 1]} : certificates;
                for (int j = 0; j < issuers.length; ++j) {
                    try {
                        cert.verify(issuers[j].getPublicKey());
                        break;
                    } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException
                            | SignatureException e) {
                        if (j == issuers.length - 1) {
                            throw PRException.of(e);
                        }
                    }
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 请求并获取响应文本
     *
     * @param url            网址
     * @param sslContext     ssl上下文
     * @param header         头参数
     * @param method         请求方式
     * @param body           请求体
     * @param proxyHost      代理服务器
     * @param proxyPort      代理端口
     * @param connectTimeout 连接超时(ms)
     * @param readTimeout    读取超时(ms)
     * @param charset        响应编码
     * @return 网页内容
     */
    public static String request(String url, Supplier<SSLContext> sslContext, Map<String, String> header, String method
            , byte[] body, String proxyHost, int proxyPort, int connectTimeout, int readTimeout, Charset charset) {
        InputStream ins = requestIs(url, sslContext, header, method, body, proxyHost, proxyPort, connectTimeout, readTimeout);
        StringWriter sw = new StringWriter();
        // The body is decoded with the given charset; the short overload uses UTF-8.
        IOHelp.read(IOHelp.getBr(ins, charset), sw);
        return sw.toString();
    }

    /**
     * 请求并获取响应文本
     *
     * @param url    网址
     * @param header 头参数
     * @param method 请求方式
     * @param body   请求体
     * @return 网页内容
     */
    public static String request(String url, Map<String, String> header, String method, byte[] body) {
        return request(url, HttpHelp::getDefaultSSLContext, header, method, body
                , null, 0, 10000, 10000, StandardCharsets.UTF_8);
    }

    /**
     * 简易GET
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String get(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "GET", body);
    }

    /**
     * 简易HEAD
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String head(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "HEAD", body);
    }

    /**
     * 简易POST
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String post(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "POST", body);
    }

    /**
     * 简易PUT
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String put(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "PUT", body);
    }

    /**
     * 简易PATCH
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String patch(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "PATCH", body);
    }

    /**
     * 简易DELETE
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String delete(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "DELETE", body);
    }

    /**
     * 简易OPTIONS
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String options(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "OPTIONS", body);
    }

    /**
     * 简易TRACE
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String trace(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "TRACE", body);
    }

    /**
     * 简易CONNECT
     *
     * @param url    网址
     * @param header 头参数
     * @param body   请求体
     * @return 网页内容
     */
    public static String connect(String url, Map<String, String> header, byte[] body) {
        return request(url, header, "CONNECT", body);
    }

    /**
     * 上传多效性文件
     *
     * @param url      网址
     * @param name     表单字段名
     * @param bytes    上传数据
     * @param filename 文件名
     * @return 网页内容
     */
    public static String uploadMultipartFile(String url, String name, byte[] bytes, String filename) {
        // A random boundary makes it unlikely to appear inside the uploaded bytes. The body is the
        // opening boundary line, the part header, a blank line, the raw bytes, CRLF, and then the
        // closing "--boundary--" line.
        final String boundary = Help.uuid();
        Map<String, String> headers = ToMap.get(4)
                .put("Accept", "*/*")
                .put("Transfer-Encoding", "gzip,deflate,binary")
                .put("Connection", "keep-alive")
                .put("Content-Type", "multipart/form-data; boundary=" + boundary)
                .build();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(("--" + boundary + "\r\n").getBytes());
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes());
            baos.write("\r\n".getBytes());
            baos.write(bytes);
            baos.write("\r\n".getBytes());
            baos.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return post(url, headers, baos.toByteArray());
    }

    /**
     * 上传多效性文件
     *
     * @param url      网址
     * @param bytes    上传数据
     * @param filename 文件名
     * @return 网页内容
     */
    public static String uploadMultipartFile(String url, byte[] bytes, String filename) {
        // The form field name is fixed to "file".
        return uploadMultipartFile(url, "file", bytes, filename);
    }

}
