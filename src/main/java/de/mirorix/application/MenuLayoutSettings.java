/*
 * Builds and caches the splash, main menu and submenu layout configurations from resources and
 * from the theme's layout provider. Each getter builds its config on the first call and returns
 * the same object afterwards. The main and submenu variants take their list kind from
 * ListLayoutType's static caches. The info button check combines a cached flag with a restriction
 * test based on AppConfig2.
 */
package de.mirorix.application;

import android.content.Context;

import de.mirorix.alpregio.AmmergauerAlpen.R;

public class MenuLayoutSettings extends ResourceSettingsBase {

  // Layouts and resource values are cached after the first read
  private SplashConfig splashLayout;
  private FooterConfig mainMenuLayout;
  private FooterConfig submenuLayout;
  private FooterConfig submenuListLayout;
  private LayoutProvider layoutProvider;
  private Boolean useBlackInfoButton = null;
  private Boolean notRestricted = null;

  public MenuLayoutSettings() {
    // The provider is taken once at construction, so a different theme returned by AppConfig2
    // later is not seen by this instance.
    layoutProvider = AppConfig2.getTheme();
  }

  public SplashConfig getSplashLayout(Context context) {
    if (splashLayout == null) {
      // Only this getter reads its flags through the caller's context; the others use the
      // application context via getFlag. Whichever context is passed first decides the cached
      // values.
      splashLayout = new SplashConfig(layoutProvider.getSplashBackground(),
                                      readBoolean(context, R.bool.splash_align_background_image_on_top),
                                      readBoolean(context, R.bool.splash_show_outdooractive_footer));
    }

    return splashLayout;
  }

  public FooterConfig getMainLayout() {
    if (mainMenuLayout == null) {

      // A missing margin string makes getString return null and Float.parseFloat throw. A
      // non-numeric value such as "10%" also makes it throw.
      mainMenuLayout = new FooterConfig(layoutProvider.getMainBackground(),
                                        getFlag(R.bool.align_background_image_on_top),
                                        getFlag(R.bool.show_outdooractive_footer),
                                        ListLayoutType.getMenuLayoutType(),
                                        Float.parseFloat(getString(R.string.mainlist_margin_top_percent)),
                                        Float.parseFloat(getString(R.string.mainlist_margin_bottom_percent)),
                                        layoutProvider.getMainTableStyle(), true);
    }

    return mainMenuLayout;
  }

  public FooterConfig getSubmenuLayout() {
    if (submenuLayout == null) {

      // Passes false where the main layout passes the footer flag.
      submenuLayout = new FooterConfig(layoutProvider.getSubmenuBackground(),
                                       getFlag(R.bool.submenu_align_background_image_on_top),
                                       false,
                                       ListLayoutType.getSubmenuLayoutType(),
                                       Float.parseFloat(getString(R.string.submenulist_margin_top_percent)),
                                       Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)),
                                       layoutProvider.getSubmenuTableStyle());
    }

    return submenuLayout;
  }

  public FooterConfig getSubmenuListLayout() {
    if (submenuListLayout == null) {

      // Non-list submenu kinds fall back to LIST with a bottom margin of 0. Example: ICONGRID
      // gives LIST and 0.0, while LISTWITHICONS keeps its kind and the configured bottom margin.
      // ICONGRIDADAC has already become ICONLISTADAC, which also falls back.
      submenuListLayout = new FooterConfig(layoutProvider.getSubmenuBackground(),
                                           getFlag(R.bool.submenu_align_background_image_on_top),
                                           false,
                                           ListLayoutType.getSubmenuLayoutType().isListLayout() ?
                                                 ListLayoutType.getSubmenuLayoutType() : ListLayoutType.LIST,
                                           Float.parseFloat(getString(R.string.submenulist_margin_top_percent)),

                                           !ListLayoutType.getSubmenuLayoutType()
                                               .isListLayout() ? 0.0F : Float.parseFloat(getString(R.string.submenulist_margin_bottom_percent)),
                                           layoutProvider.getSubmenuTableStyle());
    }

    return submenuListLayout;
  }

  public boolean shouldUseBlackInfoButton() {
    if (useBlackInfoButton == null) {
      useBlackInfoButton = getFlag(R.bool.use_black_info_button);
    }

    // The flag is read and cached even when restricted. The result is true only if both conditions
    // hold.
    return isNotRestricted() && useBlackInfoButton.booleanValue();
  }

  public boolean isNotRestricted() {
    if (notRestricted == null) {
      notRestricted = !AppConfig2.hasImpressum();
    }

    return notRestricted;
  }
}
