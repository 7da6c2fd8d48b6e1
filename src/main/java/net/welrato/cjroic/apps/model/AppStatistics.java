package net.welrato.cjroic.apps.model;

/**
 * Counters filled by AppScanTask. They can be incremented from package-stats callback threads.
 */
public class AppStatistics {
    public int APPS = 0;
    public int DATA_USE_APPS = 0;
    public int RUNNING_APPS = 0;

}
