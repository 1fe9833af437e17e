package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps stored as PNG files in a cache folder, one instance per unique folder name. The
 * external cache is used when it is mounted or built in, the internal one otherwise. Files read
 * or written last are kept longest when flushImageCache trims the folder.
 */
public class ImageDiskCache {
	/**
	 * Used both as the trim limit and as the free space required before writing.
	 */
	private static final long MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
	/**
	 * Only accessed inside the synchronized getInstance.
	 */
	private static final Map<String, ImageDiskCache> instances = new HashMap<String, ImageDiskCache>();

	private final File cacheDir;

	private ImageDiskCache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static synchronized ImageDiskCache getInstance(Context context, String uniqueName) {
		ImageDiskCache cache = instances.get(uniqueName);
		if (cache == null) {
			cache = new ImageDiskCache(getDiskCacheDir(context, uniqueName));
			instances.put(uniqueName, cache);
		}
		return cache;
	}

	private static File getDiskCacheDir(Context context, String uniqueName) {
		// The external cache is used when it is mounted, or when it is built in and cannot be
		// removed.
		File cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Utils.isExternalStorageRemovable()
				? Utils.getExternalCacheDir(context) : context.getCacheDir();
		return new File(cachePath, uniqueName);
	}

	/**
	 * A file name safe for any URL or asset name: the hex MD5 of the name.
	 */
	public String getUniqueFilename(String urlOrName) {
		try {
			// UTF-8 makes the same name give the same file on every device. The result is "cache_"
			// plus 32 hex digits.
			byte[] digest = MessageDigest.getInstance("MD5").digest(urlOrName.getBytes(StandardCharsets.UTF_8));
			StringBuilder name = new StringBuilder("cache_");
			for (byte b : digest) {
				// Formats each byte as two unsigned hex digits with a leading zero: -1 gives "ff"
				// and 10 gives "0a".
				name.append(String.format("%02x", b));
			}
			return name.toString();
		} catch (NoSuchAlgorithmException e) {
			// These shorter names never match MD5 names, so the same key maps to a different file
			// here.
			return "cache_" + Integer.toHexString(urlOrName.hashCode());
		}
	}

	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public synchronized Bitmap getBitmap(String key) {
		File file = new File(cacheDir, key);
		if (!file.exists()) {
			return null;
		}
		// Touching the file marks it as recently used, so flushImageCache keeps it longer.
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Writes the bitmap unless the file is there already or the disk is short of room.
	 */
	public synchronized void put(String key, Bitmap bitmap) throws IOException {
		File file = new File(cacheDir, key);
		// An existing file is never overwritten, so an image changed under the same key keeps its
		// old copy until the file is deleted.
		if (file.exists() || Utils.getUsableSpace(cacheDir) < MAX_CACHE_SIZE) {
			return;
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file), Utils.IO_BUFFER_SIZE);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closed in finally so the file handle is released even if compress throws.
			out.close();
		}
	}

	/**
	 * Deletes the least recently used files until the folder is within its size limit.
	 */
	public synchronized void flushImageCache() {
		File[] files = cacheDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable.
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		// Oldest modification first, so the least recently used files are deleted first.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Stops as soon as the folder is within the limit: 12 MB of 1 MB files loses the two
		// oldest.
		for (int i = 0; i < files.length && size > MAX_CACHE_SIZE; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
