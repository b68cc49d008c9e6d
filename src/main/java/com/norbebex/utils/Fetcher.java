/*
 * Sends HTTP requests and returns the response body as a string, URL-decoded as UTF-8 when
 * possible. GET goes through getFromUrl. POST and PATCH go through the seven-argument
 * requestToUrl, and postToUrlUsingFetcher sends POSTs through the App Engine URL Fetch service
 * instead. Both HttpURLConnection paths copy an AuthCode response header back into the caller's
 * headers map, so passing the same map again sends that code with the next request.
 * generateSecureConnect chains them: it GETs a public key, then POSTs an RSA-encoded AES key, and
 * returns the Comunicator it set up.
 */
package com.norbebex.utils;

import com.google.appengine.api.urlfetch.FetchOptions;
import com.google.appengine.api.urlfetch.HTTPHeader;
import com.google.appengine.api.urlfetch.HTTPMethod;
import com.google.appengine.api.urlfetch.HTTPRequest;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;
import com.norbebex.helper.FetcherException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Fetcher {

    public static final String BASE_CHARSET = "UTF-8";
    public static final String ENCODING_CHARSET = "charset=" + BASE_CHARSET;
    /**
     * Content types built on the UTF-8 charset; generateSecureConnect sets MIME_JSON for its GET
     * and MIME_BASE_64_TEXT for its POST.
     */
    public static final String MIME_JSON = "application/json;" + ENCODING_CHARSET;
    public static final String MIME_BASE_64_TEXT = "text/plain;" + ENCODING_CHARSET;
    /**
     * Header name that getFromUrl and requestToUrl copy from a response into the caller's map when
     * present.
     */
    public static final String HEADER_AUTH_CODE = "AuthCode";
    public static final String HEADER_PK = "pk";

    private static final Logger logger = Logger.getLogger(Fetcher.class.getName());

    /**
     * Performs a GET with the given headers, which may be null, and returns the body lines joined
     * and then URL-decoded. Every exception is caught and logged, and "" is returned.
     */
    public static String getFromUrl(Map<String, String> headers, String targetUrl) throws UnsupportedEncodingException {

        StringBuilder response = new StringBuilder("");

        URL url;
        HttpURLConnection connection;
        InputStreamReader isr;
        BufferedReader reader;

        String resp = "";
        String line;
        boolean mustContinue = true;

        try {

            logger.log(Level.INFO, "GET {0}", targetUrl);
            url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setDoOutput(false);
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply is handled here with its own status and
            // body.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);

            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    connection.setRequestProperty(headerName, headers.get(headerName));
                }
            }

            // The stream is opened before the status is checked. If opening fails, for example
            // with the IOException HttpURLConnection raises for an error status, control reaches
            // the catch blocks below and "" is returned.
            isr = new InputStreamReader(connection.getInputStream(), Charset.forName(BASE_CHARSET));

            // Only 403 and 204 stop the body from being read; 200, 202 and any other code leave
            // mustContinue at its initial true.
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_FORBIDDEN://403
                    logger.log(Level.WARNING, "El servidor requiere autenticación");
                    mustContinue = false;
                    break;
                case HttpURLConnection.HTTP_ACCEPTED://202
                case HttpURLConnection.HTTP_OK://200
                    logger.log(Level.INFO, "La petición ha sido aceptada");
                    mustContinue = true;
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT://204
                    logger.log(Level.INFO, "La petición se recibió por el destino y éste indicó que no había respuesta");
                    mustContinue = false;
                    break;
                default:
                    logger.log(Level.WARNING, "Código de respuesta: {0}", connection.getResponseCode());
                    break;
            }

            if (mustContinue) {
                reader = new BufferedReader(isr);
                // readLine drops line terminators, so a multi-line body comes back as one line,
                // e.g. "a\nb" becomes "ab".
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            isr.close();

            // The caller's map must be mutable for this copy; a later call with the same map then
            // sends the code as a request header.
            if (headers != null && connection.getHeaderField(HEADER_AUTH_CODE) != null) {
                headers.put(HEADER_AUTH_CODE, connection.getHeaderField(HEADER_AUTH_CODE));
            }

            try {
                // URL decoding turns '+' into a space and %XX sequences into characters, e.g.
                // "a+b%3D" becomes "a b="; a malformed % sequence throws, and the undecoded text
                // is kept.
                resp = URLDecoder.decode(response.toString(), BASE_CHARSET);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al decodificar el string", ex);
                resp = response.toString();
            }

            // The body may carry key material, so only its size is logged
            logger.log(Level.INFO, "Respuesta de {0} caracteres", resp.length());
        } catch (MalformedURLException e) {
            logger.log(Level.WARNING, "URLError" + e.getMessage(), e);
        } catch (IOException e) {
            logger.log(Level.WARNING, "IOError " + e.getMessage(), e);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error" + ex.getMessage(), ex);
        }

        return resp;

    }

    /**
     * POSTs data through the URL Fetch service with certificate validation on. It returns the
     * UTF-8 body for 200, 201 or 202, and "" for 204, any other status or any exception, including
     * the one a null data causes.
     */
    public static String postToUrlUsingFetcher(Map<String, String> headers, String url, String data) {

        String resp = "";

        try {
            URL url_ = new URL(url);

            URLFetchService fetcher = URLFetchServiceFactory.getURLFetchService();
            FetchOptions lFetchOptions = FetchOptions.Builder.validateCertificate();

            HTTPRequest request = new HTTPRequest(url_, HTTPMethod.POST, lFetchOptions);

            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    request.addHeader(new HTTPHeader(headerName, headers.get(headerName)));
                }
            }

            request.setPayload(data.getBytes(Charset.forName(BASE_CHARSET)));
            HTTPResponse response = fetcher.fetch(request);

            switch (response.getResponseCode()) {
                case HttpURLConnection.HTTP_ACCEPTED://202
                case HttpURLConnection.HTTP_OK://200
                case HttpURLConnection.HTTP_CREATED://201
                    resp = new String(response.getContent(), Charset.forName(BASE_CHARSET));
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT://204
                    break;
                default:
                    logger.log(Level.WARNING, "ResponseCode: {0}", response.getResponseCode());
                    return resp;
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al realizar la peticion", ex);
        }
        return resp;
    }

    /**
     * Shorthand for requestToUrl with method POST; the overridePatch flag passed along only
     * matters for PATCH.
     */
    public static String postToUrl(Map<String, String> headers, String targetUrl, String data) throws UnsupportedEncodingException, FetcherException {
        return requestToUrl("POST", headers, targetUrl, data);
    }

    public static String postToUrl(Map<String, String> headers, String targetUrl, String data, Charset requestCharset, Charset responseCharset) throws UnsupportedEncodingException, FetcherException {
        return requestToUrl("POST", headers, targetUrl, data, requestCharset, responseCharset, true);
    }

    /**
     * Uses UTF-8 for both directions and turns the PATCH override on, so patchToUrl always goes
     * out as a POST carrying X-HTTP-Method-Override.
     */
    public static String requestToUrl(String method, Map<String, String> headers, String targetUrl, String data) throws UnsupportedEncodingException, FetcherException {
        return requestToUrl(method, headers, targetUrl, data, Charset.forName(BASE_CHARSET), Charset.forName(BASE_CHARSET), true);
    }

    /**
     * Writes data as the request body using the given method and charsets, reads the reply and
     * returns it URL-decoded. A malformed URL or an I/O failure outside the inner handlers becomes
     * FetcherException with code 100. Failures while reading the reply are logged, and whatever
     * was read so far is returned. Null charsets fall back to UTF-8.
     */
    public static String requestToUrl(String method, Map<String, String> headers, String targetUrl, String data, Charset requestCharset, Charset responseCharset, boolean overridePatch) throws UnsupportedEncodingException, FetcherException {

        StringBuilder response = new StringBuilder("");

        URL url;
        HttpURLConnection connection;
        OutputStreamWriter writer;
        InputStreamReader isr;
        BufferedReader reader;

        String line;
        String finalResponse;

        if (requestCharset == null) {
            requestCharset = Charset.forName(BASE_CHARSET);
        }

        if (responseCharset == null) {
            responseCharset = Charset.forName(BASE_CHARSET);
        }

        try {
            logger.log(Level.INFO, "{1}  {0} \n {2}", new Object[]{targetUrl, method, data});
            url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();
            // A body is written below for every method, and HttpURLConnection only allows that
            // with doOutput enabled.
            connection.setDoOutput(true);
            connection.setInstanceFollowRedirects(false);

            // HttpURLConnection's setRequestMethod rejects PATCH with ProtocolException, so with
            // overridePatch set the request goes as POST and names the real method in
            // X-HTTP-Method-Override. With the flag off, that ProtocolException is an IOException
            // and becomes FetcherException 100.
            if (method.equalsIgnoreCase("PATCH") && overridePatch) {
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                connection.setRequestMethod("POST");
            } else {
                connection.setRequestMethod(method);
            }

            connection.setConnectTimeout(60000);

            if (headers != null) {
                for (String headerName : headers.keySet()) {
                    connection.setRequestProperty(headerName, headers.get(headerName));
                }
            }

            // getOutputStream opens the connection, so every header has to be set before this
            // line; a connect failure here becomes FetcherException 100.
            writer = new OutputStreamWriter(connection.getOutputStream(), requestCharset);
            writer.write(data);
            writer.close();
            try {

                // The status chooses the handling: 204 reads nothing, 301 and 302 only log the
                // response headers because redirects are not followed, and any other code reads
                // the body.
                switch (connection.getResponseCode()) {
                    case HttpURLConnection.HTTP_NO_CONTENT://204
                        logger.log(Level.INFO, "La petición se recibió por el destino y éste indicó que no había respuesta");
                        break;
                    case HttpURLConnection.HTTP_MOVED_TEMP://302
                    case HttpURLConnection.HTTP_MOVED_PERM://301
                        Map<String, List<String>> respHeaders = connection.getHeaderFields();
                        for (String header : respHeaders.keySet()) {
                            logger.log(Level.INFO, "> ResponseHeader: {0} = {1}", new Object[]{header, String.join(",", respHeaders.get(header))});
                        }
                        break;
                    default:

                        try {
                            // For a status of 400 or more getInputStream throws, which sends
                            // control to the catch below.
                            isr = new InputStreamReader(connection.getInputStream(), responseCharset);

                            reader = new BufferedReader(isr);
                            while ((line = reader.readLine()) != null) {
                                response.append(line);
                            }
                            reader.close();
                        } catch (Exception ex) {
                            logger.log(Level.WARNING, "Error al realizar la conexión", ex);
                            // An error status (400 and above) comes back on every resend, so only
                            // a failed read of another status sends the request again, with the
                            // same method and charsets.
                            if (connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                                return requestToUrl(method, headers, targetUrl, data, requestCharset, responseCharset, overridePatch);
                            }
                        }
                }

                // This runs after every branch of the switch, including 204 and redirects, so an
                // AuthCode sent with those replies is kept too.
                if (headers != null && connection.getHeaderField(HEADER_AUTH_CODE) != null) {
                    headers.put(HEADER_AUTH_CODE, connection.getHeaderField(HEADER_AUTH_CODE));
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al realizar la conección o recuperar la respuesta a la petición ", ex);

                try {
                    // Reached when getResponseCode or the header copy throws. Reading the stream
                    // again appends to whatever the switch had already collected.
                    isr = new InputStreamReader(connection.getInputStream(), responseCharset);

                    reader = new BufferedReader(isr);
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                } catch (Exception ex1) {
                    logger.log(Level.WARNING, "Error al realizar la conexión", ex1);
                }
            }
        } catch (MalformedURLException e) {
            logger.log(Level.WARNING, "Error en la URL, está mal formada", e);
            // Both failure kinds use code 100, so callers can tell them apart only by the message.
            throw new FetcherException(100, e.getMessage());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Error en la petición, no se pudo read", e);
            throw new FetcherException(100, e.getMessage());
        }

        finalResponse = response.toString();

        try {
            // This is the same decoding as in getFromUrl: '+' becomes a space and %XX is decoded,
            // with the raw text kept if decoding throws.
            finalResponse = URLDecoder.decode(response.toString(), BASE_CHARSET);
        } catch (Exception ex1) {
            finalResponse = response.toString();
        }

        return finalResponse;
    }

    /**
     * Runs a key exchange with two URLs. A GET on getPublicKey must return JSON with publicKey and
     * publicExp, and optionally code. A non-blank code reloads an earlier AES key. Otherwise a new
     * AES key plus any authValues are RSA-encoded and POSTed to sendSecureKey, and the AES-decoded
     * reply must carry "error": false or FetcherException is thrown. An empty GET result returns
     * the new Comunicator without any init call on it.
     */
    public static Comunicator generateSecureConnect(Map<String, String> headers, String getPublicKey, String sendSecureKey, Map<String, String> authValues) throws UnsupportedEncodingException, FetcherException {
        Comunicator com1 = new Comunicator();
        // headers is changed in place and shared by both requests, so an AuthCode copied back by
        // the GET is also sent with the POST.
        headers.put("Content-Type", MIME_JSON);

        String jsonKey_ = getFromUrl(headers, getPublicKey);
        if (jsonKey_ != null && !jsonKey_.isEmpty()) {
            JSONObject jsonKey = new JSONObject(jsonKey_);
            // getString throws JSONException when either key is missing, and that exception
            // reaches the caller.
            String publicKey = jsonKey.getString("publicKey");
            String publicExp = jsonKey.getString("publicExp");

            // optString gives "" for a missing code, so the blank check below takes the new-key
            // branch.
            String privateKey = jsonKey.optString("code");

            if (privateKey == null || privateKey.trim().isEmpty()) {

                logger.log(Level.INFO, "Generando una nueva comunicación AES");

                if (publicKey != null && publicExp != null) {
                    com1.initRSAPublicKey(publicKey, publicExp);
                    String secretKey = com1.generateAESKey();
                    JSONObject request = new JSONObject();

                    request.put("privateKey", secretKey);

                    if (authValues != null) {
                        for (String authValue : authValues.keySet()) { //If request should handle custom params
                            request.put(authValue, authValues.get(authValue));
                        }
                    }

                    // The JSON holding the AES key and any authValues is RSA-encoded and then sent
                    // with headers declaring Base64 plain text.
                    String encodedRequest = com1.process(Comunicator.Algorithm.RSA, Comunicator.Process.ENCODE, request.toString()); //Encoding Params from Client Backend

                    headers.put("Content-transfer-encoding", "base64");
                    headers.put("Content-Type", MIME_BASE_64_TEXT);

                    String communication = postToUrl(headers, sendSecureKey, encodedRequest);

                    if (communication != null && !communication.trim().isEmpty()) { //Not Empty Response for established comunication
                        //Response for establishing secure communication with AES
                        communication = communication.replace(" ", "+"); //Resetting correct Base64 cause
                        // URL decoding in requestToUrl turned each Base64 '+' into a space, e.g.
                        // "ab+c" arrived as "ab c", so the replace above restores it before the
                        // AES step.
                        String desccommunitacion = com1.process(Comunicator.Algorithm.AES, Comunicator.Process.DECODE, communication);

                        JSONObject communicationjson = new JSONObject(desccommunitacion);

                        // optBoolean defaults to true, so a reply with no error field counts as a
                        // failure; only an explicit false passes.
                        if (communicationjson.optBoolean("error", true)) {
                            logger.log(Level.WARNING, "Error al crear la autenticación");
                            throw new FetcherException();
                        }
                    }
                }
            } else {
                logger.log(Level.INFO, "Recreando la autenticación con AES previamente generada");
                // The code field carries the earlier AES key, so no POST is made on this branch.
                com1.initAESCipher(privateKey);
            }
        }

        return com1;
    }

    /**
     * Sends json through requestToUrl as PATCH, which goes out as a POST with
     * X-HTTP-Method-Override: PATCH.
     */
    public static String patchToUrl(Map<String, String> headers, String baseUrl, String json) throws UnsupportedEncodingException, FetcherException {
        return requestToUrl("PATCH", headers, baseUrl, json);
    }

}
