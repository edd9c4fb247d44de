/*
 * Keeps summed metric counts, last-set metric values and per-experiment participation times under
 * one lock, and each recording raises the etag. currentRequest wraps the state in a RequestData.
 * Once that request is uploaded, commitRequest takes off exactly what it carried, so anything
 * recorded in between stays for the next request. After close, recordings are ignored.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Gathers the metrics and participations of the current upload window. Every change raises the etag;
 * committing an uploaded request removes what it carried and opens the next window.
 */
class MetricsStore
{
    private final Map<String, Double> counts = new HashMap<String, Double>();
    private final Map<String, Double> values = new HashMap<String, Double>();
    private final Map<Long, Long> participations = new HashMap<Long, Long>();
    private long etag = 0;
    private long lastEtag = 0;
    private long sequence = 0;
    private long timestamp = System.currentTimeMillis();
    private boolean closed = false;

    public synchronized RequestData currentRequest()
    {
        return new RequestData(new HashMap<Long, ConfigPair>(), new ArrayList<ConfigPair>(), etag, sequence, timestamp, counts, values, participations);
    }

    public synchronized long lastEtag()
    {
        return lastEtag;
    }

    /**
     * Takes over the sequence number and window start of a processed request; negative values mean none.
     */
    public synchronized void updateRequest(long newSequence, long newTimestamp)
    {
        if (newSequence >= 0)
        {
            sequence = newSequence;
        }
        if (newTimestamp >= 0)
        {
            timestamp = newTimestamp;
        }
    }

    public synchronized void recordParticipation(long experimentId)
    {
        if (closed)
        {
            return;
        }
        // A later participation in the same experiment replaces the earlier time.
        participations.put(experimentId, System.currentTimeMillis());
        etag++;
    }

    public synchronized void incrementMetric(String name, double value)
    {
        if (closed)
        {
            return;
        }
        Double current = counts.get(name);
        // Counts add up: incrementing a metric by 2 and then by 3 stores 5.0.
        counts.put(name, current == null ? value : current.doubleValue() + value);
        etag++;
    }

    public synchronized void setMetric(String name, double value)
    {
        if (closed)
        {
            return;
        }
        values.put(name, value);
        etag++;
    }

    /**
     * Removes what an uploaded request carried and starts the next upload window.
     */
    public synchronized void commitRequest(RequestData sent)
    {
        for (Map.Entry<String, Double> entry : sent.counts().entrySet())
        {
            Double current = counts.get(entry.getKey());
            if (current != null)
            {
                // Only what was sent is taken off. If 5.0 was sent and 2.0 more arrived since, 2.0
                // remains; an exact zero removes the key.
                double rest = current.doubleValue() - entry.getValue().doubleValue();
                if (rest == 0)
                {
                    counts.remove(entry.getKey());
                }
                else
                {
                    counts.put(entry.getKey(), rest);
                }
            }
        }
        for (Map.Entry<String, Double> entry : sent.values().entrySet())
        {
            // A value is removed only while it still equals the sent one, so a newer setMetric
            // value survives.
            if (entry.getValue().equals(values.get(entry.getKey())))
            {
                values.remove(entry.getKey());
            }
        }
        Iterator<Map.Entry<Long, Long>> it = participations.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Long, Long> entry = it.next();
            // A participation is removed only when its time matches the sent one, so one
            // re-recorded after the request was built stays.
            if (entry.getValue().equals(sent.participations().get(entry.getKey())))
            {
                it.remove();
            }
        }
        // Math.max keeps lastEtag from moving back when an older request is committed after a
        // newer one.
        lastEtag = Math.max(lastEtag, sent.etag());
        // The next request gets the following sequence number and a fresh window start.
        sequence = sent.sequence() + 1;
        timestamp = System.currentTimeMillis();
    }

    public synchronized void close()
    {
        closed = true;
    }
}
