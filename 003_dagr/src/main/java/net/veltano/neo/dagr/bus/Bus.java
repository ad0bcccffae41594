/*
 * Contract for a bus turning repository events into typed events that observers subscribe to.
 */
package net.veltano.neo.dagr.bus;

import rx.Observable;

public interface Bus <T> {
    void send(Event.Type type, String repoFullname, String ref);
    Observable<Event<T>> toObservable();
    
}
