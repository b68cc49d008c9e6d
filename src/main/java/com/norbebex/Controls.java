/*
 * Holds deployment settings that build the API and uploader host addresses, along with a shared
 * locale, time zone, date formats and mail queue names. Each Service constant joins the server
 * address, port text and its own path from the one instance ControlsFactory holds. Both host
 * addresses are computed on the first call and then cached, so sandbox settings must be set before
 * that call.
 */
package com.norbebex;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

public class Controls {
	
	public enum View {
		EXAMPLE("test.example"),
    	LOGIN("login"),
    	RESET_PASSWORD("reset.password");

		private String tiles;

		private View(String tiles) {
			this.tiles = tiles;
		}

		public String getTiles() {
			return tiles;
		}
		
	}
	
	public enum Service {
		/**
		 * PUBLIC_KEY and PRIVATE_KEY share a path, as do the principal-address and picture pairs,
		 * so each pair yields the same URL.
		 */
		PUBLIC_KEY("/api/key"),
		PRIVATE_KEY("/api/key"),
		LOGIN("/api/login"),
		REGISTER("/api/user/register"),
		EDIT("/api/user/edit"),
		REMOVE("/api/user/remove"),
		RETRIEVE("/api/user/retrieve"),
		ADD_ADDRESS("/api/user/address"),
		SET_PRINCIPAL_ADDRESS("/api/user/address/principal"),
		GET_PRINCIPAL_ADDRESS("/api/user/address/principal"),
		REMOVE_ADDRESS("/api/user/address/remove"),
		GET_PIC_URL("/api/user/pic"),
		POST_PIC("/api/user/pic"),
		RESET_PASSWORD_REQUEST("/api/user/resetpw/request"),
		RESET_PASSWORD("/api/user/resetpw"),
		CHECK_MAIL("/api/check"),
		UPLOAD_FILE("/");

		private String url;

		private Service(String url) {
			this.url = url;
		}

		/**
		 * Reads the factory's shared instance, so ControlsFactory.build must run first or this
		 * throws on null. The port is appended as-is: with port ":8080", LOGIN ends in
		 * ":8080/api/login".
		 */
		public String getUrl() {
			Controls controls = ControlsFactory.getControls();
			StringBuilder sb = new StringBuilder(controls.getServer());
			sb.append(controls.port)
				.append(url);
			return sb.toString();
		}
	}
	
	public static String RESET_PASSWORD_SUBJECT = "Crear nueva contraseña";	
	private boolean debug;
	private boolean sandbox;
	private String sandboxId;
	private String serverVersion;
	private String server;
	private String port;
	private String modulueFileManager;
	public static final String QUEUE_MAIL = "mails";
	public static final String DEFAULT_QUEUE = "default";
	public static final String MAILER = "/task/mailer";
	public static final Locale LOCAL = new Locale("es", "MX");
	public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("America/Mexico_City");
    public static DateTimeZone DATE_TIME_ZONE = DateTimeZone.forTimeZone(TIME_ZONE);
	/**
	 * Formats day/month/year in Mexico City time; CSV keeps the JVM's default zone.
	 */
	public static final SimpleDateFormat SDF;
	public static final SimpleDateFormat CSV = new SimpleDateFormat("yyyy-MM-dd");
	static {
		SDF = new SimpleDateFormat("dd/MM/yyyy");
		SDF.setTimeZone(TIME_ZONE);
	}
	
	protected Controls(boolean debug, boolean sandbox, String serverVersion, String port){
		this.debug = debug;
		this.sandbox = sandbox;
		this.serverVersion = serverVersion;
		this.port = port;
		this.sandboxId = "";
	}

	/**
	 * Has no effect once getServer or getModulueFileManager has cached its address.
	 */
	public void setSandboxId(String sandboxId) {
		this.sandboxId = sandboxId;
	}

	public String getSandboxId() {
		return sandboxId;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isSandbox() {
		return sandbox;
	}
	
	public String getServer(){
		if(server == null){
			debug = isDebug();
			StringBuilder sb = new StringBuilder("http" + (debug ? "" : "s") + "://");
			sb.append(serverVersion)
				.append("api" + (debug ? "." : "-dot-"))
				.append(sandbox ? "sandbox" + sandboxId + "-" : "")
				.append("accountsapp.example");
			server = sb.toString();
		}
		return server;
	}
	
	public String getModulueFileManager(){
		if(modulueFileManager == null){
			debug = isDebug();
			StringBuilder sb = new StringBuilder("https://uploader-dot-");
			sb.append(sandbox ? "sandbox" + sandboxId + "-" : "")
				.append("accountsapp.example");
			modulueFileManager = sb.toString();
		}
		return modulueFileManager;
	}
	
}
