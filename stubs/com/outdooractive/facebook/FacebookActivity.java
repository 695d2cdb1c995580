// Stand-in for the maker's framework library (not served by any registry): written from its callers.
// Facebook's SDK is not part of this build and nobody is signed in there, so this stand-in shares
// nothing: it answers every request with a failed result and closes.
package com.outdooractive.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the text in the extra "Content" on Facebook and broadcasts the outcome as action
 * "com.outdooractive.facebook" with the boolean extra "result".
 */
public class FacebookActivity extends Activity {

    public static final String ACTION_RESULT = "com.outdooractive.facebook";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = getIntent().getStringExtra("Content");
        sendResult(share(content));
        finish();
    }

    /** No Facebook session exists, so nothing can be posted. */
    private boolean share(String content) {
        return false;
    }

    private void sendResult(boolean success) {
        Intent result = new Intent(ACTION_RESULT);
        result.setPackage(getPackageName());
        result.putExtra("result", success);
        sendBroadcast(result);
    }
}
