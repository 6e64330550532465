package simple.http.connect.pool;

import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

import simple.http.connect.Configurator;
import simple.http.connect.CongestionNotifier;
import simple.http.connect.SocketHandler;

/**
 * Single shared entry point that hands accepted sockets to one MonitoredPool. All sizing is read
 * from system properties once, when the class is loaded.
 */
public class Despatcher {

    private static final Logger log =
            Logger.getLogger("com.vmware.vdi.simple.http.connect.pool.Despatcher");
    private static final Despatcher singleton =
            new Despatcher();

    private static final int TASKS = 30;
    private static final int THREADS = 20;
    private static final long QUASH_S = 120L;
    private static final long LIFETIME_S = 100L;
    private long lifetime;

    private final ArrayBlockingQueue<Runnable> queue;
    private final MonitoredPool pool;


    /**
     * Get the singleton instance.
     *
     * @return the singleton instance
     */
    public static Despatcher getInstance() {
        return singleton;
    }


    private Despatcher() {

        // An absent property falls back to its constant. A non-numeric value makes parseInt or
        // parseLong throw while the static singleton is built, so the class fails to load. Queue
        // and pool sizes must be positive, while quash may be 0 to turn off rejection counting.
        int tasks = Integer.parseInt(System.getProperty(
            "simple.http.connect.pool.queuesize", "-1"));
        int threads = Integer.parseInt(System.getProperty(
            "simple.http.connect.pool.poolsize", "-1"));
        long quash = Long.parseLong(System.getProperty(
            "simple.http.connect.pool.quashperiod", "-1"));

        queue = new ArrayBlockingQueue<Runnable>((tasks > 0 ? tasks : TASKS), true);
        // Keep-alive 0 makes every thread a core thread. Quash is passed in milliseconds, so the
        // default of 120 s becomes 120000.
        pool = new MonitoredPool(
            queue, (threads > 0 ? threads : THREADS), 0L,
            (quash >= 0L ? quash : QUASH_S) * 1000L);

        lifetime = Long.parseLong(System.getProperty(
            "simple.http.connect.pool.lifetime", "-1"));
        // Lifetime is clamped to at least 100 s; a setting of 30 runs as 100.
        if (lifetime < LIFETIME_S) {
            lifetime = LIFETIME_S;
        }

        if (log.isDebugEnabled()) {
            log.debug("Despatcher config: queue: " + queue.remainingCapacity() +
                ", pool: " + pool.getMaximumPoolSize() +
                ", lifetime: " + lifetime + "S" +
                ", quash: " + pool.getCountedRejectionQuashPeriod() / 1000L + "S");
        }
    }


    /**
     * Despatch a new asynchronous task to process an accepted socket.
     *
     * @param notifier an object which supports the {@code CongestionNotifier}
     * interface, used to update performance data associated with the task (if
     * the container uses such statistics when issuing handshake challenges, for
     * example)
     * @param configurator the object responsible for configuring the socket
     * prior to handshaking and protocol processing
     * @param handler the object responsible for protocol processing
     * @param sock the accepted socket object
     */
    public synchronized void despatch(CongestionNotifier notifier,
            Configurator configurator, SocketHandler handler, Socket sock) {

        PooledProcessor processor = new PooledProcessor(
            notifier, configurator, handler, sock);
        // The processor is both the task and its own pool notifier. This method is synchronized,
        // so only one caller at a time retries against a full pool while the others block.
        int attempts = pool.despatch(processor, processor, lifetime);

        if (log.isTraceEnabled()) {
            log.trace("Processor queued for execution on attempt: " + attempts);
            log.trace("Despatcher stats: queued: " + queue.size() +
                ", in play: " + pool.getActiveCount() +
                ", completed: " + pool.getCompletedTaskCount() +
                ", monitors: " + pool.getMonitoredTaskCount() +
                ", threads: " + pool.getPoolSize() +
                ", threads HWM: " + pool.getLargestPoolSize());
        }

        // Read after submission, so this task is counted if it is still waiting in the queue.
        notifier.updateHandshakeQueueCount(queue.size());
    }
}
