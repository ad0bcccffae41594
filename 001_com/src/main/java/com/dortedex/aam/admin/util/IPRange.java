/*
 * Immutable pair of a dotted start address and an address count; Lombok generates the constructor,
 * getters, equality and toString, so two ranges with the same base and size are equal.
 */
package com.dortedex.aam.admin.util;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A block of consecutive IPv4 addresses: the first address and the number of addresses, as a
 * net_addr_range row stores them.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class IPRange {

    private final String base;

    private final Integer size;
}
