/*
 * Lombok generates getters, setters and toString for all four fields; only id carries the nnmapper
 * identity marker, so rangeid is an ordinary column like the rest.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of net_addr_heap: the allocation state of a range (rangeid): the distance between handed
 * out items and the allocation mask (range).
 */
@Getter
@Setter
@ToString
public class NetAddrHeap {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer rangeid;

    protected Integer distance;

    protected Integer range;
}
