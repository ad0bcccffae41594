/*
 * Bean of the aam_pg_ann_item columns with Lombok accessors. Rows of one announcement share
 * pgannid and are told apart by sequence.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_pg_ann_item: one step of an announcement at a 0-based position: action is a
 * NetspkEAamPgAnnAction code, playing a library file (fileid) or a tone (a NetspkEAamPgAnnTone
 * code).
 */
@Getter
@Setter
@ToString
public class AamPgAnnItemBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Announcement the step belongs to; all its steps carry the same value.
     */
    protected Integer pgannid;

    /**
     * 0-based, unlike the 1-based positions of playlist items and prop set sources.
     */
    protected Integer sequence;

    /**
     * Raw code; there is no enum accessor here.
     */
    protected Integer action;

    protected Integer tone;

    protected Integer fileid;
}
