package com.dortedex.aam.admin.notification.base;

import com.dortedex.aam.admin.apiweb.v1.controller.stomp.JsonRpcNotification;
import com.dortedex.aam.admin.apiweb.v1.controller.stomp.NotificationSender;
import com.dortedex.aam.admin.listener.FSEventType;
import com.dortedex.aam.admin.notification.SubscribeEvent;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.logging.log4j.message.FormattedMessage;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.user.SimpUserRegistry;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Abstraktná trieda producenta WS udalostí.
 */
@Slf4j
@RequiredArgsConstructor
public abstract class BaseProducer<T> {

    /**
     * Queue length above which single events are replaced by one reload notification.
     */
    @Value("${websocket.topic.notification.limit}")
    private int cacheLimit;

    private List<NotificationItem<T>> eventCache = new ArrayList<>();

    protected final NotificationSender sender;
    private final SimpUserRegistry simpUserRegistry;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean sending = new AtomicBoolean(false);
    private final BlockingQueue<SubscribeEvent> eventQueue = new LinkedBlockingDeque<>();

    /**
     * Metoda na spracovanie udalosti z DB
     *
     * @param apiEvent udaje o udalosti, ktore boli ziskane z databazy
     */
    abstract public void processNotify(BaseEvent apiEvent);

    /**
     * Zoznam tabuliek do ktorych je pripojeny
     *
     * @return zoznam tabuliek
     */
    abstract public List<String> getTables();

    /**
     * Urcuje topic kam produkuje notifikacie.
     *
     * @return topic
     */
    abstract public String getTopic();

    /**
     * Urcuje prava pristupu k notifikacii
     *
     * @return prava pristupu
     */
    abstract public SecEPermission[] getPermissions();

    /**
     * Zisti, ci jedna udalost je rovnaka ako druha
     * @param ev1 udalost1
     * @param ev2 udalost2
     * @return informacia, či su udalosti rovnaké
     */
    protected abstract boolean isSimilarEvent(NotificationItem<T> ev1, NotificationItem<T> ev2);

    protected List<NotificationItem<T>> getEventCache() {
        return eventCache;
    }

    /**
     * Spusti presunutie notifikaci, ulozenych v cache, na websocket.
     */
    @SneakyThrows
    @Scheduled(cron = "* * * * * *")
    protected void sendMessage() {
        if (eventCache.isEmpty()) {
            return;
        }
        // The cron fires every second. This flag keeps a run that is still sleeping or sending
        // from overlapping with the next one.
        if (!sending.getAndSet(true)) {
            try {
                // The wait lets more events gather, so they go out as a single "update" message
                // carrying the whole cache as its params.
                Thread.sleep(1000);
                List<NotificationItem<T>> toSend;
                synchronized (this) {
                    toSend = eventCache;
                    // A new list is assigned rather than clearing, because the sent list was handed to
                    // the sender as params.
                    eventCache = new ArrayList<>();
                }
                JsonRpcNotification<List<NotificationItem<T>>> resultNotif = new JsonRpcNotification<>();
                resultNotif.setMethod("update");
                resultNotif.setParams(toSend);
                sender.sendMessage(resultNotif, getTopic());
            } finally {
                sending.set(false);
            }
        }
    }

    /**
     * Informuje o aktivite na topicu websocketu.
     *
     * @return informacia, či je aktivita na topicu
     */
    public boolean hasActiveSubscription() {
        // True when at least one connected user is subscribed to exactly this topic.
        return !simpUserRegistry.findSubscriptions(subscription -> subscription.getDestination().equals(getTopic())).isEmpty();
    }

    /**
     * Pridava do udalosti do fronty na notifikaciu.
     *
     * @param subscribeEvent udalost
     * @return informacia ci sa zaradilo
     */
    public boolean addEvent(SubscribeEvent subscribeEvent) {
        return eventQueue.add(subscribeEvent);
    }

    /**
     * Hlavna metoda na spracovanie udalosti. Jet spustena vo vlastnom vlakne.
     */
    @Async
    public void process() {
        // Only one drain loop runs at a time. A concurrent call returns at once, and its events
        // stay queued for the loop already running.
        if (!running.getAndSet(true)) {
            try {
                while (!eventQueue.isEmpty()) {
                    // With limit 100, 101 pending events are discarded and clients are told to
                    // reload everything instead.
                    if (eventQueue.size() > cacheLimit) {
                        notify(null, WsActionType.UPDATED, true);
                        eventQueue.clear();
                        break;
                    }
                    try {
                        // Does not block: the queue was checked non-empty, and only this loop
                        // removes from it.
                        SubscribeEvent dbEvent = eventQueue.take();
                        BaseEvent apiEvent = new BaseEvent();

                        // An event is skipped when its table or JSON is blank, its key is null, or
                        // its action is unknown.
                        boolean invalidEvent = false;
                        String tab = dbEvent.getT();
                        if (tab == null || tab.trim().isEmpty()) {
                            invalidEvent = true;
                        }
                        if (dbEvent.getK() == null) {
                            invalidEvent = true;
                        }
                        String props = dbEvent.getJ();
                        if (props == null || props.trim().isEmpty()) {
                            invalidEvent = true;
                        }
                        WsActionType action = WsActionType.getEnumAction(dbEvent);
                        if (action == null) {
                            invalidEvent = true;
                        }
                        if (invalidEvent) {
                            log.error(new FormattedMessage("Invalid DbEvent for topic {0} on table {1}", getTopic(), tab).toString());
                            continue;
                        }

                        // Lower-cased so it matches the table names the subclasses compare
                        // against.
                        apiEvent.setTable(tab.toLowerCase());
                        apiEvent.setPrimaryKey(dbEvent.getK());
                        apiEvent.setAction(action);
                        apiEvent.setProperties(props);

                        synchronized (this) {
                            // While a reload is pending, single changes are dropped, because the
                            // client refetches everything anyway.
                            if (!isReloadInCache()) {
                                processNotify(apiEvent);
                            }
                        }
                    } catch (InterruptedException e) {
                        log.error("Ending Producer process thread...");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                // Cleared in finally so a later call can drain again, even after an exception.
                running.set(false);
            }
        }
    }

    /**
     * Metoda na spracovanie udalostí zo súborového systému.
     *
     * @param data         udaje o objekte na zapis do json
     * @param fsEventType  typ udalosti zo suboroveho systemu
     */
    public void processFs(T data, FSEventType fsEventType) throws JsonProcessingException {
        // Filesystem events carry no table or primary key, only the serialized data and the
        // action. Unlisted event types leave the action null.
        BaseEvent fsEvent = new BaseEvent();
        ObjectMapper objectMapper = new ObjectMapper();
        fsEvent.setProperties(objectMapper.writeValueAsString(data));
        switch (fsEventType) {
            case CREATE_DIR -> {
                fsEvent.setAction(WsActionType.ADDED);
            }
            case RENAME_DIR -> {
                fsEvent.setAction(WsActionType.UPDATED);
            }
            case DELETE_DIR -> {
                fsEvent.setAction(WsActionType.REMOVED);
            }
        }

        processNotify(fsEvent);
    }

    /**
     * Pozadovanie notifikacie so znamym stavom ako znova nacitat.
     */
    public void notifyReload() {
        notify(null, WsActionType.UPDATED, true);
    }

    /**
     * Hlavna metoda na odoslanie notifikacie na websocket.
     *
     * @param data   objekt na notifikovanie
     * @param action typ akcie: pridanie, modifikacia, zmazanie
     */
    protected void notify(T data, WsActionType action) {
        notify(data, action, false);
    }

    /**
     * Hlavna metoda na odoslanie notifikacie na websocket.
     *
     * @param data         objekt na notifikovanie
     * @param action       typ akcie: pridanie, modifikacia, zmazanie
     * @param reloadNeeded informuje, ze frontend potrebuje kompletne znovu nacitat data
     */
    protected synchronized void notify(T data, WsActionType action, boolean reloadNeeded) {
        // A change with no data is dropped unless it is a reload. Nothing is added while a reload
        // is already pending.
        if ((data != null || reloadNeeded) && !isReloadInCache()) {
            boolean mod;
            NotificationItem<T> notif = new NotificationItem<>();
            notif.setData(data);
            notif.setAction(action.toString());
            notif.setTopic(getTopic());
            notif.setReloadNeeded(reloadNeeded);
            if (eventCache.isEmpty()) {
                eventCache.add(notif);
            } else {
                // Search newest to oldest for a similar item; the first match decides. ADDED then
                // REMOVED keeps both. ADDED then another action takes the new data but stays
                // ADDED. REMOVED then ADDED becomes UPDATED. REMOVED then REMOVED collapses into
                // one. REMOVED then UPDATED appends. UPDATED takes the new item whole.
                if (!reloadNeeded) {
                    mod = false;
                    for (int i = eventCache.size() - 1; i >= 0; i--) {
                        NotificationItem<T> ev = eventCache.get(i);
                        if (isSimilarEvent(ev, notif)) {
                            mod = true;
                            if (ev.getAction().equals(WsActionType.ADDED.toString())) {
                                if (notif.getAction().equals(WsActionType.REMOVED.toString())) {
                                    mod = false;
                                } else {
                                    BeanUtils.copyProperties(notif, ev);
                                    ev.setAction(WsActionType.ADDED.toString());
                                }
                            } else if (ev.getAction().equals(WsActionType.REMOVED.toString())) {
                                if (notif.getAction().equals(WsActionType.ADDED.toString())) {
                                    BeanUtils.copyProperties(notif, ev);
                                    ev.setAction(WsActionType.UPDATED.toString());
                                } else {
                                    if (!notif.getAction().equals(WsActionType.REMOVED.toString())) {
                                        mod = false;
                                    }
                                }
                            } else if (ev.getAction().equals(WsActionType.UPDATED.toString())) {
                                BeanUtils.copyProperties(notif, ev);
                            }
                            break;
                        }
                    }

                    if (!mod) {
                        eventCache.add(notif);
                    }
                } else {
                    // A reload supersedes everything queued, so it becomes the only item.
                    eventCache.clear();
                    eventCache.add(notif);
                }
            }
        }
    }

    private boolean isReloadInCache() {
        // A reload is always stored alone, so it counts only as the sole item.
        return eventCache.size() == 1 && eventCache.getFirst().isReloadNeeded();
    }

    /**
     * Volane po uzavreti websocket spojenia pouzivatela; standardne nerobi nic.
     *
     * @param username meno pouzivatela
     */
    public void afterWebsocketConnectionClosed(String username) {
    }
}
