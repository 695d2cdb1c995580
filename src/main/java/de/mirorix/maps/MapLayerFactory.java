/*
 * Builds the list of selectable map layer groups from a MapLayerFlags instance. Each enabled base
 * map becomes a MapLayerGroup, and the overlays enabled for it are attached as MapLayer children.
 * buildLayers adds the groups in a fixed order: OUTDOORACTIVE_SUMMER, OUTDOORACTIVE_WINTER, OSM
 * summer, OSM winter, SWISSTOPO, then the three Google maps. The private helpers append overlays
 * that several groups share. Children keep the order in which they are added, so moving a call
 * changes the overlay order inside its group.
 */
package de.mirorix.maps;

import de.mirorix.alpregio.AmmergauerAlpen.R;
import de.mirorix.application.MapLayerFlags;
import de.mirorix.application.MyApplication;
import de.mirorix.mapsources.TileSourceBase;

/**
 * Has only static methods and keeps no state, so each buildLayers call returns newly created
 * groups and layers.
 */
public final class MapLayerFactory {

    /**
     * It is protected on a final class, so in practice only this package can call it. The result
     * always ends with the three Google groups whatever the flags are, and with every flag off it
     * holds exactly those three.
     */
    protected static MapLayerGroupList buildLayers(MapLayerFlags mapLayerFlags) {

        // Created once per call and passed to every group and layer built below, so they all share
        // this one instance.
        TileSourceBase tileSource = new TileSourceBase(MyApplication.getAppContext());
        MapLayerGroupList mapLayers = new MapLayerGroupList();

        if (mapLayerFlags.isSummerMapEnabled()) {
            MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.outdooractive_Sommer, R.string.Grundkarte, MapLayerType.OUTDOORACTIVE_SUMMER, tileSource);
            // This OSM overlay is separate from the OSM summer group further down. Both flags may
            // be on at once, so the same MIRORIX_OSM type can appear twice in the result.
            if (mapLayerFlags.isSummerOsmLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM, tileSource));
            }
            // Children of the summer group come in this order: the optional OSM overlay, the OA_
            // overlays, topo, the historic map, then buildings. The last two both depend on
            // isLimesLayersEnabled.
            addOutdoorActiveOverlays(mapLayerFlags, mapLayerGroup, tileSource);
            if (mapLayerFlags.isTopoLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Topokarte, R.string.Zusaetzliche_Topo_Ebene, MapLayerType.TOPO_LAYER, tileSource));
            }
            addHistoricMapLayer(mapLayerFlags, mapLayerGroup, tileSource);
            addBuildingLayer(mapLayerFlags, mapLayerGroup, tileSource);
            mapLayers.addGroup(mapLayerGroup);
        }

        if (mapLayerFlags.isWinterMapEnabled()) {
            MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.outdooractive_Winter, R.string.Grundkarte, MapLayerType.OUTDOORACTIVE_WINTER, tileSource);
            if (mapLayerFlags.isWinterOsmLayerEnabled()) {
                // The winter group uses the winter OSM type rather than MIRORIX_OSM, even though
                // the title and subtitle match the summer overlay.
                mapLayerGroup.addChild(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM_WINTER, tileSource));
            }
            // Winter children come in this order: the OSM winter overlay, gradient, ski resorts,
            // then the avalanche report.
            addWinterOverlays(mapLayerFlags, mapLayerGroup, tileSource);
            // This is the only call site, so the avalanche entry appears in no group other than
            // OUTDOORACTIVE_WINTER.
            addAvalancheLayer(mapLayerFlags, mapLayerGroup, tileSource);
            mapLayers.addGroup(mapLayerGroup);
        }

        if (mapLayerFlags.isOsmSummerEnabled()) {
            MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.OpenStreetMap_Sommer, R.string.Grundkarte, MapLayerType.MIRORIX_OSM, tileSource);
            // Both flags are required. In MapLayerType the path of OSM_HIKING_WAYS_LAYER is
            // rewritten to a map/v1 path only when usesTileApiV1 is set.
            if (mapLayerFlags.isOsmHikingWaysLayerEnabled() && mapLayerFlags.usesTileApiV1()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Wanderwegenetz, R.string.Zusaetzliche_Wanderwege_Ebene, MapLayerType.OSM_HIKING_WAYS_LAYER, tileSource));
            }
            if (mapLayerFlags.isOsmCycleWaysLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Radwegenetz, R.string.Zusaetzliche_Radwege_Ebene, MapLayerType.OSM_CYCLE_WAYS_LAYER, tileSource));
            }
            if (mapLayerFlags.isOsmParkBoundariesLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Parkgrenzen, R.string.Zusaetzliche_Parkgrenzen_Ebene, MapLayerType.PAERKE_LAYER, tileSource));
            }
            // With isLimesLayersEnabled on, LIMES_LAYER_BUILDINGS is added here, to the summer
            // group and to each Google group, so one type can sit in up to five groups.
            addBuildingLayer(mapLayerFlags, mapLayerGroup, tileSource);
            mapLayers.addGroup(mapLayerGroup);
        }

        if (mapLayerFlags.isOsmWinterEnabled()) {
            MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.OpenStreetMap_Winter, R.string.Grundkarte, MapLayerType.MIRORIX_OSM_WINTER, tileSource);
            if (mapLayerFlags.isOsmSkiResortsLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Wintersport_OSM, R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten, MapLayerType.OSM_SKIRESORTS_LAYER, tileSource));
            }
            if (mapLayerFlags.isOsmFreerideLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Freeride, R.string.Zusaetzliche_Freeride_Ebene, MapLayerType.OSM_FREERIDE_LAYER, tileSource));
            }
            mapLayers.addGroup(mapLayerGroup);
        }

        if (mapLayerFlags.isSwissTopoEnabled()) {
            MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.SwissTopo, R.string.Grundkarte, MapLayerType.SWISSTOPO, tileSource);
            if (mapLayerFlags.isSwissTopoOsmLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.OpenStreetMap, R.string.Zusaetzliche_OpenStreetMap_Ebene, MapLayerType.MIRORIX_OSM, tileSource));
            }
            if (mapLayerFlags.isSwissTopoParkBoundariesLayerEnabled()) {
                mapLayerGroup.addChild(new MapLayer(R.string.Parkgrenzen, R.string.Zusaetzliche_Parkgrenzen_Ebene, MapLayerType.PAERKE_LAYER, tileSource));
            }
            if (mapLayerFlags.isSwissTopoHikingWaysLayerEnabled()) {
                // SWISSTOPO uses the OA_HIKING_WAYS_LAYER type here, not the OSM_HIKING_WAYS_LAYER
                // used by the OSM summer group.
                mapLayerGroup.addChild(new MapLayer(R.string.Wanderwegenetz, R.string.Zusaetzliche_Wanderwege_Ebene, MapLayerType.OA_HIKING_WAYS_LAYER, tileSource));
            }
            mapLayers.addGroup(mapLayerGroup);
        }

        // The three Google groups are added without any flag check, although
        // MapLayerType.isAvailable reports false for all three of their types.
        MapLayerGroup mapLayerGroup = new MapLayerGroup(R.string.Google_Maps, R.string.Grundkarte, MapLayerType.GOOGLE, tileSource);
        addBuildingLayer(mapLayerFlags, mapLayerGroup, tileSource);
        mapLayers.addGroup(mapLayerGroup);

        mapLayerGroup = new MapLayerGroup(R.string.Google_Satellit, R.string.Grundkarte, MapLayerType.GOOGLE_SATELLITE, tileSource);
        addBuildingLayer(mapLayerFlags, mapLayerGroup, tileSource);
        mapLayers.addGroup(mapLayerGroup);

        mapLayerGroup = new MapLayerGroup(R.string.Google_Gelaende, R.string.Grundkarte, MapLayerType.GOOGLE_TERRAIN, tileSource);
        addBuildingLayer(mapLayerFlags, mapLayerGroup, tileSource);
        mapLayers.addGroup(mapLayerGroup);

        return mapLayers;
    }

    /**
     * Appends up to seven summer overlays, each behind its own flag and in a fixed order. Both
     * hiking entries share one subtitle, and so do both cycling entries.
     */
    private static void addOutdoorActiveOverlays(MapLayerFlags mapLayerFlags, MapLayerGroup mapLayerGroup, TileSourceBase tileSource) {

        if (mapLayerFlags.isHikingWaysLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Wanderwege, R.string.Zusaetzliche_Wanderwege_Ebene, MapLayerType.OA_HIKING_WAYS_LAYER, tileSource));
        }
        if (mapLayerFlags.isLongDistanceHikingWaysLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Fernwanderwege, R.string.Zusaetzliche_Wanderwege_Ebene, MapLayerType.OA_LONG_DISTANCE_HIKING_WAYS_LAYER, tileSource));
        }
        if (mapLayerFlags.isCycleWaysLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Radwege, R.string.Zusaetzliche_Radwege_Ebene, MapLayerType.OA_CYCLE_WAYS_LAYER, tileSource));
        }
        if (mapLayerFlags.isLongDistanceCycleWaysLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Fernradwege, R.string.Zusaetzliche_Radwege_Ebene, MapLayerType.OA_LONG_DISTANCE_CYCLE_WAYS_LAYER, tileSource));
        }
        if (mapLayerFlags.isMtbLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Mountainbike, R.string.Zusaetzliche_MTB_Ebene, MapLayerType.OA_MTB_LAYER, tileSource));
        }
        if (mapLayerFlags.isHorsebackRidingLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Reiten, R.string.Zusaetzliche_Reitwege_Ebene, MapLayerType.OA_HORSEBACK_RIDING_LAYER, tileSource));
        }

        // addWinterOverlays adds the same OA_GRADIENT_DEGREES_LAYER type to the winter group under
        // a separate winter flag, so the slope layer can be on in one season and off in the other.
        if (mapLayerFlags.isSummerGradientLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene, MapLayerType.OA_GRADIENT_DEGREES_LAYER, tileSource));
        }
    }

    /**
     * Runs after the optional OSM winter child, so the gradient and ski resort overlays follow it.
     */
    private static void addWinterOverlays(MapLayerFlags mapLayerFlags, MapLayerGroup mapLayerGroup, TileSourceBase tileSource) {

        if (mapLayerFlags.isWinterGradientLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Hangneigung___30_, R.string.Zusaetzliche_Hangneigungsebene, MapLayerType.OA_GRADIENT_DEGREES_LAYER, tileSource));
        }
        if (mapLayerFlags.isSkiResortsLayerEnabled()) {
            mapLayerGroup.addChild(new MapLayer(R.string.Wintersport, R.string.Zusaetzliche_Ebene_mit_Liften_und_Pisten, MapLayerType.OA_SKIRESORTS_LAYER, tileSource));
        }
    }

    /**
     * Adds the historic relief layer, explicitly unselected. addBuildingLayer is gated by the same
     * isLimesLayersEnabled flag, so in the summer group the two LIMES_ layers are added together
     * or not at all.
     */
    private static void addHistoricMapLayer(MapLayerFlags mapLayerFlags, MapLayerGroup mapLayerGroup, TileSourceBase tileSource) {
        if (mapLayerFlags.isLimesLayersEnabled()) {
            MapLayer mapLayer = new MapLayer(R.string.Historische_Karte, R.string.Zusaetzliche_Ebene_mit_historischem_Relief, MapLayerType.LIMES_LAYER_HISTORIC, tileSource);
            mapLayer.setSelected(false);
            mapLayerGroup.addChild(mapLayer);
        }
    }

    /**
     * Adds the historic buildings layer, initially selected, which agrees with
     * LIMES_LAYER_BUILDINGS being selected by default in MapLayerType. It is called for the summer
     * group, the OSM summer group and all three Google groups.
     */
    private static void addBuildingLayer(MapLayerFlags mapLayerFlags, MapLayerGroup mapLayerGroup, TileSourceBase tileSource) {
        if (mapLayerFlags.isLimesLayersEnabled()) {
            MapLayer mapLayer = new MapLayer(R.string.Historische_Gebaeude, R.string.Zusaetzliche_Ebene_mit_historischen_Gebaeuden, MapLayerType.LIMES_LAYER_BUILDINGS, tileSource);
            mapLayer.setSelected(true);
            mapLayerGroup.addChild(mapLayer);
        }
    }

    /**
     * Adds the avalanche report entry, initially unselected. Its type has no tile URL, and
     * MapLayerType.isAvailable returns false for it.
     */
    private static void addAvalancheLayer(MapLayerFlags mapLayerFlags, MapLayerGroup mapLayerGroup, TileSourceBase tileSource) {
        if (mapLayerFlags.isAvalancheReportLayerEnabled()) {
            MapLayer mapLayer = new MapLayer(R.string.Lawinenlage, R.string.Zusaetzliche_Lawinenlageberichts_Ebene, MapLayerType.DUMMY_AVALANCHE_REPORT_LAYER, tileSource);
            mapLayer.setSelected(false);
            mapLayerGroup.addChild(mapLayer);
        }
    }
}
