package de.mirorix.application;

/**
 * How the splash screen looks: its background image, whether the image is aligned to the top,
 * and whether the footer is shown.
 */
public class SplashConfig {

    private final int backgroundImage;
    private final boolean alignedOnTop;
    private final boolean footerVisible;

    /**
     * All values are fixed at construction, so a different look needs a new instance.
     */
    public SplashConfig(int backgroundImage, boolean alignedOnTop, boolean footerVisible) {
        this.backgroundImage = backgroundImage;
        this.alignedOnTop = alignedOnTop;
        this.footerVisible = footerVisible;
    }

    public int getBackgroundImage() {
        return backgroundImage;
    }

    public boolean isAlignedOnTop() {
        return alignedOnTop;
    }

    public boolean isFooterVisible() {
        return footerVisible;
    }
}
