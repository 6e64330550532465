/*
 * Callbacks through which MonitoredPool reports rejected submissions, with a suppressed-incident
 * count when quashing, and cancellations of overdue tasks.
 */
package simple.http.connect.pool;

public interface MonitoredPoolNotifier {

    public void rejectedExecution();
    public void rejectedExecution(int count);
    public void cancelledExecution(long runTime, boolean cancelled);
}
