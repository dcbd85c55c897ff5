/*
 * Adapts an object of type g to the zzc.zza interface by holding it in one field and forwarding
 * every overridden call to a method of that object. Values crossing the boundary are converted on
 * the way. Objects returned from g pass through zzd.a before being returned as IObjectWrapper.
 * Incoming IObjectWrapper arguments go through zzd.a and are cast to View. g objects returned by g
 * itself are wrapped again with the static factory. The factory is the only way to build an
 * instance and returns null for a null argument, so every instance holds a non-null g.
 */
package com.google.android.gms.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.g;
import android.view.View;

public final class zzg extends zzc.zza {
   private g a;

   private zzg(g wrapped) {
      this.a = wrapped;
   }

   public static zzg a(g wrapped) {
      // A null g maps to a null result, so d() and h() return null instead of a wrapper around
      // nothing.
      zzg wrapper;
      if(wrapped != null) {
         wrapper = new zzg(wrapped);
      } else {
         wrapper = null;
      }

      return wrapper;
   }

   @Override
   public IObjectWrapper a() {
      return zzd.a(this.a.o());
   }

   @Override
   public void a(Intent intent) {
      this.a.a(intent);
   }

   @Override
   public void a(Intent intent, int requestCode) {
      this.a.startActivityForResult(intent, requestCode);
   }

   @Override
   public void a(IObjectWrapper wrapper) {
      // The cast throws ClassCastException when the unwrapped object is not a View, before g is
      // called.
      View view = (View)zzd.a(wrapper);
      this.a.a(view);
   }

   @Override
   public void a(boolean enabled) {
      this.a.e(enabled);
   }

   @Override
   public Bundle b() {
      return this.a.j();
   }

   @Override
   public void b(IObjectWrapper wrapper) {
      View view = (View)zzd.a(wrapper);
      this.a.b(view);
   }

   @Override
   public void b(boolean enabled) {
      this.a.f(enabled);
   }

   @Override
   public int c() {
      return this.a.h();
   }

   @Override
   public void c(boolean enabled) {
      this.a.d(enabled);
   }

   @Override
   public zzc d() {
      return a(this.a.t());
   }

   @Override
   public void d(boolean enabled) {
      this.a.g(enabled);
   }

   @Override
   public IObjectWrapper e() {
      return zzd.a(this.a.p());
   }

   @Override
   public boolean f() {
      return this.a.B();
   }

   @Override
   public String g() {
      return this.a.i();
   }

   @Override
   public zzc h() {
      return a(this.a.l());
   }

   @Override
   public int i() {
      return this.a.m();
   }

   @Override
   public boolean j() {
      return this.a.C();
   }

   @Override
   public IObjectWrapper k() {
      return zzd.a(this.a.D());
   }

   @Override
   public boolean l() {
      return this.a.u();
   }

   @Override
   public boolean m() {
      return this.a.v();
   }

   @Override
   public boolean n() {
      return this.a.A();
   }

   @Override
   public boolean o() {
      return this.a.x();
   }

   @Override
   public boolean p() {
      return this.a.w();
   }

   @Override
   public boolean q() {
      return this.a.y();
   }

   @Override
   public boolean r() {
      return this.a.z();
   }
}
