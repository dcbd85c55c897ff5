/*
 * Gives the home-screen widget its two buttons: each opens ChessFreeActivity with an "mStartMode"
 * extra, 1 for the Widget_Resume button and 2 for Widget_NewGame. onUpdate builds both
 * PendingIntents for each widget id and pushes the layout to the AppWidgetManager.
 */
package uk.co.zalnovik.chessfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import uk.co.zalnovik.fireballUI.HelperAPIs;

public class Widget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    
		int mode, flags;
		
	    for(int i = 0; i < appWidgetIds.length; i++) {
    	    int widgetId = appWidgetIds[i];
    	    Intent intent;
    	    PendingIntent pIntent, pIntentNewGame;
    	    
    	    flags = HelperAPIs.getPendingIntentFlags();
    		intent = new Intent(context, ChessFreeActivity.class);
    		mode =1;
    		intent.putExtra("mStartMode", mode);
    		// Both PendingIntents use request code 0, and extras do not count when intents are
    		// compared, so the action that differs by mode keeps the two buttons from sharing one
    		// PendingIntent.
    		intent.setAction("Launch " + mode);
    		pIntent = PendingIntent.getActivity(context, 0, intent, flags);
    		
    	    intent = new Intent(context, ChessFreeActivity.class);
    	    mode = 2;
    	    intent.putExtra("mStartMode", mode);
    	    intent.setAction("Launch " + mode);
    	    // With an existing instance, activities above it are cleared and that instance gets
    	    // the intent rather than a new copy starting.
    	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    flags = HelperAPIs.getPendingIntentFlags();
    	    pIntentNewGame = PendingIntent.getActivity(context, 0, intent, flags);
    		
		    RemoteViews remoteViews = new RemoteViews( context.getPackageName(), R.layout.layout_widget);
		    remoteViews.setOnClickPendingIntent(R.id.Widget_Resume,pIntent);
		    remoteViews.setOnClickPendingIntent(R.id.Widget_NewGame,pIntentNewGame);
		    appWidgetManager.updateAppWidget(widgetId, remoteViews);
	    }
	}

}
