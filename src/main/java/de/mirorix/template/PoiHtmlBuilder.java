/*
 * Renders lists of tours and points of interest as HTML for a WebView and loads their images after
 * the page is shown. While buildListHtml writes each item's markup, its img elements get
 * placeholder or empty sources and ids made of a prefix plus an object or image id. The render
 * methods record a PendingImage under the same id in a shared list. Once the page has loaded,
 * onPageFinished hands that list to an ImageLoaderTask, so items must be rendered before the page
 * finishes.
 */
package de.mirorix.template;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.actions.TextUtils2;
import de.mirorix.deeplink.LinkActions;
import de.mirorix.image.ImageLoaderTask;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.image.ImageUrlBuilder.ImageType;
import de.mirorix.image.PendingImage;
import de.mirorix.objects.Category;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import com.outdooractive.framework.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class PoiHtmlBuilder<T> extends DetailPresenter<T> {

	/**
	 * Set once in the constructor; read by getCustomerColorHex and getHighlightColor.
	 */
	private String customerColorHex;

	/**
	 * Filled by the thumbnail, icon and favicon render calls during rendering, then read when the
	 * page finishes; each id stored here must match an id written into the markup.
	 */
	private List<PendingImage> pendingImages = new ArrayList<PendingImage>();

	protected PoiHtmlBuilder(Context context) {
		super(context);
		// ARGB as hex, alpha digits cut off
		customerColorHex = String.format("%X", ContextCompat.getColor(context, R.color.customer_color));
		// For an opaque colour 0xFF1A6B3C, format gives "FF1A6B3C", and dropping the first two
		// characters leaves "1A6B3C".
		customerColorHex = customerColorHex.substring(2);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		// The loader starts only when something was registered, so a page without images starts no
		// task.
		if (pendingImages != null && pendingImages.size() > 0) {
			ImageLoaderTask workerTask = new ImageLoaderTask(getContext(), view, pendingImages);
			workerTask.start();
		}
	}

	protected String getBackgroundColorHex() {
		int backgroundColor = ContextCompat.getColor(getContext(), R.color.oa_light_gray);
		// Builds #RRGGBB from the three channels and drops alpha; %02X pads each channel, so a
		// channel value of 5 becomes "05".
		return String.format("#%02X%02X%02X", Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
	}

	protected String getDefaultImageUrl() {
		return "file:///android_asset/default_image.png";
	}

	protected String getDefaultAuthorImageUrl() {
		return "file:///android_asset/default_author.png";
	}

	/**
	 * @return the customer color as hex digits without '#' and without alpha
	 */
	protected String getCustomerColorHex() {
		return customerColorHex;
	}

	protected String buildListHtml(List<TourOrPoi> objects) {
		StringBuilder str = new StringBuilder();

		// <div> elements
		for (int i = 0; i < objects.size(); i++) {
			TourOrPoi o = objects.get(i);

			// The index is passed so that stage parts can be numbered by their position in the
			// list.
			str.append(renderItem(o, i));

			// The return values are not used here; these calls register pending images whose ids
			// match the img ids that renderItem wrote for this item. Without them those elements
			// keep the sources given in the markup.
			if (o.getImageId() != null) {
				renderSquareThumb(o.getImageId());
			}

			if (o.getIconName() != null) {
				renderCategoryIcon(o);
			}

			if (o.getFavicon() != null) {
				renderFavicon(o);
			}
		}

		// An empty list gives an empty string.
		return str.toString();
	}

	protected String renderSkiResortThumb(String imageId) {
		// The "image" prefix matches the id that renderItem gives the thumbnail img.
		String id = "image".concat(imageId);
		return addImage(ImageType.THUMB_SKI_RESORT, imageId, id);
	}

	protected String renderSquareThumb(String imageId) {
		String id = "image".concat(imageId);
		return addImage(ImageType.THUMB_SQUARE, imageId, id);
	}

	@SuppressWarnings("unused")
	protected String renderElevationThumb(String imageId) {
		String id = "image".concat(imageId);
		return addImage(ImageType.THUMB_ELEVATION, imageId, id);
	}

	@SuppressWarnings("unused")
	protected String renderSourceLogo(String srcId) {
		String id = "imageSource".concat(srcId);
		return addImage(ImageType.SOURCE_LOGO, srcId, id);
	}

	protected String renderFavicon(TourOrPoi o) {
		String faviconId = o.getFavicon();
		String id = "imageFavicon".concat(o.getId());
		return addImage(ImageType.SOURCE_ICON, faviconId, id);
	}

	protected String renderCategoryIcon(TourOrPoi o) {
		String id = "imageCategory".concat(o.getId());
		// Registered by icon name without an ImageType, unlike the thumbnails.
		pendingImages.add(new PendingImage(o.getIconName(), id));
		return id;
	}

	protected String renderSubCategoryIcon(Category subCat) {
		String id = "imageSubCategory".concat(subCat.getId());
		pendingImages.add(new PendingImage(subCat.getIconName(), id));
		return id;
	}

	protected static String visibilityValue(boolean value) {
		// With CSS visibility hidden the element keeps its space in the layout, unlike
		// displayValue's none.
		return value ? "visible" : "hidden";
	}

	protected static String visibilityOf(boolean value) {
		return visibilityValue(value);
	}

	/** List HTML of related objects: conditions, recommended or stage tours, huts' tours. */
	protected String conditionsHtml(List<TourOrPoi> objects) {
		// A null list gives "" instead of reaching buildListHtml.
		return objects != null ? buildListHtml(objects) : "";
	}

	protected String subEventsHtml(List<TourOrPoi> events) {
		return conditionsHtml(events);
	}

	/** The customer colour as CSS value, e.g. "#1A6B3C". */
	protected String getHighlightColor() {
		return "#" + customerColorHex;
	}

	/** Address of the object's preview image. */
	protected String imageUrl(String imageId) {
		// Uses the FULLSCREEN size; previewImageUrl delegates here, while getPreviewImage uses the
		// ski-resort thumbnail size.
		return new ImageUrlBuilder(ImageType.FULLSCREEN, imageId).getUrl();
	}

	protected String previewImageUrl(String imageId) {
		return imageUrl(imageId);
	}

	protected String getPreviewImage(String imageId) {
		return new ImageUrlBuilder(ImageType.THUMB_SKI_RESORT, imageId).getUrl();
	}

	protected String elevationImageUrl(String imageId) {
		return new ImageUrlBuilder(ImageType.THUMB_ELEVATION, imageId).getUrl();
	}

	/** The text with the HTML special characters escaped; null gives "". */
	protected static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		// The input is read in a single pass, so entities appended here are never escaped again;
		// "a<b & c" becomes "a&lt;b &amp; c".
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	/** Plain text as HTML: escaped, with line breaks as &lt;br /&gt;. */
	protected static String toHtmlText(String text) {
		// Escaping runs first so the inserted <br /> tags are kept as tags. \r\n is folded to \n
		// before the replace, so Windows line breaks leave no stray \r; "a\r\nb" gives "a<br />b".
		return escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br />");
	}

	private static String displayValue(boolean value) {
		return value ? "inline" : "none";
	}

	private String addImage(ImageType imageType, String source, String htmlId) {
		pendingImages.add(new PendingImage(imageType, source, htmlId));
		return htmlId;
	}

	private String renderItem(TourOrPoi o, int i) {
		// Only the title and the event location are escaped here; formatter output and resource
		// strings go into the markup as they are.
		String title = escapeHtml(o.getTitle());

		// distance
		String quickfacts = getString(R.string.Entfernung__) + " " + getController().getFormatter().formatDistance(o);

		if (o.isTour()) {
			// Tours show their facts above the distance line.
			String dayWeatherPart = getController().getFormatter().formatTourFacts(o, "<br />");
			quickfacts = dayWeatherPart + "<br />" + quickfacts;

		} else if (o.is(OoiType.EVENT)) {
			// Events drop the distance line entirely and show location, next date and registration
			// lines joined by <br>.
			List<String> eventDetails = new ArrayList<String>();

			String locationDate = getController().getFormatter().formatLocation(o);
			if (StringUtils.isNotEmpty(locationDate)) {
				eventDetails.add(escapeHtml(locationDate));
			}

			if (o.hasNextDates()) {
				eventDetails.add(getController().getFormatter().formatNextDate(o));

				String subTitle = getController().getFormatter().formatNextDateDetails(o);
				if (StringUtils.isNotEmpty(subTitle)) {
					eventDetails.add(subTitle);
				}
			}

			if (o.registrationRequired()) {
				eventDetails.add(getString(R.string.Voranmeldung_erforderlich));
			}

			quickfacts = TextUtils2.join(eventDetails, "<br>", "");
		}

		String iconTop = "";
		String vTop = visibilityValue(o.isTop());
		// vTop hides the top icon but keeps its slot in the icon column.
		if (o.isTop()) {
			iconTop = "file:///android_asset/icon_top.png";
		}
		String vFavicon = visibilityValue(o.getFavicon() != null);

		String stageText;
		String vStage;
		if (o.isStageTour()) {
			stageText = getString(R.string.Etappentour);
			vStage = displayValue(true);
		} else if (o.isStageTourPart()) {
			// For a stage part at index 2, the label is the Etappe text followed by " 3".
			stageText = getString(R.string.Etappe).concat(" ").concat(Integer.toString(i + 1));
			vStage = displayValue(true);
		} else {
			stageText = "";
			// With display none the whole stage span is removed, including the trailing &nbsp;.
			vStage = displayValue(false);
		}

		// The arguments fill the placeholders in order: link, thumbnail background, image id and
		// default source, then category id with the highlight colour as background, top visibility
		// and icon, favicon visibility and id, stage display and text, title and quickfacts. A
		// null image id is formatted as "null", and buildListHtml registers no pending image for
		// it.
		return String.format("" +
						"<a class=\"black\" href=\"%s\">" +
						"  <div class=\"block\">" +
						"    <div style=\"overflow: auto; padding: 5px 0px 0px 0px;\">" +
						"      <img style=\"background:%s;\" id=\"image%s\" src=\"%s\" class=\"titelbild\" />" +
						"      <div class=\"tourenicons\">" +
						"        <img id=\"imageCategory%s\" style=\"background-color:%s;\" src=\"\"/><br />" +
						"        <img style=\"visibility: %s;\" src=\"%s\"/><br />" +
						"        <img style=\"visibility: %s;\" id=\"imageFavicon%s\" src=\"\"/><br />" +
						"      </div>" +
						"      <h4 style=\"margin-top: 0; margin-bottom: 0\">" +
						"        <span style=\"display: %s;\">" +
						"          <span class=\"stageicon\">%s</span>&nbsp;" +
						"        </span>" +
						"        %s" +
						"      </h4>" +
						"      <div class=\"quickfacts\"; style=\"overflow-wrap: break-word;\">%s</div>" +
						"    </div>" +
						"  </div>" +
						"</a>" +
						"<hr />",
				LinkActions.showObjectUrl(o),
				getBackgroundColorHex(), o.getImageId(), getDefaultImageUrl(),
				o.getId(), getHighlightColor(),
				vTop, iconTop,
				vFavicon, o.getId(),
				vStage, stageText,
				title,
				quickfacts);
	}
}
