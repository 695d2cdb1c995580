/*
 * Fills the region detail HTML template from a RegionDescription. The base PoiHtmlBuilder supplies
 * the context, string lookup, formatting and list rendering, while this class names the template
 * file and assigns its placeholders. Title, icon and category are always assigned. Optional
 * sections (area, short text, restrictions and rules, top tours) are assigned and then parsed only
 * when the description has data for them, so missing sections are left out of the page.
 */
package de.mirorix.template;

import android.content.Context;

import template.engine.html.HtmlTemplate;
import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.objects.ProtectedArea;
import de.mirorix.objects.RegionDescription;

public class RegionTemplate extends PoiHtmlBuilder<RegionDescription>
{
    public RegionTemplate( Context context )
    {
        super( context );
    }

    @Override
    protected String getTemplateName()
    {
        return "regionTemplate.html";
    }

    @Override
    protected void fillTemplate( HtmlTemplate template, RegionDescription description )
    {
        template.assign( "title", description.getTitle() ); // Title

        // ProtectedArea
        String regionProtectedArea = "";

        if ( description.isProtectedArea() )
        {
            // The leading space separates the icon from the neighbouring text. Non-protected
            // regions get an empty string, so the placeholder is still assigned.
            regionProtectedArea = " " + ProtectedAreaHtml.getIconHtml();
        }

        template.assign( "protectedAreaImage", regionProtectedArea );

        // Region Category
        template.assign( "regionCategory", description.getCategoryName() );

        // Area
        if ( description.isProtectedArea() )
        {
            ProtectedArea protectedArea = description.getProtectedArea();

            if ( protectedArea.hasArea() )
            {
                template.assign( "Groesse", getString( R.string.Groesse ) ); // Size

                // The area goes through the builder's area format before insertion. The area block
                // is parsed only when hasArea reports a value.
                template.assign( "area", getFormatter().getAreaFormat().format( protectedArea.getArea() ) );

                template.parse( "area" );
            }
        }

        // Description
        if ( description.hasDescription() )
        {
            template.assign( "shorttext", description.getDescription() );

            template.parse( "shorttext" );
        }

        // restrictions and regulations
        if ( description.isProtectedArea() )
        {
            // The shared helper returns an empty string when there are neither restrictions nor
            // rules. In that case the block is still parsed, but with empty content.
            String restrictionsAndRules = ProtectedAreaHtml.buildRestrictionsAndRules( getContext(), description );
            template.assign( "restrictionsAndRules", restrictionsAndRules );
            template.parse( "restrictionsAndRules" );
        }

        // Top 10 Tours
        if ( description.hasTopTenTours() )
        {
            template.assign( "Top10Touren", getString( R.string.Die_schoensten_Touren_der_Region ) );
            // Appending an empty string turns the list size into text; for example, ten tours give
            // "10".
            template.assign( "top10ToursCount", description.getTopTenTours().size() + "" );
            template.assign( "top10Tours", buildListHtml( description.getTopTenTours() ) );
            template.parse( "top10Tours" );
        }

    }
}
