package simple.http.connect.pool;

import java.util.Enumeration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * An extension of {@code java.util.concurrent.ThreadPoolExecutor} which
 * monitors the state of {@code java.util.concurrent.Future} objects dispatched
 * by it. This allows runnables which are taking too long to be evicted, and
 * interesting information about the runnables (such as their execution time
 * and whether they have been cancelled) to be reported.
 *
 * @see java.util.concurrent.ThreadPoolExecutor
 * @see java.util.concurrent.Future
 *
 */
public class MonitoredPool extends ThreadPoolExecutor {

    private static final Logger log =
        Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.MonitoredPool");

    /**
     * Bounds the wait in beforeExecute for a monitor to appear: up to 10 waits of 1000 ms, about
     * 10 s, before the task runs unmonitored.
     */
    private static final int MAX_TRIES = 10;
    private static final long MAX_DELAY = 1000L;

    private final long rejectedExecutionQuashPeriod;
    /**
     * Both rejection fields are guarded by synchronized(this).
     */
    private int rejectedExecutionCount = 0;
    private long timeOfLastRejectedExecution = 0L;

    private final Object sync = new Object();
    /**
     * Keyed by the Future that submit returns, which is the same Runnable the worker later passes
     * to beforeExecute and afterExecute.
     */
    private final ConcurrentHashMap<Runnable, Monitor> monitors;

    /**
     * Get the number of tasks currently monitored by this pool.
     * @return number of tasks currently monitored
     */
    public int getMonitoredTaskCount() {
        return monitors.size();
    }


    /**
     * A determinate pool of threads is created for handling tasks enqueued by
     * the calling application. Each task submitted to the pool will be given an
     * independent {@code Future} object which is used to track its execution
     * and to cancel it from our end.
     *
     * @param	workQueue	a blocking queue used to accept tasks prior to
     *                      handing off to their executors (which in turn are
     *                      allocated from the pool)
     * @param	maximumPoolSize	the maximum number of threads to be maintained
     *                          by the pool
     * @param	keepAliveTime	the time (in seconds) that unused threads may
     *                          remain in the pool before being terminated
     * @param	quashTime the time (in milliseconds) to wait before reporting
     *            further instances of rejected execution during which
     *            incidents will simply be counted without notification
     *
     * @see java.util.concurrent.ThreadPoolExecutor
     * @see java.util.concurrent.Future
     */
    public MonitoredPool(BlockingQueue<Runnable> workQueue, int maximumPoolSize,
            long keepAliveTime, long quashTime) {
        // With keepAliveTime 0 the core size equals the maximum, so threads are created up to the
        // maximum before tasks queue, and none time out. Otherwise one core thread is started at
        // once, and extra threads appear only when the queue is full.
        super((keepAliveTime > 0L ? 1 : maximumPoolSize),
            maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

        // Sets only the map's initial capacity, from the queue's total capacity (queued plus free
        // slots).
        int maxTasks = workQueue.size() + workQueue.remainingCapacity();
        monitors = new ConcurrentHashMap<Runnable, Monitor>(maxTasks);
        if (keepAliveTime > 0L) {
            prestartCoreThread();
        }

        rejectedExecutionQuashPeriod = quashTime;
    }


    // tracks the execution state and permitted run time of a submitted task
    private class Monitor {

        private final Future<?> status;
        private final long lifetime;
        private volatile long startTime = 0L;
        private volatile long runUntil = 0L;
        private MonitoredPoolNotifier mpn;


        protected Monitor(Future<?> status, MonitoredPoolNotifier mpn, long runTime) {
            this.status = status;
            this.lifetime = runTime;
            this.mpn = mpn;
        }


        protected boolean hasCompleted() {
            return status.isDone();
        }


        protected boolean isOverdue() {
            // A task still waiting in the queue has runUntil 0 and is never overdue; its clock
            // starts in running().
            if (runUntil == 0L) {
                return false;
            } else {
                return System.currentTimeMillis() > runUntil;
            }
        }


        // run time in seconds, or -1 if the task has not started
        protected long getRunTime() {
            if (startTime == 0L) {
                return -1L;
            } else {
                return (System.currentTimeMillis() - startTime) / 1000L;
            }
        }


        protected void running() {
            startTime = System.currentTimeMillis();
            // Lifetime is in seconds: 100 gives runUntil = start + 100000 ms.
            runUntil = startTime + (lifetime * 1000L);
        }


        protected void terminate() {
            // cancel(true) interrupts the worker if the task is running. It returns false if the
            // task has already finished, and that result is passed on as the cancelled flag.
            boolean cancelled = status.cancel(true);
            if (mpn != null)
                mpn.cancelledExecution(getRunTime(), cancelled);
        }
    }


    /**
     * Get the period associated with the rejected execution quashing technique.
     * @return the period (in milliseconds) to wait before reporting further
     * instances of rejected execution
     */
    public long getCountedRejectionQuashPeriod() {
        return rejectedExecutionQuashPeriod;
    }


    /**
     * Submits a task to the underlying pool and starts monitoring its execution
     * with a reference to the optional notification object provided. In the
     * case of over-subscription to the pool, failed submssions are re-attempted
     * until successful. Failed submissions will be reported to the
     * {@code MonitoredPoolNotifier} object provided, but in the case of
     * consecutive failures further attempts to notify may be surpressed to
     * alleviate logging storms.
     *
     * @see #getCountedRejectionQuashPeriod()
     *
     * @param command the task to execute next
     * @param mpn an optional reference to a notification object, informed of
     *            rejected submissions and cancellations
     * @param runTime The permitted execution time for the task (in seconds),
     *                so that malfunctioning tasks can be forced to terminate.
     * @return the number of attempts required to successfully submit the
     *         task
     */
    public int despatch(Runnable command, MonitoredPoolNotifier mpn, long runTime) {

        // A quash period of 0 or less reports every rejection through rejectedExecution(); a
        // positive period counts them instead.
        boolean countedRejections = (rejectedExecutionQuashPeriod > 0L);
        int attempts = 0;
        Future<?> status = null;

        // Retries at once, with no pause, until submit succeeds, so the caller blocks for as long
        // as the pool and queue stay full.
        while (status == null) {
            attempts++;
            try {
                status = submit(command);
            } catch (RejectedExecutionException rxe) {
                if (mpn != null) {
                    if (countedRejections) {
                        int count = -1;
                        long currentTime = System.currentTimeMillis();
                        synchronized(this) {
                            // The first rejection, or one arriving more than the quash period
                            // after the previous one, is reported with the count gathered since
                            // the last report. Closer rejections are only counted, and the window
                            // slides with each one. With 120000 ms, rejections at 0, 60, 150 and
                            // 300 s are reported at 0 s (count 0) and at 300 s (count 2).
                            if (timeOfLastRejectedExecution == 0L ||
                                    (currentTime - timeOfLastRejectedExecution) >
                                         rejectedExecutionQuashPeriod) {
                                count = rejectedExecutionCount;
                                rejectedExecutionCount = 0;
                            } else {
                                rejectedExecutionCount++;
                            }
                            timeOfLastRejectedExecution = currentTime;
                        }
                        if (count >= 0) { // report the count from the last incident
                            mpn.rejectedExecution(count);
                        }
                    } else {
                        mpn.rejectedExecution();
                    }
                }
            }

            if (status != null) {
                synchronized(sync) { // need to fend off awkward lookup in beforeExecute
                    // Registering and notifying under sync wakes a worker already waiting in
                    // beforeExecute, so it finds the monitor at once instead of waiting out
                    // MAX_DELAY.
                    monitors.put((Runnable) status, new Monitor(status, mpn, runTime));
                    sync.notifyAll();
                }
                if (attempts == 1) {
                    long currentTime = System.currentTimeMillis();
                    synchronized(this) {
                        // Once the quiet period has passed, a clean first-attempt submit drops the
                        // pending count unreported, and the next rejection reports from zero.
                        if (rejectedExecutionCount > 0 && (currentTime -
                                timeOfLastRejectedExecution) > rejectedExecutionQuashPeriod) {
                            timeOfLastRejectedExecution = 0L;
                            rejectedExecutionCount = 0;
                        }
                    }
                }
            }

            // Flush out expired monitors.
            Enumeration<Runnable> monitoredTasks = monitors.keys();
            // Every despatch sweeps the map. Finished tasks are removed, while running tasks past
            // their lifetime are cancelled, reported and removed. Overruns are only noticed when a
            // later despatch runs.
            while(monitoredTasks.hasMoreElements()) {
                Runnable task = monitoredTasks.nextElement();
                if (task != command) {
                    Monitor mon = monitors.get(task);
                    if (mon == null) {
                        continue; // assume it has been recycled
                    } else if (mon.hasCompleted()) { // cleanup
                        delete(task);
                    } else if (mon.isOverdue()) {
                        mon.terminate();
                        delete(task);
                    }
                }
            }
        }
        return attempts;
    }


    // find the monitor for this task and record the time now (beware it may not be
    // there yet, so be prepared to be gentle)
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // A worker can take the task from the queue before despatch has registered its monitor, so
        // it waits on sync for it. Interrupts are swallowed and the loop tries again.
        int i = 0;
        Monitor m;
        do {
            i++;
            synchronized(sync) {
                if ((m = monitors.get(r)) != null) {
                    break;
                } else {
                    try {
                        sync.wait(MAX_DELAY);
                    } catch (InterruptedException ie) {
                        // give thread a chance
                    }
                }
            }
        } while (m == null && i < MAX_TRIES);
        if (m != null) {
            if (i > 1 && log.isTraceEnabled()) {
                log.trace("Found monitor on try " + i);
            }
            m.running();
        } else {
            log.warn("Cannot find monitor: task run time will not be monitored");
        }
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Removes the monitor whether the task completed, failed or was cancelled.
        delete(r);
    }

    /**
     * Drops the monitor and, if the task is still waiting in the work queue, the queued task as
     * well.
     */
    private void delete(Runnable r) {
        monitors.remove(r);
        remove(r);
    }
}
