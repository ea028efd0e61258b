/*
 * Sends requests to a license and account service over HTTP or HTTPS and checks what comes back.
 * executeRpc turns a request object's non-null properties into a GET query. createURLReader opens
 * the connection directly and retries through a detected proxy on failure, and _createURLReader
 * applies timeouts, gzip, an optional form POST and, for HTTPS, the shared TLS context and
 * hostname check. The RPC path reads the reply verbatim, verifies the hex signature on its first
 * line, unmarshals it and matches its salt to the request; readFromUrl and authenticateUser
 * instead pass the status and the joined lines to a ResultProcessor. The TLS context and the
 * timeout are static state built once when the class loads.
 */
package com.jetbrains.ls.util;

import com.jetbrains.account.util.AccountServiceConfig;
import com.jetbrains.account.util.ProxySelectorProvider;
import com.jetbrains.ls.JBAPublicKeys;
import com.jetbrains.ls.requests.AbstractRequest;
import com.jetbrains.ls.responses.AbstractResponse;
import com.jetbrains.ls.responses.ObtainUserIdResponse;
import com.jetbrains.ls.responses.ResponseCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpcUtil {
  private static final int SECOND = 1000;
  
  private static final int DEFAULT_TIMEOUT = 30 * SECOND;

  private static final int TIMEOUT;
  static {
    int timeoutBase;
    try {
      // Used as both the connect and the read timeout, in milliseconds. A missing property gives
      // 30000; a non-integer such as "abc" throws NumberFormatException, which is caught and also
      // gives 30000.
      timeoutBase = Integer.parseInt(System.getProperty("license.request.timeout", String.valueOf(DEFAULT_TIMEOUT)));
    }
    catch (Throwable e) {
      timeoutBase = DEFAULT_TIMEOUT;
    }
    TIMEOUT = timeoutBase;
  }

  private static Set<String> IGNORED_PROPERTY_NAMES = new HashSet<String>(Arrays.asList("actionName", "class"));
  /**
   * The static block below sets the factory and context together on success, or only
   * ourSSLConfigError on GeneralSecurityException. Each later HTTPS connection then rethrows that
   * error wrapped in an IOException.
   */
  private static SSLSocketFactory ourSSLSocketFactory;
  private static SSLContext ourSSLClientContext;
  private static GeneralSecurityException ourSSLConfigError;
  
  static {
    try {
      final SSLContext ctx = SSLContext.getInstance("TLS");
      // No key managers, so no client certificate is offered, and the default random source. HTTPS
      // connections opened here judge servers through LicenseServerTrustManager rather than
      // through the platform default manager alone.
      ctx.init(null, new TrustManager[] {new LicenseServerTrustManager()}, null);
      ourSSLSocketFactory = ctx.getSocketFactory();
      ourSSLClientContext = ctx;
    }
    catch (GeneralSecurityException e) {
      ourSSLConfigError = e;
    }
  }
  
  
  public static boolean isActionPropertyIgnored(final String propertyName) {
    return IGNORED_PROPERTY_NAMES.contains(propertyName);
  }

  /**
   * Returns the shared TLS context, or null when its setup failed in the static block.
   */
  @Nullable
  public static SSLContext getClientSSLContext() {
    return ourSSLClientContext;
  }
  
  /**
   * Feeds the UTF-8 bytes of content into the caller's Signature, which must already be
   * initialised for verification, then checks them against the hex-decoded signature. A false
   * result, a Signature error or a bad hex character all end in VerificationFailedException.
   */
  public static void verifySignature(String content, String signature, Signature verifyingSignature) throws VerificationFailedException {
    try {
      verifyingSignature.update(content.getBytes("UTF-8"));
      byte[] sig = decode(signature);
      if (!verifyingSignature.verify(sig)) {
        throw new VerificationFailedException("Verification failed");
      }
    }
    catch (SignatureException e) {
      throw new VerificationFailedException(e);
    }
    catch (UnsupportedEncodingException e) {
      throw new VerificationFailedException(e);
    }
  }

  private static String removePrefix(String str, String prefix) {
    return str.startsWith(prefix) ? str.substring(prefix.length()) : str;
  }

  private static String removeSuffix(String str, String suffix) {
    return str.endsWith(suffix) ? str.substring(0, str.length() - suffix.length()) : str;
  }

  /**
   * Turns each pair of hex digits into one byte, high digit first: "1F" gives (1 << 4) + 15 = 31,
   * and "FF" gives 255, stored as byte -1. The byte count is length / 2, so an odd trailing digit
   * is ignored; "abc" decodes to the single byte 0xab.
   */
  private static byte[] decode(String hex) throws VerificationFailedException {
    byte[] sig = new byte[hex.length() / 2];
    int charIndex = 0;
    for (int i = 0; i < sig.length; i++) {
      int high = decodeChar(hex.charAt(charIndex++));
      int low = decodeChar(hex.charAt(charIndex++));
      sig[i] = (byte)((high << 4) + low);
    }
    return sig;
  }

  /**
   * Accepts upper- and lower-case hex digits; any other character stops decoding with
   * VerificationFailedException.
   */
  private static int decodeChar(char c) throws VerificationFailedException {
    if ('0' <= c && c <= '9') {
      return c - '0';
    }
    if ('A' <= c && c <= 'F') {
      return c - 'A' + 10;
    }
    if ('a' <= c && c <= 'f') {
      return c - 'a' + 10;
    }
    throw new VerificationFailedException("Unexpected character in signature");
  }
  
  /**
   * Copies the reader to its end in 1024-char chunks without touching line breaks, so the text
   * stays character-for-character what the signature covers. The readLine loop in readFromUrl
   * would rewrite line endings.
   */
  private static String readFully(BufferedReader reader) throws IOException {
    StringBuilder out = new StringBuilder();
    char[] buffer = new char[1024];
    int chars = reader.read(buffer);
    while (chars >= 0) {
      out.append(buffer, 0, chars);
      chars = reader.read(buffer);
    }
    return out.toString();
  }

  /**
   * Fetches url with GET and returns the verified body. On a non-200 status the reader holds only
   * the HTTP status message, which becomes the IOException text.
   */
  @Nullable
  private static String executeRpc(URL url, Signature verifyingSignature) throws IOException, VerificationFailedException {
    Pair<Integer, BufferedReader> result = createURLReader(url, Collections.<String, String>emptyMap());
    String response = readFully(result.snd);
    if (result.fst != HttpURLConnection.HTTP_OK) {
      throw new IOException("Remote call failed: " + response);
    }
    verifySignedContent(response, verifyingSignature);
    return response;
  }

  // The first line carries the hex signature of the rest as "<!-- signature -->"
  public static void verifySignedContent(String content, Signature verifyingSignature) throws VerificationFailedException {
    // Splits at the first newline into the signature line and the data after it, without that
    // newline. Text with no newline has an empty first line and is rejected, as is a first line
    // not wrapped in "<!-- " and " -->". For example, "<!-- 0a1b -->\nbody" checks the bytes 0x0a
    // 0x1b against "body".
    int idx = content.indexOf('\n');
    String comment = idx >= 0 ? content.substring(0, idx) : "";
    String data = idx >= 0 ? content.substring(idx + 1) : content;
    if (comment.startsWith("<!-- ") && comment.endsWith(" -->")) {
      String signature = removeSuffix(removePrefix(comment, "<!-- "), " -->");
      verifySignature(data, signature, verifyingSignature);
    }
    else {
      throw new VerificationFailedException("Validation failed");
    }
  }
  
  /**
   * GET variant that returns the body on status 200. ResultProcessor.processResult cannot throw a
   * checked exception, so the callback returns the IOException as a value and it is thrown here. A
   * 404 with the message Not Found becomes "Http error 404: Not Found".
   */
  public static String readFromUrl(URL url) throws IOException {
    final Object result = readFromUrl(url, Collections.<String, String>emptyMap(), new ResultProcessor<Object>() {
      public Object processResult(int responseCode, String responseContent) {
        if (responseCode == HttpURLConnection.HTTP_OK) {
          return responseContent;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("Http error ").append(responseCode);
        if (responseContent != null && !responseContent.isEmpty()) {
          buf.append(": ").append(responseContent);
        }
        return new IOException(buf.toString());
      }
    });
    if (result instanceof IOException) {
      throw ((IOException)result);
    }
    return (String)result;
  }

  /**
   * Sends a GET, or a form POST when postData is non-empty. The response lines are joined with
   * "\n", which normalises line endings and drops any trailing newline, and handler maps the
   * status code and text to a result. The reader is closed even when reading fails, and in that
   * case the handler is not called.
   */
  public static <Result> Result readFromUrl(final URL url, final Map<String, String> postData, final ResultProcessor<Result> handler) throws IOException {
    final Pair<Integer, BufferedReader> response = createURLReader(url, postData);
    final BufferedReader reader = response.snd;
    final StringBuilder result = new StringBuilder();
    try {
      String line = reader.readLine();
      while (line != null) {
        if (result.length() > 0) {
          result.append("\n");
        }
        result.append(line);
        line = reader.readLine();
      }
    }
    finally {
      reader.close();
    }
    return handler.processResult(response.fst, result.toString());
  }

  @NotNull
  private static Pair<Integer, BufferedReader> createURLReader(URL url, Map<String, String> postData) throws IOException {
    // Tries a direct connection first, and only on IOException looks up a proxy for url and
    // repeats the whole request through it. If no proxy is found or the lookup fails, the first
    // exception is rethrown; failures of the proxied attempt propagate unchanged.
    try {
      return _createURLReader(url, null, postData);
    }
    catch (IOException originalException) {
      Proxy detectedProxy = null;
      try {
        detectedProxy = ProxySelectorProvider.getProxy(url);
      }
      catch (IOException ignored) {
      }
      if (detectedProxy == null) {
        throw originalException;
      }
      return _createURLReader(url, detectedProxy, postData);
    }
  }

  /**
   * Opens and configures one connection, sends any form data and returns the status with a reader.
   * For a non-200 HTTP status the reader wraps the status message, not the body; non-HTTP
   * connections skip the status check and are reported as 200.
   */
  @NotNull
  private static Pair<Integer, BufferedReader> _createURLReader(URL url, @Nullable Proxy proxy, Map<String, String> postData) throws IOException {
    final URLConnection connection = proxy == null ? url.openConnection() : url.openConnection(proxy);
    if (connection instanceof HttpsURLConnection) {
      // A failed TLS setup only surfaces here, as an IOException on each HTTPS request.
      if (ourSSLConfigError != null) {
        throw new IOException(ourSSLConfigError);
      }
      final HttpsURLConnection secureConn = (HttpsURLConnection)connection;
      secureConn.setSSLSocketFactory(ourSSLSocketFactory);
      final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
      // The hostname check passes if the platform default verifier accepts the name. Failing that,
      // it passes only if the peer's whole certificate chain is signed by the license server key
      // and currently valid.
      secureConn.setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
          if (defaultVerifier != null && defaultVerifier.verify(hostname, sslSession)) {
            return true;
          }
          return isSignedByLicenseServerKey(sslSession);
        }
      });
    }
    // All settings must be made before getOutputStream or getResponseCode, because those connect.
    connection.setReadTimeout(TIMEOUT);
    connection.setConnectTimeout(TIMEOUT);
    connection.setRequestProperty("Accept-Encoding", "gzip");
    if (!postData.isEmpty()) {
      connection.setDoOutput(true);
      // Builds a form-encoded body: keys are written as they are, values are URL-encoded as UTF-8,
      // and pairs are joined by & in the map's iteration order. For example, username "a b" gives
      // "username=a+b".
      final StringBuilder query = new StringBuilder();
      for (Map.Entry<String, String> entry : postData.entrySet()) {
        if (query.length() > 0) {
          query.append("&");
        }
        query.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue(), "utf-8"));
      }
      // The body is written and its stream closed before the status is read below.
      final OutputStream os = connection.getOutputStream();
      try {
        os.write(query.toString().getBytes("utf-8"));
      }
      finally {
        os.close();
      }
    }
    if (connection instanceof HttpURLConnection) {
      final HttpURLConnection httpConnection = (HttpURLConnection)connection;
      final int responseCode = httpConnection.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        return new Pair<Integer, BufferedReader>(responseCode, new BufferedReader(new StringReader(httpConnection.getResponseMessage())));
      }
    }
    // Gzip is unwrapped only when the server declared it, and the bytes are then decoded with the
    // platform default charset.
    InputStream is = connection.getInputStream();
    final String contentEncoding = connection.getContentEncoding();
    if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)) {
      is = new GZIPInputStream(is);
    }
    return new Pair<Integer, BufferedReader>(HttpURLConnection.HTTP_OK, new BufferedReader(new InputStreamReader(is)));
  }

  /**
   * Every certificate in the chain must be signed by SERVER_CERT_SIGNATURE_PUBLIC_KEY and, if it
   * is an X.509 certificate, be inside its validity period. An empty chain or any exception,
   * including an unverified peer, gives false.
   */
  private static boolean isSignedByLicenseServerKey(SSLSession session) {
    try {
      Certificate[] certs = session.getPeerCertificates();
      if (certs == null || certs.length == 0) {
        return false;
      }
      for (Certificate cert : certs) {
        cert.verify(JBAPublicKeys.SERVER_CERT_SIGNATURE_PUBLIC_KEY);
        if (cert instanceof X509Certificate) {
          ((X509Certificate)cert).checkValidity();
        }
      }
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Posts the username and password to the auth URL. A 401 maps to a fixed wrong-credentials
   * error, any other non-200 status to an error carrying the status message, and 200 to a response
   * built from the body with ResponseCode.OK.
   */
  public static ObtainUserIdResponse authenticateUser(final String loginName, final String password) throws IOException, VerificationFailedException {
    final Map<String, String> data = new HashMap<String, String>();
    data.put("username", loginName);
    data.put("password", password);
    return readFromUrl(new URL(AccountServiceConfig.getAuthUrl()), data, new ResultProcessor<ObtainUserIdResponse>() {
      public ObtainUserIdResponse processResult(int responseCode, String responseContent) {
        if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
          return ObtainUserIdResponse.error("Wrong username or password");
        }
        if (responseCode != HttpURLConnection.HTTP_OK) {
          return ObtainUserIdResponse.error(responseContent);
        }
        return new ObtainUserIdResponse(responseContent, ResponseCode.OK, "", 0L);
      }
    });
  }

  /**
   * Runs executeRpc against the license URL with a verifying signature from JBAPublicKeys.
   */
  public static <T extends AbstractResponse> Pair<T, String> executeRpcToJBA(AbstractRequest<T> request)
    throws IOException, VerificationFailedException {
    return executeRpc(AccountServiceConfig.getLicenseUrl(), request, JBAPublicKeys.createVerifyingSignature());
  }

  /**
   * Returns the unmarshalled response paired with the raw signed text, including its signature
   * line.
   */
  @NotNull
  public static <T extends AbstractResponse> Pair<T, String> executeRpc(String serviceUrl, AbstractRequest<T> request,
                                                                        Signature verifyingSignature) throws VerificationFailedException, IOException {
    request.setClientVersion(2);
    StringBuilder strUrl = new StringBuilder();

    strUrl.append(serviceUrl);
    // The URL takes the form <serviceUrl>/rpc/<action>?name=value&..., with one pair per non-null
    // property. For example, properties a=1, b=null and c="p q" give ?a=1&c=p+q; when no property
    // is non-null, no "?" is added.
    strUrl.append("/rpc/").append(request.getActionName());

    try {
      List<PropertyDsc> propertyDescriptors = IntrospectionUtil.getProperties(request.getClass());
      boolean firstParam = true;
      for (PropertyDsc propertyDescriptor : propertyDescriptors) {
        String name = propertyDescriptor.getName();
        Object propValue = propertyDescriptor.getReadMethod().invoke(request);
        if (propValue == null) {
          continue;
        }
        String stringPropertyValue = propValue.toString();
        if (firstParam) {
          strUrl.append("?");
          firstParam = false;
        }
        else {
          strUrl.append("&");
        }
        strUrl.append(name).append("=").append(URLEncoder.encode(stringPropertyValue, "utf-8"));
      }
    } catch (Exception e) {
      // Any reflection or encoding failure while building the query is reported as
      // VerificationFailedException, not IOException.
      throw new VerificationFailedException("Error creating request", e);
    }

    URL url = new URL(strUrl.toString());
    String xml = executeRpc(url, verifyingSignature);
    if (xml == null) {
      throw new IOException("Server response is empty, incomplete or corrupted");
    }
    AbstractResponse response = (AbstractResponse)ResponseMarshaller.unmarshall(xml);
    // The salt in the response must equal the request's salt, which ties the signed reply to this
    // request; a mismatch is rejected even when the signature is valid.
    if (response.getSalt() != request.getSalt()) {
      throw new VerificationFailedException("Salt from server does not equals to salt in request");
    }
    return new Pair<T, String>((T)response, xml);
  }

  /**
   * Callback that turns an HTTP status and the response text into a result; it declares no checked
   * exceptions.
   */
  public interface ResultProcessor<Result> {
    Result processResult(int responseCode, String responseContent);
  }
  
  /**
   * Trust manager for the shared TLS context. A chain passes if all platform default trust
   * managers accept it; otherwise it passes only if every certificate is signed by the license
   * server key and valid.
   */
  private static class LicenseServerTrustManager implements X509TrustManager {
    
    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
    }

    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      // An empty chain or auth type is rejected before any trust check, with
      // IllegalArgumentException rather than CertificateException.
      if (certs == null || certs.length == 0) {
        throw new IllegalArgumentException("null or zero-length certificate chain");
      }
      if (authType == null || authType.isEmpty()) {
        throw new IllegalArgumentException("null or zero-length authentication type");
      }

      try {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        // A null KeyStore loads the platform default trust store.
        tmf.init((KeyStore)null);
        // Every default manager must accept the chain; any failure, including one from the cast,
        // moves on to the custom check.
        for (TrustManager trustManager : tmf.getTrustManagers()) {
          ((X509TrustManager)trustManager).checkServerTrusted(certs, authType);
        }
      }
      catch (Exception e) {
        // failure -> try to use own certificate check
        customCheckServerTrusted(certs);
      }
    }

    /**
     * Fails on the first certificate that is not signed by SERVER_CERT_SIGNATURE_PUBLIC_KEY or is
     * outside its validity period. A CertificateException passes through as it is and other errors
     * are wrapped, so callers see only CertificateException.
     */
    private void customCheckServerTrusted(X509Certificate[] certs) throws CertificateException {
      for (X509Certificate cert : certs) {
        try {
          cert.verify(JBAPublicKeys.SERVER_CERT_SIGNATURE_PUBLIC_KEY);
          cert.checkValidity();
        }
        catch (CertificateException ex) {
          throw ex;
        }
        catch (Exception ex) {
          throw new CertificateException(ex);
        }
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
  }

}
