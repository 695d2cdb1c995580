/*
 * Builds the ski resort detail page by filling an HTML template from a DetailedTourOrPoi and its
 * optional Skiresort data. fillTemplate is the single entry point. It assigns localized labels
 * first, then calls the inherited fillers (title, offline state, weather, comments, actions,
 * author, media) and this class's own section helpers. Each helper reads the resort null-checked
 * and falls back to a no-information text. Lift and slope status are drawn as images by
 * PercentageView, using pixel sizes read once in the constructor. Blocks are assigned and then
 * parsed only when they have content, and the contact sub-blocks are parsed before their enclosing
 * contact block.
 */
package de.mirorix.template;

import android.content.Context;

import template.engine.html.HtmlTemplate;
import de.mirorix.actions.DateUtils2;
import de.mirorix.actions.DebugLog;
import de.mirorix.actions.TextProcessor;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.DetailedTourOrPoi;
import de.mirorix.objects.Property;
import de.mirorix.objects.Skiresort;
import de.mirorix.views.PercentageView;

import java.util.List;

public class SkiresortTemplate extends PoiDetailTemplate
{
	
    // variables
    private int percentageHeight;
    private int percentageWidth;

	public SkiresortTemplate( Context context )
	{
		super( context );

        // Both sizes are resolved from dimension resources to pixels once here. They are then
        // reused for every lift and slope image rendered by PercentageView.
        percentageHeight = context.getResources().getDimensionPixelSize( R.dimen.skiresort_percentageview_height );
        percentageWidth = context.getResources().getDimensionPixelSize( R.dimen.skiresort_percentageview_width );
	}

	@Override
	protected String getTemplateName()
	{
		return "skiresortTemplate.html";
	}

	@Override
	protected void fillTemplate( HtmlTemplate t, DetailedTourOrPoi poi )
	{
        // Labels go in first, so every later parse finds its heading text already assigned.
        addLabels( t );
		fillTitleWithAltitude( poi, t );
		fillOfflineStatus( poi, t, "offline" );
		
		// transmission time
		Skiresort skiresort = poi.getSkiresort();
		// A missing resort, a missing transmission time or an empty converted date all yield the
		// localized no-information text instead of an empty field.
		String transmissionTime = ( skiresort != null && skiresort.getTransmissionTime() != null ) ? DateUtils2.toGermanDate( skiresort
				.getTransmissionTime() ) : null;
		t.assign( "transmissionTime", ( transmissionTime != null && !transmissionTime.equals( "" ) ) ? transmissionTime : getString( R.string.Keine_Angabe ) );
        // preview image
        fillPreviewImage(t);
        // Runs after fillPreviewImage. previewImage is assigned here only when the poi has an
        // image id; otherwise imageId becomes an empty string, so the placeholder never receives
        // null.
        String imageId = poi.getImageId();
        if (imageId != null) {
            t.assign("previewImage", getPreviewImage(imageId));
        } else {
            imageId = "";
        }
        t.assign("imageId", imageId);
        // If encoding the title fails, the error is printed and imageTitle stays unassigned, but
        // the rest of the page is still built.
        try {
            t.assign("imageTitle", TextProcessor.getInstance().encode(poi.getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
        }

		// status data
		addLiftsStatus( poi, t );
		addSlopesStatus( poi, t );
		addSnowData( poi, t );

		// infogramm
		addInfogramm( poi, t );
		// comments
		fillComments( poi, t );

		// weather
		fillWeather( poi, t );

		// actions
		fillActions( poi, t );
		
		// long text
		String longText = poi.getLongText();
		// The long, ski and nordic texts are each shown only when present. Ski and nordic texts
		// additionally require the resort and its misc data.
		if ( longText != null )
		{
			t.assign( "longText", longText );
			t.parse( "longText" );
		}

		// ski text
		if ( skiresort != null && skiresort.getMisc() != null )
		{
			String skiText = skiresort.getMisc().getSkiText();

			if ( skiText != null )
			{
				t.assign( "skiText", skiText );
				t.parse( "skiText" );
			}

			// nordic text
			String nordicText = skiresort.getMisc().getNordicText();

			if ( nordicText != null )
			{
				t.assign( "nordicText", nordicText );
				t.parse( "nordicText" );
			}
		}

		// familyClassification
		addFamilyClassification( poi, t );

		// Set by each contact sub-block that has content. The enclosing contact block is parsed
		// only if at least one of address, phone, or email/homepage was shown.
		boolean isContactSet = false;
		
		String[] addresses = poi.getAddressStringArray();
		if (addresses != null) {
		    DebugLog.logVerbose( getClass(), "addresses not NULL" );
		}
		
		if (addresses.length > 0) {
		    DebugLog.logVerbose( getClass(), "address 1 = " + addresses[0] );
		}
		
		// Expects at least four address entries. The first two form the street line and the last
		// two the town line; for example, {"a","b","c","d"} gives "a b" and "c d".
		t.assign("street", addresses[0] + " " + addresses[1]);
		t.assign("town", addresses[2] + " " + addresses[3]);
		
		// Any single non-empty part is enough to show the address block, even though the joined
		// lines always contain a space.
		if (!addresses[0].equals( "" ) || !addresses[1].equals( "" ) || !addresses[2].equals( "" ) || !addresses[3].equals( "" )) {
		    t.parse( "contact.address" );
		    isContactSet = true;
		}
		
		// Index 0 is the displayed phone number, index 1 is assigned to phoneLink and index 2 is
		// the fax, so at least three entries are expected.
		String[] phones = poi.getPhoneStringArray();

        t.assign("phone", phones[0]);
        t.assign("phoneLink", phones[1]);
        
        // The fax gets its own line only when present, so an empty fax adds no stray line break.
        String fax = phones[2].equals( "" ) ? "" : "<br />" + phones[2];
        t.assign("fax", fax);
        
        // The phone block appears when the phone or the fax is non-empty; a phoneLink value alone
        // does not show it.
        if (!phones[0].equals( "" ) || !phones[2].equals( "" )) {
            t.parse( "contact.phone" );
            isContactSet = true;
        }
		
        String email = poi.getEmail();
        // A null email becomes an empty string, so both the template and the emptiness check below
        // get a value.
        email = ( email != null ? email : "" );
        t.assign("email", email);
        
        String homepage = poi.getHomepageString();
        t.assign("homepage", homepage);

		// the contact section
		if ( !email.equals( "" ) || !homepage.equals( "" ) )
		{
		    t.parse( "contact.email" );
		    isContactSet = true;
		}
		
		if (isContactSet) {
		    t.parse( "contact" );
        }
		
		// the author of the entry
		fillAuthor( poi, t );

		// add lodgings
		addLodgings( poi, t );

		// add rest stops
		addRestStops( poi, t );

		// add media
		fillMediaSpace( poi, t );
	}

	/**
	 * Copies each localized string into the placeholder name the template file uses for it. Some
	 * placeholder names differ from their resource names, so both must be kept in step when either
	 * changes.
	 */
	private void addLabels( HtmlTemplate t )
	{
        t.assign("Lifte__offen_ges__", getString(R.string.Lifte__offen_ges__));
        t.assign("Pisten__offen_", getString(R.string.Pisten__offen_));
        t.assign("Schnee", getString(R.string.Schnee));
        t.assign("Berg", getString(R.string.Berg));
        t.assign("Tal", getString(R.string.Tal));
        t.assign("Schneehöhe", getString(R.string.Schneehoehe));
        t.assign("Neuschnee", getString(R.string.Neuschnee));
        t.assign("Wetter", getString(R.string.Wetter));
        t.assign("Heute", getString(R.string.Heute));
        t.assign("Morgen", getString(R.string.Morgen));
        t.assign("Schneezustand", getString(R.string.Schneezustand));
        t.assign("Letzter_Schneefall", getString(R.string.Letzter_Schneefall));
        t.assign("Infogramm", getString(R.string.Infogramm));
        t.assign("Beschreibung", getString(R.string.Beschreibung));
        t.assign("Ski_Snowboard", getString(R.string.Ski___Snowboard));
        t.assign("Nordic_Winterwandern", getString(R.string.Nordic___Winterwandern));
        t.assign("Familie_Kinder", getString(R.string.Familie___Kinder));
        t.assign("Kontakt", getString(R.string.Kontakt));
        t.assign("Stand", getString(R.string.Stand));

    }

    /**
     * Renders the share of open lifts as an image, plus an opened/total count. If data is missing,
     * it renders a bar carrying the no-information text instead.
     */
    private void addLiftsStatus( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        boolean hasOpenedState = false;
        boolean isOpened = false;
        int liftsTotal = 0;
        int liftsOpened = 0;
        int percentageOfOpenedLifts = 0;

        int percentageViewHeight = 20;

        Skiresort skiresort = poi.getSkiresort();

        // total number of lifts
        if (skiresort != null)
        {
            hasOpenedState = skiresort.hasOpenedState();
            isOpened = skiresort.isOpened();

            Skiresort.General general = skiresort.getGeneral();

            if (general != null)
            {
                liftsTotal = general.getLiftsTotal();
                liftsOpened = general.getLiftsOpen();
            }
        }

        // The percentage comes from the resort itself and is not computed here from liftsOpened
        // and liftsTotal, so the image and the count text come from separate values.
        percentageOfOpenedLifts = skiresort != null ? skiresort.getOpenedLiftsPercentage() : 0;

        // Falls back to no information when the resort has no opened state or no lifts, or when it
        // reports itself opened while 0% of lifts are open. A missing resort or missing general
        // data leaves the defaults false and 0, which also lands here.
        if( !hasOpenedState || liftsTotal == 0 || ( liftsTotal != 0 && percentageOfOpenedLifts == 0 && isOpened ) )
        {
            // no information available
            String percentageAsHex = PercentageView.renderPercentageBar(
                    getContext(),
                    percentageWidth,
                    percentageHeight,
                    percentageViewHeight,
                    getString(R.string.Keine_Angabe)
            );

            template.assign( "BASE64StringLifts", percentageAsHex );
            template.assign( "liftsOpen", "" );
        }
        else
        {
            String percentageAsHex = PercentageView.renderPercentageText(
                    getContext(),
                    percentageWidth,
                    percentageHeight,
                    percentageViewHeight,
                    percentageOfOpenedLifts,
                    null
            );

            template.assign( "BASE64StringLifts", percentageAsHex );
            // For example, 5 of 12 lifts open gives "5/12". The no-information branch assigns an
            // empty string instead.
            String liftsOpen = liftsOpened + "/" + liftsTotal;
            template.assign( "liftsOpen", liftsOpen );
        }
    }

    /**
     * Mirrors addLiftsStatus, but decides on total slope length instead of lift count, and its
     * text shows the percentage rather than a count.
     */
    private void addSlopesStatus( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        boolean hasOpenedState = false;
        boolean isOpened = false;
        int lengthTotal = 0;
        int percentageOfOpenedSlopes = 0;

        int percentageViewHeight = 20;

        Skiresort skiresort = poi.getSkiresort();


        // total length of slopes
        if (skiresort != null)
        {
            hasOpenedState = skiresort.hasOpenedState();
            isOpened = skiresort.isOpened();

            Skiresort.General general = skiresort.getGeneral();

            if (general != null)
            {
                lengthTotal = general.getLengthTotal();
            }
        }

        percentageOfOpenedSlopes = skiresort != null ? skiresort.getOpenedSlopesPercentage() : 0;

        if( !hasOpenedState || lengthTotal == 0 || ( lengthTotal != 0 && percentageOfOpenedSlopes == 0 && isOpened ) )
        {
            // no information available
            String percentageAsHex = PercentageView.renderPercentageBar(
                    getContext(),
                    percentageWidth,
                    percentageHeight,
                    percentageViewHeight,
                    getString(R.string.Keine_Angabe)
            );

            template.assign( "BASE64StringSlopes", percentageAsHex );
            template.assign( "slopesOpen", "" );
        }
        else
        {
            String percentageAsHex = PercentageView.renderPercentageText(
                    getContext(),
                    percentageWidth,
                    percentageHeight,
                    percentageViewHeight,
                    percentageOfOpenedSlopes,
                    null
            );

            template.assign( "BASE64StringSlopes", percentageAsHex );
            // For example, a slope percentage of 40 gives "40 %".
            String slopesOpen = percentageOfOpenedSlopes + " %";
            template.assign( "slopesOpen", slopesOpen );

        }
    }

    private void addSnowData( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        // -1 marks a snow value that was not supplied. Every snow height also falls back to the
        // R.string.k_A_ text when the resort has no lifts or no slope length; for example, a base
        // snowfall of 80 with liftsTotal 0 still shows that text.
        int snowfallTotalBase = -1;
        int snowfallTotalTop = -1;
        int snowfallBase = -1;
        int snowfallTop = -1;
        String snowQualityTop = null;
        String lastSnowfall = null;
        int lengthTotal = 0;
        int liftsTotal = 0;

        Skiresort skiresort = poi.getSkiresort();

        if (skiresort != null)
        {
            Skiresort.Snow snow = skiresort.getSnow();

            if (snow != null)
            {
                snowfallTotalBase = snow.getSnowfallTotalBase();
                snowfallTotalTop = snow.getSnowfallTotalTop();
                snowfallBase = snow.getSnowfallBase();
                snowfallTop = snow.getSnowfallTop();
                snowQualityTop = snow.getSnowQualityTop();
                lastSnowfall = snow.getLastSnowfall();
            }

            Skiresort.General general = skiresort.getGeneral();

            if (general != null)
            {
                lengthTotal = general.getLengthTotal();
                liftsTotal = general.getLiftsTotal();
            }
        }

        if( snowfallTotalBase == -1 || liftsTotal == 0 || lengthTotal == 0 )
        {
            template.assign( "SnowBottom", getString( R.string.k_A_ ) );
        }
        else
        {
            template.assign( "SnowBottom", getFormatter().getSnowHeightFormat().format(snowfallTotalBase) );
        }

        if (snowfallTotalTop == -1 || liftsTotal == 0 || lengthTotal == 0)
        {
            template.assign( "SnowTop", getString( R.string.k_A_ ) );
        }
        else
        {
            template.assign( "SnowTop", getFormatter().getSnowHeightFormat().format(snowfallTotalTop) );
        }

        if (snowfallBase == -1 || liftsTotal == 0 || lengthTotal == 0)
        {
            template.assign( "FreshSnowBottom", getString( R.string.k_A_ ) );
        }
        else
        {
            template.assign( "FreshSnowBottom", getFormatter().getSnowHeightFormat().format(snowfallBase) );
        }

        if (snowfallTop == -1 || liftsTotal == 0 || lengthTotal == 0)
        {
            template.assign( "FreshSnowTop", getString( R.string.k_A_ ) );
        }
        else
        {
            template.assign( "FreshSnowTop", getFormatter().getSnowHeightFormat().format(snowfallTop) );
        }

        // A null or empty snow condition falls back to the no-information text rather than an
        // empty cell.
        if (snowQualityTop == null || snowQualityTop.equals( "" ))
        {
            template.assign( "SnowCondition", getString( R.string.Keine_Angabe ) );
        }
        else
        {
            template.assign( "SnowCondition", snowQualityTop );
        }

        // The converted last-snowfall date is checked for both null and empty, so either outcome
        // shows the no-information text.
        String date = DateUtils2.toGermanDate(lastSnowfall);

        if (date == null || date.equals( "" ))
        {
            template.assign( "LastSnowFall", getString( R.string.Keine_Angabe ) );
        }
        else
        {
            template.assign( "LastSnowFall", date );
        }
    }

    /**
     * Builds a table with one snowflake row per recognised infogramm entry. The infogramm block is
     * parsed only if at least one row was produced.
     */
    private void addInfogramm( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        String infogrammString = "";

        Skiresort skiresort = poi.getSkiresort();
        if (skiresort != null && skiresort.getMisc() != null)
        {
            List<Property> infogramm = skiresort.getMisc().getInfogramm();

            if (infogramm != null && infogramm.size() != 0)
            {
                for ( Property p : infogramm )
                {
                    try
                    {
                        // Integer.decode also accepts hex with 0x or # and reads a leading 0 as
                        // octal. Non-numeric text throws NumberFormatException and only that entry
                        // is skipped; for example, "3" gives three active snowflakes.
                        int count = Integer.decode( p.getText() );
                        String tag = p.getTag();

                        // Only these six tags produce a row; any other tag adds nothing and raises
                        // no error.
                        if (tag.equals("ski"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Ski_Board) );
                        }
                        else if (tag.equals("snowpark"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Snowparks) );
                        }
                        else if (tag.equals("nordic"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Nordic) );
                        }
                        else if (tag.equals("hiking"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Wanderwege) );
                        }
                        else if (tag.equals("family"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Familien) );
                        }
                        else if (tag.equals("apresski"))
                        {
                            infogrammString = infogrammString.concat( buildSnowflakeRow(count, R.string.Apres_ski) );
                        }
                    }
                    catch ( NumberFormatException e )
                    {
                        // skip this item
                        e.printStackTrace();
                    }
                }

                if ( !infogrammString.equals( "" ) )
                {
                    // The rows are wrapped in a single table only after the loop, so an infogramm
                    // whose entries are all skipped or unknown leaves the block unparsed.
                    infogrammString = "<table>" + infogrammString + "</table>";
                    template.assign( "infogramm", infogrammString );
                    template.parse( "infogramm" );
                }
            }
        }
    }

    // one table row: label followed by five snowflakes, the first snowflakeCount of them active
    private String buildSnowflakeRow(int snowflakeCount, int label)
    {
        String row = "";

        int imageSize = 15;

        row = "<tr>" +
                "<th style=\"padding: 0px 15px 0px 0px; vertical-align: middle; font-size: 14px;\">" + getString(label) + ":</th>";

        // Always emits five cells. For example, a count of 3 marks cells 1–3 active and 4–5
        // inactive; a count of 0 or less shows none active, and anything above 5 shows all five.
        for (int i = 1; i <= 5; i++)
        {
            String img = ( i <= snowflakeCount ) ? "file:///android_asset/flocke_aktiv.png" : "file:///android_asset/flocke_inaktiv.png";

            row = row.concat(
                    "<th style=\"padding:0px;\">" +
                            "<img " +
                            "width=\"" + imageSize + "px\" " +
                            "height=\"" + imageSize + "px\" " +
                            "src=\"" + img + "\" " +
                            "alt=\"\" " +
                            "style=\"" +
                            "vertical-align:middle;\"/>" +
                            "</th>" );
        }
        row = row.concat("</tr>");
        return row;
    }


    // extras
    private void addFamilyClassification( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        // Collects one dash-prefixed line for each recognised facility whose value is "true".
        // Other values, unknown tags or an empty list leave items empty, and then the block is not
        // parsed.
        String items = "";

        Skiresort skiresort = poi.getSkiresort();
        if (skiresort != null && skiresort.getMisc() != null)
        {
            List<Property> familyClassification = skiresort.getMisc().getFamilyClassification();

            if ( familyClassification != null )
            {
                for ( Property p : familyClassification )
                {
                    String value = p.getText();
                    String tag = p.getTag();
                    // The comparison is case-sensitive, so values such as "TRUE" or "1" are not
                    // counted.
                    if( value.equals( "true" ) )
                    {
                        if (tag.equals("childLearningArea"))
                        {
                            items = appendBulletLine(items, R.string.Kinderuebungsgelaende);
                        }
                        else if (tag.equals("childLearningLift"))
                        {
                            items = appendBulletLine(items, R.string.Kinderteppichlift);
                        }
                        else if (tag.equals("childRestaurant"))
                        {
                            items = appendBulletLine(items, R.string.Kinderrestaurant);
                        }
                        else if (tag.equals("childsSkiSchool"))
                        {
                            items = appendBulletLine(items, R.string.Kinderskischule);
                        }
                        else if (tag.equals("kindergarden"))
                        {
                            items = appendBulletLine(items, R.string.Gaestekindergarten);
                        }
                        else if (tag.equals("skiKindergarden"))
                        {
                            items = appendBulletLine(items, R.string.Skikindergarten);
                        }
                    }
                }
            }

            if ( !items.equals( "" ) )
            {
                template.assign( "familyClassification", items );
                template.parse( "familyClassification" );
            }
        }
    }

    private void addLodgings( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        // A null or empty list skips the whole block. Otherwise the list HTML, heading and count
        // are assigned before parsing; for example, three lodgings give a count of "3".
        if ( poi.getLodgings() != null && poi.getLodgings().size() > 0 )
        {
            template.assign( "lodgings", buildListHtml( poi.getLodgings() ) );
            template.assign( "Unterkuenfte", getString( R.string.Unterkuenfte ) );
            template.assign( "lodgingsCount", Integer.toString( poi.getLodgings().size() ) );
            template.parse( "lodgings" );
        }
    }

    private void addRestStops( DetailedTourOrPoi poi, HtmlTemplate template )
    {
        // Follows the same pattern as the lodgings, filling the eatAndDrink block from the rest
        // stops.
        if (poi.getRestStops() != null && poi.getRestStops().size() > 0)
        {
            template.assign("eatAndDrink", buildListHtml( poi.getRestStops() ));
            template.assign("Essen_und_Trinken", getString( R.string.Essen_und_Trinken ));
            template.assign("eatAndDrinkCount", Integer.toString( poi.getRestStops().size() ));
            template.parse("eatAndDrink");
        }
    }

    private String appendBulletLine( String items, int textId )
    {
        // Returns a new string because String.concat does not modify items, so callers must keep
        // the returned value.
        items = items.concat("- " + getString( textId ) + "<br />");
        return items;
    }
}
