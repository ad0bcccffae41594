/*
 * Holds the raw bytes of a licence file for one installed source.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of lic_source_file: the content of the file an installed licence source
 * (lic_sources_installed id = sourceid) was read from.
 */
@Getter
@Setter
@ToString
public class LicSourceFile {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer sourceid;

    /**
     * Left out of Lombok's toString, so logging the row does not print the whole file.
     */
    @ToString.Exclude
    protected byte[] data;
}
