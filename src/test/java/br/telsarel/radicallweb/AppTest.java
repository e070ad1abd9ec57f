/*
 * Runs MainActivity under Robolectric against a local StationHost that serves a folder, by default
 * stubs/host. launch starts the host on a free port and sets it as the HTTP proxy, so every http
 * address the app opens is answered from that folder by path, with /live as the stream. runService
 * replays the service starts the app records. The player and image loader work on background
 * threads, so waitFor and idleFor sleep in real time and then run the tasks queued on the main
 * looper. stopHost ends the host after each test.
 */
package br.telsarel.radicallweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import station.StationHost;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	static final File HOST = new File("stubs/host");
	/**
	 * Holds the files the app fetches; read returns the first line of one, which is the address or
	 * value a page is expected to show or load.
	 */
	static final File APP = new File(HOST, "app/br.telsarel.radicallweb");
	HttpServer server;
	ServiceController<BroadcastService> service;
	int startId;

	ActivityController<MainActivity> launch(File folder) throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server address for
		// the proxy setting.
		server = StationHost.start(0, folder);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// setup takes the activity through create, start, resume and visible, so the pages exist
		// when the test begins.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	Activity start(File folder) throws Exception {
		return launch(folder).get();
	}

	@After
	public void stopHost() {
		// Every test calls launch, directly or through start, so server is set here; stop(0) does
		// not wait for open exchanges such as a running stream.
		server.stop(0);
	}

	static String read(String file) throws Exception {
		return Files.readAllLines(new File(APP, file).toPath()).get(0);
	}

	static SharedPreferences prefs() {
		// The tests read the play state under key and the current title under META from this file.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
	}

	// Android copies each started intent; Robolectric keeps the one that play() and stop() change, so run the last
	void runService() {
		Intent intent = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			intent = next;
		}
		// The controller is built once per test from the first replayed intent and reused, so
		// later starts reach the same service; startId grows so each start gets its own id.
		if (service == null) service = Robolectric.buildService(BroadcastService.class, intent).create();
		service.withIntent(intent).startCommand(0, ++startId);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Waits up to 200 rounds of 50 ms, about 10 seconds, before the final assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Runs main-looper tasks posted by background threads, such as the image loader's
			// handler.post.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void idleFor(long millis) throws Exception {
		// With 0 it only runs what is already queued.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	static List<String> titles() throws Exception {
		return Files.readAllLines(new File(HOST, "titles.txt").toPath());
	}

	// FragmentPagerAdapter's tag for the page at position
	static Fragment page(Activity activity, int position) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	void play(Activity activity) throws Exception {
		activity.findViewById(R.id.btnPlay).performClick();
		runService();
		List<String> titles = titles();
		// A served title in the page's text shows that the stream reached the player and its
		// metadata reached the UI.
		waitFor(() -> titles.contains(text(activity, R.id.metadata_text)));
	}

	@Test
	public void startShowsRadioPageInPagerOfThree() throws Exception {
		Activity activity = start(HOST);
		assertTrue(activity.findViewById(R.id.btnPlay).isShown());
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void radioPageReadsStreamAddress() throws Exception {
		assertEquals(read("stream.txt"), text(start(HOST), R.id.urlmeta));
	}

	@Test
	public void missingStreamFileLeavesPageUpWithoutAddress() throws Exception {
		Activity activity = start(Files.createTempDirectory("host").toFile());
		assertEquals("", text(activity, R.id.urlmeta));
		assertTrue(activity.findViewById(R.id.btnPlay).isShown());
	}

	/**
	 * NATIVE graphics mode decodes real pixels, so the logo's first pixel can be compared with the
	 * served image.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void logoShowsAndCacheIsClearedOnDestroy() throws Exception {
		ActivityController<MainActivity> controller = launch(HOST);
		ImageView logo = controller.get().findViewById(R.id.bylogo);
		waitFor(() -> logo.getDrawable() != null);
		assertEquals(0xFF1565C0, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(0, 0));
		File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		// The single file is the downloaded logo, and destroying the activity is expected to empty
		// the folder.
		assertEquals(1, cache.list().length);
		controller.pause().stop().destroy();
		assertEquals(0, cache.list().length);
	}

	@Test
	public void playShowsStreamTitleAndStop() throws Exception {
		Activity activity = start(HOST);
		play(activity);
		assertEquals(View.VISIBLE, visibility(activity, R.id.btnStop));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.btnPlay));
		// After play, the test expects key to be 1 and META to hold one of the served titles.
		assertEquals(1, prefs().getInt("key", -1));
		assertTrue(titles().contains(prefs().getString("META", null)));
	}

	@Test
	public void stopStopsPlayerAndClearsPreferences() throws Exception {
		Activity activity = start(HOST);
		activity.findViewById(R.id.btnPlay).performClick();
		runService();
		play(activity); // Play again while the first stream plays: Stop must still end all playing
		activity.findViewById(R.id.btnStop).performClick();
		runService();
		// Gives the player thread time to end and queue its posts before the looper runs them.
		idleFor(500);
		assertTrue(prefs().getAll().isEmpty());
		assertEquals(View.VISIBLE, visibility(activity, R.id.btnPlay));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.btnStop));
	}

	@Test
	public void radioPageShowsStoredTitleWhilePlaying() throws Exception {
		// Stored values alone, with no service running, are expected to make the page show this
		// title and the Stop button.
		prefs().edit().putInt("key", 1).putString("META", "Artista - Canção").commit();
		Activity activity = start(HOST);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Artista - Canção", text(activity, R.id.metadata_text));
		assertEquals(View.VISIBLE, visibility(activity, R.id.btnStop));
		assertEquals(View.INVISIBLE, visibility(activity, R.id.btnPlay));

		prefs().edit().putString("META", "Outra - Canção").commit();
		// A start with an empty intent is expected to make the page reload the title from
		// preferences.
		Robolectric.buildService(BroadcastService.class, new Intent()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Outra - Canção", text(activity, R.id.metadata_text));
	}

	@Test
	public void seekBarSetsMusicVolumeAndFollowsIt() throws Exception {
		Activity activity = start(HOST);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		SeekBar seekBar = activity.findViewById(R.id.volumeSeekBar);
		// Touching at 90% of the width moves the progress there. For example, with progress 90 and
		// a maximum of 15, the expected volume is round(1350 / 100f) = round(13.5) = 14.
		float x = seekBar.getWidth() * 0.9f;
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		assertTrue(seekBar.getProgress() > 50);
		assertEquals(Math.round(seekBar.getProgress() * max / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 5, 0);
		// Advances the looper clock by one second without sleeping, which covers two 500 ms polls
		// of the volume monitor.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With a maximum of 15, the volume set is 3, so the bar should show 100 * 3 / 15 = 20.
		assertEquals(100 * (max / 5) / max, seekBar.getProgress());
	}

	@Test
	public void callsStopAndResumeThePlayer() throws Exception {
		Activity activity = start(HOST);
		play(activity);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE); // as reported while playing: one stream still
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// The title read right after ringing must not change for 500 ms, which shows that metadata
		// has stopped arriving.
		idleFor(0);
		String title = prefs().getString("META", null);
		idleFor(500);
		assertEquals(title, prefs().getString("META", null));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// Back in the idle state, playback is expected to resume, so a new title should replace
		// the stored one.
		waitFor(() -> !title.equals(prefs().getString("META", null)));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		idleFor(500);
		// Answering the call is expected to stop playback and clear the preferences.
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void facebookPageLoadsHostAddressAndGoesBack() throws Exception {
		// Position 1 is Fragment2, which already exists at startup because the pager also builds
		// the page next to the current one.
		WebView webView = ((Fragment2) page(start(HOST), 1)).webView;
		assertEquals(read("facebook.txt"), shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).pushEntryToHistory(read("facebook.txt"));
		// Two history entries give the back key an earlier page to return to.
		shadowOf(webView).pushEntryToHistory("https://m.facebook.com/other");
		// the WebView's provider hands keys to its OnKeyListener; Robolectric's provider does not
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
		// A true result means the listener consumed the back key.
		assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(read("facebook.txt"), webView.getUrl());
	}

	@Test
	public void twitterPageLoadsHostAddress() throws Exception {
		Activity activity = start(HOST);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(read("twitter.txt"), shadowOf(((Fragment3) page(activity, 2)).webView).getLastLoadedUrl());
	}
}
