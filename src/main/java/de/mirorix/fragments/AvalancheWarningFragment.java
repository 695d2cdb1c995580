/*
 * Shows the avalanche danger report for one region chosen from the region ids passed to the host
 * activity's intent. onActivityCreated starts a RegionLoadTask that loads those regions in the
 * background and drops any whose report is out of date. It then shows the only region left, asks
 * the user to pick one from a list dialog, or shows a toast and finishes when none remain.
 * showRegion fills the header, danger triangles, detail texts, source link, static map and a
 * five-day history web view. The static helpers that draw the danger triangles are shared with
 * renderDangerImage, which draws the same triangles off-screen into an encoded bitmap string.
 */
package de.mirorix.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.CameraPosition;
import com.outdooractive.framework.dialogs.DialogUtils;
import com.outdooractive.framework.dialogs.ListDialogBuilder;
import com.outdooractive.framework.text.TextFormatter;
import com.outdooractive.framework.views.ContentView;
import com.outdooractive.framework.views.ListButton;
import com.outdooractive.framework.views.Separator;

import de.mirorix.actions.AssetReader;
import de.mirorix.actions.DateUtils2;
import de.mirorix.activities.BaseActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.activities.WebViewActivity;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.api.OfflineDataManager;
import de.mirorix.deeplink.ActivityHelper;
import de.mirorix.format.AppServices;
import de.mirorix.framework.ProgressAsyncTask;
import de.mirorix.image.BitmapEncoder;
import de.mirorix.image.IconDrawable;
import de.mirorix.image.ImageLoader;
import de.mirorix.image.ImageUrlBuilder;
import de.mirorix.maps.MapLayerType;
import de.mirorix.objects.AvalancheReport;
import de.mirorix.objects.AvalancheReport.AvalancheRegion;
import de.mirorix.objects.AvalancheReport.Danger;
import de.mirorix.objects.Meta;
import de.mirorix.views.AvalancheWarningTriangleView;
import de.mirorix.views.DialogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import template.engine.html.HtmlTemplate;

public class AvalancheWarningFragment extends BaseFragment {

    // Layout
    private LinearLayout rootLayout;
    private ListButton warningButton;
    private TextView titleText, regionText, sourceText, createdText, dangerLabel, dangerText, snowpackLabel;
    private TextView snowpackText, trendLabel, trendText, highlightsText;
    private FrameLayout historyLayout;
    private LinearLayout dangersLayout;
    private Separator historySeparator;
    private WebView historyWebView;
    private Button linkButton;
    private ImageView staticMapView;

    /**
     * The running load task is kept so that a second onActivityCreated call does not start a
     * parallel load while one is still running.
     */
    private RegionLoadTask regionLoadTask;

    //	============================================================
    //	Overrides | Lifecycle Methods
    //	============================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ContentView view = ContentView.create(R.layout.fragment_avalanche_warning, inflater, container);

        rootLayout = (LinearLayout) view.findView(R.id.fragment_avalanche_warning_layout_root);
        warningButton = (ListButton) view.findView(R.id.fragment_avalanche_warning_list_button_warning);
        IconDrawable leftDrawable = new IconDrawable(R.drawable.iconnav_btn_lawinenlage, R.color.oa_black, R.color.oa_black);
        warningButton.setLeftImage(leftDrawable);

        titleText = (TextView) view.findView(R.id.fragment_avalanche_warning_text_view_title);
        regionText = (TextView) view.findView(R.id.fragment_avalanche_warning_text_view_region);
        sourceText = (TextView) view.findView(R.id.fragment_avalanche_warning_text_view_source);
        createdText = (TextView) view.findView(R.id.fragment_avalanche_warning_text_view_created);
        dangersLayout = (LinearLayout) view.findView(R.id.fragment_avalanche_warning_dangers_layout);
        highlightsText = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_highlights);
        dangerLabel = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_avalanche_danger_label);
        dangerText = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_avalanche_danger);
        snowpackLabel = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_snowpack_structure_label);
        snowpackText = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_snowpack_structure);
        trendLabel = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_trend_label);
        trendText = (TextView) view.findView(R.id.fragment_avalanche_warning_danger_text_view_trend);

        linkButton = (Button) view.findView(R.id.fragment_avalanche_warning_danger_button_link);
        staticMapView = (ImageView) view.findView(R.id.fragment_avalanche_warning_static_map_image);
        historySeparator = (Separator) view.findView(R.id.fragment_avalanche_warning_history_separator);
        historyLayout = (FrameLayout) view.findView(R.id.fragment_avalanche_warning_history_layout);
        historyWebView = (WebView) view.findView(R.id.fragment_avalanche_warning_history_web_view);

        // add exposition star icon to key views
        TextView textViewExpositionKey = (TextView) view.findView(R.id.fragment_avalanche_warning_key_text_view_exposition);
        // The key icon stacks two star drawables in one LayerDrawable, the second drawn over the
        // first, so the legend shows a filled exposition over a blank star.
        Drawable icon = new LayerDrawable(new Drawable[]{
                ContextCompat.getDrawable(getContext(), R.drawable.exposition_star_blanko),
                ContextCompat.getDrawable(getContext(), R.drawable.exposition_star_nn)});
        textViewExpositionKey.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);

        return view.getView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // load the regions passed in the intent

        if (regionLoadTask == null || regionLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
            // The ids are passed as varargs, so a missing extra reaches loadRegions as null and an
            // empty array reaches it as length 0; both end in the "no valid report" toast.
            String[] regionIds = getActivity().getIntent().getStringArrayExtra("key_avalanche_regions");
            regionLoadTask = new RegionLoadTask(getBaseActivity());
            regionLoadTask.execute((Object[]) regionIds);
        }
    }

    //	============================================================
    //	Helper Methods
    //	============================================================

    private void showRegion(AvalancheRegion region) {
        // A null region closes the host activity instead of leaving an empty screen.
        if (region != null) {
            setToolbarTitle(region.getName());
            rootLayout.setVisibility(View.VISIBLE);
            showHeader(region);
            showDetails(region);
            showSourceLink(region);
            showStaticMap(region);
            showHistory(region);
        } else {
            getActivity().finish();
        }
    }

    private void showHeader(AvalancheRegion region) {
        // Title
        String title = getString(R.string.Lawinenlage_am);
        // Weekday, date and year are shown; the time of day is left out because the report covers
        // a whole validity period.
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
        // A region without a report shows the title without a date.
        if (region.getReport() != null) {
            titleText.setText(String.format("%s %s", title, DateUtils.formatDateTime(getContext(), region.getReport()
                    .getValidFromMillis(), flags)));
        } else {
            titleText.setText(title);
        }
        regionText.setText(region.getName());

        // The warning button is shown only when the region's report is not up to date.
        if (region.reportUpToDate()) {
            warningButton.setVisibility(View.GONE);
        } else {
            warningButton.setVisibility(View.VISIBLE);
        }

        // Source & date
        sourceText.append(": ");
        if (region.getReport() != null && region.getReport().getMeta() != null) {
            Meta meta = region.getReport().getMeta();
            // The author is appended only when a source name exists; without a source name the
            // fallback string is shown and any author is ignored.
            if (meta.getSource() != null && meta.getSource().getName() != null) {
                sourceText.append(meta.getSource().getName());
                if (meta.getAuthor() != null) {
                    sourceText.append(", " + getString(R.string.Autor) + ": " + meta.getAuthor());
                }
            } else {
                sourceText.append(getString(R.string.Keine_Angabe));
            }
        } else {
            sourceText.append(getString(R.string.Keine_Angabe));
        }
        createdText.append(" ");
        if (region.getReport() != null) {
            long createdMillis = region.getReport().getCreatedMillis();
            // A creation time of zero or less counts as missing and shows the "unknown" string
            // instead of a date.
            if (createdMillis > 0) {
                createdText.append(DateUtils.formatDateTime(getContext(), createdMillis, DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
            } else {
                createdText.append(getString(R.string.unbekannt));
            }
        } else {
            createdText.append(getString(R.string.unbekannt));
        }
    }

    private void showDetails(AvalancheRegion region) {
        // Passing false means the exposition icons are shown, because showDangerTriangles receives
        // the inverted flag.
        bindDangerViews(getActivity(), dangersLayout, region, false);

        if (region.getReport() != null && region.getReport().getDetails() != null) {
            AvalancheReport.Details details = region.getReport().getDetails();
            // Highlights text to TextView if valid
            String highlights = details.getHighlights();
            // Highlights and snowpack texts are checked only for null, so an empty string still
            // shows the view; the danger and trend texts also need a length above zero.
            if (highlights != null) {
                highlightsText.setText(highlights);
            } else {
                highlightsText.setVisibility(View.GONE);
            }
            // Danger text to TextView if valid
            String dangerTextString = details.getAvalancheDanger();
            if (dangerTextString != null && dangerTextString.length() > 0) {
                // The danger and trend texts are appended after the label text already in the
                // view, while highlights and snowpack replace the view's text.
                CharSequence dangerHtml = TextFormatter.formatHtml(dangerTextString);
                dangerText.append(dangerHtml);
            } else {
                dangerLabel.setVisibility(View.GONE);
                dangerText.setVisibility(View.GONE);
            }
            // Snowpack text to TextView if valid
            String snowpackTextString = details.getSnowpackStructure();
            if (snowpackTextString != null) {
                CharSequence snowpackHtml = TextFormatter.formatHtml(snowpackTextString);
                snowpackText.setText(snowpackHtml);
            } else {
                snowpackLabel.setVisibility(View.GONE);
                snowpackText.setVisibility(View.GONE);
            }
            // Trend text to TextView if valid
            String trendTextString = details.getTrend();
            if (trendTextString != null && trendTextString.length() > 0) {
                CharSequence trendHtml = TextFormatter.formatHtml(trendTextString);
                trendText.append(trendHtml);
            } else {
                trendLabel.setVisibility(View.GONE);
                trendText.setVisibility(View.GONE);
            }
        } else {
            highlightsText.setVisibility(View.GONE);
            snowpackText.setVisibility(View.GONE);
        }
    }

    private void showSourceLink(final AvalancheReport.AvalancheRegion region) {
        // Link to next website
        String buttonText = String.format(Locale.getDefault(), "%s %s", getString(R.string.Webseite), region.getSourceName());
        String url = null;
        try {
            // The stored source URL is percent-decoded before use; if UTF-8 decoding throws, url
            // stays null and the link button is hidden.
            url = URLDecoder.decode(region.getSourceUrl(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (url != null) {
            // A final copy is needed so the anonymous click listener can read the decoded URL.
            final String finalUrl = url;
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(buttonText);
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    ActivityHelper.putHeaderText(intent, region.getSourceName());
                    intent.putExtra("url", finalUrl);
                    startActivity(intent);
                }
            });
        } else {
            linkButton.setVisibility(View.GONE);
        }
    }

    private void showStaticMap(final AvalancheRegion region) {
        // Static Map
        ImageUrlBuilder urlBuilder = new ImageUrlBuilder(ImageUrlBuilder.ImageType.STATIC_MAP_MEDIUM, region.getId());
        ImageLoader.displayImage(getContext(), urlBuilder.getUrl(), staticMapView);
        staticMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing for regions without geometry, because the camera target comes
                // from that geometry.
                if (region.hasGeometry()) {
                    Intent gmapIntent = new Intent(getContext(), GMapActivity.class);
                    // The map opens with both side panels hidden, the winter base layers plus the
                    // avalanche report layer, and a camera centred on the region at zoom 10.
                    gmapIntent.putExtra("hide_content_panel", true);
                    gmapIntent.putExtra("hide_my_map_panel", true);
                    gmapIntent.putExtra("map_layer_names", new String[]{
                            MapLayerType.OUTDOORACTIVE_WINTER.name(),
                            MapLayerType.MIRORIX_OSM_WINTER.name(),
                            MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER.name()});
                    gmapIntent.putExtra("map_camera_position", CameraPosition.builder()
                            .target(region.getGeometryLatLng()).zoom(10f).build());
                    startActivity(gmapIntent);
                }
            }
        });
    }

    private void showHistory(AvalancheRegion region) {
        if (region.getReport() != null && region.getReport().getHistory() != null) {
            long dateNow = System.currentTimeMillis();
            long dateReportStart = region.getFromDateMillis();
            DateUtils2.daysBetween(dateReportStart, dateNow);
            // The range runs from four days before now to now, which covers the five days filled
            // into the template below.
            String rangeString = DateUtils.formatDateRange(getContext(), dateNow - TimeUnit.DAYS.toMillis(4), dateNow,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            historySeparator.setText(String.format("%s %s", getString(R.string.Rueckblick), rangeString));

            // Web View
            HtmlTemplate template = AssetReader.readTemplate(getActivity(), "avalancheReportHistoryTemplate.html");
            SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.getDefault());
            String[] history = region.getReport().getHistoryStringArray(dateReportStart, dateNow);
            // Slot 0 is today and each later slot is one day earlier; for example, on a Wednesday
            // the slots get the short weekday names for Wednesday, Tuesday, Monday, Sunday and
            // Saturday, each paired with history[i].
            for (int i = 0; i < 5; i++) {
                template.put("history_" + i + "_day", dateFormat.format(new Date(dateNow)));
                template.put("history_" + i + "_level", history[i]);
                dateNow -= TimeUnit.DAYS.toMillis(1);
            }
            // The rendered HTML is passed as data with no base URL, and the transparent background
            // lets the fragment's own background show through.
            historyWebView.loadData(template.render(), "text/html", "UTF-8");
            historyWebView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            historySeparator.setVisibility(View.GONE);
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one triangle view and its exposition icon from the dangers of one time period,
     * choosing among split, split-with-elevation and single modes. An empty list leaves both views
     * unchanged.
     */
    private static void showDangerTriangles(final Context context, final List<Danger> dangers,
                                            AvalancheWarningTriangleView triangle, ImageView exposition, boolean scaleExpositionToKey) {
        // Split mode needs at least two entries whose first two both have a known level (above
        // -1); any further entries are ignored.
        if (dangers.size() > 1 && dangers.get(0).getDangerLevel() > -1 && dangers.get(1).getDangerLevel() > -1) {
            // split mode - show two triangles side by side
            Danger danger0 = dangers.get(0);
            Danger danger1 = dangers.get(1);

            int elevationBegin0 = danger0.getElevation() != null ? danger0.getElevation().getBegin() : 0;
            int elevationBegin1 = danger1.getElevation() != null ? danger1.getElevation().getBegin() : 0;

            // When neither of the two dangers has an elevation start, the triangle is split
            // without an elevation label.
            if (elevationBegin0 == 0 && elevationBegin1 == 0) {
                triangle.setMode(AvalancheWarningTriangleView.TriangleMode.SPLIT);
            } else {
                triangle.setMode(AvalancheWarningTriangleView.TriangleMode.SPLIT_TEXT_LEFT);
                // The danger with the lower elevation start goes to the main side and the higher
                // one to the secondary side, and the higher start is shown as text. For starts of
                // 1800 and 0 the two are swapped, the main side gets the danger starting at 0, and
                // the label shows 1800.
                if (elevationBegin0 > elevationBegin1) {
                    danger0 = dangers.get(1);
                    danger1 = dangers.get(0);
                    triangle.setAdditionalText(AppServices.getInstance(context).getFormatter().formatElevation(elevationBegin0));
                } else {
                    triangle.setAdditionalText(AppServices.getInstance(context).getFormatter().formatElevation(elevationBegin1));
                }
            }

            triangle.setMainText(getDangerLevelText(danger0.getDangerLevel()));
            triangle.setMainColor(getDangerColor(context, danger0.getDangerLevel()));
            triangle.setSecondaryText(getDangerLevelText(danger1.getDangerLevel()));
            triangle.setSecondaryColor(getDangerColor(context, danger1.getDangerLevel()));

            // Only one exposition icon is available, so the first danger's icon is used and the
            // second's only when the first has none.
            if (scaleExpositionToKey) {
                // use the first available exposition
                Drawable exp1Icon = danger0.getExpositionDrawable(context);
                if (exp1Icon == null) {
                    exp1Icon = danger1.getExpositionDrawable(context);
                }
                if (exp1Icon == null) {
                    exposition.setVisibility(View.GONE);
                } else {
                    exposition.setImageDrawable(exp1Icon);
                }
            } else {
                exposition.setVisibility(View.GONE);
            }
        } else if (dangers.size() > 0) {
            Danger danger = dangers.get(0);

            // A single danger with an elevation start applies above that border: it goes on the
            // secondary side and the main side shows the unknown level "?".
            if (danger.getElevation() != null && danger.getElevation().getBegin() != 0) {
                // lower - border from spindle: above -> below
                triangle.setMode(AvalancheWarningTriangleView.TriangleMode.SPLIT_TEXT_LEFT);
                triangle.setAdditionalText(AppServices.getInstance(context).getFormatter().formatElevation(danger.getElevation().getBegin()));
                triangle.setSecondaryText(getDangerLevelText(danger.getDangerLevel()));
                triangle.setSecondaryColor(getDangerColor(context, danger.getDangerLevel()));
                triangle.setMainText(getDangerLevelText(-1));
                triangle.setMainColor(getDangerColor(context, -1));
            } else if (danger.getElevation() != null && danger.getElevation().getEnd() != 0) {
                // upper - border from spindle: below -> above
                triangle.setMode(AvalancheWarningTriangleView.TriangleMode.SPLIT_TEXT_LEFT);
                triangle.setAdditionalText(AppServices.getInstance(context).getFormatter().formatElevation(danger.getElevation().getEnd()));
                triangle.setMainText(getDangerLevelText(danger.getDangerLevel()));
                triangle.setMainColor(getDangerColor(context, danger.getDangerLevel()));
                triangle.setSecondaryText(getDangerLevelText(-1));
                triangle.setSecondaryColor(getDangerColor(context, -1));
            } else {
                // no elevation
                triangle.setMode(AvalancheWarningTriangleView.TriangleMode.SINGLE);
                triangle.setMainText(getDangerLevelText(danger.getDangerLevel()));
                triangle.setMainColor(getDangerColor(context, danger.getDangerLevel()));
            }

            if (scaleExpositionToKey) {
                Drawable exp1Icon = danger.getExpositionDrawable(context);
                if (exp1Icon == null) {
                    exposition.setVisibility(View.GONE);
                } else {
                    exposition.setImageDrawable(exp1Icon);
                }
            } else {
                exposition.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps levels 0 to 5 to their own colour resources; any other value, including the -1 used for
     * unknown, gets the unknown colour.
     */
    public static int getDangerColor(Context context, int dangerLevel) {
        int color;

        switch (dangerLevel) {
            case 0:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_0);
                break;
            case 1:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_1);
                break;
            case 2:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_2);
                break;
            case 3:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_3);
                break;
            case 4:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_4);
                break;
            case 5:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_5);
                break;
            default:
                color = ContextCompat.getColor(context, R.color.oa_avalanche_warning_unknown);
        }

        return color;
    }

    /**
     * For example, 3 becomes "3", and -1 or 6 becomes "?", the same range getDangerColor treats as
     * known.
     */
    public static String getDangerLevelText(int dangerLevel) {
        return (dangerLevel >= 0 && dangerLevel <= 5) ?
                Integer.toString(dangerLevel) : "?";
    }

    /**
     * Draws the morning/afternoon triangles for a region into an off-screen layout and returns the
     * string BitmapEncoder produces from the snapshot. The layout is forced to exactly maxWidth,
     * and its height is measured with an UNSPECIFIED spec, so it follows the content.
     */
    @SuppressLint("InflateParams")
    public static String renderDangerImage(Context context, int maxWidth, int maxHeight, AvalancheRegion region) {
        // show triangles layout LinearLayout with dynamic width
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent because it is measured, laid out and drawn by
        // hand and never attached to a window.
        LinearLayout triangleLayout = (LinearLayout) inflater.inflate(R.layout.layout_avalanche_morning_afternoon, null);

        // Passing true hides the exposition icons and shrinks the labels to 10dip to suit the
        // small image.
        bindDangerViews(context, triangleLayout, region, true);

        // get snapshot and encode bitmap to a string
        triangleLayout.setDrawingCacheEnabled(true);
        // A view that is never attached must be measured and laid out explicitly, or it has zero
        // size and the drawing cache is empty.
        triangleLayout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.UNSPECIFIED));
        triangleLayout.layout(0, 0, triangleLayout.getMeasuredWidth(), triangleLayout.getMeasuredHeight());
        triangleLayout.buildDrawingCache();
        // The cached bitmap belongs to the view, so a copy is taken before encoding.
        Bitmap snapshot = Bitmap.createBitmap(triangleLayout.getDrawingCache());
        return BitmapEncoder.encode(snapshot);
    }

    /**
     * Binds the two triangle slots of a layout from the report's danger map: two entries fill the
     * morning and afternoon slots, one entry fills a full-day slot, and any other count or a
     * missing report falls back to a single unknown triangle. The scale flag is inverted when
     * passed on, so true hides the exposition icons.
     */
    private static void bindDangerViews(Context context, LinearLayout layout, AvalancheRegion region, boolean scaleToExpositionIcon) {
        AvalancheWarningTriangleView triangle1 = (AvalancheWarningTriangleView) layout.findViewById(R.id.fragment_avalanche_warning_danger_triangle_morning);
        ImageView exposition1Icon = (ImageView) layout.findViewById(R.id.fragment_avalanche_warning_danger_exposition_morning);
        View separator = layout.findViewById(R.id.fragment_avalanche_warning_danger_viewseparator);
        AvalancheWarningTriangleView triangle2 = (AvalancheWarningTriangleView) layout.findViewById(R.id.fragment_avalanche_warning_danger_triangle_afternoon);
        ImageView exposition2Icon = (ImageView) layout.findViewById(R.id.fragment_avalanche_warning_danger_exposition_afternoon);
        TextView label1 = (TextView) layout.findViewById(R.id.fragment_avalanche_warning_danger_label_morning);
        TextView label2 = (TextView) layout.findViewById(R.id.fragment_avalanche_warning_danger_label_afternoon);
        boolean hideDangers = true;

        if (region.getReport() != null && region.getReport().hasDangers()) {
            Map<String, List<Danger>> dangersMap = region.getReport().getDangerMap();
            Iterator<List<Danger>> iterator = dangersMap.values().iterator();
            // The first value returned by the iterator is treated as the morning and the second as
            // the afternoon.
            if (dangersMap.size() == 2) {
                hideDangers = false;
                // show two triangles for morning and afternoon
                List<Danger> morning = iterator.next();
                showDangerTriangles(context, morning, triangle1, exposition1Icon, !scaleToExpositionIcon);
                // A single-mode triangle is told to use half the view width; split triangles keep
                // the full width.
                triangle1.setUseHalfViewWidth(triangle1.getMode() == AvalancheWarningTriangleView.TriangleMode.SINGLE);
                label1.setText(R.string.Vormittag);
                List<Danger> afternoon = iterator.next();
                showDangerTriangles(context, afternoon, triangle2, exposition2Icon, !scaleToExpositionIcon);
                triangle2.setUseHalfViewWidth(triangle2.getMode() == AvalancheWarningTriangleView.TriangleMode.SINGLE);
                label2.setText(R.string.Nachmittag);
                if (scaleToExpositionIcon) {
                    label1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    label2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                }
            } else if (dangersMap.size() == 1) {
                hideDangers = false;
                // daily reports - show one triangle
                List<Danger> dangers = iterator.next();
                showDangerTriangles(context, dangers, triangle1, exposition1Icon, !scaleToExpositionIcon);
                triangle1.setUseHalfViewWidth(triangle1.getMode() == AvalancheWarningTriangleView.TriangleMode.SINGLE);
                label1.setText(R.string.Ganztaegig);
                // hide second triangle and separator
                triangle2.setVisibility(View.GONE);
                exposition2Icon.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                label2.setVisibility(View.GONE);
            }
        }

        // This is reached with no report, no dangers, or a danger map with a size other than one
        // or two.
        if (hideDangers) {
            // special case: no dangers available - set dangerLevel to unknown
            triangle1.setUseHalfViewWidth(true);
            triangle1.setMainText(getDangerLevelText(-1));
            triangle1.setMainColor(getDangerColor(context, -1));
            exposition1Icon.setVisibility(View.GONE);
            label1.setText(R.string.unbekannt);
            // hide second triangle
            triangle2.setVisibility(View.GONE);
            exposition2Icon.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            label2.setVisibility(View.GONE);
        }
    }

    //	============================================================
    //	RegionLoadTask
    //	============================================================

    private class RegionLoadTask extends ProgressAsyncTask {

        /**
         * The progress dialog and host activity handling come from ProgressAsyncTask; this task
         * only adds loading, filtering and display of the regions.
         */
        protected RegionLoadTask(BaseActivity activity) {
            super(activity);
        }

        @Override
        protected void onDialogCancelled() {
            Activity activity = getHostActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            return loadRegions((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the list returned by loadRegions, so the unchecked cast matches what
            // doInBackground produces.
            showRegions((List<AvalancheRegion>) result);
        }

        protected List<AvalancheRegion> loadRegions(String... regionIds) {
            // The result stays null when no ids are given; showRegions treats null like an empty
            // list.
            List<AvalancheRegion> regions = null;

            if (regionIds != null && regionIds.length != 0) {
                // The load runs off the main thread, so it may read offline storage without
                // blocking the UI.
                regions = OfflineDataManager.getInstance(getHostActivity()).getAvalancheRegions(true, regionIds);

                // filter OutOfDate Regions
                if (regions != null) {
                    Iterator<AvalancheRegion> iter = regions.iterator();
                    // An explicit iterator is used so that entries can be removed while looping
                    // over the list.
                    while (iter.hasNext()) {
                        AvalancheRegion current = iter.next();
                        // only keep regions with valid report
                        if (current.reportOutOfDate()) {
                            iter.remove();
                        }
                    }
                }
            }

            return regions;
        }

        protected void showRegions(final List<AvalancheRegion> regions) {
            // The superclass's post-execute handling is run first, before any region or dialog is
            // shown.
            super.onPostExecute(regions);

            if (regions != null && regions.size() > 0) {
                // With one region no choice is offered and it is shown directly.
                if (regions.size() == 1) {
                    showRegion(regions.get(0));
                } else {
                    List<String> regionNames = new ArrayList<>();
                    // Names are added in list order, so the selected dialog index maps straight
                    // back to the same region.
                    for (AvalancheRegion r : regions) {
                        regionNames.add(r.getName());
                    }

                    AvalancheWarningFragment.this.showDialog(ListDialogBuilder.builder().title(R.string.Region_waehlen).items(regionNames)
                            .negativeButton(R.string.Abbrechen).cancelable(true), DialogFactory.createListener(new
                            DialogUtils.ListCallback() {
                        @Override
                        public boolean onDialogResult(int requestCode, DialogUtils.ResultType result, Intent data) {
                            if (result == DialogUtils.ResultType.ITEM_SELECTED) {
                                int selectedIndex = DialogUtils.getSelectedIndex(data);
                                showRegion(regions.get(selectedIndex));
                            } else {
                                RegionLoadTask.this.getHostActivity().finish();
                            }
                            return true;
                        }
                    }));
                }
            } else {
                Toast.makeText(getHostActivity(), R.string.Fuer_diese_Region_liegt_kein_gültiger_Bericht_vor, Toast.LENGTH_LONG)
                        .show();
                getHostActivity().finish();
            }
        }

    }

}
