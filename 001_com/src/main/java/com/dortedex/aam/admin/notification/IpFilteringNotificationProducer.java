/*
 * Publishes a reload signal on /topic/ipfiltering whenever a net_ip_filter_rule row changes, for
 * users with the global-settings read permission. The changed row is never parsed, and each event
 * leads to a notifyReload call on the base producer.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.notification.base.BaseEvent;
import com.dortedex.aam.admin.notification.base.BaseProducer;
import com.dortedex.aam.admin.notification.base.NotificationItem;

import cz.nn.admin.json.ipfilters.NetIpFilterJson;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "IpFilteringNotificationProducer", value = "allowed", matchIfMissing = true)
public class IpFilteringNotificationProducer extends BaseProducer<NetIpFilterJson> {

    private static final String TOPIC = "/topic/ipfiltering";
    private static final List<String> TABLES = List.of("net_ip_filter_rule");
    private static final SecEPermission[] PERMISSIONS = {SecEPermission.AAM_GLOBAL_SETTINGS_READ};
    
    public IpFilteringNotificationProducer(NotificationSender sender,
                                           SimpUserRegistry simpUserRegistry) {
        super(sender, simpUserRegistry);
    }
    
    @Override
    public List<String> getTables() {
        return TABLES;
    }

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public SecEPermission[] getPermissions() {
        return PERMISSIONS;
    }

    @Override
    protected boolean isSimilarEvent(NotificationItem<NetIpFilterJson> ev1, NotificationItem<NetIpFilterJson> ev2) {
        // No two queued items are ever counted as similar.
        return false;
    }
    
    @Override
    public void processNotify(BaseEvent apiEvent) {
        // The event's table, action and properties are ignored. Subscribers get only a reload
        // signal and must fetch the rules again themselves.
        notifyReload();
    }
}
