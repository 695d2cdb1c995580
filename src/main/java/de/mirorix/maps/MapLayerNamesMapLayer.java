package de.mirorix.maps;

/**
 * Restores a layer selection saved as layer type names (see {@link MapLayerType#toNames}).
 */
public class MapLayerNamesMapLayer extends MapLayer2 {

    public MapLayerNamesMapLayer(String[] layerNames) {
        java.util.List<MapLayerType> types = new java.util.ArrayList<>();
        for (String name : layerNames) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for null. Both are skipped, and the order of known names is
                // kept.
                types.add(MapLayerType.valueOf(name));
            } catch (IllegalArgumentException | NullPointerException e) {
                // names of layers this version does not know are skipped
            }
        }
        addLayerTypes(types);
    }

    @Override
    protected boolean isExclusive() {
        // Overlays that are not named are turned off.
        return true;
    }
}
