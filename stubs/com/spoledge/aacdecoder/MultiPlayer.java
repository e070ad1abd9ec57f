// Stand-in for the native AAC/MP3 decoder library's player. It reads the stream and its ICY metadata
// for real, but drops the audio bytes: no decoder or sound device runs here.
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {

	private static final Pattern FIELD = Pattern.compile("(\\w+)='(.*?)';");
	private final PlayerCallback callback;
	private volatile boolean stopped;
	private volatile InputStream stream;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		new Thread("MultiPlayer") {
			public void run() {
				play(url);
			}
		}.start();
	}

	// Depois de stop() nenhuma chamada de callback.playerMetadata
	public synchronized void stop() {
		stopped = true;
		try {
			if (stream != null) stream.close();
		} catch (Exception ignored) {
		}
	}

	private void play(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			DataInputStream in = new DataInputStream(stream = connection.getInputStream());
			int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
			callback.playerStarted();
			byte[] audio = new byte[Math.max(metaInt, 4096)];
			while (!stopped) {
				if (metaInt == 0) {
					if (in.read(audio) < 0) break;
					continue;
				}
				in.readFully(audio, 0, metaInt);
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				Matcher field = FIELD.matcher(new String(meta, StandardCharsets.UTF_8));
				synchronized (this) {
					while (field.find() && !stopped) {
						callback.playerMetadata(field.group(1), field.group(2));
					}
				}
			}
		} catch (EOFException end) {
			// o stream terminou
		} catch (Exception e) {
			if (!stopped) {
				callback.playerException(e);
			}
		} finally {
			stop();
			callback.playerStopped(0);
		}
	}
}
