/*
 * Runs the background work that the task queue posts back to the app. It reads the whole body as
 * UTF-8 text and picks a handler by the request path. A mail task hands the body to
 * Emailer.sendMail, and a Zapier task forwards it to the url header. Any other path gets 404.
 */
package com.norbebex;

import com.norbebex.helper.ZapierException;
import com.norbebex.helper.ZapierHolder;
import com.norbebex.service.Emailer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StreamUtils;

/**
 * Handles the task queue's calls: Controls.MAILER sends a queued mail, /task/zapier posts a
 * Zapier payload again to its url header.
 */
public class TaskServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(TaskServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String payload = StreamUtils.copyToString(req.getInputStream(), StandardCharsets.UTF_8);
		// A servlet mapped at /task with path info /zapier gives "/task/zapier"; with an exact
		// mapping the path info is null and adds nothing.
		String path = req.getServletPath() + (req.getPathInfo() != null ? req.getPathInfo() : "");
		if (path.equals(Controls.MAILER)) {
			Emailer.sendMail(payload);
		} else if (path.equals("/task/zapier")) {
			try {
				// The url header names the Zapier hook; the body goes there unchanged.
				ZapierHolder.postToZapier(req.getHeader("url"), payload);
			} catch (ZapierException ex) {
				// postToZapier has queued the next try already
				logger.log(Level.WARNING, "Zapier no aceptó el reintento a {0}", req.getHeader("url"));
			}
		} else {
			// Unknown task paths are refused, not ignored, so a wrongly routed task does not look
			// like a success.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
