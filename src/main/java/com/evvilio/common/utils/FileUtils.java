/*
 * Reads and writes whole text files as UTF-8, creates folders and files, and deletes trees.
 * Reading goes through the private read helper, which drains a stream in chunks and closes it.
 * Failures are logged and reported as null or false, not thrown.
 */
package com.evvilio.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

	/**
	 * The file's UTF-8 text, or null when it cannot be read.
	 */
	public static StringBuilder readFile(String path) {
		File file = new File(path);
		// isFile is false for both folders and missing paths, so neither is opened.
		if (!file.isFile()) {
			return null;
		}
		try {
			// read closes the stream itself, including when reading fails.
			return read(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the text as UTF-8, making the folders on the way. Gives false on failure.
	 */
	public static boolean writeFile(String path, String content, boolean append) {
		if (content == null) {
			return false;
		}
		Writer writer = null;
		try {
			// A bare file name has no parent, so makeDirs gets null and the file is written
			// relative to the working directory.
			makeDirs(new File(path).getParent());
			// With append false, an existing file is truncated before writing.
			writer = new OutputStreamWriter(new FileOutputStream(path, append), "UTF-8");
			writer.write(content);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The text of a file under assets, or null when there is none.
	 */
	public static String readAssetsFile(String name, Context ctx) {
		try {
			// The asset stream is closed by read, and a missing asset surfaces as an IOException
			// and gives null.
			return read(ctx.getAssets().open(name)).toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean makeDirs(String dir) {
		if (dir == null) {
			return false;
		}
		File folder = new File(dir);
		// An existing folder counts as success, and mkdirs creates every missing level.
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void recursionDeleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles is null for a plain file, so only folders recurse. Children go first because a
		// folder must be empty before it can be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				recursionDeleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Creates the file (and its folders) when it does not exist yet.
	 */
	public static File createFile(String path) {
		File file = new File(path);
		makeDirs(file.getParent());
		try {
			// When the file already exists, createNewFile leaves it alone, and on failure the File
			// is still returned.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	private static StringBuilder read(InputStream in) throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			char[] buffer = new char[4096];
			int count;
			// read may fill less than the buffer, so only count characters are appended each
			// round.
			while ((count = reader.read(buffer)) != -1) {
				builder.append(buffer, 0, count);
			}
		} finally {
			reader.close();
		}
		return builder;
	}
}
