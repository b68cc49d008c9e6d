/*
 * Sends a single SMS by POSTing a URL-encoded form through Fetcher to a fixed remote endpoint. The
 * client id, password and email can be set through the constructor or the setters. They must be in
 * place before sendSMS, which copies them into the form exactly as they are. The caller gets back
 * the raw reply text from the service.
 */
package com.norbebex.helper;

import com.norbebex.utils.Fetcher;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CalixtaSMS {

    private static final Logger logger = Logger.getLogger(CalixtaSMS.class.getName());
    private static final String CALIXTA_SERVER = "https://www.calixtaondemand.com";
    /**
     * Full endpoint URL, built by appending the action path to the server root; every send goes to
     * it.
     */
    private static final String CALIXTA_SMS_SERVICE = CALIXTA_SERVER + "/Controller.php/__a/sms.send.remote.ol.sa";
    private String idClient;
    private String encPwd;
    private String email;

    public CalixtaSMS() {
    }

    public CalixtaSMS(String idClient, String encPwd, String email) {
        this.idClient = idClient;
        this.encPwd = encPwd;
        this.email = email;
    }

    public String getIdClient() {
        return idClient;
    }

    public void setIdClient(String idClient) {
        this.idClient = idClient;
    }

    public String getEncPwd() {
        return encPwd;
    }

    public void setEncPwd(String encPwd) {
        this.encPwd = encPwd;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Builds the form body in a fixed order, e.g.
     * cte=...&encpwd=...&email=...&numtel=5512345678&mtipo=SMS&msg=Hola+mundo. Returns the service
     * reply, or an empty string if building or posting the form fails.
     */
    public String sendSMS(String numtel, String message) {
        StringBuilder data = new StringBuilder();
        String resp = "";
        try {
            Map<String, String> headers = new HashMap<String, String>();
            // Only the phone number and the message are URL-encoded. The three credential values
            // go in unencoded, so they must already be safe for a form body.
            data.append("cte=").append(idClient).append("&");
            data.append("encpwd=").append(encPwd).append("&");
            data.append("email=").append(email).append("&");
            data.append("numtel=").append(URLEncoder.encode(numtel, "UTF-8")).append("&");
            data.append("mtipo=SMS&");
            data.append("msg=").append(URLEncoder.encode(message, "UTF-8"));
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            headers.put("Cache-Control", "no-cache");
            resp = Fetcher.postToUrl(headers, CALIXTA_SMS_SERVICE, data.toString());
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al enviar el mensaje a " + numtel, ex);
        }
        return resp;
    }
}
