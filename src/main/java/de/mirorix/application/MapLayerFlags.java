/*
 * Declares the product switches for each base map and overlay, and gives each a second name
 * through default methods that only delegate. Implementers supply the first group. Map code can
 * ask for either name and gets the same value, since no default adds logic or combines flags. If
 * an implementation overrides a default, the two names can then disagree.
 */
package de.mirorix.application;

/**
 * Which map layers the app offers, one flag per base map and overlay. The first group holds the
 * product settings; the second names each flag by the layer the map code builds from it.
 */
public interface MapLayerFlags {

    /**
     * Also backs usesTileApiV1, so setting this to true switches the tile paths to the v1 API as
     * well.
     */
    boolean isAlwaysEnabled();

    boolean isHideGoogleLogoOnCustomLayers();

    boolean isEnableOutdoorActiveSummer();

    boolean isEnableOutdoorActiveSummerOsm();

    boolean isEnableOutdoorActiveSummerTopo();

    boolean isEnableOutdoorActiveSummerCycleWays();

    boolean isEnableOutdoorActiveSummerLongDistanceCycleWays();

    boolean isEnableOutdoorActiveSummerMtb();

    boolean isEnableOutdoorActiveSummerHorsebackRiding();

    boolean isEnableOutdoorActiveSummerHikingWays();

    boolean isEnableOutdoorActiveSummerLongDistanceHikingWays();

    boolean isEnableOutdoorActiveSummerGradient30Degrees();

    boolean isEnableOutdoorActiveWinter();

    boolean isEnableOutdoorActiveWinterOsm();

    boolean isEnableOutdoorActiveWinterGradient30Degrees();

    boolean isEnableOutdoorActiveWinterSkiresorts();

    boolean isEnableOsmSummer();

    boolean isEnableOsmSummerCycleWays();

    boolean isEnableOsmSummerHikingWays();

    boolean isEnableOsmSummerParcBoundaries();

    boolean isEnableOsmWinter();

    boolean isEnableOsmWinterSkiresorts();

    boolean isEnableOsmWinterFreeride();

    boolean isEnableSwissTopo();

    boolean isEnableSwissTopoOsm();

    boolean isEnableSwissTopoParcBoundaries();

    boolean isEnableSwissTopoHikingWays();

    boolean isEnableLimesMaps();

    /**
     * Backs isWinterOverlayEnabled, not isWinterMapEnabled, so the two winter switches are
     * independent.
     */
    boolean isIncludeOaWintermap();

    boolean isEnableAvalancheReportMapLayer();

    /**
     * The tile paths of the v1 tile API are used.
     */
    default boolean usesTileApiV1() {
        // Returns the same value as isAlwaysEnabled; there is no separate setting for the tile API
        // version.
        return isAlwaysEnabled();
    }

    default boolean isSummerMapEnabled() {
        return isEnableOutdoorActiveSummer();
    }

    default boolean isSummerOsmLayerEnabled() {
        return isEnableOutdoorActiveSummerOsm();
    }

    default boolean isTopoLayerEnabled() {
        return isEnableOutdoorActiveSummerTopo();
    }

    default boolean isCycleWaysLayerEnabled() {
        return isEnableOutdoorActiveSummerCycleWays();
    }

    default boolean isLongDistanceCycleWaysLayerEnabled() {
        return isEnableOutdoorActiveSummerLongDistanceCycleWays();
    }

    default boolean isMtbLayerEnabled() {
        return isEnableOutdoorActiveSummerMtb();
    }

    default boolean isHorsebackRidingLayerEnabled() {
        return isEnableOutdoorActiveSummerHorsebackRiding();
    }

    default boolean isHikingWaysLayerEnabled() {
        return isEnableOutdoorActiveSummerHikingWays();
    }

    default boolean isLongDistanceHikingWaysLayerEnabled() {
        return isEnableOutdoorActiveSummerLongDistanceHikingWays();
    }

    default boolean isSummerGradientLayerEnabled() {
        // Gradient layers are split by season: this reads the summer flag, and
        // isWinterGradientLayerEnabled reads its own.
        return isEnableOutdoorActiveSummerGradient30Degrees();
    }

    default boolean isWinterMapEnabled() {
        return isEnableOutdoorActiveWinter();
    }

    default boolean isWinterOsmLayerEnabled() {
        return isEnableOutdoorActiveWinterOsm();
    }

    default boolean isWinterGradientLayerEnabled() {
        return isEnableOutdoorActiveWinterGradient30Degrees();
    }

    default boolean isSkiResortsLayerEnabled() {
        return isEnableOutdoorActiveWinterSkiresorts();
    }

    /**
     * Reads a different flag from the one behind isWinterMapEnabled, so the overlay can be on
     * while the winter base map is off, or the other way round.
     */
    default boolean isWinterOverlayEnabled() {
        return isIncludeOaWintermap();
    }

    default boolean isOsmSummerEnabled() {
        return isEnableOsmSummer();
    }

    default boolean isOsmCycleWaysLayerEnabled() {
        return isEnableOsmSummerCycleWays();
    }

    default boolean isOsmHikingWaysLayerEnabled() {
        return isEnableOsmSummerHikingWays();
    }

    /**
     * The flag read here spells the word differently from this method's name, so a search for one
     * spelling alone misses the other.
     */
    default boolean isOsmParkBoundariesLayerEnabled() {
        return isEnableOsmSummerParcBoundaries();
    }

    default boolean isOsmWinterEnabled() {
        return isEnableOsmWinter();
    }

    default boolean isOsmSkiResortsLayerEnabled() {
        return isEnableOsmWinterSkiresorts();
    }

    default boolean isOsmFreerideLayerEnabled() {
        return isEnableOsmWinterFreeride();
    }

    default boolean isSwissTopoEnabled() {
        return isEnableSwissTopo();
    }

    default boolean isSwissTopoOsmLayerEnabled() {
        return isEnableSwissTopoOsm();
    }

    /**
     * Has the same spelling difference as the park boundaries default above.
     */
    default boolean isSwissTopoParkBoundariesLayerEnabled() {
        return isEnableSwissTopoParcBoundaries();
    }

    default boolean isSwissTopoHikingWaysLayerEnabled() {
        return isEnableSwissTopoHikingWays();
    }

    /**
     * Backed by one flag only, with no per-layer switch in this interface.
     */
    default boolean isLimesLayersEnabled() {
        return isEnableLimesMaps();
    }

    /**
     * Delegates straight to the avalanche report flag and does not depend on any winter map flag.
     */
    default boolean isAvalancheReportLayerEnabled() {
        return isEnableAvalancheReportMapLayer();
    }
}
