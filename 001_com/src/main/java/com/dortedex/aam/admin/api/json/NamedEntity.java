/*
 * Pairs an id with a name, optionally tagged with a type, a category and a disableLink flag, as a
 * generic JSON reference.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Generic entity with id and name.
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class NamedEntity {
    /**
     * NON_NULL fields are omitted from the JSON when null; name lacks this mark, so a null name is
     * written out as null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer id;
    private String name;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String type;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String category;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean disableLink;

    /**
     * The shorter constructors call the all-args constructor and pass null for each trailing field
     * they do not take.
     */
    public NamedEntity(Integer id, String name) {
        this(id, name, null, null, null);
    }

    public NamedEntity(Integer id, String name, String type) {
        this(id, name, type, null, null);
    }

    public NamedEntity(Integer id, String name, String type, String category) {
        this(id, name, type, category, null);
    }
}
