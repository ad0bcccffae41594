package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.SipStackRemoteServersBase;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of sip_stack_remote_servers with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class SipStackRemoteServers extends SipStackRemoteServersBase {
}
