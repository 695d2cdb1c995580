/*
 * Speaks the guidance with the platform text-to-speech engine, driven by the observer calls.
 * onGuidanceStarted creates the engine, onInit marks it ready, and onGuidanceStopped shuts it
 * down. Each update either warns once when the user leaves the route or announces the next turn:
 * when it changes, and once more when it is within 50 m.
 */
package de.mirorix.routeguidance;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.format.AppServices;

import java.util.Locale;

/**
 * Speaks the guidance: each new turn once it is announced, again shortly before it, and a warning
 * when the user leaves the route.
 */
public class SpeechObserver implements GuidanceObserver, TextToSpeech.OnInitListener {
    // a turn is announced again when it is this close
    private static final float CLOSE_M = 50f;

    private final Context context;
    private TextToSpeech speech;
    /**
     * Set by onInit, which arrives after the engine is created; until then speak says nothing.
     */
    private boolean ready;
    /**
     * Keeps the warning to once for each stretch off the route.
     */
    private boolean wasOffRoute;
    /**
     * Whether the turn in front has already had its close announcement; reset on each new turn.
     */
    private boolean closeAnnounced;

    public SpeechObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            speech.setLanguage(Locale.getDefault());
        }
    }

    @Override
    public void onGuidanceStarted() {
        if (speech == null) {
            // The engine is created only once per run; the null check keeps a second start from
            // making another one.
            speech = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onGuidanceUpdated(NextCrossing nextCrossing, GuidanceData guidanceData) {
        // Nothing is spoken for a missing match or one not marked as on the route.
        if (nextCrossing == null || !nextCrossing.isOnRoute()) {
            return;
        }
        if (nextCrossing.isOffRoute()) {
            if (!wasOffRoute) {
                speak(context.getString(R.string.Nicht_auf_der_Route));
            }
            wasOffRoute = true;
            return;
        }
        wasOffRoute = false;
        float distance = nextCrossing.getDistanceToNextTurn();
        if (nextCrossing.hasChanged()) {
            // A new turn is announced right away; if it is already within 50 m, that counts as the
            // close announcement. E.g. a new turn at 30 m is spoken once, while one at 200 m is
            // spoken now and again at 50 m or less.
            closeAnnounced = distance <= CLOSE_M;
            announce(nextCrossing, distance);
        } else if (!closeAnnounced && distance <= CLOSE_M) {
            closeAnnounced = true;
            announce(nextCrossing, distance);
        }
    }

    private void announce(NextCrossing nextCrossing, float distance) {
        speak(AppServices.getInstance(context).getUnitFormatter().formatNavigationStep(distance) + ", "
                + nextCrossing.getTurn().getLabel(context));
    }

    private void speak(String text) {
        if (ready && speech != null) {
            // QUEUE_FLUSH drops whatever is still being spoken, so only the newest message is
            // heard.
            speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "guidance");
        }
    }

    @Override
    public void onGuidanceStopped() {
        if (speech != null) {
            // Shutdown frees the engine; ready is reset so a later start waits for onInit again.
            speech.stop();
            speech.shutdown();
            speech = null;
            ready = false;
        }
    }
}
