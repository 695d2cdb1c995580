package de.mirorix.image;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import de.mirorix.actions.DebugLog;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.AppConfig2;
import de.mirorix.application.ApiConfig;
import de.mirorix.application.MyApplication;

import java.util.Locale;

public class ImageUrlBuilder {

  public enum ImageType {
    CATEGORY_ICON,

    SOURCE_ICON,
    SOURCE_LOGO,

    STATIC_MAP_SMALL,
    STATIC_MAP_MEDIUM,
    STATIC_MAP_LARGE,

    THUMB_SQUARE,
    THUMB_SQUARE_GALLERY,
    THUMB_SKI_RESORT,
    THUMB_ELEVATION,
    FULLSCREEN,
    SHARE
  }

  /**
   * Filled with width, height, mode and identifier, in that order; an empty part leaves an empty
   * path segment.
   */
  protected static final String thumbnailUrlFormat;

  /**
   * %1$s puts the identifier into both the folder and the file name.
   */
  protected static final String geoContentUrlFormat;

  /**
   * Filled with project id, identifier and size name.
   */
  protected static final String staticMapUrlFormat;

  private ImageType type;
  private String identifier;
  /**
   * Application resources captured at construction, used for the dimension lookups.
   */
  private Resources resources;

  public ImageUrlBuilder(String identifier) {
    // Defaults to CATEGORY_ICON.
    this(ImageType.CATEGORY_ICON, identifier);
  }

  public ImageUrlBuilder(ImageType type, String identifier) {
    this.type = type;
    this.identifier = identifier;
    this.resources = MyApplication.getAppResources();
  }

  public String getUrl() {
    String url = resolveUrl();
    if (url != null) {
      DebugLog.logDebug(getClass(), "image url for id " + identifier + ": " + url);
    }
    else if (identifier != null) {
      DebugLog.logDebug(getClass(), "no valid url found for id " + identifier);
    }
    else {
      DebugLog.logDebug(getClass(), "image identifier is null");
    }
    return url;
  }

  private String resolveUrl() {
    // A null identifier gives a null URL, whatever the type.
    if (identifier != null) {
      // The local file check comes before the prefix check and the type, so a matching identifier
      // gets a file URI for every type.
      if (isLocalFile()) {
        return getLocalFileUri();
      }
      else if (identifier.startsWith("file://")) {
        return identifier;
      }
      switch (type) {
        case CATEGORY_ICON:
          return String.format(Locale.GERMAN, geoContentUrlFormat, identifier);

        case SOURCE_ICON: {
          int size = resources.getDimensionPixelSize(R.dimen.favicon_size);
          return buildSizedUrl(size, size, false);
        }

        case SOURCE_LOGO: {
          return buildSizedUrl(500, 0, false);
        }

        case STATIC_MAP_SMALL:
          return buildStaticMapUrl("small");

        case STATIC_MAP_MEDIUM:
          return buildStaticMapUrl("medium");

        case STATIC_MAP_LARGE:
          return buildStaticMapUrl("large");

        case THUMB_SQUARE: {
          int size = resources.getDimensionPixelSize(R.dimen.image_thumbnail_size);
          return buildSizedUrl(size, size, true);
        }

        case THUMB_SQUARE_GALLERY: {
          // 1.3 times the thumbnail size, truncated: 100 px gives 130, and 101 px gives 131 (from
          // 131.3).
          int size = (int) (resources.getDimensionPixelSize(R.dimen.image_thumbnail_size) * 1.3f);
          return buildSizedUrl(size, size, true);
        }

        case THUMB_SKI_RESORT:
          return buildSizedUrl(resources.getDimensionPixelSize(R.dimen.image_thumbnail_size), 0, false);

        case THUMB_ELEVATION:
          return buildSizedUrl(resources.getDimensionPixelSize(R.dimen.profile_template_default_width), 0, false);

        case FULLSCREEN:
          return buildSizedUrl(1024, 0, false);

        case SHARE:
          return buildSizedUrl(840, 420, true);
      }
    }
    return null;
  }

  public String getCacheKey() {
    // Decimal string of the URL's hashCode, so the same URL always gives the same key, while
    // different URLs can collide; a null URL, for example from a null identifier, throws
    // NullPointerException, and each call resolves and logs the URL again.
    return String.valueOf(getUrl().hashCode());
  }

  private String buildSizedUrl(int width, int height, boolean fit) {
    // Sizes of zero or less become empty segments: FULLSCREEN (1024, 0, false) gives "1024///id/t"
    // after the image server URL, and SHARE gives "840/420/fit/id/t".
    String w = width  > 0 ? Integer.toString(width)  : "";
    String h = height > 0 ? Integer.toString(height) : "";
    String mode = fit ? "fit" : "";

    return String.format(Locale.GERMAN, thumbnailUrlFormat, w, h, mode, identifier);
  }

  private String buildStaticMapUrl(String size) {
    String url = String.format(Locale.GERMAN, staticMapUrlFormat, AppConfig2.getProjectInfo().getProjectId(), identifier, size);
    DebugLog.logDebug(getClass(), "loading static map: " + url);
    return url;
  }

  private boolean isLocalFile() {
    return ElevationHelper.hasLocalFile(identifier);
  }

  private String getLocalFileUri() {
    Context context = MyApplication.getAppContext();
    return Uri.fromFile(ElevationHelper.getLocalFile(context, identifier)).toString();
  }

  static {
    // Built once when the class loads, so values that ApiConfig returns later are not picked up.
    thumbnailUrlFormat = ApiConfig.getImageServerUrl() + "%s/%s/%s/%s/t";
    geoContentUrlFormat = ApiConfig.getIconServerUrl() + "northpeak/%1$s/%1$s.geocontent.png";
    staticMapUrlFormat = ApiConfig.getApiBaseUrl() + "%s/staticmap/%s?size=%s";
  }

}
