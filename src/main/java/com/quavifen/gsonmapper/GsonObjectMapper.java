/*
 * Builds one Gson instance from a GsonConfig, with HTML escaping off and nulls written only when
 * the config asks, and hands out writers that share it. Its type adapter factory adds, for classes
 * with @GsonInclude getters, each getter's result beside the fields. Reading ignores the getters
 * and uses the plain field adapter.
 */
package com.quavifen.gsonmapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.quavifen.gsonmapper.annotations.GsonInclude;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes objects as JSON with Gson: their fields (honouring {@code @SerializedName}) plus the getters marked
 * {@link GsonInclude}, at any depth.
 */
public class GsonObjectMapper {

    private final GsonConfig config;
    private final Gson gson;

    private GsonObjectMapper(GsonConfig config) {
        this.config = config;
        GsonBuilder builder = new GsonBuilder()
                .registerTypeAdapterFactory(new IncludedGettersFactory())
                .disableHtmlEscaping();
        if (config.serializeNulls) {
            builder.serializeNulls();
        }
        this.gson = builder.create();
    }

    public static GsonObjectMapper generateFromConfig(GsonConfig config) {
        return new GsonObjectMapper(config);
    }

    public GsonObjectWriter writer() {
        return new GsonObjectWriter(gson, config);
    }

    /**
     * For classes with {@link GsonInclude} getters (declared or inherited): writes the fields as Gson does,
     * then adds each getter's value under its name.
     */
    private static final class IncludedGettersFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Map<String, Method> getters = new LinkedHashMap<>();
            // Walks from the class up its superclasses, stopping before Object; since the subclass
            // is seen first, its getter wins when a superclass method uses the same include name.
            for (Class<?> c = type.getRawType(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    GsonInclude include = method.getAnnotation(GsonInclude.class);
                    // Methods with parameters are skipped, because invoke() calls getters with no
                    // arguments.
                    if (include != null && method.getParameterCount() == 0 && !getters.containsKey(include.name())) {
                        // Lets invoke() call getters that are private or declared in non-public
                        // classes.
                        method.setAccessible(true);
                        getters.put(include.name(), method);
                    }
                }
            }
            // Returning null tells Gson this factory does not handle the type, so classes without
            // such getters get Gson's usual adapter.
            if (getters.isEmpty()) {
                return null;
            }
            // getDelegateAdapter skips this factory, so the field adapter does not come back here
            // and recurse forever.
            TypeAdapter<T> fields = gson.getDelegateAdapter(this, type);
            TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // getAsJsonObject throws if the field adapter produced anything other than a
                    // JSON object.
                    JsonObject object = fields.toJsonTree(value).getAsJsonObject();
                    for (Map.Entry<String, Method> getter : getters.entrySet()) {
                        // Getter values go through gson again, so nested objects with @GsonInclude
                        // getters expand as well; a key already set by a field is replaced.
                        object.add(getter.getKey(), gson.toJsonTree(invoke(getter.getValue(), value)));
                    }
                    // Writes the assembled tree into the same JsonWriter, so it lands in place
                    // within any enclosing JSON being written.
                    elements.write(out, object);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    return fields.read(in);
                }
            };
        }

        private static Object invoke(Method getter, Object target) {
            try {
                return getter.invoke(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the getter's own exception becomes the cause.
                throw new IllegalStateException("Getter " + getter + " failed", e.getCause());
            }
        }
    }
}
