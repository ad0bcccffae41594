/*
 * Carries the paging numbers that PagedListWrapper puts beside a page of data.
 */
package cz.nn.common.spring.web.page;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Paging of a list: index of its first item in the whole result, page size, and the number of
 * items in the whole result.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class Meta {

    /**
     * Offset 40 with limit 20 and count 57 is the last page, holding items 40 to 56.
     */
    @Schema(description = "Index of the first returned item", example = "40")
    private long offset;

    @Schema(description = "Page size", example = "20")
    private int limit;

    @Schema(description = "Number of items in the whole result", example = "57")
    private long count;
}
