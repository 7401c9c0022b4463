package com.dranetec.lib.databases;

import static org.junit.Assert.assertEquals;

import com.dranetec.lib.internal.transmitter.models.DraneTecEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * flushEvents posts everything recorded up to the newest event's time, so the "before timestamp"
 * reads must include that newest event; posted events are deleted by their row ids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventsTableTest {

    @Test
    public void eventsBeforeTheNewestTimestampIncludeTheNewestAndAreDeletedById() {
        SDKDatabaseHelper helper = new SDKDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.addEvent(new DraneTecEvent("tracking.started"));
        helper.addEvent(new DraneTecEvent("location.changed"));
        helper.addEvent(new DraneTecEvent("tracking.ended"));

        String newest = helper.getEventLastRecordedAt();
        List<DraneTecEvent> events = helper.getEventsBeforeTimestamp(newest);

        assertEquals(3, helper.getEventsCountBeforeTimestamp(newest));
        assertEquals(3, events.size());
        assertEquals("tracking.ended", events.get(2).getEventType());

        helper.deleteEvents(events.subList(0, 2));
        assertEquals(1, helper.getEventsTotalCount());
        assertEquals("tracking.ended", helper.getEvents().get(0).getEventType());

        // A helper whose database was closed at destroy opens it again on its next call.
        helper.onDestroy();
        helper.addEvent(new DraneTecEvent("location.changed"));
        assertEquals(2, helper.getEventsTotalCount());
        helper.close();
    }
}
