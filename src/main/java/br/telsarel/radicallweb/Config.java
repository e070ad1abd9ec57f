package br.telsarel.radicallweb;

public interface Config {
	
	// used for identifying log
	public static final String TAG = "GCM Android Example";
	
	public static final String DISPLAY_MESSAGE_ACTION =
			"com.androidexample.gcm.DISPLAY_MESSAGE";
	
	public static final String EXTRA_MESSAGE = "message";
	
	// Server endpoint for registering the device
	public static final String YOUR_SERVER_URL = "http://app-host.example/app/gcm/register.php";
	
	// GCM sender id (project number)
	public final static String GOOGLE_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String YOUR_SERVER_URLs = "http://app-host.example/app/gcm/unregister.php";
	
}
