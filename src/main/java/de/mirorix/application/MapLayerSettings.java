/*
 * Exposes a fixed set of map layer switches, each backed by a boolean resource. Every getter
 * except isAlwaysEnabled reads its resource through getFlag on the first call, stores the result
 * in a nullable Boolean field and returns that stored value from then on. Because getFlag yields
 * false for a missing resource, an absent switch is cached as off. isIncludeOaWintermap is the
 * only getter whose value also depends on another getter.
 */
package de.mirorix.application;

import de.mirorix.alpregio.AmmergauerAlpen.R;

/**
 * Inherits the static resource helpers from ResourceSettingsBase and uses only getFlag. Instances
 * hold nothing but these cache fields, so two instances read the resources independently.
 */
public class MapLayerSettings extends ResourceSettingsBase implements MapLayerFlags {

  // Resource values are cached after the first read
  private Boolean hideGoogleLogoOnCustomLayers = null;
  /**
   * A null field means its getter has not run yet. Once set, a field is never reset to null by
   * this class.
   */
  private Boolean enableOutdoorActiveSummer = null;
  private Boolean enableOutdoorActiveSummerOsm = null;
  private Boolean enableOutdoorActiveSummerTopo = null;
  private Boolean enableOutdoorActiveSummerCycleWays = null;
  private Boolean enableOutdoorActiveSummerLongDistanceCycleWays = null;
  private Boolean enableOutdoorActiveSummerMtb = null;
  private Boolean enableOutdoorActiveSummerHorsebackRiding = null;
  private Boolean enableOutdoorActiveSummerHikingWays = null;
  private Boolean enableOutdoorActiveSummerLongDistanceHikingWays = null;
  private Boolean enableOutdoorActiveSummerGradient30Degrees = null;
  private Boolean enableOutdoorActiveWinter = null;
  private Boolean enableOutdoorActiveWinterOsm = null;
  private Boolean enableOutdoorActiveWinterGradient30Degrees = null;
  private Boolean enableOutdoorActiveWinterSkiresorts = null;
  private Boolean enableOsmSummer = null;
  private Boolean enableOsmSummerCycleWays = null;
  private Boolean enableOsmSummerHikingWays = null;
  private Boolean enableOsmSummerParcBoundaries = null;
  private Boolean enableOsmWinter = null;
  private Boolean enableOsmWinterSkiresorts = null;
  private Boolean enableOsmWinterFreeride = null;
  private Boolean enableSwissTopo = null;
  private Boolean enableSwissTopoOsm = null;
  private Boolean enableSwissTopoParcBoundaries = null;
  private Boolean enableSwissTopoHikingWays = null;
  private Boolean enableLimesMaps = null;
  private Boolean includeOaWintermap = null;
  private Boolean enableAvalancheReportMapLayer = null;
  private Boolean avalancheReportMapLayerCache = null;
  private Boolean spareFlag = null;

  /**
   * Returns a constant true without reading any resource, so no configuration can turn this switch
   * off.
   */
  @Override
  public boolean isAlwaysEnabled() {
    return true;
  }

  @Override
  public boolean isHideGoogleLogoOnCustomLayers() {
    // getFlag returns a primitive, so the stored Boolean is never null once set and unboxing it on
    // return cannot fail.
    if (hideGoogleLogoOnCustomLayers == null) {
      hideGoogleLogoOnCustomLayers = getFlag(R.bool.hide_google_logo_on_custom_layers);
    }
    return hideGoogleLogoOnCustomLayers;
  }

  @Override
  public boolean isEnableOutdoorActiveSummer() {
    // No synchronization guards these null checks. Two threads racing on the first call can each
    // read the resource and each store the result.
    if (enableOutdoorActiveSummer == null) {
      enableOutdoorActiveSummer = getFlag(R.bool.EnableOutdoorActiveSummer);
    }
    return enableOutdoorActiveSummer;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerOsm() {
    if (enableOutdoorActiveSummerOsm == null) {
      enableOutdoorActiveSummerOsm = getFlag(R.bool.EnableOutdoorActiveSummer_OSM);
    }
    return enableOutdoorActiveSummerOsm;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerTopo() {
    // A missing resource prints a stack trace only on the first call, because the false that
    // follows is cached.
    if (enableOutdoorActiveSummerTopo == null) {
      enableOutdoorActiveSummerTopo = getFlag(R.bool.EnableOutdoorActiveSummer_Topo);
    }
    return enableOutdoorActiveSummerTopo;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerCycleWays() {
    if (enableOutdoorActiveSummerCycleWays == null) {
      // The value is fixed at the first call. A later configuration change that would select a
      // different resource value is not picked up, because the field is never cleared.
      enableOutdoorActiveSummerCycleWays = getFlag(R.bool.EnableOutdoorActiveSummer_CycleWays);
    }
    return enableOutdoorActiveSummerCycleWays;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerLongDistanceCycleWays() {
    if (enableOutdoorActiveSummerLongDistanceCycleWays == null) {
      enableOutdoorActiveSummerLongDistanceCycleWays =
          getFlag(R.bool.EnableOutdoorActiveSummer_LongDistanceCycleWays);
    }
    return enableOutdoorActiveSummerLongDistanceCycleWays;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerMtb() {
    if (enableOutdoorActiveSummerMtb == null) {
      enableOutdoorActiveSummerMtb = getFlag(R.bool.EnableOutdoorActiveSummer_MTB);
    }
    return enableOutdoorActiveSummerMtb;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerHorsebackRiding() {
    if (enableOutdoorActiveSummerHorsebackRiding == null) {
      // Summer sub-layer switches are not combined with EnableOutdoorActiveSummer here, so a
      // sub-layer can read true while the summer switch reads false.
      enableOutdoorActiveSummerHorsebackRiding = getFlag(R.bool.EnableOutdoorActiveSummer_HorsebackRiding);
    }
    return enableOutdoorActiveSummerHorsebackRiding;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerHikingWays() {
    if (enableOutdoorActiveSummerHikingWays == null) {
      enableOutdoorActiveSummerHikingWays = getFlag(R.bool.EnableOutdoorActiveSummer_HikingWays);
    }
    return enableOutdoorActiveSummerHikingWays;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerLongDistanceHikingWays() {
    if (enableOutdoorActiveSummerLongDistanceHikingWays == null) {
      enableOutdoorActiveSummerLongDistanceHikingWays =
          getFlag(R.bool.EnableOutdoorActiveSummer_LongDistanceHikingWays);
    }
    return enableOutdoorActiveSummerLongDistanceHikingWays;
  }

  @Override
  public boolean isEnableOutdoorActiveSummerGradient30Degrees() {
    if (enableOutdoorActiveSummerGradient30Degrees == null) {
      enableOutdoorActiveSummerGradient30Degrees =
          getFlag(R.bool.EnableOutdoorActiveSummer_Gradient30Degrees);
    }
    return enableOutdoorActiveSummerGradient30Degrees;
  }

  @Override
  public boolean isEnableOutdoorActiveWinter() {
    // The value read here also feeds isIncludeOaWintermap, which calls this getter.
    if (enableOutdoorActiveWinterOsm == null) {
      enableOutdoorActiveWinterOsm = getFlag(R.bool.EnableOutdoorActiveWinter);
    }
    return enableOutdoorActiveWinterOsm;
  }

  @Override
  public boolean isEnableOutdoorActiveWinterOsm() {
    if (enableOutdoorActiveWinterGradient30Degrees == null) {
      enableOutdoorActiveWinterGradient30Degrees = getFlag(R.bool.EnableOutdoorActiveWinter_OSM);
    }
    return enableOutdoorActiveWinterGradient30Degrees;
  }

  @Override
  public boolean isEnableOutdoorActiveWinterGradient30Degrees() {
    if (enableOutdoorActiveWinterSkiresorts == null) {
      enableOutdoorActiveWinterSkiresorts =
          getFlag(R.bool.EnableOutdoorActiveWinter_Gradient30Degrees);
    }
    return enableOutdoorActiveWinterSkiresorts;
  }

  @Override
  public boolean isEnableOutdoorActiveWinterSkiresorts() {
    if (enableOsmSummer == null) {
      enableOsmSummer = getFlag(R.bool.EnableOutdoorActiveWinter_Skiresorts);
    }
    return enableOsmSummer;
  }

  @Override
  public boolean isEnableOsmSummer() {
    // Each OSM getter stands alone; no getter here combines an OSM switch with another switch.
    if (enableOsmSummerCycleWays == null) {
      enableOsmSummerCycleWays = getFlag(R.bool.EnableOSMSummer);
    }
    return enableOsmSummerCycleWays;
  }

  @Override
  public boolean isEnableOsmSummerCycleWays() {
    if (enableOsmSummerHikingWays == null) {
      enableOsmSummerHikingWays = getFlag(R.bool.EnableOSMSummer_CycleWays);
    }
    return enableOsmSummerHikingWays;
  }

  @Override
  public boolean isEnableOsmSummerHikingWays() {
    if (enableOsmSummerParcBoundaries == null) {
      enableOsmSummerParcBoundaries = getFlag(R.bool.EnableOSMSummer_HikingWays);
    }
    return enableOsmSummerParcBoundaries;
  }

  @Override
  public boolean isEnableOsmSummerParcBoundaries() {
    if (enableOsmWinter == null) {
      enableOsmWinter = getFlag(R.bool.EnableOSMSummer_ParcBoundaries);
    }
    return enableOsmWinter;
  }

  @Override
  public boolean isEnableOsmWinter() {
    if (enableOsmWinterSkiresorts == null) {
      enableOsmWinterSkiresorts = getFlag(R.bool.EnableOSMWinter);
    }
    return enableOsmWinterSkiresorts;
  }

  @Override
  public boolean isEnableOsmWinterSkiresorts() {
    if (enableOsmWinterFreeride == null) {
      enableOsmWinterFreeride = getFlag(R.bool.EnableOSMWinter_Skiresorts);
    }
    return enableOsmWinterFreeride;
  }

  @Override
  public boolean isEnableOsmWinterFreeride() {
    if (enableSwissTopo == null) {
      enableSwissTopo = getFlag(R.bool.EnableOSMWinter_Freeride);
    }
    return enableSwissTopo;
  }

  @Override
  public boolean isEnableSwissTopo() {
    // The Swiss topo sub-layer getters do not consult EnableSwissTopo, so each can be on while
    // this one is off.
    if (enableSwissTopoOsm == null) {
      enableSwissTopoOsm = getFlag(R.bool.EnableSwissTopo);
    }
    return enableSwissTopoOsm;
  }

  @Override
  public boolean isEnableSwissTopoOsm() {
    if (enableSwissTopoParcBoundaries == null) {
      enableSwissTopoParcBoundaries = getFlag(R.bool.EnableSwissTopo_OSM);
    }
    return enableSwissTopoParcBoundaries;
  }

  @Override
  public boolean isEnableSwissTopoParcBoundaries() {
    if (enableSwissTopoHikingWays == null) {
      enableSwissTopoHikingWays = getFlag(R.bool.EnableSwissTopo_ParcBoundaries);
    }
    return enableSwissTopoHikingWays;
  }

  @Override
  public boolean isEnableSwissTopoHikingWays() {
    if (enableLimesMaps == null) {
      enableLimesMaps = getFlag(R.bool.EnableSwissTopo_HikingWays);
    }
    return enableLimesMaps;
  }

  @Override
  public boolean isEnableLimesMaps() {
    if (includeOaWintermap == null) {
      includeOaWintermap = getFlag(R.bool.EnableLimesMaps);
    }
    return includeOaWintermap;
  }

  @Override
  public boolean isIncludeOaWintermap() {
    if (enableAvalancheReportMapLayer == null) {
      // The && short-circuits, so when include_oa_wintermap is false the winter getter is not
      // called. Example: include_oa_wintermap true with EnableOutdoorActiveWinter false stores
      // false, and both true store true. The combined result is cached, so it is computed only
      // once.
      enableAvalancheReportMapLayer = getFlag(R.bool.include_oa_wintermap) && isEnableOutdoorActiveWinter();
    }
    return enableAvalancheReportMapLayer;
  }

  @Override
  public boolean isEnableAvalancheReportMapLayer() {
    // Unlike isIncludeOaWintermap, this switch is read on its own and is not tied to the winter
    // getter.
    if (avalancheReportMapLayerCache == null) {
      avalancheReportMapLayerCache = getFlag(R.bool.EnableAvalancheReportMapLayer);
    }
    return avalancheReportMapLayerCache;
  }

}
