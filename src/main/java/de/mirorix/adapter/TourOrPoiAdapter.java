/*
 * Converts objects between JSON and the object classes. Reading inspects the "type" member and
 * picks Comment, GeoGame or the base TourOrPoi class. Writing uses the object's runtime class so
 * that subclass fields are included. Both directions go through an inner plain Gson rather than
 * the given contexts.
 */
package de.mirorix.adapter;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import de.mirorix.objects.Comment;
import de.mirorix.objects.GeoGame;
import de.mirorix.objects.OoiType;
import de.mirorix.objects.TourOrPoi;

import java.lang.reflect.Type;

/**
 * Gson adapter of the objects in the category files: an object is read as the class of its
 * "type" (comments and geo games have their own classes) and written with all fields of its
 * class.
 */
public class TourOrPoiAdapter implements JsonSerializer<TourOrPoi>, JsonDeserializer<TourOrPoi>
{
    /**
     * A plain Gson with no adapters registered, used instead of the contexts so that the nested
     * conversion does not call back into this adapter.
     */
    private final Gson gson = new Gson();

    @Override
    public TourOrPoi deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException
    {
        if (json == null || json.isJsonNull())
        {
            return null;
        }
        if (!json.isJsonObject())
        {
            throw new JsonParseException("object expected: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement type = object.get("type");
        // A missing or non-primitive type member counts as UNKNOWN and so reads as a plain
        // TourOrPoi; for example, {"type":{}} yields the base class.
        OoiType ooiType = type != null && type.isJsonPrimitive() ? OoiType.getByName(type.getAsString()) : OoiType.UNKNOWN;
        switch (ooiType)
        {
            case COMMENT:
                return gson.fromJson(object, Comment.class);
            case GEOGAME:
                return gson.fromJson(object, GeoGame.class);
            default:
                return gson.fromJson(object, TourOrPoi.class);
        }
    }

    @Override
    public JsonElement serialize(TourOrPoi src, Type typeOfSrc, JsonSerializationContext context)
    {
        // The runtime class is used rather than the declared type, so a Comment keeps its own
        // fields in the output.
        return gson.toJsonTree(src, src.getClass());
    }
}
