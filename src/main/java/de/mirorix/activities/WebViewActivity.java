/*
 * Shows one url in a WebView, chosen from the intent: either a navigation item looked up for a
 * "provoucher" link or the "url" extra. The intent's boolean extras switch the navigation bar,
 * zoom, orientation and fullscreen mode. The static openUrl dispatches on the url's form. Asset
 * and file-newcontroller urls are read into html on a background thread. http, https and .html
 * urls load directly, webimage urls are wrapped in an img tag, and feed urls are fetched and
 * parsed into an html page by parseFeed. Anything else goes to LinkActions. The back and forward
 * buttons walk the WebView history and are passed to the WebClient, which reports progress.
 */
package de.mirorix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.outdooractive.framework.views.ContentView;

import de.mirorix.actions.AssetReader;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.ReaderUtils;
import de.mirorix.actions.WebClient;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.deeplink.MenuItem2;
import de.mirorix.framework.HttpRequest;
import de.mirorix.objects.FeedItem;
import de.mirorix.ui.FragmentContainerActivity;
import de.mirorix.ui.ToolbarActivity;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Activity that shows web urls, rss feeds and internal html pages in a web view.
 * 
 */
public class WebViewActivity extends FragmentContainerActivity implements View.OnClickListener {
	private RelativeLayout webViewLayout;
	private WebView webView;
	private ImageButton buttonBackward ,buttonForward; //navigation buttons
	/**
	 * Shared by onCreate, which configures it, and onClick, which hands file urls from the history
	 * back to it.
	 */
	private WebClient webClient;
	

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContentView contentView = setContentLayout(R.layout.webviews);
		setToolbarTitle(ActivityHelper.readHeaderText(this));

		String url = null;
		boolean loadInNewInstance = false;
		Intent intent = getIntent();
		// A deep link whose host is "provoucher" (matched without regard to case) overrides the
		// extras. It is resolved to the navigation item for "pro_premium.html" and always loads in
		// new-instance mode.
		if (intent.getData() != null && getIntent().getData().getHost() != null
				&& getIntent().getData().getHost().equalsIgnoreCase("provoucher")) {
			MenuItem2 provoucher = AppConfig2.getNavigationItems().findByFile("pro_premium.html");
			if (provoucher != null) {
				url = provoucher.getUrl();
				loadInNewInstance = true;
			}
		}

		// Used when there is no provoucher link, or when no navigation item references that file.
		if (url == null) {
			url = getIntent().getStringExtra("url");
			loadInNewInstance = getIntent().getBooleanExtra("loadInNewActivityInstance", false);
		}

		RelativeLayout webViewNavigationBar = (RelativeLayout) contentView.findView(R.id.webViewNavbar);
		ProgressBar progress = (ProgressBar) contentView.findView(R.id.progressBarLarge);

		webViewLayout = (RelativeLayout) contentView.findView(R.id.webViewLayout);
		webView = (WebView) contentView.findView(R.id.webView);
		
		// Buttons in navigationbar to browse forward and back in the browser history
		buttonBackward = (ImageButton) contentView.findView(R.id.buttonBackward);
		buttonForward = (ImageButton) contentView.findView(R.id.buttonForward);

		buttonBackward.setOnClickListener(this);
		// Alpha 102 out of 255 makes the button backgrounds about 40 percent opaque.
		buttonBackward.getBackground().setAlpha(102);

		buttonForward.setOnClickListener(this);
		buttonForward.getBackground().setAlpha(102);
		
		// The client gets the progress bar and both buttons so it can update them while pages
		// load.
		webClient = new WebClient(this,progress,buttonBackward,buttonForward);

		webView.setWebViewClient(webClient);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// New-instance mode hides the navigation bar and turns zoom back off after it was enabled
		// above.
		if(loadInNewInstance){
			webClient.setLoadInNewInstance(true);
			webViewNavigationBar.setVisibility(View.GONE);
			webView.getSettings().setBuiltInZoomControls(false);
		}

		// The landscape, fullscreen and hideNavigationBar extras all default to false, so a plain
		// intent with only a url shows the bar in the current orientation.
		boolean landscape = getIntent().getBooleanExtra("landscape", false);
		boolean loadFullscreen = getIntent().getBooleanExtra("fullscreen", false);

		// set initial orientation
		if (landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (loadFullscreen) {
			webClient.setFullscreen(true);
			webViewNavigationBar.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}

		boolean hideNavigationBar = getIntent().getBooleanExtra("hideNavigationBar", false);

		if (hideNavigationBar) {
			webViewNavigationBar.setVisibility(View.GONE);
		}

		setProgressVisible(true);

		// loadInNewTask is false here, so the url always loads into this activity's own web view.
		openUrl(this, webView, url, false, false);
	}

	/**
	 * Loads the given url by using either the given webView itself or a new web view in a new Activity instance.
	 *
	 * @param context the context used to open the file (<em>only activities support this feature</em>).
	 * @param url the supported protocols are:
	 * <ul>
	 * <li> <code>webimage://</code> - handles the url as an image
	 * <li> <code>feed://....</code> - handles the url as rss feed url
	 * <li> <code>file:///android_asset/..</code> - handles the url as an internal asset, the file gets loaded from the
	 * assets
	 * <li> <code>http://</code>, <code>https://</code> and <code>.html</code> urls are loaded in the web view.
	 * <li> All other urls are passed to {@link LinkActions#handleLink}.
	 * </ul>
	 */
	public static void openUrl(final ToolbarActivity context, final WebView webView, final String url,
			boolean loadInNewTask, boolean includeHistory) {
		DebugLog.logError(WebViewActivity.class, "Handle url intern");

		// Only internal urls, as isInternalUrl defines them, open a new WebViewActivity, and only
		// when a context exists. With a null context nothing is loaded at all. The new instance
		// gets the url plus the new-instance flag.
		if (loadInNewTask && (context != null) && isInternalUrl(url)) {
			DebugLog.logError(context.getClass(), "Loading in new activity instance");
			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("loadInNewActivityInstance", true);

			// includeHistory only adds FLAG_ACTIVITY_NO_ANIMATION to the intent.
			if (includeHistory) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}

			context.startActivity(intent);
		} else if (context != null) {
			boolean isAssetsPdf = (url.startsWith("file://") && !url.endsWith(".pdf"));
			if (isAssetsPdf || url.startsWith("file-newcontroller://")) {
				DebugLog.logError(context.getClass(), "Loading file url");
				new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {
						return resolveInBackground(params);
					}

					@Override
					protected void onPostExecute(String result) {
						showResult(result);
					}

					protected String resolveInBackground(String... params) {
						return resolveFileUrl(context, params[0]);
					}

					/**
					 * Loads html content to the web view or hides the progress if there is none.
					 *
					 * @param html the html content to show
					 */
					protected void showResult(String html) {
						if (!context.isFinishing()) {
							if (html != null) {
								// The asset base url lets relative links and images resolve
								// against the assets. The original url becomes the history entry,
								// so the back button sees it again.
								webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", url);
							} else {
								// With no html, only the progress indicator is hidden and the page
								// stays empty. Nothing happens at all once the activity is
								// finishing.
								context.setProgressVisible(false);
							}
						}
					}
				}.execute(url);
			} else if (url.endsWith(".html") || url.startsWith("http://") || url.startsWith("https://")) {
				// The web view loads the url only when confirmPdfDownload returns false.
				if (!LinkActions.confirmPdfDownload(context, url))
				{
					DebugLog.logError(context.getClass(), "Loading normal web url");
					webView.loadUrl(url);
				}
			} else if (url.startsWith("webimage://")) {
				DebugLog.logError(context.getClass(), "loading webimage url");
				String image = String.format(
						"<br/><br/><img src=\"%s\"; width=\"%s\"; style=\"display: block; margin-left: auto; margin-right: auto;\">",
						url.substring(11), "90%");
				webView.loadDataWithBaseURL("file:///", image, "text/html", "utf-8", null);
			} else if (url.startsWith("feed://")) {
				DebugLog.logError(context.getClass(), "loading feed url");
				// parseFeed runs on a background thread because it fetches the feed over the
				// network.
				new AsyncTask<String, Void, String>() {

					@Override
					protected String doInBackground(String... params) {
						return resolveInBackground(params);
					}

					@Override
					protected void onPostExecute(String result) {
						showResult(result);
					}

					protected String resolveInBackground(String... params) {
						return parseFeed(context, params[0]);
					}

					protected void showResult(String html) {
						if (!context.isFinishing()) {
							// A null result means that fetching or parsing failed; the user gets a
							// toast and the progress indicator is hidden.
							if (html == null || webView == null) {
								Toast.makeText(
										context,
										R.string.Es_konnte_leider_keine_Verbindung_zu_der_Webseite_hergestellt_werden_,
										Toast.LENGTH_LONG).show();
								context.setProgressVisible(false);
							} else {
								webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
							}
						}
					}

				}.execute(url);
			} else {
				// Urls with any other scheme are left entirely to LinkActions.
				LinkActions.handleLink(context, url);
			}
		}
	}

	private static boolean isInternalUrl(String url) {
		boolean internal = url.startsWith("file://") || url.startsWith("file-newcontroller://") || url.endsWith(".html")
				|| url.startsWith("http://") || url.startsWith("https://") || url.startsWith("webimage://")
				|| url.startsWith("feed://");
		return internal;
	}

	/**
	 * Resolves the url of webViews. Can be used to strip internal urls like 'file-newcontroller://' to a format
	 * supported by the webView, so the web view can finally load the proper hml content.
	 * 
	 * @param url the url to resolve
	 * @return an url to be used by the webView
	 */
	private static String resolveFileUrl(Context context, String url) {
		// A trailing slash is dropped first so that the file name taken after the last slash is
		// not empty.
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		String fileName, dir;
		if (url.startsWith("file://")) {

			String actualUrl = url.replace("file://", "");
			if (actualUrl.contains("/")) {
				fileName = actualUrl.substring(actualUrl.lastIndexOf("/") + 1);
				dir = actualUrl.replace("/" + fileName, "");
				if (dir.contains("/android_asset/")) {
					dir = dir.replace("/android_asset/", "");
				}
			} else {
				fileName = actualUrl;
				dir = "";
			}

		} else if (url.startsWith("file-newcontroller://")) {
			String actualUrl = url.replace("file-newcontroller://", "");
			if (actualUrl.contains("/")) {
				fileName = actualUrl.substring(actualUrl.lastIndexOf("/") + 1);
				dir = actualUrl.replace("/" + fileName, "");
			} else {
				fileName = actualUrl;
				dir = "";
			}
		} else {
			// Other schemes are returned unchanged, so the caller would load the url string itself
			// as html.
			return url;
		}
		DebugLog.logError(WebViewActivity.class, fileName + " " + dir);
		// The returned value is the html read by AssetReader, not a url, despite the variable it
		// is stored in.
		url = AssetReader.readHtml(context, dir, fileName);
		return url;
	}


	@Override
	public void onClick(View view) {
		// Each button acts only when the history allows a move in its direction.
		if ((view == buttonBackward) && webView.canGoBack()) {
			webView.goBack();
			// The current history item is read after goBack and used as the url moved back to.
			String backUrl = webView.copyBackForwardList().getCurrentItem().getUrl();
			DebugLog.logError(getClass(), "history url : " + backUrl);
			// File-style urls from the history are passed back through the client's override
			// handling, which sees them the same way it sees a new navigation.
			if (backUrl.startsWith("file://") || backUrl.startsWith("file-newcontroller://")) {
				webClient.shouldOverrideUrlLoading(webView, backUrl);
			}
		} else if ((view == buttonForward) && webView.canGoForward()) {
			webView.goForward();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// webView is null when onCreate did not get as far as finding it. The view is detached
		// from its layout before destroy is called on it.
		if(webView!=null)
		{
			webViewLayout.removeView(webView);
			webView.removeAllViews();
			webView.setVisibility(View.GONE);
			webView.destroy();
		}		
	}

	/**
	 * Parses the feed of the given url. The content will be formatted to a displayable html site. The result WILL NOT
	 * be cached to database!
	 * 
	 * @param url the url to perform a request on
	 * @return the content as html to be shown in a web view
	 */
	private static String parseFeed(Activity activity, String url) {
		String html = null;
		try {
			String feedUrl = url.replace("feed://", "http://");

			// Create parser factory
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			// and parser
			XmlPullParser parser = factory.newPullParser();

			// Parse feed document

			parser.setInput(ReaderUtils.toReader(openStream(activity, feedUrl)));

			// Dates are tried first in the "yyyy-MM-dd HH:mm" form and then in the RFC 822 style
			// used by RSS pubDate.
			SimpleDateFormat feedDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMAN);
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm Z", Locale.US);

			String title = null;
			String link = null;
			Date date = null;
			String description = null;
			String imageUrl = null;

			// Outside an item element, title, link and other tags are ignored, so channel-level
			// metadata never produces an entry.
			boolean insideItem = false;

			int eventType = parser.getEventType();
			ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {

					if (parser.getName().equals("item")) {
						insideItem = true;
						title = null;
						link = null;
						date = null;
						// Each new item starts with its fields cleared, so a missing tag never
						// carries a value over from the previous item. The description starts as
						// "" rather than null.
						description = "";
						imageUrl = null;
					} else if (insideItem && parser.getName().equals("title")) {
						title = parser.nextText();
					} else if (insideItem && parser.getName().equals("link")) {
						link = parser.nextText();
					} else if (insideItem && (parser.getName().equals("date") || parser.getName().equals("pubDate"))) {
						String dateAsString = parser.nextText();
						// If both formats fail, the second ParseException reaches the outer catch,
						// and the whole feed yields null instead of a page.
						try {
							date = feedDateFormat.parse(dateAsString);
						} catch (ParseException e) {
							e.printStackTrace();
							date = dateFormat.parse(dateAsString);
						}
					} else if (insideItem && parser.getName().equals("description")) {
						description = parser.nextText();
					} else if (insideItem && parser.getName().equals("enclosure")) {
						// Only the url attribute of an enclosure is used, and the first one found
						// wins.
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("url")) {
								imageUrl = parser.getAttributeValue(i);
								break;
							}
						}
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					// An entry is added only when its closing item tag is reached.
					if (parser.getName().equals("item") && insideItem) {
						insideItem = false;
						feeds.add(new FeedItem(title, link, date, description, imageUrl));
					}
				}
				eventType = parser.next();
			}

			SimpleDateFormat displayDateSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
			SimpleDateFormat displayTimeSdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);

			StringBuffer sb = new StringBuffer();
			sb.append("<html>");
			sb.append("<head>");
			sb.append("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">");
			sb.append("</head>");
			sb.append("<body>");

			// Each entry renders as its title, an optional date line, an optional 100-pixel image
			// floated left, then the description with a link and a horizontal rule.
			for (FeedItem feed : feeds) {
				sb.append("<h3 style=\"display:inline\">");
				sb.append(feed.getTitle());
				sb.append("</h3><br/>");
				// The date line uses the string resource as a format, filled with the date as
				// dd.MM.yyyy and the time as HH:mm.
				if (feed.getDate() != null) {
					sb.append(String.format(activity.getString(R.string.am__s_um__s_Uhr),
							displayDateSdf.format(feed.getDate()), displayTimeSdf.format(feed.getDate())));
				}
				sb.append("<p>");
				if (feed.getImageUrl() != null) {
					sb.append(String.format(Locale.GERMAN,
							"<img style=\"float: left;margin-right:10px;margin-top=10px;\" src=\"%s\" width=\"100\">",
							feed.getImageUrl()));
				}
				sb.append(String.format(Locale.GERMAN, "<p>%s<a href=\"%s\"><br/>Weitere Informationen...</a><br/></p>",
						feed.getDescription(), feed.getLink()));
				DebugLog.logError(WebViewActivity.class, feed.getDescription());
				sb.append("</p>");
				sb.append("<br/><hr><br/>");
			}
			sb.append("</body>");
			sb.append("</html>");
			// html stays null whenever any step above throws, and openUrl reports that case with a
			// toast.
			html = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}
	
	/**
	 * Returns the response body stream from the HttpRequest helper for the url. The parser reads
	 * it through ReaderUtils.
	 */
	private static InputStream openStream(Context context, String url){
		return new HttpRequest(context).load(url).getInputStream();
	}
}
