/*
 * Immutable record of one timed call: its key, start and end timestamps, success flag and the name
 * of the thread that created it.
 */
package cz.obmerel.test.harness.performance;

public class PerformanceReportEntry {

    private final String key;
    private final long start;
    private final long end;
    private final boolean successful;
    private final String threadName;

    public PerformanceReportEntry(String key, long start, long end, boolean successful) {
        this.key = key;
        this.start = start;
        this.end = end;
        this.successful = successful;
        // Captured at construction; in PerformanceWrapper that happens in the finally block, so it
        // names the thread that made the call.
        threadName = Thread.currentThread().getName();
    }

    public String getKey() {
        return key;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Renders one sample element where t is end minus start and ts is start; e.g. start 1000, end
     * 1250 gives t="250" ts="1000".
     */
    public String asReportLine() {
        return String.format("<sample t=\"%d\" ts=\"%d\" s=\"%s\" lb=\"%s\" tn=\"%s\" />", end - start, start,
            successful, key, threadName);
    }
}
