/*
 * Reports display-cutout safe-area insets to native code as fractions of the decor view's size.
 * The constructor installs this object as the decor view's insets listener and asks for an insets
 * pass. Each pass posts a runnable to the view, so the measurement runs later with the view's
 * current width and height.
 */
package com.belrebex.framework;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class FeralDisplayCutoutWatcher implements View.OnApplyWindowInsetsListener {
   public static native void nativeSetSafeAreaInsets(float left, float top, float right, float bottom);

   public FeralGameActivity activity;

   public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
      if (insets != null) {
         DisplayCutout cutout = insets.getDisplayCutout();
         view.post(new FeralDisplayCutoutWatcher.InsetsRunnable(view, cutout));
      }

      return insets;
   }

   public FeralDisplayCutoutWatcher(FeralGameActivity activity) {
      this.activity = activity;
      this.activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(this);
      this.activity.getWindow().getDecorView().requestApplyInsets();
   }

   public class InsetsRunnable implements Runnable {
      public final View view;
      public final DisplayCutout cutout;

      /**
       * Each bounding rect that touches an edge widens that edge's inset, and the largest value
       * wins. For example, a rect (400,0,680,90) on a 1080x2400 view touches only the top, giving
       * top = 90/2400 = 0.0375.
       */
      public void run() {
         float left = 0.0F;
         float top = 0.0F;
         float right = 0.0F;
         float bottom = 0.0F;
         float viewWidth = this.view.getWidth();
         float viewHeight = this.view.getHeight();
         // With no cutout, all four insets are reported as zero.
         if (this.cutout != null) {
            for (Rect rect : this.cutout.getBoundingRects()) {
               if (rect.left == 0) {
                  left = Math.max(rect.right / viewWidth, left);
               }

               if (rect.top == 0) {
                  top = Math.max(rect.bottom / viewHeight, top);
               }

               // The right and bottom insets use the rect's width or height rather than its far
               // coordinate, because such a rect ends at the view edge.
               if (rect.right == (int)viewWidth) {
                  right = Math.max((rect.right - rect.left) / viewWidth, right);
               }

               if (rect.bottom == (int)viewHeight) {
                  bottom = Math.max((rect.bottom - rect.top) / viewHeight, bottom);
               }
            }
         }

         FeralDisplayCutoutWatcher.nativeSetSafeAreaInsets(left, top, right, bottom);
      }

      public InsetsRunnable(View view, DisplayCutout cutout) {
         this.view = view;
         this.cutout = cutout;
      }

   }
}
