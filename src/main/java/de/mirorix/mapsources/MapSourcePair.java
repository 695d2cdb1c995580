/*
 * Keeps a primary and a secondary map source, replacing a null argument with a new default
 * MapSource. A static lookup gives the source names each layer type needs.
 */
package de.mirorix.mapsources;

import de.mirorix.maps.MapLayerType;

public class MapSourcePair
{
    private MapSource primary;
    private MapSource secondary;

    public MapSourcePair(
        final MapSource primaryMapSource,
        final MapSource secondaryMapSource)
    {
        // Because of these fallbacks and the lack of setters, both getters never return null.
        primary = primaryMapSource != null ? primaryMapSource
            : new MapSource();
        secondary =
            secondaryMapSource != null ? secondaryMapSource : new MapSource();
    }

    public MapSource getPrimary()
    {
        return primary;
    }

    public MapSource getSecondary()
    {
        return secondary;
    }

    public static String[] getSourceNames(final MapLayerType layerType)
    {
        // Stays null for every layer type without a case below, so callers get null rather than an
        // empty array.
        String[] names = null;
        // A null layerType throws NullPointerException here, as switching on a null enum does.
        switch (layerType)
        {
        case SWISSTOPO:
            names = new String[]
            {
                "ch_topo"
            };
            break;
        case TOPO_LAYER:
            names = new String[]
            {
                "de_topo"
            };
            break;
        case OUTDOORACTIVE_WINTER:
            names = new String[]
            {
                "MirorixWinter"
            };
            break;
        case OUTDOORACTIVE_SUMMER:
            names = new String[]
            {
                "MirorixSummer"
            };
            break;
        // These four layers fall through to one shared case and get two names, in this order.
        case OA_HIKING_WAYS_LAYER:
        case OA_HORSEBACK_RIDING_LAYER:
        case OA_MTB_LAYER:
        case OA_CYCLE_WAYS_LAYER:
            names = new String[]
            {
                "MirorixSummer",
                "ch_topo"
            };
            break;
        default:
            break;
        }
        return names;
    }
}
