package de.mirorix.deeplink;

/**
 * Base of the links that match exactly one menu address, e.g. "menu://help".
 */
abstract class MenuLink extends DeepLink {

    MenuLink(String name) {
        super("menu://" + name);
    }

    @Override
    public boolean matches(String deepLink) {
        return deepLink != null && (deepLink.equals(url) || deepLink.startsWith(url + "?") || deepLink.startsWith(url + "/"));
    }
}
