/*
 * Posts JSON to a caller-given webhook URL. When the reply is missing or looks like a 403 error,
 * it schedules a retry on the App Engine task queue and throws ZapierException. The two overloads
 * differ only in taking a JSONObject or a ready JSON string, and in that the first skips the
 * enqueue when the queue lookup returns null.
 */
package com.norbebex.helper;

import com.google.appengine.api.modules.ModulesServiceFactory;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.norbebex.Controls;
import com.norbebex.utils.Fetcher;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZapierHolder {

	private static final Logger logger = Logger.getLogger(ZapierHolder.class.getName());
	
	public static String postToZapier(String url, JSONObject data) throws ZapierException{
		HashMap<String, String> headers = new HashMap<>();
		String response = "";
		headers.put("Content-Type", "application/json");
		try {
			
			response = Fetcher.postToUrl(headers, url, data.toString());
			logger.log(Level.INFO, "Zapier POST: \n{0}\n Zapier Response: {1}", new Object[]{data, response});
			// The check ignores case and needs both markers: "Error 403 Forbidden" triggers a
			// retry, while a reply containing "403" alone is returned normally.
			if(response == null || (response.toUpperCase().contains("403") && response.toUpperCase().contains("ERROR"))){
				logger.log(Level.INFO, "REINTENTANDO ZAPIER RZAP403A");
				
				Queue q = QueueFactory.getQueue(Controls.DEFAULT_QUEUE);
				if(q != null){
					// The retry is a POST to /task/zapier on the current module version's host,
					// delayed 60 seconds. It carries the target in a url header and the unchanged
					// JSON as payload.
					q.add(
						TaskOptions.Builder.withUrl("/task/zapier")
						.method(TaskOptions.Method.POST)
						.header("Host", ModulesServiceFactory.getModulesService().getVersionHostname(null, null))
						.header("url", url)
						.countdownMillis(60000)
						.payload(data.toString()));
				}
				
				
				// Thrown after the enqueue, so the caller learns this post failed even when a
				// retry is pending.
				throw new ZapierException();
			}
			
		} catch (UnsupportedEncodingException | FetcherException ex) {
			logger.log(Level.WARNING, "Error al realizar la petición a Zapier", ex);
		}
		return response;
	}
	
	public static String postToZapier(String url, String jsonData) throws ZapierException{
		HashMap<String, String> headers = new HashMap<>();
		String response = "";
		headers.put("Content-Type", "application/json");
		try {
			
			response = Fetcher.postToUrl(headers, url, jsonData);
			logger.log(Level.INFO, "Zapier POST: \n{0}\n Zapier Response: {1}", new Object[]{jsonData, response});
			if(response == null || (response.toUpperCase().contains("403") && response.toUpperCase().contains("ERROR"))){
				logger.log(Level.INFO, "REINTENTANDO ZAPIER RZAP403B");
				
				Queue q = QueueFactory.getQueue(Controls.DEFAULT_QUEUE);
				q.add(
					TaskOptions.Builder.withUrl("/task/zapier")
					.method(TaskOptions.Method.POST)
					.header("Host", ModulesServiceFactory.getModulesService().getVersionHostname(null, null))
					.header("url", url)
					.countdownMillis(60000)
					.payload(jsonData));
				
				throw new ZapierException();
			}
			
		} catch (UnsupportedEncodingException | FetcherException ex) {
			logger.log(Level.WARNING, "Error al realizar la petición a Zapier", ex);
		}
		return response;
	}
}
