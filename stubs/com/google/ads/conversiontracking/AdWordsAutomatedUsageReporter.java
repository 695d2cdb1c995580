// Stand-in for Google's conversion tracking reporter (the library ships under an obfuscated name):
// the real one sends app usage to Google's ad servers, which a stand-in does not; it only records which
// conversion ids have automated usage reporting turned on.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdWordsAutomatedUsageReporter {

    private static final Set<String> enabledConversionIds = Collections.synchronizedSet(new HashSet<String>());

    /** Turns on automated usage reporting for the conversion id. */
    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        if (context == null || conversionId == null || conversionId.isEmpty()) {
            throw new IllegalArgumentException("context and conversion id are required");
        }
        enabledConversionIds.add(conversionId);
    }

    public static boolean isEnabled(String conversionId) {
        return enabledConversionIds.contains(conversionId);
    }
}
