package de.mirorix.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.mirorix.framework.OAModel;

import java.util.UUID;

/**
 * Reference to an object of interest: its identifier and type. This is what travels in intents
 * ("ooi" extras) and is enough to load the object again. Objects created on the device carry a
 * local identifier until the server assigns one.
 */
@OAModel
public class Ooi implements Parcelable {

    private static final String LOCAL_ID_PREFIX = "local-";

    // transient: the JSON of subclasses carries its own "id" and "type" fields
    private transient String ooiId;

    private transient OoiType ooiType;

    /**
     * Leaves id and type null.
     */
    public Ooi() {
    }

    public Ooi(String id, OoiType type) {
        this.ooiId = id;
        this.ooiType = type;
    }

    protected Ooi(Parcel in) {
        ooiId = in.readString();
        String typeName = in.readString();
        // Reads in the order writeToParcel writes: id, then type name. A null name gives a null
        // type, and valueOf throws for a name not in OoiType.
        ooiType = typeName != null ? OoiType.valueOf(typeName) : null;
    }

    public static boolean isLocalId(String id) {
        // A null id is never local.
        return id != null && id.startsWith(LOCAL_ID_PREFIX);
    }

    public static String createNewId() {
        // Each call gives "local-" plus a random UUID, which isLocalId recognises by the prefix.
        return LOCAL_ID_PREFIX + UUID.randomUUID().toString();
    }

    public String getId() {
        return ooiId;
    }

    public void setId(String id) {
        this.ooiId = id;
    }

    public OoiType getType() {
        return ooiType;
    }

    public void setType(OoiType type) {
        this.ooiType = type;
    }

    public boolean is(OoiType type) {
        return getType() == type;
    }

    public boolean isTour() {
        // Calls getType() rather than the field, so a subclass that overrides it, such as GeoGame,
        // is honoured.
        OoiType type = getType();
        return type != null && type.isTour();
    }

    public boolean hasLocalId() {
        return isLocalId(getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        OoiType type = getType();
        out.writeString(getId());
        // The type is written by enum name, so renaming an OoiType constant breaks reading parcels
        // written under the old name.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<Ooi> CREATOR = new Parcelable.Creator<Ooi>() {
        @Override
        public Ooi createFromParcel(Parcel in) {
            return new Ooi(in);
        }

        @Override
        public Ooi[] newArray(int size) {
            return new Ooi[size];
        }
    };
}
