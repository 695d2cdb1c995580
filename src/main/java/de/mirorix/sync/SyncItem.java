/*
 * Plain holder of four strings that are never null. Each setter turns null into "" or, for the
 * sync state, into "new".
 */
package de.mirorix.sync;

/**
 * A row of a synchronised content provider: local id, id on the web, title and sync state.
 */
public class SyncItem {

    private String localId = "";
    private String webId = "";
    private String title = "";
    private String syncState = "new";

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId != null ? localId : "";
    }

    public String getWebId() {
        return webId;
    }

    public void setWebId(String webId) {
        this.webId = webId != null ? webId : "";
    }

    /**
     * True only once a non-empty web id is set; the initial "" gives false.
     */
    public boolean hasWebId() {
        return webId.length() > 0;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState != null ? syncState : "new";
    }
}
