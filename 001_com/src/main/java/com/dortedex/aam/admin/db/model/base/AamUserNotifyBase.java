/*
 * Holds an identity-keyed record with an integer type code and a local timestamp; Lombok generates
 * its accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString
public class AamUserNotifyBase {

    @Id(type=IdType.IDENTITY)
    protected Long id;
    protected Integer type;
    protected LocalDateTime time;
}
