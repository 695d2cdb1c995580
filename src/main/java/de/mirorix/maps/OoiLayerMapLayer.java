package de.mirorix.maps;

import de.mirorix.objects.DetailedTourOrPoi;

/**
 * Turns on the layers of the activity of one tour or point.
 */
public class OoiLayerMapLayer extends MapLayer2 {

    public OoiLayerMapLayer(OoiLayerInfo info) {
        addLayerTypes(info.getLayerTypes());
    }

    /**
     * Goes through OoiLayerInfo so both constructors derive the layer types the same way.
     */
    public OoiLayerMapLayer(DetailedTourOrPoi ooi) {
        this(new OoiLayerInfo(ooi));
    }
}
