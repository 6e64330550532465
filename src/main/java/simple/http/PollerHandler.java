package simple.http;

/**
 * The <code>PollerHandler</code> is what a poller's caller hands to
 * <code>BasicPoller.process</code>. The poller calls no member of it:
 * it passes it on to its subclass's <code>ready</code> and
 * <code>wait</code> methods.
 */
public interface PollerHandler {
}
