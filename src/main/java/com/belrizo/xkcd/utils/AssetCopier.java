/*
 * Copies an asset path and everything below it into a directory tree under dest. copyAssets treats
 * a path that lists no children as a file and copies it; otherwise it creates the matching
 * directory and recurses into each child. Destination paths are dest concatenated directly with
 * the asset path, so dest needs a trailing separator.
 */
package com.belrizo.xkcd.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies assets recursively into a destination directory.
 */
public class AssetCopier {

	private Context context; // parent context

	public AssetCopier(Context context) {
		this.context = context;
	}

	public void copyAssets(String path, String dest) {
		AssetManager assetManager = context.getAssets();

		String[] files = null;
		try {
			// An IOException is caught per call, so a failing child only stops its own subtree and
			// the parent loop continues with the next sibling.
			files = assetManager.list(path);
			if (files.length == 0) {
				copyFile(path, dest, assetManager);
			} else {
				createDir(path, dest);
				for (int i = 0; i < files.length; i++)
					copyAssets(path + "/" + files[i], dest);
			}
		} catch (IOException e) {
			Log.e("AssetCopier", e.getMessage(), e);
		}
	}

	/**
	 * Create directory here.
	 */
	private void createDir(String path, String dest) throws IOException {
		File f = new File(dest + path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Common copy file method.
	 */
	private void copyFile(String filename, String destinationPath,
			AssetManager assetManager) throws IOException {

		InputStream in = assetManager.open(filename);

		String newFileName = destinationPath + filename;

		OutputStream out = null;
		try {
			out = new FileOutputStream(newFileName);

			// Bytes are copied in 1 KiB chunks, writing only the count actually read so the last
			// partial chunk is not padded.
			byte[] buffer = new byte[1024];
			int read;

			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			out.flush();
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
}
