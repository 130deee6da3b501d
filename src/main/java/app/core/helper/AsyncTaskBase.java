/*
 * execute calls onPreExecute on the caller's thread, then submits doInBackground to a shared pool.
 * The result is posted to the main looper for onPostExecute. A cancelled flag is checked after
 * onPreExecute and again before onPostExecute, so cancel can stop either step.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground on a worker thread, between onPreExecute and onPostExecute on the main
 * thread. The status is FINISHED once onPostExecute has run; a task cancelled before its result
 * arrives skips onPostExecute.
 */
public abstract class AsyncTaskBase<P, Pr, R> {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    /**
     * One unbounded pool for every task of every subclass; idle threads are reused.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public abstract R doInBackground(P... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Pr... values) {
    }

    public void onPostExecute(R result) {
    }

    @SafeVarargs
    public final void execute(final P... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        // onPreExecute may itself call cancel; the task then finishes without submitting any work.
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        future = WORKERS.submit(() -> {
            final R result = doInBackground(params);
            main.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
                status = TaskStatus.FINISHED;
            });
        });
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Before execute has submitted work, future is null and true is returned; the flag alone
        // then stops the run.
        return future == null || future.cancel(mayInterruptIfRunning);
    }
}
