/*
 * A screen fragment for the radio stream with a scrolling metadata line, play and stop buttons, a
 * volume bar and a remote logo. The stream address comes from a remote text file that is read into
 * urlView in onStart. play and stop send start commands to BroadcastService and never play audio
 * themselves. A receiver listens for the service's "splash" and "splash1" broadcasts and its own
 * "meta" broadcast, and uses them to update the text and the button visibility. On view creation,
 * a "key" value of 1 in the shared "Preferences" file triggers a "meta" broadcast to restore the
 * playing state.
 */
package br.telsarel.radicallweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Fragment1 extends Fragment implements View.OnClickListener,
		VolumeControl.VolumeChangeListener {

	private static final String PREFS_NAME = "Preferences";
	private SeekBar volumeSeekBar = null;
	public ImageLoader imageLoader;
	/**
	 * These action strings must match those sent by BroadcastService: "splash1" on every start
	 * command and "splash" for stream titles.
	 */
	public static final String mBroadcastString = "splash1";
	public static final String mBroadcastStringAction = "splash";
    public static final String mBroadcastMeta = "meta";
	MediaPlayer mediaPlayer;
	/**
	 * "fim" is registered in the filter, but the receiver has no branch for it, so such broadcasts
	 * change nothing.
	 */
	public static final String NAME_OF_ACTION = "fim";
	boolean tt;
	String mm;
	private IntentFilter mIntentFilter;
	public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A "splash" broadcast carries the stream title in "Data" and means audio is playing,
			// so the stop button is shown.
			if (intent.getAction().equals(mBroadcastStringAction)) {
				btnPlay.setVisibility(View.INVISIBLE);
				btnStop.setVisibility(View.VISIBLE);
				mTextView.setText(intent.getStringExtra("Data"));
			}

			if (intent.getAction().equals(mBroadcastString)) {

				SharedPreferences settings = getActivity()
						.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				String meta = settings.getString("META", "");
				mTextView.setText(meta);
			}
            if (intent.getAction().equals(mBroadcastMeta)) {

                SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
                String meta = settings.getString("META","");
                mTextView.setText(meta);
                btnPlay.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.VISIBLE);
            }
		}
	};
	/**
	 * This is true while the user drags the bar, so volumeChanged does not move the thumb under
	 * their finger.
	 */
	boolean volumeSeekBarBeingAdjusted = false;
	protected ProgressDialog mProgressDialog;
	TextView mTextView;
	ImageButton btnPlay;
	ImageButton btnStop;
	Intent serviceIntent;
	OutputStream out = null;
	InputStream in = null;
	private TextView urlView;
	ImageView layout_image;
	/**
	 * This holds the most recently created instance, set in onCreateView.
	 */
	public static Fragment1 handleToClose;
	ImageView logo_image;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A retained fragment survives configuration changes, so its fields, the receiver and the
		// image loader carry over.
		this.setRetainInstance(true);
		handleToClose = this;

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(mBroadcastStringAction);
		mIntentFilter.addAction(mBroadcastString);
        mIntentFilter.addAction(mBroadcastMeta);
		mIntentFilter.addAction(NAME_OF_ACTION);
		getActivity().registerReceiver(broadcastReceiver, mIntentFilter);

		View v = inflater.inflate(R.layout.fragment_1, container, false);
		mTextView = v.findViewById(R.id.metadata_text);
		this.urlView = v.findViewById(R.id.urlmeta);
		mTextView.setSelected(true);
		mTextView.setSingleLine();
		mTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mTextView.setHorizontallyScrolling(true);

		SharedPreferences settings = getActivity().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		// -1 means nothing has been played, or that stop or stopPlayer cleared the file.
		int playerState = settings.getInt("key", -1);
		if (playerState == 1) {

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(mBroadcastStringAction);
            // The second setAction replaces the first, so only "meta" is sent. The receiver then
            // reloads META and shows the stop button.
            broadcastIntent.setAction(mBroadcastMeta);
            getActivity().sendBroadcast(broadcastIntent);

		}

        // This MediaPlayer is only handed to VolumeControl. The service plays the audio.
        mediaPlayer = new MediaPlayer();
		volumeSeekBar = v.findViewById(R.id.volumeSeekBar);
		VolumeControl.sharedVolumeControl().configure(getActivity(),
				mediaPlayer);
		VolumeControl.sharedVolumeControl().addVolumeChangeListener(this);
		VolumeControl.sharedVolumeControl().startVolumeMonitor();
		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser == true) {
							// The bar's 0 to 100 progress maps to a 0.0 to 1.0 volume, for example
							// 37 becomes 0.37. Only user drags are forwarded, so programmatic
							// setProgress calls do not loop back.
							VolumeControl.sharedVolumeControl()
									.setVolume((float) (progress / 100.0));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						volumeSeekBarBeingAdjusted = true;
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
						volumeSeekBarBeingAdjusted = false;

					}
				});

		// Carrega logo
		logo_image = v.findViewById(R.id.bylogo);
		imageLoader = new ImageLoader(getActivity());
		// The logo path is built from the package name, so each package loads its own image.
		String imageUrl = ("http://app-host.example/app/"
				+ getActivity().getPackageName() + "/admin/server/php/files/logo.png");
		imageLoader.DisplayImage(imageUrl, logo_image);
		return v;
	}

	/**
	 * This shows a modal dialog, sleeps 3 seconds on a worker thread, then dismisses the dialog on
	 * the UI thread. If the fragment has detached by then, getActivity() fails and the catch only
	 * logs it.
	 */
	private void populateTable() {
		mProgressDialog = ProgressDialog.show(getActivity(), "",
				"Carregando... Por favor aguarde", true);

		new Thread() {
			public void run() {
				// Perform the operation
				doLongOperation();
				// Close the dialog on the UI thread once the task has finished
				try {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							mProgressDialog.dismiss();

						}
					});

				} catch (Exception e) {

					Log.i("---", "Exception in thread");
				}
			}
		}.start();
	}

	protected void doLongOperation() {

		try {
			Thread.sleep(3000);
		} catch (InterruptedException x) {}

	}

	public void volumeChanged(float value) {

		if (!volumeSeekBarBeingAdjusted) {
			// The volume from 0.0 to 1.0 is scaled to the bar's 0 to 100. The cast truncates, so
			// 0.999 gives 99.
			volumeSeekBar.setProgress((int) (100 * value));

		}

	}

	// Botões play e stop
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPlay:
			play();
			btnStop.setVisibility(View.VISIBLE);
			break;
		case R.id.btnStop:
			stop();
			btnPlay.setVisibility(View.VISIBLE);
			break;
		}

	}

	// função que toca o audio
	public void play() {
		// The same intent object is sent three times and gains extras along the way. The first
		// call has no extras, so the service only broadcasts. The second has the link but desligar
		// reads 0. The third has both and desligar 1, which starts playback.
		getActivity().startService(
				serviceIntent = new Intent(getActivity(),
						BroadcastService.class));
		getActivity().startService(serviceIntent.putExtra("sentAudioLink", urlView.getText().toString()));
		getActivity().startService(serviceIntent.putExtra("desligar", 1));

	}

	// função que para Audio
	public void stop() {
		// The first call has no extras. The second sends desligar 2, which stops the service's
		// player. Clearing preferences here also resets "key" and META even when no player
		// existed.
		getActivity().startService(
				serviceIntent = new Intent(getActivity(),
						BroadcastService.class));
		getActivity().startService(serviceIntent.putExtra("desligar", 2));
		btnStop.setVisibility(View.INVISIBLE);
		btnPlay.setVisibility(View.VISIBLE);
		SharedPreferences settings = getActivity().getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

	// BOTÕES
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The buttons are looked up in the activity's layout, not the fragment view. Clicks and
		// the receiver's visibility changes depend on this method having run.
		btnPlay = getActivity().findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		btnStop = getActivity().findViewById(R.id.btnStop);
		btnStop.setOnClickListener(this);
	}

	// Carrega o endereço do stream
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(broadcastReceiver, mIntentFilter);

		// The whole file is read and its lines are joined without separators. urlView then holds
		// the link that play() sends. A malformed URL puts the exception text in urlView, and an
		// I/O failure leaves its earlier text.
		String textAddress = ("http://app-host.example/app/" + getActivity()
				.getPackageName() + "/stream.txt");
		try {
			URL textUrl = new URL(textAddress);
			BufferedReader bufferReader = new BufferedReader(
					new InputStreamReader(textUrl.openStream()));
			String line;
			String stringText = "";
			while ((line = bufferReader.readLine()) != null) {
				stringText = stringText + line;
			}
			bufferReader.close();
			this.urlView.setText(stringText);

		} catch (MalformedURLException e) {
			e.printStackTrace();
			this.urlView.setText(e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("ERROR", "" + e);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// The receiver was registered with the activity, so it is removed through the activity as
		// well.
		getActivity().unregisterReceiver(broadcastReceiver);
		imageLoader.clearCache();
	}

	public void onPause() {
		super.onPause();
	}

}
