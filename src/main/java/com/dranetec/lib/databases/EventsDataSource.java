package com.dranetec.lib.databases;

import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;

import java.util.List;

/**
 * Store of events waiting to be posted. "Before timestamp" includes events recorded at that
 * very time.
 */
public interface EventsDataSource {

    long getEventsTotalCount();

    long getEventsCountBeforeTimestamp(String recordedAt);

    void addEvent(DraneTecEvent draneTecEvent);

    /**
     * The newest recorded_at, or null when no event is stored.
     */
    String getEventLastRecordedAt();

    List<DraneTecEvent> getEvents();

    List<DraneTecEvent> getEventsBeforeTimestamp(String recordedAt);

    void deleteEvents(List<DraneTecEvent> draneTecEventList);

    void deleteAllEvents();
}
