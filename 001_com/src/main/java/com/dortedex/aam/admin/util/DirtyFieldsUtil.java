/*
 * Lets a partial update tell an omitted field from one sent as null. The raw body is parsed into a
 * Jackson tree, walked alongside the target class by reflection, and written back to bytes with a
 * dirtyFields array added to each matching object; the caller then binds the new body as usual.
 */
package com.dortedex.aam.admin.util;

import com.dortedex.aam.admin.api.json.DirtyFieldJson;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Marks which fields a request body sets. The body is rewritten so that each object of a
 * {@link DirtyFieldJson} type carries "dirtyFields" with the names of the members present in it,
 * null values included; reading the result fills DirtyFieldJson.dirtyFields.
 */
public class DirtyFieldsUtil {

    /**
     * One shared mapper, used only for tree reading and writing, so its default settings apply.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String DIRTY_FIELDS = "dirtyFields";

    private DirtyFieldsUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The body with dirtyFields added to its top object (of type type) and to every nested object
     * or list element whose declared type is a DirtyFieldJson.
     */
    public static byte[] getUpdatedBodyWithDirtyFields(byte[] body, Class<?> type) throws IOException {
        JsonNode root = MAPPER.readTree(body);
        markDirty(root, type);
        return MAPPER.writeValueAsBytes(root);
    }

    private static void markDirty(JsonNode node, Class<?> type) {
        // Recursion stops at non-objects (text, numbers, null) and at objects whose declared type
        // is not a DirtyFieldJson.
        if (!(node instanceof ObjectNode object) || !DirtyFieldJson.class.isAssignableFrom(type)) {
            return;
        }
        // Names are gathered before the array is added so that dirtyFields never lists itself; a
        // dirtyFields sent by the client is skipped here.
        List<String> names = new ArrayList<>();
        Iterator<String> fieldNames = object.fieldNames();
        while (fieldNames.hasNext()) {
            String name = fieldNames.next();
            if (!DIRTY_FIELDS.equals(name)) {
                names.add(name);
            }
        }
        for (String name : names) {
            Field field = findField(type, name);
            // A member with no matching Java field is still listed as dirty but not descended
            // into.
            if (field == null) {
                continue;
            }
            JsonNode value = object.get(name);
            if (value instanceof ArrayNode array) {
                // Example: for a List<ItemJson> field each element is marked as an ItemJson; a
                // raw, wildcard or multi-argument type gives null and the elements are left alone.
                Class<?> elementType = elementType(field.getGenericType());
                if (elementType != null) {
                    array.forEach(element -> markDirty(element, elementType));
                }
            } else {
                markDirty(value, field.getType());
            }
        }
        // putArray replaces any member of that name, so {"a":1,"dirtyFields":["x"]} ends with
        // dirtyFields ["a"].
        ArrayNode dirty = object.putArray(DIRTY_FIELDS);
        names.forEach(dirty::add);
    }

    private static Field findField(Class<?> type, String name) {
        // Walks up the superclasses so inherited fields match; the first declaration found wins.
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Class<?> elementType(Type genericType) {
        if (genericType instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments().length == 1
                && parameterized.getActualTypeArguments()[0] instanceof Class<?> element) {
            return element;
        }
        // A plain array field such as ItemJson[] gives its component type.
        if (genericType instanceof Class<?> array && array.isArray()) {
            return array.getComponentType();
        }
        return null;
    }
}
