/*
 * Adds CORS headers to a response, allowing any origin, the given HTTP methods and the X-CALLBACK
 * request header.
 */
package com.norbebex.helper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMethod;

public abstract class CrossRequest {

    public static void addCORS(HttpServletResponse resp, RequestMethod[] methods) {
        StringBuilder sb = new StringBuilder();
        // Joins the method names with a trailing comma: {GET, POST} gives "GET,POST,", and an
        // empty array gives an empty value.
        for (RequestMethod m : methods) {
            sb.append(m.name()).append(",");
        }
        resp.addHeader("Access-Control-Allow-Origin", "*");
        resp.addHeader("Access-Control-Allow-Methods", sb.toString());
        resp.addHeader("Access-Control-Allow-Headers", "X-CALLBACK, x-callback");
    }
}
