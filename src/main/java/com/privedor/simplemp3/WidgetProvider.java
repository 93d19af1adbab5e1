/*
 * An app widget whose buttons send broadcasts back to this provider. onReceive maps each action to
 * a click on one of MainActivity's static buttons or a call to its static methods, then redraws
 * the widget with partial updates. On and Off switch every widget between a state with all
 * controls visible and a state with the controls hidden. Off also stops the player service,
 * releases the player and removes the time-update callback. RunApp opens MainActivity, starts the
 * service with its PLAY action and turns the widget on. Each step depends on MainActivity's static
 * fields being set, and failures are caught and logged.
 */
package com.privedor.simplemp3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.privedor.simplemp3_1.R;

public class WidgetProvider extends AppWidgetProvider 
{	
	/**
	 * These strings become the actions of explicit intents to this class, and onReceive compares
	 * against the same fields, so a value changed here stays consistent on both sides.
	 */
	private final String ACTION_WIDGET_PLAY = "PlaySong";
	private final String ACTION_WIDGET_STOP = "StopSong";
	private final String ACTION_WIDGET_NEXT = "NextSong";
	private final String ACTION_WIDGET_PREV = "PrevSong";
	
	private final String ACTION_WIDGET_ON = "ON_Widget";
	private final String ACTION_WIDGET_OFF = "OFF_Widget";
	private final String ACTION_WIDGET_RANDOM_ON = "Random_on";
	private final String ACTION_WIDGET_RANDOM_OFF = "Random_off";
	private final String ACTION_WIDGET_REWIND = "Rewind";
	private final String ACTION_WIDGET_FORWARD = "Forward";
	
	private static final String ACTION_CLICK = "ACTION_CLICK";
	private static String modo = "ON";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) 
	{				
		try
		{
			// Every button gets a broadcast to this provider. All of them use request code 0 but
			// differ in action, so each button gets its own PendingIntent.
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			remoteViews.setOnClickPendingIntent(R.id.WPlay,getPendingSelfIntent(context, ACTION_WIDGET_PLAY));
			remoteViews.setOnClickPendingIntent(R.id.WStop,getPendingSelfIntent(context, ACTION_WIDGET_STOP));
			remoteViews.setOnClickPendingIntent(R.id.WNext,getPendingSelfIntent(context, ACTION_WIDGET_NEXT));
			remoteViews.setOnClickPendingIntent(R.id.WPrev,getPendingSelfIntent(context, ACTION_WIDGET_PREV));
			remoteViews.setOnClickPendingIntent(R.id.WRew,getPendingSelfIntent(context, ACTION_WIDGET_REWIND));
			remoteViews.setOnClickPendingIntent(R.id.WFow,getPendingSelfIntent(context, ACTION_WIDGET_FORWARD));
			remoteViews.setOnClickPendingIntent(R.id.On,getPendingSelfIntent(context, ACTION_WIDGET_ON));
			remoteViews.setOnClickPendingIntent(R.id.Off,getPendingSelfIntent(context, ACTION_WIDGET_OFF));
			remoteViews.setOnClickPendingIntent(R.id.WRandom_on,getPendingSelfIntent(context, ACTION_WIDGET_RANDOM_ON));
			remoteViews.setOnClickPendingIntent(R.id.WRandom_off,getPendingSelfIntent(context, ACTION_WIDGET_RANDOM_OFF));
						
			String texto = "";
			
			try 
			{
				// If MainActivity's text view is not set yet, or its text is not a String, the
				// widget shows an empty song name.
				texto = (String) MainActivity.textCancion.getText();
			} 
			catch (Exception e) 
			{			
			}
			
			remoteViews.setTextViewText(R.id.InfoCancion, texto);					
			
			// This is a full update, so views changed earlier by On, Off or the random buttons
			// return to the visibility given in widget_layout.
			appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	    
	@Override
	public void onReceive(Context context, Intent intent) 
	{		
		try 
		{
			String action = intent.getAction(); 
			
			Log.d("Action: ",action);
			Log.d("Intent Name: ",intent.getClass().getName());
			
			// The string test is by reference. This branch hides the controls and clears the text,
			// then calls RunApp, whose call to On makes every control visible again.
			if (intent.getAction()==""){
				modo="OFF";
				Log.d("Sin main",modo);
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				remoteViews.setViewVisibility(R.id.On, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.Off, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.WPlay, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.WStop, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.WNext, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.WPrev, View.INVISIBLE);	
				remoteViews.setViewVisibility(R.id.WRew, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.WFow, View.INVISIBLE);
				remoteViews.setViewVisibility(R.id.WRandom_off, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.WRandom_on, View.INVISIBLE);
				remoteViews.setTextViewText(R.id.InfoCancion, "");
				ActualizaWidgets(context, remoteViews);
				RunApp(context);
			}
			else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) 
			{
			     // A broadcast without extras throws here and is caught below.
			     final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			     
			     if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) 
			     {
			         // This branch does not call super.onReceive, so AppWidgetProvider's own
			         // handling of the delete broadcast is skipped and only onDeleted is reached.
			         this.onDeleted(context, new int[]{appWidgetId});
			     }
		    }			
			else 
			{ 
				// This RemoteViews carries only the changes made by the branch below. For stop,
				// rewind, forward, On and Off it is empty, and the partial update leaves the
				// widget unchanged.
				RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
				
				if (intent.getAction().equals(ACTION_WIDGET_PLAY))
				{
					// performClick runs MainActivity's own play handler. The song text is read
					// afterwards so the widget shows the song that handler selected.
					MainActivity.btnPlay.performClick();
					remoteViews.setTextViewText(R.id.InfoCancion, MainActivity.GetTextCancion());
				}
				else if (intent.getAction().equals(ACTION_WIDGET_STOP))
				{
					MainActivity.btnStop.performClick();
				}
				else if (intent.getAction().equals(ACTION_WIDGET_REWIND))
				{
					// The rewind and forward methods are called with a null argument.
					MainActivity.WRewind(null);
				}
				else if (intent.getAction().equals(ACTION_WIDGET_FORWARD))
				{
					MainActivity.WForward(null);
				}
				else if (intent.getAction().equals(ACTION_WIDGET_NEXT))
				{
					MainActivity.WNextSong();
					remoteViews.setTextViewText(R.id.InfoCancion, MainActivity.GetTextCancion());
				}
				else if (intent.getAction().equals(ACTION_WIDGET_PREV))
				{
					MainActivity.WPrevSong();
					remoteViews.setTextViewText(R.id.InfoCancion, MainActivity.GetTextCancion());
				}
				else if (intent.getAction().equals(ACTION_WIDGET_RANDOM_ON))
				{
					remoteViews.setViewVisibility(R.id.WRandom_on, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.WRandom_off, View.VISIBLE);
					// The click flips modoRandom, so it starts from the opposite mode.
					MainActivity.modoRandom = false;
					MainActivity.btnRandom.performClick();
				}
				else if (intent.getAction().equals(ACTION_WIDGET_RANDOM_OFF))
				{
					remoteViews.setViewVisibility(R.id.WRandom_off, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.WRandom_on, View.VISIBLE);	
					// The same flip as above, in reverse: modoRandom starts at true and the click
					// turns it to false, switching random mode off.
					MainActivity.modoRandom = true;
					MainActivity.btnRandom.performClick();
				}
				else if (intent.getAction().equals(ACTION_WIDGET_ON))
				{
					// The On view is the one shown while the widget is active, so tapping it
					// switches everything off. Tapping Off starts the app again.
					Off(context);
				}
				else if (intent.getAction().equals(ACTION_WIDGET_OFF))
				{
					RunApp(context);					
				}
												
				ActualizaWidgets(context, remoteViews);
				// AppWidgetProvider dispatches standard widget broadcasts such as updates to
				// onUpdate and ignores the custom actions above.
				super.onReceive(context, intent);
			}
	
		} catch (Exception e) {
			Log.d("Fallo procesa actions","");
			e.printStackTrace();
		}
	}	
	
	private void RunApp(Context context)
	{
		try {						
			// The receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start MainActivity from it.
			Intent intn = new Intent(context, MainActivity.class);
			intn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intn);	
			// startActivity returns before the activity is created, so IniciaMp works on
			// MainActivity's static state as it is at that moment.
			MainActivity.IniciaMp();
			
			Intent intentService = new Intent(MainActivity.context, SimpleMP3Service.class);
			// This string equals the service's PLAY action, so the service takes over the player
			// and goes to the foreground.
			intentService.setAction("com.privedor.simplemp3.action.PLAY");
			context.startService(intentService);
			// Redraws every widget with all controls visible, after the app and the service have
			// been asked to start.
			On(context);														
			
		} 
		catch (Exception e) 
		{			
			e.printStackTrace();
		}
	}
	
    /**
     * Changes only the views set in remoteViews on every widget, so the buttons keep the click
     * intents that onUpdate gave them.
     */
    static void ActualizaWidgets(Context context, RemoteViews remoteViews)
    {
    	AppWidgetManager manager = AppWidgetManager.getInstance(context);
    	manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), remoteViews);
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action) 
    {    	
    	PendingIntent pendingIntent = null; 
    	
    	try {
	    	Intent intent = new Intent(context, getClass());
	        intent.setAction(action);
	
	        // Flags 0 means a PendingIntent that already matches this action is returned as it is.
	        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);			
    	} catch (Exception e) {
			e.printStackTrace();
		}
        
        return pendingIntent;
    }   
    
    /**
     * Shows every control, both random views included, and the current song text on all widgets.
     * Unlike Off, it starts and stops nothing.
     */
    public static void On(Context context)
    { 
    	try 
    	{	
    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    		remoteViews.setViewVisibility(R.id.Off, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.On, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WPlay, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WStop, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WNext, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WPrev, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WRew, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WFow, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WRandom_off, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.WRandom_on, View.VISIBLE);
    		String texto = MainActivity.GetTextCancion();
    		remoteViews.setTextViewText(R.id.InfoCancion, texto);	
    		ActualizaWidgets(context, remoteViews);
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}    	
    }
    
    /**
     * Redraws first, then stops the service and releases the player. The service's onDestroy calls
     * Off again, and its player is this same MainActivity.mp object.
     */
    public static void Off(Context context)
    {
    	try 
    	{
    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
    		remoteViews.setViewVisibility(R.id.Off, View.VISIBLE);
    		remoteViews.setViewVisibility(R.id.On, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WPlay, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WStop, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WNext, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WPrev, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WRew, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WFow, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WRandom_on, View.INVISIBLE);
    		remoteViews.setViewVisibility(R.id.WRandom_off, View.INVISIBLE);
    		remoteViews.setTextViewText(R.id.InfoCancion, "");	
    		ActualizaWidgets(context, remoteViews);
    		Intent intentService = new Intent(context, SimpleMP3Service.class);
    		context.stopService(intentService);
    		
        	if (MainActivity.mp != null) 
        	{
    			MainActivity.mp.release();
    		}
        	
        	// Removes pending runs of mUpdateTimeTask from MainActivity's handler, so the time
        	// updates stop along with the player.
        	MainActivity.mHandler.removeCallbacks(MainActivity.mUpdateTimeTask);	
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}    	
    } 
}
