/*
 * Plays an internet audio stream in a background service and keeps the UI informed through
 * broadcasts and the shared "Preferences" file. Each start command first broadcasts "splash1" with
 * the stored META text. It then acts on the "desligar" extra: 1 starts the stream at
 * "sentAudioLink", and 2 stops it and cancels notification 1. The player's metadata callback
 * stores each value under META and broadcasts stream titles as "splash". A call-state listener
 * stops playback during calls and restarts it through toca when the line goes idle. startPlayer
 * and toca set "key" to 1, and stopPlayer clears the whole file.
 */
package br.telsarel.radicallweb;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

@SuppressWarnings("deprecation")
public class BroadcastService extends Service implements PlayerCallback {
	private String LOG_TAG = null;
	private static final String PREFS_NAME = "Preferences";
	private static final String LOG = "BroadService";
	private static final int NOTIFY_ME_ID=1;
	private String sentAudioLink;
	private MultiPlayer multiPlayer;
	Intent updateIntent;
	private String meta;
	String value;
	
	@Override
	public void onCreate() {
		super.onCreate();
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// The listener is registered once, when the service is created, and it stays tied to this
		// instance for the stop and restart logic in TeleListener.
		telephonyManager.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The fallback is the field value, which nothing in this class assigns, so a missing META
		// gives null here.
		meta = settings.getString("META", value);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("splash1");
		broadcastIntent.putExtra("Data", meta);
		// This broadcast goes out on every start command, even one without extras. Fragment1
		// rereads META from preferences on "splash1" rather than using this extra.
		sendBroadcast(broadcastIntent);

		//SERVIÇO TOCA PROGRAMA
		Bundle b = intent.getExtras();

		if(b!=null)
		{
			// getInt returns 0 when the extra is absent, so neither branch runs for an intent
			// carrying only a link.
			int desligar = b.getInt("desligar");
			if(desligar == 1) {
				sentAudioLink = b.getString("sentAudioLink");
				startPlayer();
			}
			if (desligar == 2) {
				
					if (multiPlayer != null) {

						stopPlayer();
						clearNotification();
						// Fragment1.stop sends no link, so this sets sentAudioLink to null and a
						// later toca after a call does nothing.
						sentAudioLink = b.getString("sentAudioLink");
					} else {
						clearNotification();
					}
				}

			}

		try {
			// A JVM accepts only one URLStreamHandlerFactory. Later calls throw an Error, which
			// the catch below logs. Returning null for other protocols keeps the default handlers
			// for http and the rest.
			URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
				public URLStreamHandler createURLStreamHandler(String protocol) {
					Log.d(LOG,
							"Asking for stream handler for protocol: '"
									+ protocol + "'");
					if ("icy".equals(protocol))
						return new IcyURLStreamHandler();
					return null;
				}
			});

		} catch (Throwable t) {
			Log.w(LOG,
					"Cannot set the ICY URLStreamHandler - maybe already set ? - "
							+ t);
		}

		// If the system kills the service, it is not recreated until another start command
		// arrives.
		return START_NOT_STICKY;
	}

	private void clearNotification()
	{
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFY_ME_ID);
	}


	OutputStream out = null;
	InputStream in = null;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "In onBind");
		return null;
	}

	/**
	 * The previous player is stopped first, so two streams never play at once. Setting "key" to 1
	 * lets Fragment1 restore the playing state when its view is rebuilt.
	 */
	public void startPlayer() {
		if (multiPlayer != null) {
			multiPlayer.stop();
		}
		multiPlayer = new MultiPlayer(this);
		multiPlayer.playAsync(sentAudioLink);
		Log.i("LOG_TAG", sentAudioLink);
		if (multiPlayer != null) {
			Log.i("startPlayer", "Tocando");
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("key", 1);
			editor.putString("META", value);
			editor.commit();

		}

	}

	/**
	 * clear() removes every key, including META and "key", so the fragment then reads -1 and an
	 * empty title.
	 */
	private void stopPlayer() {
		multiPlayer.stop();
		multiPlayer = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * PlayerCallback requires these callbacks. Apart from playerMetadata they are empty, so start,
	 * stop, buffer and error events cause no action here.
	 */
	public void playerStarted() {
		
	}

	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
									int audioBufferCapacityMs) {
	
	}

	public void playerStopped(int perf) {
	
	}

	public void playerStop() {
	
	}

	public void playerException(Throwable t) {
	}

	public void playerAudioTrackCreated(AudioTrack audioTrack) {
	
	}
 
	/**
	 * Only StreamTitle is broadcast, but every key's value is written to META, so META holds the
	 * last metadata value of any kind. The value is returned unchanged.
	 */
	@Override
	public String playerMetadata(String key, String value) {
		if ("StreamTitle".equals(key)) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("splash");
		broadcastIntent.putExtra("Data", value);
		sendBroadcast(broadcastIntent);
		}
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("META", value); 
		editor.commit();
		Log.d("MUSICA", value);
		return value;
	}
	/**
	 * This restarts the last link after a call. Unlike startPlayer, it leaves META untouched.
	 */
	public void toca() {

		if (sentAudioLink != null) {
			if (multiPlayer != null) {
				multiPlayer.stop();
			}
			multiPlayer = new MultiPlayer(this);
			multiPlayer.playAsync(sentAudioLink);
			SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = setting.edit();
			editor.putInt("key", 1);
			editor.commit();
		}
	}
	class TeleListener extends PhoneStateListener {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				toca();
				break;
			// Off-hook discards the player and clears preferences. Ringing only stops it and keeps
			// the object. Both keep sentAudioLink, so the idle state can restart the stream.
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (multiPlayer != null) {
					stopPlayer();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if (multiPlayer != null) {
					multiPlayer.stop();
				}
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

}
