package com.rennora.rennora.utils;

/**
 * One static timer is shared by every caller, so a click anywhere blocks clicks everywhere for the
 * interval.
 */
public final class ValidClickChecker
{
	// this seems to be the sweet spot
	private static final float MIN_NUMBER_OF_MILLISECONDS = 250.0F;
	
	private static final float NANOS_IN_MILLISECOND_FLOAT = 1000000F;
	
	public static long sLastAccessedTimer = 0;
	
	
	public static boolean allowClick(float timeBetweenClicks)
	{
		boolean allowClick = true;
		
		long newTime = System.nanoTime();
		// Example with the 250 ms default: clicks at 0 and 200 ms, and the second is rejected. A
		// rejected click does not move the timer, so a click at 260 ms passes. A gap of exactly
		// the limit is rejected.
		if (sLastAccessedTimer == 0)
		{
			sLastAccessedTimer = newTime;
		}
		else
		{
			// lets see how much time has passed
			// this is going to be in Nanoseconds so change it to Milliseconds
			float timePassed = ( newTime - sLastAccessedTimer ) / NANOS_IN_MILLISECOND_FLOAT;
			if ( timePassed > timeBetweenClicks || timePassed < 0 )
			{
				// a negative value means the timer got reset
				// enough time has passed 
				// reset the timer
				sLastAccessedTimer = newTime;
			}
			else
			{
				// not enough time has passed
				allowClick = false;
			}
		}
		
		return allowClick;
	}
	
	public static boolean allowClick()
	{
		return allowClick(MIN_NUMBER_OF_MILLISECONDS);
	}

}
