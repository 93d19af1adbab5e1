/*
 * Turns headset button presses into player actions, and pauses playback when audio output is about
 * to become noisy, such as when a headset is unplugged. A single press clicks
 * MainActivity.btnPlay, and a press within 400 ms of the previous one clicks btnNext. A double
 * press therefore first plays and then skips. Any exception is printed and the broadcast is
 * ignored.
 */
package com.privedor.simplemp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class ControlReceiver extends BroadcastReceiver 
{
	/**
	 * Static, so the time of the last press survives between broadcasts even when each one is
	 * delivered to a new receiver object.
	 */
	private static long sLastClickTime = 0;
	private static final long DOUBLE_CLICK_DELAY = 400;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		try
		{
			if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
			{
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event == null) 
				{
				    return;
				}
		
				int keycode = event.getKeyCode();
				int action = event.getAction();
		
				if (keycode == KeyEvent.KEYCODE_HEADSETHOOK) 
				{
					Log.d("Keydown", "Keydown");
					// Only key-down events count, so the release of a press is never taken as a
					// second click.
					if (action == KeyEvent.ACTION_DOWN) 
					{
						// Uses uptime, e.g. presses at 1000 and 1300 ms give play and then next
						// (300 < 400), and a third press at 1800 ms gives play again (500 ms).
						long timeNow = SystemClock.uptimeMillis();
						String time = Long.toString(timeNow);
						String sLastClick = Long.toString(sLastClickTime);
					    // Comprueba si el último clic se produjo dentro de los últimos 400 ms.
						if (timeNow - sLastClickTime < DOUBLE_CLICK_DELAY) 
						{
					        // Nuevo evento de clic con un doble clic
							Log.d("Time", time);
							Log.d("sLastTimeClick", sLastClick);
							Log.d("Pulsacion", "doble");
							MainActivity.btnNext.performClick();
					    } 
						else 
						{
					        // Nuevo clic con un clic
							Log.d("Time", time);
							Log.d("sLastTimeClick", sLastClick);
							Log.d("Pulsacion", "simple");
							MainActivity.btnPlay.performClick();
					    }
					    // Actualizar el momento del último clic
					    sLastClickTime = timeNow;
						context.sendBroadcast(new Intent());
					}
				}
			}
			else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) 
			{  
				if (MainActivity.mp.isPlaying())
				{
					MainActivity.mp.pause();
				}
			}
	    }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
