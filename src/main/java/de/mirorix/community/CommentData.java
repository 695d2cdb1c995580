package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.images.ShortcomingsImages;

/**
 * A comment being written: rating (0 = none), text and photos for one tour or POI.
 */
public class CommentData implements Parcelable
{
	private String relatedObject = "";
	private int rating;
	/**
	 * Never null: it starts empty, and setText turns null into empty. The images may be null.
	 */
	private String text = "";
	private ShortcomingsImages images;

	public CommentData()
	{
	}

	/**
	 * Reads in the order writeToParcel writes. Both must change together.
	 */
	protected CommentData(Parcel in)
	{
		relatedObject = in.readString();
		rating = in.readInt();
		text = in.readString();
		images = in.readParcelable(ShortcomingsImages.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(relatedObject);
		out.writeInt(rating);
		out.writeString(text);
		out.writeParcelable(images, flags);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<CommentData> CREATOR = new Creator<CommentData>()
	{
		@Override
		public CommentData createFromParcel(Parcel in)
		{
			return new CommentData(in);
		}

		@Override
		public CommentData[] newArray(int size)
		{
			return new CommentData[size];
		}
	};

	public String getRelatedObject()
	{
		return relatedObject;
	}

	public void setRelatedObject(String relatedObject)
	{
		this.relatedObject = relatedObject;
	}

	public int getRating()
	{
		return rating;
	}

	public void setRating(int rating)
	{
		this.rating = rating;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text != null ? text : "";
	}

	public ShortcomingsImages getPhotoSelection()
	{
		return images;
	}

	public void setPhotoSelection(ShortcomingsImages images)
	{
		this.images = images;
	}

	public boolean hasPhotos()
	{
		return images != null && images.size() > 0;
	}

	/**
	 * True when there is a rating, a text or a photo to send.
	 */
	public boolean hasContent()
	{
		// The text must hold more than whitespace. A rating of 0 counts as none.
		return rating > 0 || text.trim().length() > 0 || hasPhotos();
	}

	/**
	 * True when the user entered anything that would be lost on leaving.
	 */
	public boolean hasChanges()
	{
		// Unlike hasContent, whitespace-only text counts here, since it was still typed.
		return rating > 0 || text.length() > 0 || hasPhotos();
	}
}
