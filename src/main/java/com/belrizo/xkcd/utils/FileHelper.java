package com.belrizo.xkcd.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Helper class for the file operations on the storage location
 */
public class FileHelper {

	public static boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * @return the whole text of the file, read as UTF-8
	 */
	public static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the text as UTF-8, making missing parent folders. Only a file that can't be opened
	 * throws; a failing write is ignored like PrintWriter's.
	 */
	public static void writeFile(String content, String path) throws FileNotFoundException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
		try {
			out.write(content);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static boolean delete(String path) {
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child.getPath());
		return file.delete();
	}

	/**
	 * Deletes what the folder holds, down to the given depth (1: only its direct files and empty
	 * folders). The folder itself stays.
	 */
	public static void delete(File dir, int depth) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (depth > 1)
				delete(child, depth - 1);
			child.delete();
		}
	}

	/**
	 * Moves a file or folder, making the target's parents. Where a plain rename fails (e.g. onto
	 * another file system or into a folder that holds files), it copies, then deletes the source.
	 */
	public static boolean rename(String from, String to) {
		File target = new File(to);
		if (target.getParentFile() != null)
			target.getParentFile().mkdirs();
		if (new File(from).renameTo(target))
			return true;
		return copy(from, to) && delete(from);
	}

	/**
	 * Copies one file, or a folder with all it holds.
	 * 
	 * @return false on failure
	 */
	public static boolean copy(String src, String dest) {
		File source = new File(src);
		File target = new File(dest);
		if (source.isDirectory()) {
			target.mkdirs();
			boolean ok = true;
			for (File child : source.listFiles())
				ok &= copy(child.getPath(), new File(target, child.getName()).getPath());
			return ok;
		}
		try {
			if (target.getParentFile() != null)
				target.getParentFile().mkdirs();
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				out.write(readAll(in));
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) >= 0)
			bytes.write(buf, 0, len);
		return bytes.toByteArray();
	}
}
