/*
 * Project settings come from string and bool resources. Each is fetched on first use and cached in
 * a field, and getLanguage2 picks the content language from the device locale, the allowed list
 * and a preferred code.
 */
package de.mirorix.application;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lazily reads project settings from resources.
 */
public class AppConfig extends ResourceSettingsBase {

	private List<String> allowedLanguages;
	private String projectId;
	private String apiKey;
	private String preferredLanguage;
	/**
	 * Boxed so that null can mean not read yet.
	 */
	private Boolean languageFallback = null;
	private String uriScheme;
    private String secondUriScheme;

	public String getProjectId() {
		if (this.projectId == null) {
			this.projectId = getString(R.string.project_id);
		}
		return this.projectId;
	}

	public String getApiKey() {
		if (this.apiKey == null) {
			this.apiKey = getString(R.string.api_key);
		}
		return this.apiKey;
	}

	public String getUriScheme() {
		if (this.uriScheme == null) {
			this.uriScheme = getString(R.string.uri_scheme);
		}
		return this.uriScheme;
	}

    public String getSecondUriScheme() {
        if (this.secondUriScheme == null) {
            this.secondUriScheme = getString(R.string.second_uri_scheme);
        }
        return this.secondUriScheme;
    }

	/**
	 * Unlike the cached getters above, this method and getPortalName read the resource on every
	 * call.
	 */
	public String getAccountType() {
		return getString(R.string.account_type);
	}

	/**
	 * The portal whose content the project shows, e.g. a partner portal.
	 */
	public String getPortalName() {
		return getString(R.string.portal_name);
	}

	public boolean isDefaultLanguage() {
		return Locale.getDefault().getLanguage().equals(getLanguage2());
	}

	/**
	 * Keeps the device language if it is allowed, otherwise the preferred one if that is allowed,
	 * otherwise the first allowed code. Example: device "fr", allowed "de,en", preferred "en"
	 * gives "en".
	 */
	public String getLanguage2() {
		String language = Locale.getDefault().getLanguage();
		if (!getAllowedLanguages().contains(language)) {
			// use preferred, if not allowed
			if (getAllowedLanguages().contains(getPreferredLanguage())) {
				language = getPreferredLanguage();
			} else {
				// or first allowed language, if default not allowed
				language = getAllowedLanguages().get(0);
			}
		}
		return language;
	}

	public List<String> getAllowedLanguages() {
		if (this.allowedLanguages == null) {
			final String languagesString = getString(R.string.allowed_content_language_codes);
			// Splits on commas only, with no trimming, so any spaces in the resource become part
			// of a code; Arrays.asList gives a fixed-size list.
			final String[] languages = languagesString != null ? languagesString.split(",") : new String[0];
			this.allowedLanguages = Arrays.asList(languages);
		}
		return this.allowedLanguages;
	}

	private String getPreferredLanguage() {
		if (this.preferredLanguage == null) {
			this.preferredLanguage = getString(R.string.preferred_content_language_code);
			// An empty or whitespace-only value falls back to "en".
			if (this.preferredLanguage == null || this.preferredLanguage.trim().equals("")) {
				this.preferredLanguage = "en";
			}
		}
		return this.preferredLanguage;
	}

	public boolean isLanguageFallbackEnabled() {
		if (this.languageFallback == null) {
			this.languageFallback = getFlag(R.bool.use_language_fallback);
		}
		return this.languageFallback;
	}

}
