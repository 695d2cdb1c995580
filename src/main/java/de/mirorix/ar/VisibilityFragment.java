/*
 * Builds in code a full-screen AR layer: a background view and a touch view stacked under a bottom
 * panel with a visibility-range seek bar, plus a top-right altitude badge. Every seek-bar change
 * is pushed into ArRegistry as a float range, a formatted label and a rounded integer, and the
 * overlay is redrawn. A touch listener and the altitude text may be given before the view exists;
 * both are applied when onCreateView runs.
 */
package de.mirorix.ar;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.outdooractive.framework.util.ViewUtils;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.fragments.BaseFragment;
import de.mirorix.views.FloatSeekBar;

public class VisibilityFragment extends BaseFragment
{

    /**
     * Alpha 125 of 255, shared by the bottom panel and the altitude badge.
     */
    private static final int panelColor = Color.argb(125, 55, 55, 55);
    private ArBackgroundView overlayView;
    private FloatSeekBar seekBar;
    private TextView valueLabel;
    private TextView titleLabel;
    /**
     * Cached so text set before onCreateView appears once the label is created.
     */
    private String labelText;
    /**
     * -1 means no range chosen yet, and onResume then starts at the maximum range. Instance fields
     * outlive view re-creation, so the last value is restored.
     */
    private float rangeValue = -1;
    private ArTouchView touchView;
    private View.OnTouchListener touchListener;
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Stores the progress the bar reports, which onResume restores with setValue.
            // applyRange reads the value back from the bar itself.
            rangeValue = progress;
            applyRange();
            overlayView.invalidate();
        }

        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        public void onStopTrackingTouch(SeekBar seekBar)
        {
            applyRange();
            overlayView.invalidate();
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout root = new FrameLayout(getActivity());

        overlayView = new ArBackgroundView(getActivity());
        root.addView(overlayView);

        touchView = new ArTouchView(getActivity());
        // Only a listener set before onCreateView is attached; setTouchListener afterwards does
        // not reach an existing touch view.
        if (touchListener != null)
        {
            touchView.setOnTouchListener(touchListener);
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.addView(touchView, lp);

        LinearLayout panel = new LinearLayout(getActivity());
        // With a sum of 100 the weights 10, 80 and 10 give the seek bar most of the row.
        panel.setWeightSum(100f);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setPadding(5, 15, 5, 15);
        panel.setBackgroundColor(panelColor);

        TextView label = new TextView(getActivity());
        label.setText(R.string.Sichtweite);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        llp.weight = 10f;
        panel.addView(label, llp);

        seekBar = new FloatSeekBar(getActivity());
        seekBar.setMinValue(ArSettings.getMinRange());
        seekBar.setMaxValue(ArSettings.getMaxRange());
        seekBar.setOnSeekBarChangeListener(seekListener);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        llp.weight = 80f;
        panel.addView(seekBar, llp);

        valueLabel = new TextView(getActivity());
        valueLabel.setTextColor(Color.WHITE);
        valueLabel.setText(getFormatters().getDistanceFormat().formatRange(seekBar.getValue()));
        valueLabel.setGravity(Gravity.CENTER);
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER;
        llp.weight = 10f;
        panel.addView(valueLabel, llp);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
        );
        root.addView(panel, params);

        titleLabel = new TextView(getActivity());
        if (labelText != null)
        {
            titleLabel.setText(labelText);
        }
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setGravity(Gravity.CENTER);
        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.TOP
        );
        params.setMargins(0, 20, 0, 0);
        titleLabel.setPadding(10, 5, 30, 5);
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // left corners are rounded and the badge sits flush against the right edge.
        RoundRectShape areaRect = new RoundRectShape(new float[]{15, 15, 0, 0, 0, 0, 15, 15}, null, null);
        ShapeDrawable areaDrawable = new ShapeDrawable(areaRect);
        areaDrawable.getPaint().setColor(panelColor);
        ViewUtils.setBackground(titleLabel, areaDrawable);
        titleLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mountain_altitude, 0, 0, 0);
        titleLabel.setCompoundDrawablePadding(10);
        root.addView(titleLabel, params);

        return root;
    }

    public void onResume()
    {
        // The first resume chooses the maximum range; the bar and ArRegistry are then synced
        // before super.onResume.
        if (rangeValue == -1)
        {
            rangeValue = ArSettings.getMaxRange();
        }
        seekBar.setValue(rangeValue);
        applyRange();
        super.onResume();
    }

    /**
     * Reads the range from the bar, not from rangeValue. The integer form is rounded, so 12.6 is
     * stored as 13.
     */
    private void applyRange()
    {
        float range = seekBar.getValue();
        valueLabel.setText(getFormatters().getDistanceFormat().formatRange(range));
        ArRegistry.setRange(range);
        ArRegistry.setRangeLabel(getFormatters().getDistanceFormat().formatRange(range));
        ArRegistry.setRangeValue(Math.round(range));
    }

    public void setTouchListener(View.OnTouchListener l)
    {
        touchListener = l;
    }

    /**
     * Null until onCreateView has run.
     */
    public ArTouchView getTouchView()
    {
        return touchView;
    }

    public void setAltitudeText(double altitude)
    {
        // Formats the altitude even without a view, so the badge shows it once created.
        labelText = getFormatters().getAltitudeFormatter().format(altitude);
        if (titleLabel != null)
        {
            titleLabel.setText(labelText);
        }
    }

}
