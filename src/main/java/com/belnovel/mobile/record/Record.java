/*
 * Immutable value for one health item or for the summary of a batch. The public constructor builds
 * a leaf record with an empty child list. createSummary builds a record with no fields and no
 * device, whose span covers all of its children.
 */
package com.belnovel.mobile.record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One item of health data: its data type, the time it spans (epoch ms), its fields by name and the
 * device that recorded it. A summary record holds a batch of records instead of fields.
 */
public class Record {

    private final String dataType;
    private final long startTime;
    private final long endTime;
    private final Map<String, Object> fields;
    private final String device;
    private final List<Record> records;

    public Record(String dataType, long startTime, long endTime, Map<String, Object> fields, String device) {
        this(dataType, startTime, endTime, fields, device, Collections.<Record>emptyList());
    }

    private Record(String dataType, long startTime, long endTime, Map<String, Object> fields, String device,
                   List<Record> records) {
        this.dataType = dataType;
        this.startTime = startTime;
        this.endTime = endTime;
        // unmodifiableMap wraps the caller's map rather than copying it, so fields must not be
        // null, and later changes to that map show through getFields.
        this.fields = Collections.unmodifiableMap(fields);
        this.device = device;
        // Leaf records get an empty list here, never null.
        this.records = records;
    }

    /**
     * Sums up one batch: the summary holds the batch's records and spans from the earliest start
     * to the latest end. A batch is one read of one data type, so the first record's type is the
     * batch's. An empty batch gives an empty summary with no type that spans nothing.
     */
    public static Record createSummary(Collection<Record> records) {
        // The input is copied first, so later changes to the caller's collection never reach the
        // summary.
        List<Record> batch = Collections.unmodifiableList(new ArrayList<>(records));
        if (batch.isEmpty()) {
            return new Record(null, 0, 0, Collections.<String, Object>emptyMap(), null, batch);
        }
        // Since the batch is not empty, both sentinels are always replaced. Example: children
        // spanning 1,000 to 9,000 and 20,000 to 25,000 give a start of 1,000 and an end of 25,000.
        long start = Long.MAX_VALUE;
        long end = Long.MIN_VALUE;
        for (Record record : batch) {
            start = Math.min(start, record.startTime);
            end = Math.max(end, record.endTime);
        }
        // The summary's type is taken from the first record only; the other records' types are not
        // compared.
        return new Record(batch.get(0).dataType, start, end, Collections.<String, Object>emptyMap(), null, batch);
    }

    public String getDataType() {
        return dataType;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public String getDevice() {
        return device;
    }

    public List<Record> getRecords() {
        return records;
    }
}
