/*
 * Carries the events of one bulk post, kept as the given list, with its in-flight, posted or
 * failed state coming from BaseSDKRequest.
 */
package com.dranetec.lib.data;

import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;

import java.util.List;

/**
 * One batch of events posted together to sdk_data/bulk/.
 */
class EventRequest extends BaseSDKRequest {

    private final List<DraneTecEvent> eventList;

    EventRequest(List<DraneTecEvent> eventList) {
        this.eventList = eventList;
    }

    List<DraneTecEvent> getEventList() {
        return eventList;
    }
}
