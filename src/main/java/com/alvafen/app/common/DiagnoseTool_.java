/*
 * Subclass that builds DiagnoseTool instances only through static getInstance_ factories, since
 * both constructors are private, keeping the given Context and optionally a root fragment object.
 */
package com.alvafen.app.common;

import android.content.Context;

public final class DiagnoseTool_ extends DiagnoseTool {
   private Context context_;
   private Object rootFragment_;

   private DiagnoseTool_(Context context) {
      this.context_ = context;
      init_();
   }

   public static DiagnoseTool_ getInstance_(Context context) {
      return new DiagnoseTool_(context);
   }

   /**
    * Holds no setup steps, though the constructors and rebind still call it.
    */
   private void init_() {
   }

   public void rebind(Context context) {
      this.context_ = context;
      init_();
   }

   public static DiagnoseTool_ getInstance_(Context context, Object rootFragment) {
      return new DiagnoseTool_(context, rootFragment);
   }

   private DiagnoseTool_(Context context, Object rootFragment) {
      this.context_ = context;
      this.rootFragment_ = rootFragment;
      init_();
   }

}
