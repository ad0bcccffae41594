/*
 * Base for API beans that lets a client report which fields it changed, and lets code compare only
 * those fields between two beans by reflection.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.Hidden;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(
        value = "dirtyFields",
        allowSetters = true
)
public abstract class DirtyFieldJson {
    @Hidden
    private Set<String> dirtyFields;

    @JsonIgnore
    public boolean isDirtyField(String field) {
        return dirtyFields != null && dirtyFields.contains(field);
    }

    /**
     * Returns true when every listed field that is also dirty on this bean holds an equal value on
     * other. A null or empty argument falls back to this bean's own dirty set. An undeclared name
     * yields false, because getDeclaredField skips inherited fields.
     */
    public boolean isDirtyFieldEquals(DirtyFieldJson other, Set<String> fields) {
        // The lambda can only change a holder like this, and once it is false the remaining fields
        // are skipped.
        AtomicBoolean result = new AtomicBoolean(true);
        if (fields == null || fields.isEmpty()) {
            fields = getDirtyFields();
        }
        // nothing dirty means nothing to compare
        if (fields == null) {
            return true;
        }
        fields.forEach(field -> {
            if (result.get() && isDirtyField(field)) {
                try {
                    Field classField = this.getClass().getDeclaredField(field);
                    // subclass fields are private
                    classField.setAccessible(true);
                    result.set(Objects.equals(classField.get(this), classField.get(other)));
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    result.set(false);
                }
            }
        });
        return result.get();
    }
}
