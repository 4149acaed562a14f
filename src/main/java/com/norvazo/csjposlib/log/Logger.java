package com.norvazo.csjposlib.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs the calls made on a device API: each line is the method name and its arguments or result.
 * Off until setLog (log(int, String, int)) gives a level above 0; with a path the lines go to that
 * file, which starts again once it grows past the given size, otherwise to android.util.Log.
 */
public class Logger {
	public boolean enabled = false;
	private final String tag;
	private String path = "";
	private int maxSize = 0;

	public Logger(String tag) {
		this.tag = tag;
	}

	public void log(int level, String path, int size) {
		// Only a level above 0 turns logging on. write itself never checks enabled.
		enabled = level > 0;
		this.path = path == null ? "" : path;
		maxSize = size;
	}

	public void log(String method, Object... args) {
		StringBuilder sb = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(args[i] instanceof byte[] ? toHex((byte[]) args[i]) : String.valueOf(args[i]));
		}
		write(sb.append(')').toString());
	}

	public void logInt(String method, int value) {
		write(method + "(" + value + ")");
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder("[");
		for (byte b : data) sb.append(String.format("%02X", b & 0xFF));
		return sb.append(']').toString();
	}

	/**
	 * Synchronized so that lines from several threads neither interleave nor race on the size
	 * check.
	 */
	private synchronized void write(String line) {
		if (path.isEmpty()) {
			Log.i("CSJPOSLib" + tag, line);
			return;
		}
		try {
			File file = new File(path);
			// A maxSize of 0 or less never truncates. Otherwise the next line after the file
			// reaches maxSize overwrites it, so the file holds only that line. For example, with
			// maxSize 1000 and a 1000-byte file, the file restarts.
			boolean append = maxSize <= 0 || file.length() < maxSize;
			try (FileWriter writer = new FileWriter(file, append)) {
				writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
			}
		} catch (Exception e) {
			// Write failures are only logged and are never thrown to the caller.
			Log.e("CSJPOSLib", e.toString());
		}
	}
}
