/*
 * Fetches images by URL over HTTP, caches them in a SQLite table in the app's cache directory, and
 * tells registered callbacks when a URL finishes loading. imageFromURL checks the failed set, the
 * in-memory map and then the database; on a miss it queues the URL and returns null. A daemon
 * Loader thread downloads queued URLs, stores the bytes and posts an Event that calls each
 * callback.
 */
package com.ralmelia.android.client.application;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.geodelicbuild.RalmeliaApplication;
import com.ralmelia.android.client.utils.UIThread;
import com.ralmelia.android.client.utils.URLSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageQueue {

	/**
	 * Created when the class loads, so RalmeliaApplication.sharedApplication must already return
	 * an application with a cache directory.
	 */
	private static ImageQueue gQueue = new ImageQueue();

	public static ImageQueue sharedQueue() {
		return gQueue;
	}

	public interface Callback {
		void imageQueueLoad(ImageQueue queue, String url);
	}

	/**
	 * Counts lookups so imageFromURL can call SQLiteDatabase.releaseMemory on every 100th one.
	 */
	private int fQueryIndex;
	private HashSet<String> fFailed;
	private LinkedList<String> fQueue;
	private HashMap<String, Bitmap> fHardLink;
	private HttpClient fClient;
	private HashSet<Callback> fCallbacks;
	private SQLiteDatabase fDatabase;

	private ImageQueue() {
		fQueryIndex = 0;
		fFailed = new HashSet<String>();
		fQueue = new LinkedList<String>();
		fHardLink = new HashMap<String, Bitmap>();
		fClient = new DefaultHttpClient();
		fCallbacks = new HashSet<Callback>();
		try {
			File path = RalmeliaApplication.sharedApplication().getCacheDir();
			File f = new File(path, "ralmeliaImages.db");
			// A file that cannot be opened is deleted, and a fresh open is tried once.
			try {
				fDatabase = SQLiteDatabase.openOrCreateDatabase(f, null);
			} catch (SQLiteException e) {
				f.delete();
				fDatabase = SQLiteDatabase.openOrCreateDatabase(f, null);
			}
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					fDatabase.close();
				}
			});
			fDatabase
					.execSQL("CREATE TABLE IF NOT EXISTS ImageTable ( name TEXT, image BLOB, age INTEGER )");
			fDatabase
					.execSQL("CREATE INDEX IF NOT EXISTS ImageTableIndex1 on ImageTable ( name )");
			fDatabase
					.execSQL("CREATE INDEX IF NOT EXISTS ImageTableIndex2 on ImageTable ( age )");
		} catch (SQLException e) {
		}
		try {
			// Rows stored more than a day ago (86400000 ms) are dropped at startup and the file is
			// compacted; age holds the insert time in milliseconds.
			long old = System.currentTimeMillis() - 86400000L;
			fDatabase.execSQL("DELETE FROM ImageTable WHERE age < " + old);
			fDatabase.execSQL("VACUUM");
		} catch (SQLiteException e) {
		}
		Loader thread = new Loader();
		thread.setDaemon(true);
		thread.start();
	}

	public void addCallback(Callback callback) {
		fCallbacks.add(callback);
	}

	public void removeCallback(Callback callback) {
		fCallbacks.remove(callback);
	}

	private void fireCallback(String name) {
		for (Callback c : fCallbacks)
			c.imageQueueLoad(this, name);
	}

	/**
	 * Example: a URL seen for the first time misses all three stores, is queued and returns null;
	 * once the loader has stored it, the same call returns the bitmap decoded from the database. A
	 * null or empty URL returns null without being queued.
	 */
	public Bitmap imageFromURL(String url) {
		fQueryIndex++;
		if (fQueryIndex >= 100) {
			// periodically release SQLite memory
			fQueryIndex = 0;
			SQLiteDatabase.releaseMemory();
		}

		Bitmap bmap = null;
		if (url != null && url.length() != 0) {
			synchronized (fFailed) {
				if (fFailed.contains(url)) {
					return null;
				}
			}
			synchronized (fHardLink) {
				bmap = fHardLink.get(url);
				if (bmap != null) {
					return bmap;
				}
			}
			// A database hit is decoded again on every call and is never put into fHardLink.
			synchronized (fDatabase) {
				String[] args = { url };
				Cursor c = fDatabase.rawQuery(
						"select image from ImageTable where name = ?", args);
				if (c.moveToFirst()) {
					byte[] blob = c.getBlob(0);
					c.close();
					bmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);

					return bmap;
				} else
					c.close();
				// not cached yet, queue it for the loader
			}
			synchronized (fQueue) {
				// New requests go to the front and the loader takes from the back, so the oldest
				// pending URL is fetched first; a URL requested again while still pending is
				// queued twice.
				fQueue.addFirst(url);
				fQueue.notifyAll();
			}
		}
		return bmap;
	}

	/**
	 * Falls back to the icon only when the main image is not available now; a miss on the image
	 * still queues its fetch.
	 */
	public Bitmap imageForPOI(PointOfInterest poi) {
		Bitmap bmap = imageFromURL(poi.getV2image());
		if (bmap != null)
			return bmap;
		else
			return imageFromURL(poi.getV2icon());
	}

	public Bitmap imageForExperience(Experience exp) {
		return imageFromURL(exp.GetImageURL());
	}

	/**
	 * Callbacks run later through a posted Event, not inside this call.
	 */
	public void addImage(String url, Bitmap img) {
		synchronized (fHardLink) {
			fHardLink.put(url, img);
			UIThread.executeInUIThread(new Event(url));
		}
	}

	/**
	 * The only route to fireCallback; both addImage and the loader post one through
	 * UIThread.executeInUIThread instead of calling callbacks directly.
	 */
	private class Event implements Runnable {
		private String fName;

		private Event(String name) {
			fName = name;
		}

		public void run() {
			fireCallback(fName);
		}

	}

	private class Loader extends Thread {
		public void run() {
			while (true)
				try {
					while (true) {
						String url;
						synchronized (fQueue) {
							// Waits until imageFromURL queues a URL and calls notifyAll.
							if (fQueue.isEmpty()) {
								try {
									fQueue.wait();
								} catch (InterruptedException e) {
								}
							}
							url = fQueue.removeLast();
							if (url == null)
								continue;
						}
						// The stored row and the callback use the URL as given; only the HTTP
						// request uses the expanded form.
						String expandedUrl = URLSupport.expandImageURL(url);
						try {
							HttpGet request = new HttpGet(expandedUrl);
							HttpResponse response = fClient.execute(request);
							StatusLine result = response.getStatusLine();
							// Any status of 400 or above counts as failure. A URL in fFailed
							// returns null from then on and is never queued again. The body is
							// read first, so the client's one connection is free again.
							if (result.getStatusCode() >= 400) {
								EntityUtils.consume(response.getEntity());
								throw new HttpResponseException(result.getStatusCode(), "Server returned "
										+ result.getStatusCode());
							}
							HttpEntity entity = response.getEntity();
							InputStream content = entity.getContent();
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// Copies the body into memory in reads of up to 256 bytes until read
							// returns 0 or -1.
							byte buffer[] = new byte[256];
							int len;
							while ((len = content.read(buffer)) > 0)
								baos.write(buffer, 0, len);
							ContentValues cv = new ContentValues();
							cv.put("name", url);
							cv.put("image", baos.toByteArray());
							// Insert time in milliseconds, which the constructor's one-day cleanup
							// checks.
							cv.put("age", System.currentTimeMillis());
							synchronized (fDatabase) {
								fDatabase.insertOrThrow("ImageTable", null, cv);
							}
							UIThread.executeInUIThread(new Event(url));
						} catch (Exception e) {
							// Only the server's refusal is final; after a network or database
							// error the next lookup queues the URL again.
							if (e instanceof HttpResponseException)
								synchronized (fFailed) {
									fFailed.add(url);
								}
						}
					}
				} catch (Throwable t) { // keep the loader running
				}
		}
	}

}
