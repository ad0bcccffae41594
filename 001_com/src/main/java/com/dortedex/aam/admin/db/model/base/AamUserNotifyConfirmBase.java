/*
 * Holds an identity-keyed record pairing an Integer userid with a Long notifyid, with
 * Lombok-generated accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString
public class AamUserNotifyConfirmBase {
    @Id(type=IdType.IDENTITY)
    protected Long id;
    protected Integer userid;
    protected Long notifyid;
}
