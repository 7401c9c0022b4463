package com.dranetec.lib.databases;

import com.dranetec.lib.models.ActivitySegment;

/**
 * Store of activity segments.
 */
public interface ActivitySegmentsDataSource {

    long getActivitySegmentsTotalCount();

    /**
     * Segments recorded at or before the given time.
     */
    long getActivitySegmentsCountBeforeTimestamp(String recordedAt);

    void addOrUpdateActivitySegment(ActivitySegment activitySegment);

    void deleteAllEndedActivitySegments();

    void deleteAllActivitySegments();
}
