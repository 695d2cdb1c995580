/*
 * Lists the four routing preferences, each with a numeric value, a label and icon resource, an API
 * name, and an alternate name. The numeric values 0 to 3 follow declaration order.
 */
package de.mirorix.routing;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public enum WayPreference {

	WayNetwork(0, R.string.Wegenetz, R.drawable.iconnav_btn_wegenetz, "network"),

	ShortWay(1, R.string.Kurze_Wege, R.drawable.iconnav_btn_kurze_wege, "shortest", "short"),

	FastWay(2, R.string.Schnelle_Wege, R.drawable.iconnav_btn_schnelle_wege, "fastest", "fast"),

	FlatWay(3, R.string.Flache_Wege, R.drawable.iconnav_btn_flache_wege, "flat");

	private int value;
	private int labelRes;
	private int iconRes;
	private String apiName;
	private String alternateName;

	/**
	 * Without a separate alternate name, the API name is used for both.
	 */
	private WayPreference(int value, int labelRes, int iconRes, String apiName) {
		this(value, labelRes, iconRes, apiName, apiName);
	}

	private WayPreference(int value, int labelRes, int iconRes, String apiName,
			String alternateName) {
		this.value = value;
		this.labelRes = labelRes;
		this.iconRes = iconRes;
		this.apiName = apiName;
		this.alternateName = alternateName;
	}

	/**
	 * Does a linear search by numeric value, and an unknown value falls back to WayNetwork. For
	 * example, 2 gives FastWay and 7 gives WayNetwork.
	 */
	public static WayPreference fromValue(int value) {
		for (WayPreference way : values()) {
			if (way.getValue() == value) {
				return way;
			}
		}

		return WayNetwork;
	}

	public int getValue() {
		return value;
	}

	public int getLabelRes() {
		return labelRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public String getApiName() {
		return apiName;
	}
	
	public String getAlternateName() {
		return alternateName;
	}
}
