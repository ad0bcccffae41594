package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SecUserClientsBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of sec_user_clients with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SecUserClients extends SecUserClientsBase {
}
