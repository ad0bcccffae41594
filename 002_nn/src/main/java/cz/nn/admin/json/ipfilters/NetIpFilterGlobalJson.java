/*
 * Carries the two global IP filter switches; as primitives both read false unless set.
 */
package cz.nn.admin.json.ipfilters;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Whether IP filtering is enabled for the web server and for the SIP servers.
 */
@Getter
@Setter
@ToString
public class NetIpFilterGlobalJson {

    private boolean web;

    private boolean sip;
}
