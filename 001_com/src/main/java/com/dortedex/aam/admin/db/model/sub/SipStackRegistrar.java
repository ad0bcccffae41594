package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackRegistrarBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of sip_stack_registrar with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SipStackRegistrar extends SipStackRegistrarBase {
}
