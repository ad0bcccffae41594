/*
 * Groups an announcement's name with two child lists, both found through a pgannid column on the
 * child rows: the binds that attach it to owners and the items it is built from.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_pg_ann: a paging announcement (pre/post announcement or caller tone), made of
 * items and bound to its owners.
 */
@Getter
@Setter
@ToString
public class AamPgAnn {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    @Assoc(fkThere = "pgannid")
    private List<AamPgAnnBind> aamPgAnnBinds;

    @Assoc(fkThere = "pgannid")
    private List<AamPgAnnItem> aamPgAnnItems;
}
