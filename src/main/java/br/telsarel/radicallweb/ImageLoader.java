/*
 * Loads network images into ImageViews through two cache levels: a per-instance map keyed by URL,
 * and files in the app's cache folder "images" named by the URL's hashCode. DisplayImage shows a
 * map hit at once. On a miss it queues getBitmap on a background thread shared by all loaders,
 * keeps the decoded bitmap in the map, and posts setImageBitmap to the main thread.
 */
package br.telsarel.radicallweb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Carrega imagens da rede, com cache em memória e em arquivo
public class ImageLoader {

	private final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();
	private final File cacheDir;
	/**
	 * Static and single-threaded, so requests from every loader run one at a time in the order
	 * submitted.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				// A failed load leaves the view unchanged and caches nothing, so the next
				// DisplayImage call for that URL tries again.
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				}
			}
		});
	}

	private Bitmap getBitmap(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			// An existing file skips the download, so files outlive the loader until clearCache
			// deletes them.
			if (!file.exists()) {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				out.close();
				in.close();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.d("ImageLoader", "" + e);
			// Deleting the file drops a partly written copy, so a later call downloads again
			// instead of decoding a truncated file.
			file.delete();
			return null;
		}
	}

	public void clearCache() {
		memoryCache.clear();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
