/*
 * Runs HTTP requests one at a time on a worker thread started by the constructor. enqueue gives
 * each request a rising id, stored in its retryCount, and appends it. The worker takes the head of
 * pending, connects, reports to handler and then removes it. Callers can skip a request that has
 * not started, abort the running one, or time out a running last-modified check. handler must be
 * set before the first request is taken, as run calls it without a check.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import net.valrotro.mobile.valrotro;

public final class RequestQueue implements Runnable
{
    public boolean running;
    private Vector pending;
    public valrotro handler;
    private HttpSender current = null;
    private int requestCounter = 0;
    public int currentId = 0;
    private int skipId = -1;
    public long lastStart = 0;

    public RequestQueue()
    {
        this.running = true;
        this.pending = new Vector();
        final Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Returns the id assigned to the request, or -1 once running is false.
     */
    public final int enqueue( final HttpSender sender )
    {
        if( this.running )
        {
            ++this.requestCounter;
            sender.retryCount = this.requestCounter;
            HttpSender queued = null;
            // The worker removes finished requests meanwhile, so the pending list is walked under
            // its lock.
            if( sender.action.equals("getLastModifiedNotLazy" ) || sender.action.equals("getLastModified" ) ) synchronized( this.pending )
            {
                final Enumeration e = this.pending.elements();
                while( e.hasMoreElements() )
                {
                    queued = (HttpSender)e.nextElement();
                    // A pending request with the same last-modified action makes this one a
                    // duplicate: it is not queued, yet it still gets a fresh id that will never
                    // run.
                    if( ( queued.action.equals("getLastModifiedNotLazy" ) && sender.action.equals("getLastModifiedNotLazy" ) ) || ( queued.action.equals("getLastModified" ) && sender.action.equals("getLastModified" ) ) )
                        return this.requestCounter;
                }
            }
            this.pending.addElement( sender );

            // The worker waits only when pending is empty, so a wake-up is needed only when this
            // request is the first. Locking this blocks while the worker holds the monitor outside
            // wait().
            if( this.pending.size() == 1 )
            {
                synchronized( this )
                {
                    this.notify();
                }
            }
            return this.requestCounter;
        }
        else
        {
            return -1;
        }
    }

    public final boolean isTimedOut()
    {
        final long currTime = System.currentTimeMillis();
        long diff = 0;
        // lastStart is set only for last-modified requests and reset to -1 after each request, so
        // other requests never time out here. Example: a start at 1000 and a time now of 31001
        // give 30001 ms, above the 30000 limit, so the running request is aborted.
        if( this.lastStart > 0 )
        {
            diff = currTime - this.lastStart;
            final HttpSender sender = this.current;
            if( diff > 30000 && sender != null )
            {
                sender.abort( true );
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * The whole loop holds this monitor; wait() is the only point where it is released.
     */
    public final synchronized void run()
    {
        while( this.running )
        {
            if( this.pending.size() == 0 )
            {
                try
                {
                    this.wait();
                }
                catch( InterruptedException e )
                {
                    // do nothing
                }
            }
            // Checked again after waking, so a queue stopped while idle exits without reading
            // pending, and a wake-up that finds the queue already emptied waits again.
            if( this.running && this.pending.size() > 0 )
            {
                try
                {
                    this.current = (HttpSender)this.pending.elementAt( 0 );
                    this.currentId = current.retryCount;
                    // A skipped request is removed in the finally block without connecting, and
                    // the skip mark is used up.
                    if( this.skipId != this.currentId )
                    {
                        try
                        {
                            if( this.current.action.equals("getLastModifiedNotLazy" ) || this.current.action.equals("getLastModified" ) )
                                this.lastStart = System.currentTimeMillis();

                            this.current.connect();
                            if( ! this.current.aborted )
                                this.handler.onRequestComplete( this.current );
                        }
                        catch( Exception e )
                        {
                            // Both handler calls get the same exception, error first.
                            this.handler.onRequestError( this.current, e );
                            this.handler.onRequestFailed( this.current, e );
                        }
                    }
                    else
                    {
                        this.skipId = -1;
                    }
                }
                finally
                {
                    // Runs on success, failure and skip alike, so the head always leaves pending
                    // and the timeout is cleared.
                    this.pending.removeElement( this.current );
                    this.current = null;
                    this.lastStart = -1;
                }
            }
        }
    }

    public final boolean requestSkip( final int id )
    {
        // Only an id above the one now running can be skipped; a later call replaces the earlier
        // mark, so one skip is held at a time.
        if( this.currentId < id )
        {
            this.skipId = id;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void cancelIfCurrent( final int id )
    {
        if( this.current != null && this.current.retryCount == id )
            this.current.abort( true );
    }

    public final void cancelCurrent()
    {
        if( this.current != null )
            this.current.abort( true );
    }
}
