package de.mirorix.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * A seek bar over a range of decimal values: the range is split into equal steps.
 */
public class FloatSeekBar extends AppCompatSeekBar
{
    private static final int STEPS = 1000;

    private float minValue = 0f;
    private float maxValue = 1f;

    public FloatSeekBar(Context context)
    {
        this(context, null);
    }

    public FloatSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // 1000 steps; for example, a range of 0 to 5 moves in steps of 0.005.
        setMax(STEPS);
    }

    public void setMinValue(float minValue)
    {
        // The value is read under the old range and set again, so a range change keeps the value,
        // clamped, while the thumb moves.
        float value = getValue();
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(float maxValue)
    {
        float value = getValue();
        this.maxValue = maxValue;
        setValue(value);
    }

    /** Moves the thumb to the value, limited to the range. */
    public void setValue(float value)
    {
        float range = maxValue - minValue;
        float clamped = Math.max(minValue, Math.min(maxValue, value));
        // Example: min 2, max 4, value 3 gives progress 500. An empty or reversed range puts the
        // thumb at 0, and getValue then returns minValue.
        setProgress(range > 0 ? Math.round((clamped - minValue) / range * STEPS) : 0);
    }

    public float getValue()
    {
        return minValue + (maxValue - minValue) * getProgress() / (float) STEPS;
    }
}
