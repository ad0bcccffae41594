package com.dortedex.aam.admin.api.json;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

/**
 * Simple POJO to determine selected MediaHW
 *
 */
@Getter
@Setter
@FieldNameConstants
public class MediaHwSelectionJson extends DirtyFieldJson {
    /**
     * Boxed Integer, so an id absent from the request deserializes to null.
     */
    private Integer id;
}
