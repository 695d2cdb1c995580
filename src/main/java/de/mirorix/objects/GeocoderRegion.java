package de.mirorix.objects;

import de.mirorix.framework.OAModel;

/**
 * A region found for a place the user searched for; the geocoder's name of the place is shown
 * with it.
 */
@OAModel
public class GeocoderRegion extends Region {

    private String geocoderResult;

    public GeocoderRegion(Region region, String geocoderResult) {
        // The region is passed to Region's constructor; the geocoder text is kept alongside it.
        super(region);
        this.geocoderResult = geocoderResult;
    }

    public String getGeocoderResult() {
        return geocoderResult;
    }
}
