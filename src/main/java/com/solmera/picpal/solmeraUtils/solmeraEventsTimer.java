/*
 * Keeps timed events in a queue ordered by expiry and runs one solmeraTimer for the earliest of
 * them. When that timer fires, the subclass's onTimerExpiredForEvent gets the event, and the event
 * is then dropped from the queue. Scheduling, cancelling and the timer callback all hold iLock,
 * and each re-arms the timer through scheduleNewEvent.
 */
package com.solmera.picpal.solmeraUtils;

import com.solmera.picpal.solmeraCommon.Logger;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class solmeraEventsTimer {

	private static final String TAG = "solmeraEventsTimer";

	/**
	 * Represents the priority queue for scheduling the events
	 */
	final int PRIORITY_QUEUE_INITIAL_CAPACITY = 32;
	private PriorityQueue<solmeraTimerEvent> iEventQueue = new PriorityQueue<solmeraTimerEvent>(PRIORITY_QUEUE_INITIAL_CAPACITY, new Comparator<solmeraTimerEvent>(){

		@Override
		public int compare(solmeraTimerEvent lhs, solmeraTimerEvent rhs) {
			if ( lhs== rhs )
			{
				return 0;
			}

			// Events with equal expiry times each compare as earlier than the other, so 0 is
			// returned only for the same object.
			if(lhs.getExpiryTimeInUTC() <= rhs.getExpiryTimeInUTC())
			{
				return -1;
			}

			return 1;
		}});

	/**
	 * Represents the scheduled timer for the session
	 */
	private solmeraTimer iTimer = null;


	private Lock iLock = new ReentrantLock();


	public interface solmeraTimerEvent {
		/**
		 * @return Expiry time in UTC (in milliseconds)
		 */
		public long getExpiryTimeInUTC();
	}

	public solmeraEventsTimer()
	{

	}

	protected abstract void onTimerExpiredForEvent(solmeraTimerEvent aEvent);

	public void scheduleTimerEvent(solmeraTimerEvent aEvent)
	{
		iLock.lock();
		try
		{
			iEventQueue.add(aEvent);

			// Re-arms the timer because the new event may now be at the head of the queue.
			scheduleNewEvent();

		}
		finally
		{
			iLock.unlock();
		}
	}

	public void cancelTimerEvent(solmeraTimerEvent aEvent)
	{
		iLock.lock();
		try
		{
			// Removal uses equals; the re-arm then targets whichever event is now earliest.
			iEventQueue.remove(aEvent);

			scheduleNewEvent();
		}
		finally
		{
			iLock.unlock();
		}
	}

	public void cancelAllTimerEvents()
	{
		iLock.lock();
		try
		{
			cancelTimer();

			this.iEventQueue.clear();
		}
		finally
		{
			iLock.unlock();
		}
	}


	/**
	 * Must run with iLock held; an empty queue leaves no timer running.
	 */
	private void scheduleNewEvent()
	{
		cancelTimer();

		solmeraTimerEvent lEvent = iEventQueue.peek();

		if ( lEvent != null )
		{
			scheduleTimer(lEvent);
		}
	}


	/**
	 * Schedules the timer for the given event
	 */
	private void scheduleTimer(final solmeraTimerEvent aEvent) {

		long lDuration = aEvent.getExpiryTimeInUTC()
				- System.currentTimeMillis();

		Logger.d(TAG, "lDuration is " + lDuration);

		// An event already past its expiry, for example one that expired 500 ms ago (duration
		// -500), is clamped to 1 ms so it fires almost at once.
		if (lDuration <= 0) {
			Logger.d(TAG, "lDuration is less than 0. Assigning 1 millisecond");
			lDuration = 1;
		}

		Logger.d(TAG, "Creating timer");

		if ( iTimer != null )
		{
			iTimer.stop();
		}

		iTimer = new solmeraTimer() {

            solmeraTimerEvent iCurrentEvent = aEvent;
            solmeraEventsTimer iParent = solmeraEventsTimer.this;

            @Override
            public void onTimerCallback() {


                Logger.d(TAG, "onTimerCallback 1");

                iParent.iLock.lock();

                Logger.d(TAG, "onTimerCallback 2");
                try {
                    // If the head has changed since this timer was armed, the event is not
                    // delivered and the timer is only re-armed.
                    if (iCurrentEvent == iParent.iEventQueue.peek()) {
                        Logger.d(TAG, "onTimerCallback 3");
                        // The handler runs under the lock and before removal, so the event is
                        // still queued while the handler runs.
                        iParent.onTimerExpiredForEvent(iCurrentEvent);
                        iParent.iEventQueue.remove(iCurrentEvent);
                        iCurrentEvent = null;
                    }

                    iParent.scheduleNewEvent();

                } finally {
                    iParent.iLock.unlock();
                    iParent = null;
                }

            }

        };

        Logger.d(TAG, "Scheduling at once for duration " + lDuration);
        iTimer.scheduleAtOnce(lDuration);
        iTimer.start();


    }

    private void cancelTimer() {
        if (iTimer != null) {
            iTimer.stop();
            iTimer = null;
        }
    }


}
