/*
 * Keeps the music stream's volume in step with a fraction from 0 to 1, through one shared
 * instance. configure must run before setVolume or the monitor, because both use the AudioManager
 * it sets. setVolume scales the fraction to stream steps. The monitor polls the stream on the main
 * looper every 500 ms and tells listeners only when the level differs from lastVolume. setVolume
 * also updates lastVolume, so the app's own changes are not reported back.
 */
package br.telsarel.radicallweb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

// Volume do stream de música, que o player do BroadcastService usa
public class VolumeControl implements Runnable {

	public interface VolumeChangeListener {
		void volumeChanged(float value);
	}

	private static final int MONITOR_INTERVAL_MS = 500;
	private static VolumeControl sharedVolumeControl;
	private final List<VolumeChangeListener> listeners = new ArrayList<VolumeChangeListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AudioManager audioManager;
	private int lastVolume;

	public static synchronized VolumeControl sharedVolumeControl() {
		if (sharedVolumeControl == null) {
			sharedVolumeControl = new VolumeControl();
		}
		return sharedVolumeControl;
	}

	public void configure(Context context, MediaPlayer mediaPlayer) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(float value) {
		// With a maximum of 15 steps, 0.5 gives round(7.5) = 8.
		lastVolume = Math.round(value * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
	}

	public void addVolumeChangeListener(VolumeChangeListener listener) {
		listeners.add(listener);
	}

	// Acompanha mudanças feitas fora do app (teclas de volume)
	public void startVolumeMonitor() {
		// Removing the pending callback first keeps repeated starts from stacking several polling
		// loops on the handler.
		handler.removeCallbacks(this);
		handler.postDelayed(this, MONITOR_INTERVAL_MS);
	}

	public void run() {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume != lastVolume) {
			lastVolume = volume;
			// For example, 3 of 15 steps is reported as 0.2.
			float value = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			for (VolumeChangeListener listener : listeners) {
				listener.volumeChanged(value);
			}
		}
		handler.postDelayed(this, MONITOR_INTERVAL_MS);
	}
}
