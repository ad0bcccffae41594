/*
 * Keeps failed sign-ins per address in memory: incrementFailAttempt records a failure, isBlocked
 * compares the count with the limit inside the window, and deleteCacheEntry forgets the address.
 * The window is fixed from the first counted failure rather than sliding. Counts live only in this
 * map, so they are lost on restart and are not shared between processes.
 */
package com.dortedex.aam.admin.util;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Counts failed sign-ins per client address. An address is blocked once it has failed
 * security.login.max-attempts times within security.login.attempt-window-minutes of its first
 * counted failure; the callers then ban it through the IP filter and clear its count.
 */
@Slf4j
@Service
public class LoginAttemptService {

    private final int maxAttempts;

    private final Duration window;

    private final Map<String, Attempts> attemptsByAddress = new ConcurrentHashMap<>();

    public LoginAttemptService(@Value("${security.login.max-attempts:5}") int maxAttempts,
                               @Value("${security.login.attempt-window-minutes:15}") long windowMinutes) {
        this.maxAttempts = maxAttempts;
        // Defaults are 5 attempts within 15 minutes.
        this.window = Duration.ofMinutes(windowMinutes);
    }

    /**
     * Counts one failed attempt from the address. A count older than the window starts again.
     */
    public void incrementFailAttempt(String address) {
        Instant now = Instant.now();
        // compute updates each key atomically, so concurrent failures from one address are all
        // counted. With a 15-minute window, failures at minutes 0, 10 and 16 give counts 1 and 2,
        // and then a fresh count of 1 because 0 + 15 is before 16.
        Attempts attempts = attemptsByAddress.compute(address, (key, old) ->
                old == null || old.firstFailure().plus(window).isBefore(now) ? new Attempts(now, 1) : new Attempts(old.firstFailure(), old.count() + 1));
        log.debug("Failed attempt {} from {}", attempts.count(), address);
    }

    /**
     * True when the address has reached the limit within the window.
     */
    public Boolean isBlocked(String address) {
        Attempts attempts = attemptsByAddress.get(address);
        // Both the count and the window must hold: with a limit of 5, a fifth failure at minute 14
        // blocks, but at minute 16 this is false even though the entry stays until the next
        // failure restarts it.
        return attempts != null && attempts.count() >= maxAttempts
                && !attempts.firstFailure().plus(window).isBefore(Instant.now());
    }

    /**
     * Forgets the failures of the address (after a successful sign-in or a ban).
     */
    public void deleteCacheEntry(String address) {
        attemptsByAddress.remove(address);
    }

    /**
     * firstFailure anchors the window, and count is the number of failures since then.
     */
    private record Attempts(Instant firstFailure, int count) {
    }
}
