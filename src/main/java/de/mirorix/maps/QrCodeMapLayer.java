package de.mirorix.maps;

import android.net.Uri;

/**
 * Map layers given by a scanned QR code: the code's address names the activities whose layers
 * are shown, in its "layers" parameter ("hiking,cycling") or as its last path segment.
 */
public class QrCodeMapLayer extends MapLayer2 {

    public QrCodeMapLayer(String qrCodeContent) {
        // Without content no types are added, so isValid returns false.
        if (qrCodeContent == null) {
            return;
        }
        Uri uri = Uri.parse(qrCodeContent);
        // Opaque URIs don't support getQueryParameter, so they only use the last path segment.
        String layers = uri.isHierarchical() ? uri.getQueryParameter("layers") : null;
        if (layers == null) {
            layers = uri.getLastPathSegment();
        }
        addLayerTypes(MapLayerType.fromCommaSeparated(layers));
    }

    /**
     * Valid only when at least one layer type was parsed.
     */
    public boolean isValid() {
        return !getLayerTypes().isEmpty();
    }
}
