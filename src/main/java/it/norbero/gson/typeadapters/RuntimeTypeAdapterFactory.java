/*
 * Built with of and then filled through registerSubtype, which keeps the two maps in step: one
 * picks the class when reading, the other the label when writing. Each create call for the base
 * type returns an adapter that goes through a JsonElement tree and passes the actual work to the
 * subtype adapter Gson would use without this factory.
 */
package it.norbero.gson.typeadapters;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes a base type polymorphically, using a label held in one JSON field.
 *
 * Reading as the base type: the label in the field picks the registered subtype, and the whole
 * object, label field included, is read by that subtype's own adapter, so a class that declares
 * the field gets it filled. Anything that is not a JSON object, has no string label, or has a
 * label that is not registered reads as null.
 *
 * Writing as the base type: the object is written by its runtime class's own adapter. For a
 * registered class the label field is added first, unless the class already wrote that field
 * itself. An unregistered class is written without a label.
 *
 * Only the base type itself is handled; declaring a field or a target as one of the subtypes
 * bypasses this factory.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<?> baseType;
    private final String typeFieldName;
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<?>, String> subtypeToLabel = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * A later registration of the same label or class replaces the earlier one.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        // Both maps are written, but an old entry in the other map is not removed: registering A
        // as "a" and then as "x" reads both "a" and "x" as A and writes "x".
        labelToSubtype.put(label, type);
        subtypeToLabel.put(type, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(final Gson gson, TypeToken<R> type) {
        // Exact class match only; returning null lets Gson try its next factory.
        if (type.getRawType() != baseType) {
            return null;
        }

        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        // Inside the anonymous adapter, this would name the adapter, so the factory is captured
        // here for getDelegateAdapter.
        final RuntimeTypeAdapterFactory<T> factory = this;

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                if (element == null || !element.isJsonObject()) {
                    return null;
                }
                JsonElement labelElement = element.getAsJsonObject().get(typeFieldName);
                // The label must be a JSON string: with field "type", {"type":1} or {"type":null}
                // reads as null.
                if (labelElement == null || !labelElement.isJsonPrimitive() || !labelElement.getAsJsonPrimitive().isString()) {
                    return null;
                }
                Class<?> subtype = labelToSubtype.get(labelElement.getAsString());
                if (subtype == null) {
                    return null;
                }
                // getDelegateAdapter skips this factory, so the lookup neither comes back here nor
                // loops.
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(factory, TypeToken.get(subtype));
                return delegate.fromJsonTree(element);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                // value is never null here, because nullSafe writes JSON null before write is
                // reached.
                Class<?> runtimeType = value.getClass();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) gson.getDelegateAdapter(factory, TypeToken.get(runtimeType));
                JsonElement element = delegate.toJsonTree(value);

                String label = subtypeToLabel.get(runtimeType);
                if (label != null && element.isJsonObject() && !element.getAsJsonObject().has(typeFieldName)) {
                    // A new object is built so the label comes first: with label "a" and field
                    // "type", {"x":1} becomes {"type":"a","x":1}.
                    JsonObject labelled = new JsonObject();
                    labelled.add(typeFieldName, new JsonPrimitive(label));
                    for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                        labelled.add(entry.getKey(), entry.getValue());
                    }
                    element = labelled;
                }
                elementAdapter.write(out, element);
            }
        }.nullSafe();
    }
}
