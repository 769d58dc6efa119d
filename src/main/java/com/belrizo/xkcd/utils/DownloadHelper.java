/*
 * Wraps HTTP access for the app: a GET returning the body as text, a GET streaming the body into a
 * file with progress reports, a form POST, and repair of doubly encoded UTF-8 text. Both GET
 * methods set 10 second timeouts and follow redirects, turn connect failures into IOExceptions
 * with fixed messages, and map non-200 responses to HTTP404StatusException or HTTPStatusException
 * so callers can tell a missing resource from other errors. Each call opens and releases its own
 * connection, so no state is shared between calls.
 */
package com.belrizo.xkcd.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Helper class for downloading and uploading resources via HTTP/S
 */
public class DownloadHelper {

	/**
	 * @return Text Content of the addressed HTTP resource
	 * @throws IOException
	 */
	public static String downloadTextContent(String httpURL, String ua)
			throws IOException {
		HttpURLConnection conn;
		try {
			URL url = new URL(httpURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (ua != null) {
				conn.setRequestProperty("User-Agent", ua);
			}
			// Because gzip is requested, the body may arrive compressed; the Content-Encoding
			// check below then wraps the stream to inflate it.
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Accept-Language", "en");
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(10000); // 10 sec
			conn.setReadTimeout(10000); // 10 sec
			conn.connect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new IOException("Connection timeout");
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException("Could not connect to Server");
		}

		// A response code of -1 means no valid HTTP status could be read and is reported like a
		// connect failure. A 404 gets its own subclass, and any other non-200 code becomes
		// HTTPStatusException.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			int errCode = conn.getResponseCode();
			conn.disconnect();
			if (errCode == -1) {
				throw new IOException("Could not connect to Server");
			}
			if (errCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new HTTP404StatusException();
			}
			throw new HTTPStatusException(errCode);
		}

		InputStream is = null;
		try {
			String encoding = conn.getContentEncoding();
			is = conn.getInputStream();
			if (is == null) {
				throw new IOException("HttpURLConnection.getInputStream() failed");
			}
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			// With no charset given, the reader uses the platform default, which is UTF-8 on
			// Android.
			InputStreamReader isr = new InputStreamReader(is);
			StringBuilder sb = new StringBuilder(256);
			char[] read = new char[1024];
			while (true) {
				int i = isr.read(read);
				if (i < 0) {
					break;
				}
				sb.append(String.copyValueOf(read, 0, i));
			}
			String result = sb.toString();
			is.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException("Failed reading Resource ("
					+ e.getMessage() + ")");
		} finally {
			if (is != null) {
				is.close();
			}
			conn.disconnect();
		}
	}

	/**
	 * Download a file from the given URL and store it at the destination path.
	 * 
	 * @return Filepath of the downloaded File Data.
	 * @throws IOException
	 */
	public static String downloadFileDynamic(String httpURL, String destFile,
			boolean addFileExtByMimetype, boolean viaTemp, String ua,
			ProgressCallback pc) throws IOException {
		HttpURLConnection conn;
		try {
			URL url = new URL(httpURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			if (ua != null) {
				conn.setRequestProperty("User-Agent", ua);
			}
			conn.setInstanceFollowRedirects(true);
			conn.setAllowUserInteraction(false);
			conn.setConnectTimeout(10000); // 10 sec
			conn.setReadTimeout(10000); // 10 sec
			conn.connect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new IOException("Connection timeout");
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException("Could not connect to Server");
		}

		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			
			int errCode = conn.getResponseCode();
			conn.disconnect();
			if (errCode == -1) {
				throw new IOException("Could not connect to Server");
			}
			if (errCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new HTTP404StatusException();
			}
			throw new HTTPStatusException(errCode);
		}

		// When the server sends no Content-Length this is -1; the percentages computed below are
		// then negative, so no progress is reported.
		int completeSize = conn.getContentLength();

		FileOutputStream out = null;
		InputStream in = null;

		// The extension comes from the MIME type, e.g. image/png gives "png", turning "comic" into
		// "comic.png"; an unknown type leaves the name as it is.
		if (addFileExtByMimetype) {
			String mimeType = conn.getContentType();
			String fileExt = MimeTypeMap.getSingleton()
					.getExtensionFromMimeType(mimeType);
			if (fileExt != null) {
				destFile = destFile + "." + fileExt;
			}
		}

		String tempDestFile = destFile;
		try {
			// With an added extension, the data goes to <name>.tmp and is renamed once the read
			// loop ends, so a partial download does not sit under the final name.
			if (addFileExtByMimetype) {
				tempDestFile = tempDestFile + ".tmp";
			}
			File myOutFile = new File(tempDestFile);
			myOutFile.getParentFile().mkdirs();
			out = new FileOutputStream(myOutFile);
			in = conn.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			int donesize = 0;
			int newPercent = 0;
			int oldPercent = 0;
			while ((len = in.read(buf)) >= 0) {
				out.write(buf, 0, len);
				donesize = donesize + len;

				// Update Progress in Percent
				newPercent = (int) ((donesize * 100L) / completeSize);
				// The callback fires only when the percentage rises, so it receives strictly
				// increasing values and at most one call per percent.
				if (newPercent > oldPercent && pc != null) {
					pc.onProgressUpdate(newPercent);
				}
				oldPercent = newPercent;
			}
			if (addFileExtByMimetype) {
				myOutFile.renameTo(new File(destFile));
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException("Failed to store file ("
					+ e.getMessage() + ")");
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			conn.disconnect();
		}
		// The returned path includes any extension added from the MIME type.
		return destFile;
	}

	/**
	 * Upload form data via HTTP POST.
	 * @return response body
	 * @throws IOException
	 */
	public static String uploadTextData(String httpURL, List<NameValuePair> nameValuePairs, String ua) throws IOException {
		// A new client is created for each call and shut down in finally, releasing its
		// connections even if execute or reading the body throws. The body is returned whatever
		// the HTTP status.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(httpURL);
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		if (ua != null) {
			httppost.setHeader("User-Agent", ua);
		}
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    try {
	        HttpResponse response = httpclient.execute(httppost);
	        return EntityUtils.toString(response.getEntity());
	    } finally {
	        httpclient.getConnectionManager().shutdown();
	    }
	}
	
	/**
	 * fix stupid double-encoded UTF-8 strings.
	 */
	public static String fixDoubleUTF8(String input){
		// Decodes the string's Latin-1 bytes as UTF-8, e.g. "Ã©" (bytes C3 A9) becomes "é". The
		// result is kept only if encoding it back gives exactly the input. Text that was not
		// double-encoded fails that round trip, through replacement characters or characters above
		// U+00FF turning into '?', and is returned unchanged.
		if (input == null) {
			return null;
		}
		try {
			String fixed = new String(input.getBytes("ISO-8859-1"), "UTF-8");
			String reencoded = new String(fixed.getBytes("UTF-8"), "ISO-8859-1");
			if (input.equals(reencoded)) {
				return fixed;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return input;
	}
	
	/**
	 * Receives the strictly rising percentages computed in downloadFileDynamic.
	 */
	public interface ProgressCallback {
		public void onProgressUpdate(int progress);
	}

	/**
	 * The status code is exposed only through the message text, e.g. "HTTP Status Code 500".
	 */
	public static class HTTPStatusException extends IOException {
		private static final long serialVersionUID = -4945164445732758241L;
		private final int statusCode;

		public HTTPStatusException(int statusCode) {
			super();
			this.statusCode = statusCode;
		}

		@Override
		public String getMessage() {
			return "HTTP Status Code " + statusCode;
		}
	}

	public static class HTTP404StatusException extends HTTPStatusException {
		private static final long serialVersionUID = -4945164445732750404L;

		public HTTP404StatusException() {
			super(HttpURLConnection.HTTP_NOT_FOUND);
		}

		private HTTP404StatusException(int statusCode) {
			super(statusCode);
		}
	}
}
