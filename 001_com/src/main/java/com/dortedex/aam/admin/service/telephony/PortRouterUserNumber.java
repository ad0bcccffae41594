/*
 * A mutable holder with Lombok accessors that groups the ids of one port, router, call control
 * user and router number; its toString lists all four.
 */
package com.dortedex.aam.admin.service.telephony;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Records made for a paging VoIP source: the port (its virtual address), the router, the call
 * control user and the router number that routes the phone number to that user.
 */
@Getter
@Setter
@ToString
public class PortRouterUserNumber {

    private Integer virtaddr;

    private Integer routerId;

    private Integer userId;

    private Integer routerNumberId;
}
