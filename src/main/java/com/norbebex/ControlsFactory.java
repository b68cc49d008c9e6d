/*
 * Keeps one shared Controls instance: the first build call creates it, and every later call
 * returns that same instance, ignoring its arguments.
 */
package com.norbebex;

public class ControlsFactory {

	protected static Controls singleton;
	
	public Controls build(String serverVersion){
		// Uses debug off, sandbox on and no port.
		return build(false, true, serverVersion, "");
	}

	public Controls build(boolean debug, boolean sandbox, String serverVersion){
		return build(debug, sandbox, serverVersion, "");
	}
	
	public Controls build(boolean debug, boolean sandbox, String serverVersion, String port){
		if(singleton == null){
			singleton = new Controls(debug, sandbox, serverVersion, port);
		}
		return singleton;
	}
	
	public static Controls getControls(){
		return singleton;
	}
}
