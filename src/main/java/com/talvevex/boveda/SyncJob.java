/*
 * Background sync. schedule(context, true) after linking sets the recurring sync; schedule(context,
 * false) after a vault save asks for one sync soon. Both wait for a network. The job syncs with
 * the open session's password, or locked with none, and refreshes an open session with the result.
 */
package com.talvevex.boveda;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

public final class SyncJob extends JobService {
  private static final int PERIODIC = 1, ONCE = 2;

  public static void schedule(Context context, boolean periodic) {
    JobInfo.Builder job = new JobInfo.Builder(periodic ? PERIODIC : ONCE, new ComponentName(context, SyncJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    if (periodic) job.setPeriodic(3_600_000).setPersisted(true);
    context.getSystemService(JobScheduler.class).schedule(job.build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try {
        long generation = Session.generation();
        String password = Session.password();
        JSONObject updated = VaultSync.sync(this, password);
        if (updated != null && password != null) Session.refreshIfCurrent(password, updated, generation);
      } catch (Exception ignored) {
        // The next scheduled run tries again.
      }
      jobFinished(params, false);
    }).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { return true; }
}
