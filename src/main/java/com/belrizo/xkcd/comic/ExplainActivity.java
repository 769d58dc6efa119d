/*
 * Downloads the explainxkcd wiki page for the comic ID passed in the intent, reshapes its HTML and
 * shows it in a WebView. onCreate shows a loading dialog and starts a worker thread for
 * downloadExplainPage, which fetches the page and passes it to parsePage. parsePage strips
 * scripts, link tags and the comment notice, injects CSS and a viewport tag, and rewrites links to
 * other comics into an internal scheme. showContent then loads the result on the UI thread and
 * dismisses the dialog. Tapping a rewritten link opens a new ExplainActivity for that comic, and
 * any other link opens in an external app.
 */
package com.belrizo.xkcd.comic;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.R;
import com.belrizo.xkcd.dialogs.DownloadDialog;
import com.belrizo.xkcd.utils.DownloadHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Activity which shows the explainxkcd.com explanation of a comic in a WebView.
 * 
 */
public class ExplainActivity extends Activity {

	/**
	 * Scheme that parsePage gives to links pointing at other comics; shouldOverrideUrlLoading
	 * looks for this prefix plus a colon to stay inside the app.
	 */
	private static final String SCHEME_EXPLAIN = "explainlink";

	private ApplicationFrame app;
	private WebView webview;

	private DownloadDialog loadingDialog;

	/**
	 * Written by downloadExplainPage on the worker thread and later read by menuOnWeb; it stays 0
	 * when the intent carries no usable ID.
	 */
	private int comicID;

	/**
	 * The comic ID is appended directly, so ID 1234 yields the title 1234. It is also the base URL
	 * in loadDataWithBaseURL, so relative links such as /wiki/... resolve against this host.
	 */
	private final String explainxkcdBaseUrl = "http://www.explainxkcd.com/wiki/index.php?title=";

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ApplicationFrame) getApplicationContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		webview = new WebView(this);
		setContentView(webview);

		loadingDialog = new DownloadDialog(this, "Loading...");
		loadingDialog.setIndeterminateAndShow(true);

		// The download blocks, so it runs off the UI thread; results come back through
		// runOnUiThread in showContent or in the finish branch.
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloadExplainPage();
			}
		}).start();

	}

	private void downloadExplainPage() {
		comicID = 0;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("comicID")) {
			comicID = extras.getInt("comicID");
		}

		// A missing extra leaves comicID at 0, and 0 or a negative ID closes the activity instead
		// of requesting a nonexistent page.
		if (comicID <= 0) {
			Log.w("downloadExplainPage", "Invalid Comic ID " + comicID);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		} else {
			String explainUrl = explainxkcdBaseUrl + comicID;

			try {
				// A 404 means the wiki has no page for this comic; any other IOException shows its
				// message as the page text.
				String content = DownloadHelper.downloadTextContent(explainUrl, app.getUserAgentStringExternal());
				parsePage(content);
			} catch (DownloadHelper.HTTP404StatusException e) {
				showContent("explainxkcd.com does not have an explanation for this comic...");
			} catch (IOException e) {
				showContent(e.getMessage());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void parsePage(String content) {
		// The flags make matching case-insensitive and let the dot cross newlines, so multi-line
		// script bodies go too. The lazy .*? stops at the first closing tag, so markup between two
		// scripts survives.
		content = content.replaceAll("(?is)<script[^>]*>.*?</script>", "");
		// script is not needed

		content = content.replaceAll("(?is)<link[^>]*>", "");
		// link is not needed

		content = content.replaceFirst("(?is)<span[^>]*><img .*?<a .*?<b>add a comment!</b></a></span>", "");
		// info that you can comment on this page is not needed

		boolean displayWide = app.SCREEN_SIZE == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		StringBuilder css = new StringBuilder(20 * 1024); // 20 kB
		css.append("<style type=\"text/css\">\n");
		// If the asset can't be read, the stylesheet is left empty but the inline rules below are
		// still added.
		try {
			InputStream in = getAssets().open("explainxkcd/web.css");
			byte[] buffer = new byte[1024 * 4];
			int read;
			// read returns -1 at end of stream, which ends the loop.
			while ((read = in.read(buffer)) >= 0) {
				css.append(new String(buffer, 0, read));
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		css.append("\n</style>\n");

		// inject some style specific css code
		css.append("<style type=\"text/css\">\n")
				// hide some parts of the website
				.append("#mw-page-base,#mw-head-base,#mw-head,#mw-panel,#footer,#printfooter,.printfooter,#contentSub,")
				.append("#jump-to-nav,.catlinks,.editsection,tr>td>ul.no-link-underline,")
				.append("#\\.C2\\.A0add_a_comment\\.21Discussion span{display:none}")
				// remove margins from mw-body to gain some space on the mobile devices
				.append("#content{margin:0px !important;padding:0.333em !important}")
				// images should never be wider than the screen of the device; on xlarge screens images are not scaled
				.append(displayWide ? "" : "img{max-width:100%;height:auto;display:block;margin:0 auto;}")
				// definition list items get less margin on smaller screens
				.append(displayWide ? "" : "dd{margin-left:1em !important}").append("\n</style>\n");

		// Both injections depend on a literal closing head tag. Without one the page is shown
		// unstyled, and replace inserts at every occurrence.
		content = content.replace("</head>", css.toString() + "</head>");

		String viewport = "<meta name='viewport' content='initial-scale=1.0,user-scalable=yes'>\n";
		content = content.replace("</head>", viewport + "</head>");

		// Look for links on the page, which links to other comics
		// and modify the link to lead to the linked comic's explanation page
		String other_comic_pattern = "(?is)(<a [^>]*href=\")/wiki/index.php/(\\d+)[^\">]*?(\"[^>]*>)";
		// Example: <a href="/wiki/index.php/1234:_Name" title="x"> becomes <a
		// href="explainlink:1234" title="x">. A tag that ends right after the href is rewritten too.
		content = content.replaceAll(other_comic_pattern, "$1" + SCHEME_EXPLAIN + ":$2$3");

		showContent(content);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showContent(final String content) {
		// parsePage and the error paths call this from the worker thread, so the call reposts
		// itself to the UI thread before touching the WebView.
		if (!ComicActivity.isInUIThread()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showContent(content);
				}
			});
		} else {
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setJavaScriptEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					// This setting follows the user's hide-zoom-buttons preference.
					webview.getSettings().setDisplayZoomControls(!app.userPref().hideZoomButtons);
				} catch (Exception e) {
				}
			}
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url != null && url.startsWith(SCHEME_EXPLAIN + ":")) {
						try {
							// Removes every non-digit, so explainlink:1234 gives 1234. A URL with
							// no digits makes parseInt fail on an empty string and falls through
							// to the external viewer.
							int idToGo = Integer.parseInt(url.replaceAll("\\D+", ""));
							Intent target = new Intent(ExplainActivity.this, ExplainActivity.class);
							target.putExtra("comicID", idToGo);
							startActivity(target);
							return true;
						} catch (NumberFormatException e) {
						}
					}
					// Returning true in both branches stops the WebView from navigating by itself;
					// each link leaves this page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
			});

			webview.loadDataWithBaseURL(explainxkcdBaseUrl, content, "text/html", "UTF-8", null);

			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.explain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// MENU
		case R.id.menu_explainweb:
			menuOnWeb();
			break;
		// MENU END

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void menuOnWeb() {
		String explainUrl = explainxkcdBaseUrl + comicID;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(explainUrl));
		startActivity(i);
	}

}
