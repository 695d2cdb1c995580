/*
 * Describes one image, either a server image known by id or a local Uri, together with its title,
 * author, source and license, and a flag that marks it removed. markRemoved and setLocalUri with a
 * non-null Uri keep the removed flag and the local Uri from both being set. setId drops any local
 * Uri. It is Parcelable, so it can travel in bundles and intents. The static buildCaption and
 * joinParts turn the attribution parts into display text for getCaption and getAttribution.
 */
package de.mirorix.images;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.outdooractive.framework.util.StringUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.Images;

public class ImageInfo implements Parcelable {

	/**
	 * An empty id means no server image; hasId and hasContent test for this.
	 */
	private String imageId = "";
	private Uri localUri = null;

	private String title = "";
	private String author = "";
	private String source = "";
	private Images.License license = null;
	private boolean removed = false;
	/**
	 * Defaults to true, so images built from a Uri or an id also count as gallery images.
	 */
	private boolean galleryImage = true;

	public ImageInfo() {}

	/**
	 * Copies field references, so the License object is shared with the source.
	 */
	public ImageInfo(ImageInfo other) {
		title = other.title;
		author = other.author;
		source = other.source;
		imageId = other.imageId;
		license = other.license;
		localUri = other.localUri;
		removed = other.removed;
		galleryImage = other.galleryImage;
	}

	public ImageInfo(String id) {
		// A null id throws NullPointerException here.
		imageId = new String(id);
	}

	public ImageInfo(Images.Image image) {
		imageId = new String(image.getId());
		title = image.getTitle();
		author = image.getAuthorName();
		source = image.getSourceName();
		license = image.getLicense();
		galleryImage = image.isGalleryImage();
	}

	public ImageInfo(Uri uri, String author, String source) {
		localUri = uri;
		this.author = author;
		this.source = source;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. The license arrives as its id
	 * and short name and becomes null unless both are non-empty.
	 */
	private ImageInfo(Parcel parcel) {
		imageId = parcel.readString();
		localUri = parcel.readParcelable(Uri.class.getClassLoader());
		title = parcel.readString();
		author = parcel.readString();
		source = parcel.readString();
		setLicense(parcel.readString(), parcel.readString());
		removed = parcel.readByte() != 0;
		galleryImage = parcel.readByte() != 0;
	}

	/**
	 * Any change to this order must also be made in the parcel constructor.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(imageId);
		out.writeParcelable(localUri, 0);
		out.writeString(title);
		out.writeString(author);
		out.writeString(source);
		out.writeString(getLicenseId());
		out.writeString(getLicenseShort());
		out.writeByte((byte) (removed ? 1 : 0));
		out.writeByte((byte) (galleryImage ? 1 : 0));
	}

	public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator() {
		@Override public Object createFromParcel(Parcel pSource) {
			return new ImageInfo(pSource);
		}

		@Override public Object[] newArray(int pSize) {
			return new ImageInfo[pSize];
		}
	};

	@Override public int describeContents() {
		return 0;
	}

	public boolean hasContent() {
		return hasId() || hasLocalUri();
	}

	/**
	 * Example: for id "42" with no local Uri and not removed, the result is false. A picked Uri or
	 * a removal makes it true. id must not be null.
	 */
	public boolean hasChangedId(String id) {
		return !id.equals(imageId) || hasLocalUri() || removed;
	}

	/**
	 * The removed flag, the gallery flag and the license short name are not compared.
	 */
	public boolean differsFrom(ImageInfo other) {
		return !StringUtils.areEqual(getId(), other.getId())
			|| !StringUtils.areEqual(getLocalUriString(), other.getLocalUriString())
			|| !StringUtils.areEqual(getTitle(), other.getTitle())
			|| !StringUtils.areEqual(getAuthor(), other.getAuthor())
			|| !StringUtils.areEqual(getSource(), other.getSource())
			|| !StringUtils.areEqual(getLicenseId(), other.getLicenseId());
	}

	public boolean hasId() {
		return StringUtils.isNotEmpty(imageId);
	}

	public String getId() {
		return imageId;
	}

	/**
	 * Also drops any local Uri but leaves the removed flag unchanged.
	 */
	public void setId(String id) {
		imageId = id;
		clearLocalUri();
	}

	public void markRemoved() {
		localUri = null;
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}

	/**
	 * Passing null clears the Uri but does not restore the removed flag.
	 */
	public void setLocalUri(Uri uri) {
		localUri = uri;
		if (uri != null) {
			removed = false;
		}
	}

	public void clearLocalUri() {
		localUri = null;
	}

	public boolean hasLocalUri() {
		return localUri != null;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public String getLocalUriString() {
		String result = "";
		if (hasLocalUri()) {
			result = getLocalUri().toString();
			if (result.startsWith("file:///") && result.contains("%20")) {
				result = Uri.decode(result);
			}
		}
		return result;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Uses ", " between the parts and no defaults for a missing author or source.
	 */
	public String getCaption() {
		return buildCaption(
			getTitle(),
			getAuthor(),
			getLicenseShort(),
			getSource()
		);
	}

	/**
	 * Puts the source on its own line and substitutes localized placeholders for a missing author
	 * or source.
	 */
	public String getAttribution(Context context) {
		return joinParts(
			getAuthor(),
			getLicenseShort(),
			getSource(),
			"\n",
			context.getString(R.string.Autor_unbekannt),
			context.getString(R.string.Keine_Quelle)
		);
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public Images.License getLicense() {
		return license;
	}

	/**
	 * Both values must be non-empty; otherwise the license is cleared.
	 */
	public void setLicense(String id, String shortName) {
		if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(shortName)) {
			license = new Images.License();
			license.setId(id);
			license.setShort(shortName);
		} else {
			license = null;
		}
	}

	public String getLicenseId() {
		return license != null ? license.getId() : null;
	}

	public String getLicenseShort() {
		return license != null ? license.getShort() : null;
	}

	/**
	 * Example: title "Lake", author "Author", license "CC BY" and source "Site" give "Lake (Author
	 * (CC BY), Site)". With no attribution, only the title or "" is returned.
	 */
	public static String buildCaption(String title, String author, String licenseShort, String source) {
		String attribution = joinParts(author, licenseShort, source, ", ", null, null);

		if (StringUtils.isNotEmpty(attribution)) {
			return StringUtils.isNotEmpty(title)
				? title.concat(" (").concat(attribution).concat(")")
				: "(".concat(attribution).concat(")");
		}
		return StringUtils.isNotEmpty(title) ? title : "";
	}

	public static String joinParts(
		String author, String licenseShort, String source,
		String separator, String defaultAuthor, String defaultSource
	) {
		// Walk: the author, or else the default author, comes first; the license is added in
		// parentheses after it, or alone when nothing precedes it. The separator is added only
		// between a non-empty start and a source or default source. For example, license "CC0" and
		// source "S" with separator ", " give "CC0, S", and all-empty input gives "".
		String result = StringUtils.isNotEmpty(author) ? author :
			(StringUtils.isNotEmpty(defaultAuthor) ? defaultAuthor: "");
		if (StringUtils.isNotEmpty(licenseShort)) {
			result = StringUtils.isNotEmpty(result)
				? result.concat(" (").concat(licenseShort).concat(")")
				: result.concat(licenseShort);
		}

		boolean hasSource = StringUtils.isNotEmpty(source);
		boolean hasDefaultSource = StringUtils.isNotEmpty(defaultSource);
		if (StringUtils.isNotEmpty(result) && (hasDefaultSource || hasSource)) {
			result = result.concat(separator);
		}

		if (hasSource) {
			result = result.concat(source);
		} else if (hasDefaultSource) {
			result = result.concat(defaultSource);
		}
		return result;
	}
}
