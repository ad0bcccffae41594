/*
 * Extends PgListener for tests run under the testAll profile, recording selected database events
 * in a list that tests can read. Each event first goes through the inherited processing. Events
 * for net_addr_range, sip_stack_users or sip_stack_remote_servers are then transformed into
 * notification events and appended to the list.
 */
package com.dortedex.aam.admin.notification;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.BasicNotificationEvent;
import com.dortedex.aam.admin.notification.base.BaseListener;
import com.dortedex.aam.admin.notification.base.BaseProducer;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Slf4j
@Component("PgListener")
@Scope("singleton")
@Profile("testAll")
public class TestPgListener extends PgListener {

  private static final List<String> netAddrTables = List.of("net_addr_range");
  private static final List<String> sipServerTrunkTables = List.of("sip_stack_users", "sip_stack_remote_servers");

  @Getter
  @Setter
  private List<BasicNotificationEvent> storedTestEvents = new ArrayList<>();

  public TestPgListener(DataSource dataSource, Environment environment, List<BaseProducer<?>> producers,
      List<BaseListener> listeners) {
    super(dataSource, environment, producers, listeners);
  }

  /**
   * {@inheritDoc}
   * <p>
   * - Custom implementation for Junit testing
   */
  @Override
  protected void processEventsInternal(SubscribeEvent dbEvent) {
    super.processEventsInternal(dbEvent);
    // Table names are lowercased before matching, so NET_ADDR_RANGE is recorded too; a null table
    // name skips both checks.
    if (dbEvent.getT() != null && netAddrTables.contains(dbEvent.getT().toLowerCase())) {
      process(dbEvent);
    }
    // The two lists share no names, so each event is stored at most once.
    if (dbEvent.getT() != null && sipServerTrunkTables.contains(dbEvent.getT().toLowerCase())) {
      process(dbEvent);
    }
  }

  private void process(SubscribeEvent dbEvent) {
    BasicNotificationEvent notificationEvent = transformEvent(dbEvent);
    storedTestEvents.add(notificationEvent);
  }

}
