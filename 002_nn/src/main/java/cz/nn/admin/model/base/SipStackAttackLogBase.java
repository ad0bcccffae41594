package cz.nn.admin.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of sip_stack_attack_log: an attack seen by the SIP stack.
 */
@Getter
@Setter
@ToString
public class SipStackAttackLogBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;
    /**
     * Attacking address
     */
    protected String srcipaddr;
    /**
     * Start of the attack
     */
    protected LocalDateTime start;
    /**
     * End of the attack; 1601-01-01 while it goes on
     */
    protected LocalDateTime stop;
}
