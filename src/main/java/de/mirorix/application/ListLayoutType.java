/*
 * Maps integer resource values to menu layout kinds and answers simple questions about each kind.
 * The menu and submenu layouts are read lazily from integer resources, turned into a constant, and
 * kept in static fields for the life of the process. A resource that cannot be read and a value
 * that matches no constant both resolve to LIST.
 */
package de.mirorix.application;

import android.content.res.Resources;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public enum ListLayoutType {
  // @formatter:off
  LIST(0),
  LISTWITHICONS(1),
  ICONGRID(2),
  ICONGRIDTRANSPARENT(3),
  ICONGRIDADAC(4),
  ICONLISTADAC(-4),
  ICONGRIDVERTICAL(5),
  ICONGRIDVERTICALTRANSPARENT(6);
  // @formatter:on

  private int value;
  /**
   * Null until the matching getter first runs. After that, the resolved constant is reused without
   * reading the resource again.
   */
  private static ListLayoutType menuLayoutType = null;
  private static ListLayoutType submenuLayoutType = null;

  ListLayoutType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public boolean isListLayout() {
    return this == LIST || this == LISTWITHICONS;
  }

  public boolean isTransparentIconGrid() {
    return this == ICONGRIDTRANSPARENT || this == ICONGRIDVERTICALTRANSPARENT;
  }

  public boolean isVerticalIconGrid() {
    return this == ICONGRIDVERTICAL || this == ICONGRIDVERTICALTRANSPARENT;
  }

  public boolean isNotList() {
    return this != LIST;
  }

  public boolean isNotIconGrid() {
    // Vertical and ADAC grids are not counted here, so ICONGRIDVERTICAL yields true.
    return this != ICONGRID && this != ICONGRIDTRANSPARENT;
  }


  public static ListLayoutType getMenuLayoutType() {
    if (menuLayoutType == null) {
      menuLayoutType = ListLayoutType.fromResourceId(R.integer.menu_layout_type);
    }

    return menuLayoutType;
  }

  public static ListLayoutType getSubmenuLayoutType() {
    if (submenuLayoutType == null) {
      submenuLayoutType = ListLayoutType.fromResourceId(R.integer.submenu_layout_type);
      // For submenus the ADAC grid is turned into its list variant. For example, a resource value
      // of 4 ends as ICONLISTADAC.
      if (submenuLayoutType == ICONGRIDADAC) {
        submenuLayoutType = ICONLISTADAC;
      }
    }

    return submenuLayoutType;
  }

  private static ListLayoutType fromResourceId(int resourceId) {
    ListLayoutType layout;

    try {
      layout = ListLayoutType.fromValue(MyApplication.getIntegerById(resourceId));
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();

      // Default to the LIST layout type
      layout = LIST;
    }

    return layout;
  }

  private static ListLayoutType fromValue(int value) {
    for (ListLayoutType layoutType : ListLayoutType.values()) {
      if (layoutType.getValue() == value) {
        return layoutType;
      }
    }

    return LIST;
  }
}
