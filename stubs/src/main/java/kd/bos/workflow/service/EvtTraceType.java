// Stand-in for the host platform: trace of a business event job. No event framework runs around the
// handlers here, so each call starts the trace of a new root job.
package kd.bos.workflow.service;

import java.util.concurrent.atomic.AtomicLong;

public class EvtTraceType {
    private static final AtomicLong JOB_IDS = new AtomicLong(System.currentTimeMillis());

    private final JobInfo jobInfo = new JobInfo(JOB_IDS.incrementAndGet());

    public static EvtTraceType getOrCreate() {
        return new EvtTraceType();
    }

    public JobInfo getEvtTraceJobInfo() {
        return jobInfo;
    }

    public static class JobInfo {
        private final Long rootJobId;

        JobInfo(Long rootJobId) {
            this.rootJobId = rootJobId;
        }

        public Long getRootJobId() {
            return rootJobId;
        }
    }
}
