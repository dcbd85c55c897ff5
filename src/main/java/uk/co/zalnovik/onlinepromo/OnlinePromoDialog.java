/*
 * Activity that shows a promotional popup built from intent extras: banner text, code, button
 * text, image path, store link, app name and analytics settings. onCreate picks one of five
 * layouts from those extras and the network state. It wires click handlers that open the link with
 * referrer parameters appended, then finish. Analytics events are sent when a tracker was created.
 * Per-app shown and clicked counters live in two 64-slot arrays indexed by position in
 * HelperService.appsToCheck; they are loaded in onCreate and saved in onDestroy. Any exception
 * during setup is printed and the activity finishes.
 */
package uk.co.zalnovik.onlinepromo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class OnlinePromoDialog extends Activity
{
	private Typeface mFont = null;
	/**
	 * Stays null when no tracker id is supplied or analytics is unavailable; every send checks it
	 * first.
	 */
	public Tracker tracker = null;
	
    /**
     * Set at the start of onCreate and read by dispatchTouchEvent to time the touch lockout.
     */
    private Long mStartTime;
    /**
     * Slots 0–31 count links matched by plain app name and slots 32–63 count the same names with
     * "free" appended, per the index logic in onCreate.
     */
    private int[] mPopupsShown = new int[64];
    private int[] mPopupsClicked = new int[64];
        
    /**
     * Does nothing when tracker is null, so callers need no check of their own.
     */
    protected void trackerSend(String cat, String action, String label, int value) {    
		if (tracker != null) {
		    HitBuilders.EventBuilder hb = new HitBuilders.EventBuilder();
		    tracker.send(hb
		    		.setCategory(cat)
		    		.setAction(action)
		            .setLabel(label)
		            .setValue(value)
		            .build());			
		}		
    }            

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network as well as when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	  // delay processing of the touch events
	  if (SystemClock.uptimeMillis() < mStartTime + 600) {
	    // Touches within 600 ms of onCreate are returned unhandled and never reach the views, so
	    // no click handler can fire in that window.
	    return false;
	  }
	  return super.dispatchTouchEvent(ev);

	}        

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			mStartTime = SystemClock.uptimeMillis();

			//load the logging info
			SharedPreferences settings = getSharedPreferences("HelperService", 0);
			// The 64 shown/clicked counters are reloaded from the HelperService preferences on
			// every launch and written back in onDestroy, so they accumulate across launches. They are
			// loaded first, so a launch that fails below writes back what it loaded.
			for (int i=0;i<mPopupsShown.length;i++) {
				// Keys never written default to 0, so the first launch starts every counter from
				// zero.
				mPopupsShown[i] = settings.getInt("mPopupsShown"+String.valueOf(i), 0);
				mPopupsClicked[i] = settings.getInt("mPopupsClicked"+String.valueOf(i), 0);
			}

			boolean isOnline = isNetworkAvailable();
			
	        // Must run before any setContentView call; those happen later in the layout branches.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        
	        mFont = Typeface.createFromAsset(this.getAssets(), "Chantelli_Antiqua.ttf");
			
			// With no extras, b is null and the first getString throws; the outer catch then
			// finishes the activity.
			final Bundle b = getIntent().getExtras();

			final String BannerText = b.getString("uk.co.zalnovik.onlinepromo.BannerText");
			final String CodeText = b.getString("uk.co.zalnovik.onlinepromo.CodeText");			
			final String ButtonText = b.getString("uk.co.zalnovik.onlinepromo.ButtonText");		
			final String pngName = b.getString("uk.co.zalnovik.onlinepromo.Graphic");
			final String appLink = b.getString("uk.co.zalnovik.onlinepromo.AppLink");
			final String trackerId = b.getString("uk.co.zalnovik.onlinepromo.TrackerID");
			final String appName = b.getString("uk.co.zalnovik.onlinepromo.AppName");
			// A missing extra reads as 0.0, which fails the 0.01 check below, so the tracker keeps
			// its default sample rate.
			final double trackerSampleRate = b.getDouble("uk.co.zalnovik.onlinepromo.SampleRate");

	    	GoogleAnalytics analytics = GoogleAnalytics.getInstance(OnlinePromoDialog.this);
			if (analytics != null &&
				trackerId != null
			)
			{
		    	//set the analytics logger level
		    	analytics.getLogger().setLogLevel(2);
				
				tracker = analytics.newTracker(trackerId);
				// Only rates above 0.01 are applied.
				if (trackerSampleRate > 0.01f) {
					tracker.setSampleRate(trackerSampleRate);
				}
			}
			
			
			int loggingIndex = -1;
			//logic to figure out the appIndex
			for (int i=0;i<HelperService.appsToCheck.length;i+=2) {
				if (appLink.contains(HelperService.appsToCheck[i]+"free")) {
					loggingIndex = i/2+32;
					break;
				}
			}
			if (loggingIndex == -1) {
				for (int i=0;i<HelperService.appsToCheck.length;i+=2) {
					if (appLink.contains(HelperService.appsToCheck[i])) {
						loggingIndex = i/2;
						break;
					}
				}
			}
			// Links matching no entry leave the index at -1 and are not counted, either here or on
			// click.
			if (loggingIndex>=0) {
				mPopupsShown[loggingIndex]++;
			}
			Log.i("LOAD","LOGGING INDEX:"+String.valueOf(loggingIndex));

			// An effectively final copy is needed so the anonymous listeners can read it.
			final int loggingIndexFinal = loggingIndex;

			
			
			String dialog_name;
			final String dialog_name_final;
			// An empty banner selects the image-only layout; a null banner throws and ends in the
			// outer catch.
			if (BannerText.length()==0) {
				//just a graphic...
				setContentView(R.layout.dialog_image);
				dialog_name = "dialog_image";
				dialog_name_final = dialog_name;
		        Drawable d = Drawable.createFromPath(pngName);
		        if (d != null) {
					((ImageView)findViewById(R.id.image)).setImageDrawable(d);
		        } else {
		        	// finish() does not return, so the listener below is still attached and the
		        	// Shown event is still sent.
		        	finish();
		        } 
		        
		        ((ImageView)findViewById(R.id.image)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent( Intent.ACTION_VIEW );
						// The referrer is joined with '&', so it extends a query string already
						// present in appLink.
						i.setData( Uri.parse( appLink+"&referrer=utm_source%3D"+appName+"%26utm_campaign%3Daifnet") );
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		                
						try {
	                		startActivity( i );
	                		// A click is counted and tracked only if startActivity succeeded. A
	                		// failure is swallowed and the popup still finishes.
	                		if(tracker!=null) trackerSend("OnlinePromo "+dialog_name_final,"Click through",appLink, 1);
	                		if (loggingIndexFinal>=0) {
	                			mPopupsClicked[loggingIndexFinal]++;
	                		}
						} 
	                	catch (Exception e) 
	                	{
	                	}
						
						finish();
					}
		        });
		        
				
				
			} else {
			//only codes starting with '+' are supported
			if (CodeText.length()>=1 && CodeText.charAt(0)!='+') {
				// Setup continues after this finish() with imageId left at 0; an empty code passes
				// this check.
				finish();
			}
			int imageId = 0;
			// The second character picks the icon, and unknown characters fall back to allgames. A
			// code of just "+" leaves imageId 0 and a layout without an icon.
			if (CodeText.length()>=2 && CodeText.charAt(0)=='+') {
		    	 switch (CodeText.charAt(1)) {
	    	  	 case 'H':
	    	  		 //hearts icon
	    	  		 imageId = R.drawable.hearts;
	    	  		 break;
	    	  	 case 'K':
	    	  		 imageId = R.drawable.checkers;
	    	  		 break;
	    	  	 case 'O':
	    	  		 //solitaire
	    	  		 imageId = R.drawable.solitaire;
	    	  		 break;
	    	  	 case 'C':
	    	  		 imageId = R.drawable.chess;
	    	  		 break;
	    	  	 case 'R':
	    	  		 imageId = R.drawable.ginrummy;
	    	  		 break;
	    	  	 case 'G':
	    	  		 imageId = R.drawable.go;
	    	  		 break;
	    	  	 case 'E':
	    	  		 imageId = R.drawable.euchre;
	    	  		 break;
	    	  	 case 'B':
	    	  		 imageId = R.drawable.backgammon;
	    	  		 break;
	    	  	 case 'M':
	    	  		 imageId = R.drawable.moveit;
	    	  		 break;
	    	  	 case 'V':
	    	  		 imageId = R.drawable.reversi;
	    	  		 break;
	    	  	 case 'Y':
	    	  		 imageId = R.drawable.gomoku;
	    	  		 break;
	    	  	 case '#':
	    	  		 imageId = R.drawable.allgames2;
	    	  		 break;
	    	  	 case '$':
	    	  		 imageId = R.drawable.allgames3;
	    	  		 break;
	    	  	 case 'T':
	    	  		 imageId = R.drawable.tictactoe;
	    	  		 break;
	    	  	 case 'I':
	    	  		 imageId = R.drawable.stickyblocks;
	    	  		 break;
	    	  	 case 'F':
	    	  		 imageId = R.drawable.fourinaline;
	    	  		 break;
	    	  	 case '*':
	    	  		 imageId = R.drawable.allgames;
	    	  		 break;
	    	  	 case 'U':
	    	  		 imageId = R.drawable.sudoku;
	    	  		 break;
	    	  	 case 'S':
	    	  		 imageId = R.drawable.spades;
	    	  		 break;
	    	  	 default:
			       	 imageId = R.drawable.allgames;
			       	 break;
		    	 }				
			}
			
			       	// Offline or with empty button text, a layout without a button is used;
			       	// imageId then chooses the icon or plain variant, giving four layouts in all
			       	// with the image-only one.
			       	if (ButtonText.length() == 0 || isOnline == false)
			       	{
			 	      
			 	       if (imageId != 0) {
						setContentView(R.layout.dialog_icon);
				    	dialog_name = "dialog_icon";
				        ((ImageView)findViewById(R.id.icon)).setImageResource(imageId);
			 	       } else {                               
						setContentView(R.layout.dialog ); 
				    	dialog_name = "dialog";
			 	       }
			       	} else {
			       		
			 	       if (imageId != 0) {
							setContentView(R.layout.dialog_iconbutton);
					    	dialog_name = "dialog_iconbutton";
					        ((ImageView)findViewById(R.id.icon)).setImageResource(imageId);
			 	       } else {                               
							setContentView(R.layout.dialog_button ); 
					    	dialog_name = "dialog_button";
			 	       }

			       		
			       		// A separate final copy for the button-branch listeners, since dialog_name
			       		// itself is reassigned on other paths.
			       		final String dialog_name_final_ = dialog_name;
				        ((Button)findViewById(R.id.YesButton)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent( Intent.ACTION_VIEW );
								i.setData( Uri.parse( appLink + "&referrer=utm_source%3D"+appName+"%26utm_campaign%3Daifnet") );
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		                
								try {
			                		startActivity( i );
			                		if(tracker!=null) trackerSend("OnlinePromo "+dialog_name_final_,"Click through",appLink, 1);
			                		if (loggingIndexFinal>=0) {
			                			mPopupsClicked[loggingIndexFinal]++;
			                		}
								} 
			                	catch (Exception e) 
			                	{
			                	}
								
								finish();
							}
				        });
				        
				        ((FrameLayout)findViewById(R.id.RootView)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent( Intent.ACTION_VIEW );
								i.setData( Uri.parse( appLink + "&referrer=utm_source%3D"+appName+"%26utm_campaign%3Daifnet") );
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		                
								try {
			                		startActivity( i );
			                		if(tracker!=null) trackerSend("OnlinePromo "+dialog_name_final_,"Click through",appLink, 1);
			                		if (loggingIndexFinal>=0) {
			                			mPopupsClicked[loggingIndexFinal]++;
			                		}
								} 
			                	catch (Exception e) 
			                	{
			                	}
								
								finish();
							}
				        });
				        
				        ((Button)findViewById(R.id.YesButton)).setText(ButtonText);
				        ((Button)findViewById(R.id.YesButton)).setTypeface(mFont,Typeface.BOLD);
			       	
			       	}
			       	
			       	// The button branch is only reached when online, so this always replaces the
			       	// RootView listener set there, as setOnClickListener keeps only the latest.
			       	// Offline, the root has no click handler.
			       	if (isOnline) {
			       		//RootView clickable
			       		final String dialog_name_final_ = dialog_name;

			       		
				        ((FrameLayout)findViewById(R.id.RootView)).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {				
								Intent i = new Intent( Intent.ACTION_VIEW );
								i.setData( Uri.parse( appLink + "&referrer=utm_source%3D"+appName+"%26utm_campaign%3Daifnet") );
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
								try {
			                		startActivity( i );
			                		if(tracker!=null) trackerSend("OnlinePromo "+dialog_name_final_,"Click through",appLink, 1);
			                		if (loggingIndexFinal>=0) {
			                			mPopupsClicked[loggingIndexFinal]++;
			                		}
								} 
			                	catch (Exception e) 
			                	{
			                	}
								
								finish();
							}
				        });	
			       	}
		        
		        ((TextView)findViewById(R.id.Text)).setText(BannerText);
		        ((TextView)findViewById(R.id.Text)).setTypeface(mFont,Typeface.BOLD);

			}
			

	        
									
			// dialog_name is assigned on every path that reaches here; the close handler tracks
			// "Close" without counting a click.
			final String dialog_name__ = dialog_name;
	        ((ImageView)findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tracker!=null) trackerSend("OnlinePromo "+dialog_name__,"Close",appLink, 1);

					finish();
				}
	        });
            // The Shown and ShownNoNetwork events let offline displays be told apart from online
            // ones.
            if (tracker != null) {
            	if (isOnline) {
					trackerSend("OnlinePromo "+dialog_name,"Shown",appLink, 1);
            	} else 
            	{
					trackerSend("OnlinePromo "+dialog_name,"ShownNoNetwork",appLink, 1);
            	}
            }
		}
		catch (Exception e)
		{
			// Catches anything from setup, such as missing extras, a missing view id or a missing
			// font asset.
			e.printStackTrace();
			finish();
		}

		
	}
	
	@Override
    public void onDestroy() {
		
		super.onDestroy();
		// Writes all 64 counter pairs back, including after an early finish. commit writes
		// synchronously and its result is not checked.
		SharedPreferences settings = getSharedPreferences("HelperService", 0);
		SharedPreferences.Editor editor = settings.edit();
		for (int i=0;i<mPopupsShown.length;i++) {
	  	  	 editor.putInt("mPopupsShown"+String.valueOf(i), mPopupsShown[i]);			
	  	  	 editor.putInt("mPopupsClicked"+String.valueOf(i), mPopupsClicked[i]);
		}
  	  	editor.commit();
	}

}
