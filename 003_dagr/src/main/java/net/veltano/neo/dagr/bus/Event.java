/*
 * Typed event with a payload; Type lists the push, dependency and build outcomes the bus maps.
 */
package net.veltano.neo.dagr.bus;

public interface Event<T> {
    public enum Type {
        STATE_CHANGE_HACK,
        PUSH, 
        DEPENDENCY, 
        BUILD_STARTED, 
        BUILD_OK,
        BUILD_ERROR
    }
    public Type getType();
    public T get();
}
