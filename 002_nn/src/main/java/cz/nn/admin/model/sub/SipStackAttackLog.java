package cz.nn.admin.model.sub;

import cz.nn.admin.model.base.SipStackAttackLogBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An attack seen by the SIP stack.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SipStackAttackLog extends SipStackAttackLogBase {
}
