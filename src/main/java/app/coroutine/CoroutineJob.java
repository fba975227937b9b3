package app.coroutine;

import kotlinx.coroutines.Job;

/**
 * The Job of a collecting coroutine, kept so that collection can check it is still active.
 */
public final class CoroutineJob {
    public final Job job;

    public CoroutineJob(Job job) {
        this.job = job;
    }
}
