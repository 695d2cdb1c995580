/*
 * Holds five belay flags set one by one. hasValue reports whether any flag is set, and
 * getPropertyString turns the set flags into localized "- text<br />" lines. The lines follow the
 * order drilling, mobile, normal, redirection, sporadic, which differs from field order, and the
 * result is an empty string when no flag is set.
 */
package de.mirorix.objects;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.framework.OAModel;

@OAModel
public class BelayProperties {

	private boolean drillingBolt;

	private boolean mobileSaftyAgent;

	private boolean normalBolt;

	private boolean sporadicBolt;

	private boolean redirectionRoping;

    public void setDrillingBolt(boolean drillingBolt) {
        this.drillingBolt = drillingBolt;
    }

    public void setMobileSafetyAgent(boolean mobileSaftyAgent) {
        this.mobileSaftyAgent = mobileSaftyAgent;
    }

    public void setNormalBolt(boolean normalBolt) {
        this.normalBolt = normalBolt;
    }

    public void setSporadicBolt(boolean sporadicBolt) {
        this.sporadicBolt = sporadicBolt;
    }

    public void setRedirectionRoping(boolean redirectionRoping) {
        this.redirectionRoping = redirectionRoping;
    }

	public boolean hasValue() {
        return drillingBolt || mobileSaftyAgent || normalBolt || sporadicBolt || redirectionRoping;
	}

	/**
	 * The first branch assigns instead of appending; this works only because the string starts out
	 * empty.
	 */
	public String getPropertyString(Context context) {
		String propertyString = "";
        if (drillingBolt) {
            propertyString = "- " + context.getString(R.string.mit_Bohrhaken) + "<br />";
        }
        if (mobileSaftyAgent) {
            propertyString += "- " + context.getString(R.string.mobile_Sicherungsmittel) + "<br />";
        }
        if (normalBolt) {
            propertyString += "- " + context.getString(R.string.Normalhaken) + "<br />";
        }
        if (redirectionRoping) {
            propertyString += "- " + context.getString(R.string.mit_Umlenkungen_zum_Abseilen) + "<br />";
        }
        if (sporadicBolt) {
            propertyString += "- " + context.getString(R.string.vereinzelt_Bohrhaken) + "<br />";
        }
		return propertyString;
	}
}
