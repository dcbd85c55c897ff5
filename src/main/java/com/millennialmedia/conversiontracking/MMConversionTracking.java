/*
 * Reports a conversion goal to a remote endpoint. trackConversion hands the context and goal id to
 * an AsyncTask. The task's background step gathers device, display, network, locale, app and
 * identifier details into a key-sorted map, builds a GET URL from it and sends it. Sending runs on
 * a separate single-thread executor while the background thread blocks on the result. A per-goal
 * flag in private shared preferences starts true, is sent as firstlaunch, and is cleared only
 * after a 200 response to a first-launch report. The static lastRequestUrl keeps the most recent
 * URL built.
 */
package com.millennialmedia.conversiontracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MMConversionTracking {
   /**
    * Written on the task's background thread once each URL is built, overwriting the previous one;
    * it keeps its value even when sending then fails.
    */
   static String lastRequestUrl;

   /**
    * Returns at once; all work and every failure happen on the task's background thread and are
    * only logged, so the caller gets no outcome.
    */
   public static void trackConversion(Context context, String goalId) {
      TrackConversionTaskParams params = new TrackConversionTaskParams();
      params.context = context;
      params.goalId = goalId;
      (new TrackConversionTask()).execute(new TrackConversionTaskParams[]{params});
   }

   private static void markLaunched(Context context, String goalId) {
      // Uses the same preferences file and key format as isFirstLaunch, so the goal reads as
      // not-first from then on; commit writes synchronously, which is acceptable because this runs
      // on the task's background thread.
      SharedPreferences.Editor editor = context.getSharedPreferences("MillennialMediaConversionTracking", Context.MODE_PRIVATE).edit();
      editor.putBoolean("firstLaunch_" + goalId, false);
      editor.commit();
   }

   // Sends the GET request on a worker thread and waits for the result.
   private static boolean sendConversionRequest(final String url) {
      // A new executor is made for each request and shut down in the finally block, so its worker
      // thread ends once the task finishes.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
         @Override
         public Boolean call() {
            // A new client per request; its connection manager is shut down in finally whether the
            // request got 200, got another status or threw.
            HttpClient client = new DefaultHttpClient();
            try {
               HttpResponse response = client.execute(new HttpGet(url));
               Log.i("MMConversionTracking", "Executed Url :\"" + url + "\"");
               // Only status 200 counts as success; any other code, for example 204 or 500, is
               // logged and yields false.
               if(response.getStatusLine().getStatusCode() == 200) {
                  Log.i("MMConversionTracking", "Conversion tracker update successful");
                  return true;
               }

               Log.w("MMConversionTracking", String.format("Conversion tracker unable to complete report: %d", response.getStatusLine().getStatusCode()));
            } catch (IOException e) {
               Log.e("MMConversionTracking", String.format("Unable to track conversion. %s", e.getMessage()));
            } finally {
               client.getConnectionManager().shutdown();
            }

            return false;
         }
      });

      executor.execute(task);
      try {
         // get blocks until the callable finishes; an unchecked exception thrown inside it arrives
         // here as an ExecutionException and, like an interruption, is logged and turned into
         // false.
         return task.get();
      } catch (Exception e) {
         Log.e("MMConversionTracking", "Error :" + e.getMessage());
      } finally {
         executor.shutdown();
      }

      return false;
   }

   private static boolean isFirstLaunch(Context context, String goalId) {
      // Defaults to true, so a goal that markLaunched never marked counts as a first launch.
      return context.getSharedPreferences("MillennialMediaConversionTracking", Context.MODE_PRIVATE).getBoolean("firstLaunch_" + goalId, true);
   }

   private static AdvertisingIdClient.Info getAdvertisingInfo(Context context) {
      // Stays null when any of the four caught failures occurs; the caller then falls back to the
      // hashed device id.
      AdvertisingIdClient.Info info = null;

      try {
         info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      } catch (IOException e) {
         Log.e("MMConversionTracking", "Unrecoverable error connecting to Google Play services (e.g.,the old version of the service doesnt support getting AdvertisingId", e);
      } catch (GooglePlayServicesNotAvailableException e) {
         Log.e("MMConversionTracking", "Google Play services is not available entirely.", e);
      } catch (IllegalStateException e) {
         Log.e("MMConversionTracking", "IllegalStateException: ", e);
      } catch (GooglePlayServicesRepairableException e) {
         Log.e("MMConversionTracking", "Google Play Services is not installed, up-to-date, or enabled", e);
      }

      return info;
   }

   private static Configuration getConfiguration(Context context) {
      return context.getResources().getConfiguration();
   }

   private static String getDensity(Context context) {
      // Float.toString gives strings such as "2.0" or "2.625".
      return Float.toString(getDisplayMetrics(context).density);
   }

   /**
    * Picks the radio version by API level: the reflected getRadioVersion() on 14+, the RADIO field
    * on 8 to 13, and Build.DISPLAY when reflection fails or gives no String (a device without a radio).
    */
   private static String getFirmwareVersion(Context context) {
      String version;
      if(isSdkAtLeast14()) {
         try {
            version = (String)Build.class.getMethod("getRadioVersion").invoke(null);
            if(version != null) {
               return version;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } else if(isSdkAtLeast8()) {
         try {
            Object radio = Build.class.getField("RADIO").get(null);
            if(radio != null && radio instanceof String) {
               return (String)radio;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Also the result on API levels below 8, where neither lookup is tried.
      return Build.DISPLAY;
   }

   private static String getPackageName(Context context) {
      return context.getPackageName();
   }

   private static DisplayMetrics getDisplayMetrics(Context context) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // On API 17 and up the full display size, not reduced by system decorations, is read through
      // reflection.
      if(isSdkAtLeast17()) {
         try {
            // The real size goes into a copy: the resources' own metrics stay as they are.
            DisplayMetrics real = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Display.class.getMethod("getRealMetrics", DisplayMetrics.class).invoke(display, real);
            return real;
         } catch (Exception e) {
            // Keep the resource metrics when the reflective call fails.
            return metrics;
         }
      } else {
         return metrics;
      }
   }

   private static String getAppLabel(Context context) {
      PackageManager packageManager = context.getPackageManager();
      String label = null;

      try {
         // Flags 0 asks for plain ApplicationInfo; a missing package or any other failure is
         // logged and leaves the label null.
         label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(context.getPackageName(), 0)).toString();
      } catch (Exception e) {
         Log.e("MMConversionTracking", "Error: " + e.getMessage());
      }

      return label;
   }

   private static String getScreenWidth(Context context) {
      String width;
      // On API 13 to 16 the raw width of an Activity's display is tried first; a null or empty
      // result falls back to the width in the display metrics.
      if(isSdkBetween13And16()) {
         width = invokeDisplayMethod(context, "getRawWidth");
         if(!TextUtils.isEmpty(width)) {
            return width;
         }
      }

      return formatWidth(getDisplayMetrics(context));
   }

   private static String getScreenHeight(Context context) {
      String height;
      // Same fallback order as getScreenWidth, using getRawHeight and heightPixels.
      if(isSdkBetween13And16()) {
         height = invokeDisplayMethod(context, "getRawHeight");
         if(!TextUtils.isEmpty(height)) {
            return height;
         }
      }

      return formatHeight(getDisplayMetrics(context));
   }

   // "mmh_" followed by the MD5 and SHA1 hex digests of the Android id.
   private static String getHashedDeviceId(Context context) {
      String hashedId = null;
      // ANDROID_ID may be null, in which case no hashed id is produced and mmdid is left out of
      // the query.
      String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if(androidId != null) {
         StringBuilder builder = new StringBuilder("mmh_");

         StringBuilder hashed;
         try {
            // Both digests hash the id's bytes in the platform default charset; toHex gives 32 hex
            // characters for MD5 and 40 for SHA1, so the result is 4 + 32 + 1 + 40 = 77 characters
            // long.
            hashed = builder.append(toHex(MessageDigest.getInstance("MD5").digest(androidId.getBytes()))).append("_").append(toHex(MessageDigest.getInstance("SHA1").digest(androidId.getBytes())));
         } catch (Exception e) {
            // If either algorithm is unavailable the partial builder is dropped and null is
            // returned.
            Log.e("MMConversionTracking", "Error: " + e.getMessage());
            return hashedId;
         }

         hashedId = hashed.toString();
      }

      return hashedId;
   }

   private static String getMobileCountryCode(Context context) {
      Configuration configuration = getConfiguration(context);
      // A value of 0 means the configuration has no MCC. The operator string is then split, for
      // example "310260" into "310" and "260", or "23415" into "234" and "15".
      if(configuration.mcc == 0) {
         String operator = getNetworkOperator(context);
         // A null operator string or one shorter than 5 characters falls through, and "0" is
         // returned.
         if(operator != null && operator.length() >= 5) {
            return operator.substring(0, 3);
         }
      }

      return String.valueOf(configuration.mcc);
   }

   private static String getMobileNetworkCode(Context context) {
      Configuration configuration = getConfiguration(context);
      // Same zero check as the country code; the operator string from index 3 on becomes the
      // network code, which may be two or three digits.
      if(configuration.mnc == 0) {
         String operator = getNetworkOperator(context);
         if(operator != null && operator.length() >= 5) {
            return operator.substring(3);
         }
      }

      return String.valueOf(configuration.mnc);
   }

   private static String getNetworkOperator(Context context) {
      return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
   }

   private static boolean isSdkAtLeast14() {
      // Build.VERSION.SDK is the API level as a string and is parsed again on each call.
      return Integer.parseInt(Build.VERSION.SDK) >= 14;
   }

   private static boolean isSdkAtLeast17() {
      return Integer.parseInt(Build.VERSION.SDK) >= 17;
   }

   private static boolean isSdkAtLeast8() {
      return Integer.parseInt(Build.VERSION.SDK) >= 8;
   }

   private static boolean isSdkBetween13And16() {
      // True for API 13 through 16 inclusive; for example 16 passes and 17 fails, leaving later
      // releases to the getRealMetrics path.
      return Integer.parseInt(Build.VERSION.SDK) >= 13 && Integer.parseInt(Build.VERSION.SDK) <= 16;
   }

   private static String formatHeight(DisplayMetrics metrics) {
      return Integer.toString(metrics.heightPixels);
   }

   private static String formatWidth(DisplayMetrics metrics) {
      return Integer.toString(metrics.widthPixels);
   }

   // Calls an int-returning Display method by name; null when unavailable.
   private static String invokeDisplayMethod(Context context, String methodName) {
      String result = null;
      // A context that is not an Activity skips reflection and returns null, so callers use the
      // display metrics.
      if(context instanceof Activity) {
         Display display = ((Activity)context).getWindowManager().getDefaultDisplay();

         try {
            // A missing method, a non-Integer result or any other reflective failure returns null.
            result = String.valueOf(((Integer)Display.class.getMethod(methodName).invoke(display)).intValue());
         } catch (Exception e) {
            return result;
         }
      }

      return result;
   }

   private static String toHex(byte[] bytes) {
      StringBuilder builder = new StringBuilder(bytes.length * 2);

      for(int i = 0; i < bytes.length; ++i) {
         // Each byte, signed in Java, becomes two uppercase hex digits, for example -1 as FF and
         // 10 as 0A.
         builder.append(String.format("%02X", bytes[i]));
      }

      return builder.toString();
   }

   private static class TrackConversionTask extends AsyncTask {
      private TrackConversionTask() {}

      /**
       * Only the first params element is used; an empty or null goal id is logged and skips the
       * request, so no preference is touched.
       */
      protected Void runTracking(TrackConversionTaskParams... paramsArray) {
         TrackConversionTaskParams params = paramsArray[0];
         if(paramsArray == null) {
            Log.e("MMConversionTracking", "Track conversion params cannot be null");
         } else if(TextUtils.isEmpty(params.goalId)) {
            Log.w("MMConversionTracking", "Empty or null goal id");
         } else {
            try {
               // TreeMap orders keys by natural String order, so parameters appear in a stable
               // order in the URL, for example aaid, ate, country, density, dm come first and wpx
               // comes last.
               Map<String, String> query = new TreeMap<String, String>();
               boolean firstLaunch = isFirstLaunch(params.context, params.goalId);
               // The flag is read before sending and reused at the end, so the preference is
               // written only when this request started as a first launch.
               query.put("firstlaunch", firstLaunch ? "1" : "0");
               query.put("density", getDensity(params.context));
               query.put("hpx", getScreenHeight(params.context));
               query.put("wpx", getScreenWidth(params.context));
               if(Build.MODEL != null) {
                  query.put("dm", Build.MODEL);
               }

               if(Build.VERSION.RELEASE != null) {
                  query.put("dv", "Android" + Build.VERSION.RELEASE);
               }

               String trackingEnabled = "true";
               AdvertisingIdClient.Info info;
               String advertisingId;
               // Status 0 means Play services is available; the advertising id is then fetched,
               // which blocks and has to run off the main thread as it does here.
               if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(params.context) == 0
                     && (info = getAdvertisingInfo(params.context)) != null) {
                  advertisingId = info.getId();
                  // ate stays "true" unless limit ad tracking is on, and it is sent only alongside
                  // a non-null aaid.
                  if(advertisingId != null && info.isLimitAdTrackingEnabled()) {
                     trackingEnabled = "false";
                  }
               } else {
                  advertisingId = null;
               }

               // Exactly one kind of identifier is sent: aaid with ate when an advertising id
               // exists, otherwise mmdid when a hashed Android id can be made, and neither when
               // both are missing.
               if(advertisingId != null) {
                  query.put("aaid", advertisingId);
                  query.put("ate", trackingEnabled);
               } else {
                  String hashedId = getHashedDeviceId(params.context);
                  if(hashedId != null) {
                     query.put("mmdid", hashedId);
                  }
               }

               query.put("mcc", getMobileCountryCode(params.context));
               query.put("mnc", getMobileNetworkCode(params.context));
               Locale locale = Locale.getDefault();
               if(locale != null) {
                  query.put("language", locale.getLanguage());
                  query.put("country", locale.getCountry());
               }

               query.put("pkid", getPackageName(params.context));
               query.put("pknm", getAppLabel(params.context));
               query.put("manufacturer", Build.MANUFACTURER);
               query.put("firmware", getFirmwareVersion(params.context));
               query.put("goalId", params.goalId);
               // Each parameter, the first included, is appended with a leading &, giving a query
               // such as ?&aaid=x&ate=true; values are URL-encoded as UTF-8 but keys are not.
               StringBuilder builder = new StringBuilder("https://cvt.mydas.mobi/handleConversion?");
               if(query != null) {
                  for(Map.Entry<String, String> entry : query.entrySet()) {
                     // Any exception while encoding goes to the catch below, and then nothing is
                     // sent.
                     builder.append(String.format("&%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8")));
                  }
               }

               lastRequestUrl = builder.toString();
               // The preference is cleared only when the request got 200 and the goal was on its
               // first launch; a failed first report is sent again with firstlaunch=1 next time.
               if(sendConversionRequest(lastRequestUrl) && firstLaunch) {
                  markLaunched(params.context, params.goalId);
               }
            } catch (Exception e) {
               // Any failure while gathering values or building the URL is logged here, and the
               // task still returns null.
               Log.e("MMConversionTracking", "Error :" + e.getMessage());
            }
         }

         return null;
      }

      @Override
      protected Object doInBackground(Object[] paramsArray) {
         // The cast works because trackConversion passes a TrackConversionTaskParams array to
         // execute.
         return this.runTracking((TrackConversionTaskParams[])paramsArray);
      }
   }

   /**
    * Holder passed from trackConversion to the task; the context is kept until the background work
    * ends.
    */
   private static class TrackConversionTaskParams {
      public Context context;
      public String goalId;

      private TrackConversionTaskParams() {}
   }
}
