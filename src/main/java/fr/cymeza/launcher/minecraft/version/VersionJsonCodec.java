/*
 * Reads `version.json` text into a `VersionJson` with a single shared Gson instance. That instance
 * has a custom deserializer for `ArgumentEntry`, because argument lists mix plain strings with
 * objects that carry `rules` and `value`. `parse` turns an empty document into an exception, so
 * callers never receive null. Rule lists nested inside argument objects are decoded with the same
 * Gson context, so `Rule` fields are filled by reflection as elsewhere.
 */
package fr.cymeza.launcher.minecraft.version;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Désérialisation des profils de version Mojang. Gère la particularité de
 * format des {@code arguments.jvm}/{@code game}, qui mélangent chaînes et
 * objets conditionnels.
 */
public final class VersionJsonCodec {

    /**
     * The `TypeToken` keeps the generic element type, so `context.deserialize` yields `Rule`
     * objects and not maps.
     */
    private static final Type RULE_LIST = new TypeToken<List<Rule>>() { }.getType();

    /**
     * Built once and shared, which is sound because a configured Gson instance is thread-safe.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ArgumentEntry.class, argumentDeserializer())
            .create();

    private VersionJsonCodec() {
    }

    /**
     * @param json contenu du {@code version.json}
     * @return le profil parsé
     * @throws JsonParseException si le JSON est invalide ou vide
     */
    public static VersionJson parse(final String json) {
        VersionJson parsed = GSON.fromJson(json, VersionJson.class);
        // Gson returns null for empty or whitespace-only input, so this turns that case into a
        // parse error.
        if (parsed == null) {
            throw new JsonParseException("Profil de version vide");
        }
        return parsed;
    }

    /** Gson configuré pour les profils. */
    public static Gson gson() {
        // Exposes the same configured instance so other code decodes `ArgumentEntry` the same way.
        return GSON;
    }

    /** Chaîne → {@link ArgumentEntry} simple ; objet {@code rules/value} → règles + valeurs. */
    private static JsonDeserializer<ArgumentEntry> argumentDeserializer() {
        return (element, type, context) -> {
            // Strings, numbers and booleans all become plain arguments through their string form.
            if (element.isJsonPrimitive()) {
                return ArgumentEntry.of(element.getAsString());
            }
            // JSON null and bare arrays are rejected here.
            if (!element.isJsonObject()) {
                throw new JsonParseException(
                        "Argument de profil inattendu : " + element);
            }
            JsonObject object = element.getAsJsonObject();
            // A missing `rules` key gives an empty list, which `Rule.allows` treats as always
            // allowed.
            List<Rule> rules = object.has("rules")
                    ? context.deserialize(object.get("rules"), RULE_LIST) : List.of();
            List<String> values = new ArrayList<>();
            JsonElement value = object.get("value");
            if (value != null) {
                // `value` may be a single string or an array; both end up as a flat list, and a
                // missing `value` gives an empty one.
                if (value.isJsonArray()) {
                    JsonArray array = value.getAsJsonArray();
                    for (JsonElement item : array) {
                        // `getAsString` throws for object or array items, so nested structures
                        // inside `value` fail the parse.
                        values.add(item.getAsString());
                    }
                } else {
                    values.add(value.getAsString());
                }
            }
            return new ArgumentEntry(rules, values);
        };
    }
}
