/*
 * Holds a condition report while it is being written and carries it between activity and form as a
 * Parcelable. The text setters turn null into an empty string, which lets the has methods call
 * trim directly; the has methods tell which parts are filled in. getLocationId turns the address
 * into the text form in which the place is sent.
 */
package de.mirorix.community;

import android.os.Parcel;
import android.os.Parcelable;

import com.outdooractive.geo.GeoAddress;

import de.mirorix.images.ShortcomingsImages;

import java.util.Locale;

/**
 * A "current condition" report being written: place, date, title, texts, weather and photos.
 */
public class Condition implements Parcelable
{
	/**
	 * Argument and state key under which the condition travels between activity and form.
	 */
	public static final String ARG_CONDITION = "condition";
	/**
	 * Same key as ARG_CONDITION, for code that uses the shorter name.
	 */
	public static final String KEY = ARG_CONDITION;

	private String relatedObject = "";
	private String title = "";
	private String description = "";
	private String riskDescription = "";
	private String weatherDescription = "";
	private String dateText = "";
	/**
	 * Milliseconds of the chosen day; zero until setDate is called.
	 */
	private long timeStamp;
	private GeoAddress geoAddress;
	private ShortcomingsImages images;

	public Condition()
	{
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other mixes up the values.
	 */
	protected Condition(Parcel in)
	{
		relatedObject = in.readString();
		title = in.readString();
		description = in.readString();
		riskDescription = in.readString();
		weatherDescription = in.readString();
		dateText = in.readString();
		timeStamp = in.readLong();
		geoAddress = in.readParcelable(GeoAddress.class.getClassLoader());
		images = in.readParcelable(ShortcomingsImages.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(relatedObject);
		out.writeString(title);
		out.writeString(description);
		out.writeString(riskDescription);
		out.writeString(weatherDescription);
		out.writeString(dateText);
		out.writeLong(timeStamp);
		out.writeParcelable(geoAddress, flags);
		out.writeParcelable(images, flags);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Condition> CREATOR = new Creator<Condition>()
	{
		@Override
		public Condition createFromParcel(Parcel in)
		{
			return new Condition(in);
		}

		@Override
		public Condition[] newArray(int size)
		{
			return new Condition[size];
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

	/**
	 * @param text shown on the date button, e.g. "Heute"
	 * @param timeStamp the chosen day in milliseconds
	 */
	public void setDate(String text, long timeStamp)
	{
		// Text and time stamp are stored as given and are not checked against each other.
		this.dateText = text;
		this.timeStamp = timeStamp;
	}

	public String getDate()
	{
		return dateText;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title != null ? title : "";
	}

	public boolean hasTitle()
	{
		// A title of blanks only counts as no title.
		return title.trim().length() > 0;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description != null ? description : "";
	}

	public boolean hasDescription()
	{
		return description.trim().length() > 0;
	}

	public String getRiskDescription()
	{
		return riskDescription;
	}

	public void setRiskDescription(String riskDescription)
	{
		this.riskDescription = riskDescription != null ? riskDescription : "";
	}

	/**
	 * The risk description holds the tips for others.
	 */
	public boolean hasTips()
	{
		return riskDescription.trim().length() > 0;
	}

	public String getWeatherDescription()
	{
		return weatherDescription;
	}

	public void setWeatherDescription(String weatherDescription)
	{
		this.weatherDescription = weatherDescription != null ? weatherDescription : "";
	}

	public boolean hasWeather()
	{
		return getWeatherCount() > 0;
	}

	/**
	 * Number of comma separated entries in the weather description.
	 */
	public int getWeatherCount()
	{
		int count = 0;
		// Example: "sunny, ,windy" splits into "sunny", " " and "windy", and the blank part is
		// skipped, giving 2; an empty description splits into one empty part, giving 0.
		for (String part : weatherDescription.split(","))
		{
			if (part.trim().length() > 0)
				count++;
		}
		return count;
	}

	public ShortcomingsImages getImages()
	{
		return images;
	}

	public void setImages(ShortcomingsImages images)
	{
		this.images = images;
	}

	public boolean hasPhotos()
	{
		return getPhotoCount() > 0;
	}

	public int getPhotoCount()
	{
		// No image set counts as zero photos.
		return images != null ? images.size() : 0;
	}

	public GeoAddress getGeoAddress()
	{
		return geoAddress;
	}

	public void setGeoAddress(GeoAddress geoAddress)
	{
		this.geoAddress = geoAddress;
	}

	public boolean hasLocation()
	{
		// An address that is set but not valid counts as no location.
		return geoAddress != null && geoAddress.isValid();
	}

	/**
	 * The place as "latitude,longitude", the form in which it is sent.
	 */
	public String getLocationId()
	{
		// Locale.ENGLISH keeps the dot as decimal separator whatever the device language is, with
		// six decimals: latitude 47.5 and longitude 11.25 give "47.500000,11.250000".
		return hasLocation() ? String.format(Locale.ENGLISH, "%.6f,%.6f", geoAddress.getLatitude(), geoAddress.getLongitude()) : "";
	}
}
