/*
 * Fetches one article page, extracts its id, title and image addresses, and saves the images and a
 * reworked HTML copy to local storage. The steps build on each other lazily: downloadImages parses
 * first if needed, parseArticle downloads first if needed, and the getters trigger parsing.
 * Parsing also writes the id and title to the database. saveArticleFile reads htmlContent
 * directly, so the page must already have been downloaded. Files go to a per-article directory
 * whose parent groups ids by hundreds.
 */
package com.belrizo.xkcd.whatif;

import com.belrizo.xkcd.ApplicationFrame;
import com.belrizo.xkcd.utils.DownloadHelper;
import com.belrizo.xkcd.utils.FileHelper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WhatifDownloader {

    public interface ProgressCallback{
        /**
         * To be called (repeatedly) during whatif downloading.
         *
         * @param progressInPercent
         *            int - a value between 0 and 100
         */
        public void onProgressUpdate(int progressInPercent);
    }

	public static final String WHATIF_BASE_URL = "https://what-if.xkcd.com/";
	/**
	 * Scheme names written into the injected script's links for footnotes and for taps on image
	 * titles.
	 */
	public static final String PROTOCOL_WHATIFREF = "whatifref";
	public static final String PROTOCOL_WHATIFHOVER = "whatifhvr";
	public static final String ARTICLE_FILE_NAME = "article.html";
	
	private ApplicationFrame app;
	
	/**
	 * -1 stands for the current article; parseArticle replaces it with the id found in the page.
	 */
	private int id = -1;
	private String articleUrl;
	private String htmlContent;

	private boolean articleLoaded = false;
	private boolean articleParsed = false;
	
	// parsing
	private String title;
	private List<String> imageURLs;
	
	
	/**
	 * Initialize a WhatifDownloader instance. Does not fetch anything
	 * from the (internet) server, just initializes stuff!
	 * 
	 * @param app	ApplicationFrame, for access to saving and deleting files
	 * @param id	What If ID, or -1 for "Current"; can be parsed with getID()
	 */
	public WhatifDownloader(ApplicationFrame app, int id){
		this.app = app;
		this.id = id;
	}
	
	
	/**
	 * / * / * /   D O W N L O A D   & / * / * /   P A R S E   / * / * / * / * /
	 */
	
	
	public void downloadArticle() throws IOException {
		
		articleUrl = WHATIF_BASE_URL;
		// For id 5 the URL becomes the base plus "5/"; an id of zero or below fetches the site
		// root, which the constructor doc calls "Current".
		if(id > 0) articleUrl += id + "/"; // root needs special treatment
		
		htmlContent = DownloadHelper.downloadTextContent(articleUrl, app.getUserAgentStringExternal());
		
		articleLoaded = true;
		
	}
	
	
	private void parseArticle() throws IOException {
		
		if(!articleLoaded)
			downloadArticle();
		
		// parse ID
		Pattern patternCurrentID = Pattern.compile(
			"href=\"[^[0-9]\"'>]*([0-9]+)[^[0-9]\"'>]*\">[^<>]*<h1",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);
		// Takes the digits from the link that directly precedes an h1 heading, which is how the id
		// of the current article is learned from the root page.
		Matcher matchCurrentID = patternCurrentID.matcher(htmlContent);
		if(matchCurrentID.find()){
			try {
			    id = Integer.parseInt(matchCurrentID.group(1));
			} catch (NumberFormatException e){
				// probably id is still -1
				throw new IOException("Parsing failed [Invalid ID]");
			}
			// Passes every parsed id to the database's max-id setter.
			app.DB().setMaxWhatifID(id);
		} else {
		    // no id found
		    throw new IOException("Parsing failed [ID not found]");
		}
		
		// parse title
		Pattern patternTitle = Pattern.compile(
			"<h1[^<>]*>(.*?)</h1>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
		);
		Matcher matchTitle = patternTitle.matcher(htmlContent);
		// The lazy group stops at the first closing h1, and the text is trimmed.
		if(matchTitle.find())
			title = matchTitle.group(1).trim();
		else {
			// article title not found
			throw new IOException("Parsing failed [Title]");
		}
		
		// commit whatifData
		WhatifData whatifData = new WhatifData(id, title);
		// The record is stored before any image is fetched, so the title stays saved even if a
		// later image download fails.
		app.DB().storeWhatifData(whatifData);
		
		// parse image URLs, ignoring header and footer
		imageURLs = new ArrayList<String>();
		// The greedy .* with DOTALL removes everything from the first header tag to the last
		// closing header tag, and the same for the footer, so images in the page frame are not
		// collected.
		String articleHtml = htmlContent
			.replaceFirst("(?is)<header[^>]*>.*</header>", "")
			.replaceFirst("(?is)<footer[^>]*>.*</footer>", "");
		Pattern imgsrcPattern = Pattern.compile("<img[^>]+src=\"([^\">]+)\"", Pattern.CASE_INSENSITIVE);
		Matcher imgsrcMatcher = imgsrcPattern.matcher(articleHtml);
		while(imgsrcMatcher.find()){
			String relativeImageUrl = imgsrcMatcher.group(1);
			String imageUrl = new URL(new URL(articleUrl), relativeImageUrl).toString();
			if(!imageURLs.contains(imageUrl))
				imageURLs.add(imageUrl);
		}

		
		// finish
		articleParsed = true;
		
	}
	
	
	public void downloadImages(ProgressCallback progressCallback) throws IOException {
		
		if(!articleParsed)
			parseArticle();
		
		// imageURLs is filled by parseArticle above.
		final int numberOfImages = imageURLs.size();
		final AtomicInteger imageIndex = new AtomicInteger(0);
		final AtomicInteger processedImages = new AtomicInteger(0);
		final AtomicBoolean error = new AtomicBoolean(false);
		final AtomicReference<String> errorMsg = new AtomicReference<String>();
		
		// Multi-threaded Download
		Thread[] threadPool = new Thread[Math.min(numberOfImages, 6)];
		
		for(int t=0; t<threadPool.length; t++){
			threadPool[t] = new Thread(new Runnable(){
				@Override
				public void run() {
					while(true){
						// The shared counter hands each index to exactly one worker.
						int currIndex = imageIndex.getAndIncrement();
						// A worker stops once the list is exhausted or any worker has recorded an
						// IOException; downloads already running still finish.
						if(currIndex >= numberOfImages || error.get()){
							break;
						}
						try {
							String imageUrl = imageURLs.get(currIndex);
							// The local name is the URL's last path segment, the same name that
							// saveArticleFile leaves in each img src.
							String imageName = imageUrl.substring(imageUrl.lastIndexOf('/')+1);
							String targetFileName = getArticleDirectory() + imageName;
							// Files already on disk are skipped but still count toward progress.
							if(!FileHelper.exists(targetFileName)){
								DownloadHelper.downloadFileDynamic(imageUrl, targetFileName, false, true, app.getUserAgentStringExternal(), null);
							}
							// For example, the third finished image of eight reports 300/8 = 37; a
							// 404 skips this line, so progress can end below 100.
							int progress = (processedImages.incrementAndGet())*100 / numberOfImages;
							if(progressCallback != null)
								progressCallback.onProgressUpdate(progress);
						} catch (DownloadHelper.HTTP404StatusException e) {
							// missing images are ignored
						} catch (IOException e) {
							// If several downloads fail, the message set last is the one reported.
							errorMsg.set(e.getMessage());
							error.set(true);
						}
					}
				}
			});
			threadPool[t].start();
		}
		
		for(int t=0; t<threadPool.length; t++){
			try {
				// Waits for all workers before the error flag is checked.
				threadPool[t].join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(error.get())
			throw new IOException("Download failed: " + errorMsg.get());
		
	}
	
	
	public void saveArticleFile() throws IOException {

		// Removes the header, footer, title link, nav blocks, link tags and scripts, then
		// collapses runs of spaces and tabs, leading spaces on lines and blank lines.
		String modifiedHtml = new String(htmlContent)
			.replaceFirst("(?is)<header[^>]*>.*</header>", "")
			.replaceFirst("(?is)<footer[^>]*>.*</footer>", "")
			.replaceFirst("(?is)<a[^>]*>[^<]*<h1[^>]*>.*?</h1>[^<]*</a>", "")
			.replaceAll("(?is)<nav[^>]*>.*?</nav>", "")
			.replaceAll("(?is)<link[^>]*>", "")
			.replaceAll("(?is)<script[^>]*>.*?</script>", "")
			.replaceAll("[ \t]+", " ")
			.replaceAll("(?is)\n ", "\n")
			.replaceAll("(?is)\n+", "\n");
		
		// stylesheet
		String css =
			"body{font-family:serif;line-height:1.4;font-size:110%;" +
			"text-align:center;}\n" +
			"body > div{max-width:750px;text-align:left;margin:0 auto;}\n" +
			"#header-wrapper,#footer-wrapper{display:none;}\n" +
			"#question{font-style:italic;color:#059;margin-top:0 !important;}\n" +
			"#attribute{text-align:right;color:#059;margin-right:10%;}\n" +
			"a{color:#059;text-decoration:underline;}\n" +
			"img{max-width:100%;" +
			"display:block;margin:0 auto;}\n" +
			".aside{font-size:85%;font-style:italic;text-align:center;}\n" +
			"blockquote{font-style:italic;}\n" +
			".ref a{text-decoration:none;vertical-align:super;font-size:85%;position:relative;}\n" +
			".ref a:after{content:\"\\A0\\A0\\A0\\A0\\A0\";padding:5px;position:absolute;left:-5px;top:-5px;}\n" +
			".refbody{display:none;}\n" +
			"#MathJax_Message{display:none;}";

		// String.replace inserts the styles before every "</head>" occurrence.
		modifiedHtml = modifiedHtml.replace("</head>",
			"<style type=\"text/css\">\n" +
			css + "\n" +
			"</style>\n" +
			"</head>");
		
		// MathJax
		String mathjax =
			"<script type=\"text/x-mathjax-config\">\n" +
			"MathJax.Hub.Config({\n" +
			" extensions: [\"tex2jax.js\"],\n" +
			" jax: [\"input/TeX\", \"output/HTML-CSS\"],\n" +
			" tex2jax: {\n" +
			"  inlineMath: [ ['$','$'], [\"\\\\(\",\"\\\\)\"] ],\n" +
			"  displayMath: [ [\"\\\\[\",\"\\\\]\"] ],\n" +
			"  processEscapes: true\n" +
			" },\n" +
			" TeX: {\n" +
			"  extensions: [\"AMSmath.js\", \"AMSsymbols.js\"]\n" +
			" },\n" +
			" \"HTML-CSS\": { availableFonts: [\"TeX\"] }\n" +
			"});\n" +
			"</script>\n" +
			"<script type=\"text/javascript\" src=\"../../mathjax/MathJax.js\"></script>\n";
		// The relative path climbs two levels from storage/whatif_N/id/, so MathJax is loaded from
		// the storage root.
		modifiedHtml = modifiedHtml.replace("</head>", mathjax + "</head>");
		
		// footnotes
		String referenceJS =
			"<script type=\"text/javascript\" id=\"js_ref\">window.onload = function(e){\n" +
			// convert references into clickable links
		    " var refs = document.getElementsByClassName('ref');\n" +
		    " for(var i=0; i<refs.length; i++){\n" +
		    "  var refbody = refs[i].getElementsByClassName('refbody')[0].innerHTML;\n" +
		    "  var refnum = refs[i].getElementsByClassName('refnum')[0].innerHTML;\n" +
		    "  refs[i].innerHTML = '<a href=\"" + PROTOCOL_WHATIFREF + ":'+encodeURIComponent(refbody)+'\">'+refnum+'</a>';\n" +
		    " }\n" +
		    // override onclick for image titles
		    " var imgs = document.getElementsByTagName('img');\n" +
		    " for(var i=0; i<imgs.length; i++){\n" +
		    "  var title = imgs[i].title;\n" +
		    "  imgs[i].onclick = (function(t){return function(){location.href='" + PROTOCOL_WHATIFHOVER + ":'+encodeURIComponent(t);}}(title));\n" +
		    " }\n" +
		    "};\n" +
		    "</script>\n";
		// After the footnote script is added, each img src is cut down to its file name, so
		// src="/imgs/a/1/x.png" becomes src="x.png" and loads from the article directory where
		// downloadImages saved it.
		modifiedHtml = modifiedHtml.replace("</head>", referenceJS + "</head>")
		// strip the path from all image sources, keeping the file name
			.replaceAll("(<img[^>]+src=\")[^\">]+/([^/\">]+\")", "$1$2");
		
		// write html to article.html
		FileHelper.writeFile(modifiedHtml, getArticleFilePath());

	}
	
	
	/**
	 * / * / * /   G E T T E R S   / * / * / * / * / * / * / * / * / * / *
	 */
	
	
	public int getID(){
		try {
			// Only a non-positive id triggers parsing; a parse or download failure returns -1.
			if(id <= 0)
				parseArticle();
			return id;
		} catch (IOException e) {
			return -1;
		}
	}
	
	
	public String getTitle(){
		try {
			if(!articleParsed)
				parseArticle();
			return title;
		} catch (IOException e) {
			return null;
		}
	}

	
	public WhatifData getWhatifData(){
		// getID runs first and may download and parse the page before getTitle is called.
		return new WhatifData(getID(), getTitle());
	}

	
	// Returns the APPLICABLE(!) article directory. /* may return NULL !! */
	private String getArticleDirectory(){
		// Returns null when no positive id can be obtained.
		int id = getID();
		if(id <= 0)
			return null;
		else
			return app.getStorageLocation() + "/" + getArticleDirectory(id);
	}
	
	
	// Returns the file location where the .html article is (would be) stored
	public String getArticleFilePath() throws IOException {
		return getArticleDirectory() + ARTICLE_FILE_NAME;
	}

	
	/**
	 * / * / * /   S T A T I C S   / * / * / * / * / * / * / * / * / * / *
	 */
	
	
	public static String getArticleDirectory(int id){
		// group by 100s to prevent too many files per directory
		return "whatif_"+(id/100)+"/" + id + "/";
	}
	

	// Test if an article is complete (downloaded/fully stored)
	public static boolean isDownloaded(ApplicationFrame app, int id){
		// Builds the same path that getArticleFilePath builds from an instance's id.
		String articleFile = app.getStorageLocation() + "/" + getArticleDirectory(id) + ARTICLE_FILE_NAME;
		WhatifData wd = app.DB().getWhatifData(id);
		// Counts as downloaded only when the database record is complete and the HTML file exists.
		return wd != null && wd.isComplete() && FileHelper.exists(articleFile);
	}
	
	
	
	
}
