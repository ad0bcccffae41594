/*
 * Declares agenda operations: listing agenda items for a date, selecting an event's source,
 * starting and stopping events and sessions, and checking a command by id.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.agenda.AgendaItemJson;

import java.time.LocalDate;
import java.util.List;

public interface AgendaService {

    List<AgendaItemJson> getAgendaData(LocalDate date);

    void selectSource(int eventId, int sourceId);

    Integer stopEvent(int eventId);

    Integer startEvent(int eventId);

    boolean checkCommand(Integer commandId);

    Integer stopSession(int sessionId);
}
