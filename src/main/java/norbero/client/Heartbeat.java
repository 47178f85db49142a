/*
 * A watchdog thread that polls every 50 ms while running is set and expired is clear, setting
 * expired once the whole seconds elapsed since lastBeat exceed 5; it starts expired, so callers
 * must clear the flag and refresh lastBeat.
 */
package norbero.client;

import java.util.Date;

/**
 * 心跳，监视程序是否还在工作。
 */
public class Heartbeat extends Thread
{
	private static int timeoutSeconds = 5;

	public Date lastBeat;
	public boolean expired = true;
	public boolean running = true;

	public Heartbeat()
	{
		lastBeat = new Date();
	}

	@Override
	public void run()
	{
		while (running)
		{
			try
			{
				if (!expired)
				{
					Date now = new Date();
					long delta = now.getTime() - lastBeat.getTime();
					delta /= 1000;
					if (timeoutSeconds - (int)delta < 0)
					{
						expired = true;
					}
				}
				Thread.sleep(50L);
			}
			catch (Exception e)
			{
			}
		}
	}
}
