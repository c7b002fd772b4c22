package com.quavifen.gsonmapper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;
import com.quavifen.gsonmapper.annotations.GsonTypeName;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects with the rules of the {@link GsonObjectMapper} that made it.
 */
public class GsonObjectWriter {

    private final Gson gson;
    private final GsonConfig config;

    GsonObjectWriter(Gson gson, GsonConfig config) {
        this.gson = gson;
        this.config = config;
    }

    /**
     * Writes data, as an instance of type, to the JSON writer, then flushes the writer and the stream beneath it.
     * With writeRoot the data is wrapped in an object whose only key is the type's {@link GsonTypeName} (else its
     * simple class name).
     */
    public void writeValue(JsonWriter writer, OutputStream out, Object data, Class<?> type) throws IOException {
        JsonElement tree = gson.toJsonTree(data, type);
        if (config.writeRoot) {
            GsonTypeName typeName = type.getAnnotation(GsonTypeName.class);
            JsonObject root = new JsonObject();
            root.add(typeName != null ? typeName.value() : type.getSimpleName(), tree);
            tree = root;
        }
        if (config.prettyPrint) {
            writer.setIndent("  ");
        }
        gson.toJson(tree, writer);
        writer.flush();
        out.flush();
    }
}
