/*
 * Answers device-type questions from PackageManager system features and caches each answer in a
 * static Boolean, so each lookup runs once per process; a null field means the answer is not yet
 * computed. c checks its feature only when zzt.k() returns true, and a checks the watch feature
 * only when zzt.i() returns true. b combines them: when zzt.m() is true it also requires c's
 * answer before deferring to a. a() uses no context or cache and reports whether Build.TYPE is
 * "user".
 */
package com.google.android.gms.common.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public final class zzj {
   // Cached results of the system feature lookups.
   private static Boolean b;
   private static Boolean c;
   private static Boolean a;

   @TargetApi(21)
   public static boolean c(Context context) {
      // The cache is filled without locking, so two threads making the first call at once may both
      // run the lookup; the last write wins.
      if(b == null) {
         boolean hasFeature;
         if(zzt.k() && context.getPackageManager().hasSystemFeature("cn.google")) {
            hasFeature = true;
         } else {
            hasFeature = false;
         }

         b = Boolean.valueOf(hasFeature);
      }

      return b.booleanValue();
   }

   @TargetApi(20)
   public static boolean a(Context context) {
      if(a == null) {
         Boolean hasFeature;
         if(zzt.i() && context.getPackageManager().hasSystemFeature("android.hardware.type.watch")) {
            hasFeature = Boolean.valueOf(true);
         } else {
            hasFeature = Boolean.valueOf(false);
         }

         a = hasFeature;
      }

      return a.booleanValue();
   }

   public static boolean d(Context context) {
      if(c == null) {
         c = Boolean.valueOf(context.getPackageManager().hasSystemFeature("android.hardware.type.iot"));
      }

      return c.booleanValue();
   }

   public static boolean a() {
      // Read only for its side effect of initializing the class.
      boolean flag = com.google.android.gms.common.zzg.zzayx;
      return "user".equals(Build.TYPE);
   }

   // A watch device that, on newer releases, also has the cn.google feature.
   @TargetApi(24)
   public static boolean b(Context context) {
      if(zzt.m() && !c(context)) {
         return false;
      } else {
         return a(context);
      }
   }
}
