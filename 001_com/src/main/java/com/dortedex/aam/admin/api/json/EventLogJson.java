/*
 * Paged event response holding the events plus maps that resolve the object and origin keys the
 * events refer to. The paging info stays out of the JSON.
 */
package com.dortedex.aam.admin.api.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.common.spring.web.page.Meta;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.springframework.data.domain.Page;

@Getter
@Setter
public class EventLogJson {
    @Schema(description = "Sorted list of events")
    private List<? extends AbstractEventLogItem> events;

    @Schema(description = "Map of objects identified first by data.objectKey")
    private Map<String, NamedEntity> objects;

    @Schema(description = "Map of origins identified by data.originKey")
    private Map<String, NamedEntity> origins;

    @JsonIgnore
    private Meta meta;

    public void setMeta(Page<?> page) {
        // The cast to long keeps the multiplication from overflowing int. Spring page numbers
        // start at 0, so page 3 with size 20 passes 60, 20 and the total element count to Meta.
        this.meta = new Meta((long) page.getPageable().getPageNumber() * page.getPageable().getPageSize(), page.getPageable().getPageSize(), page.getTotalElements());
    }
}
