/*
 * Reports joystick-class input devices to native code as they are added or removed. A list of
 * reported ids ensures each device is announced once and is removed only if it was announced.
 * setTrackingEnable stores the flag and schedules ControllerScanTask on the UI thread, while the
 * InputDeviceListener callbacks do the reporting.
 */
package com.belrebex.framework;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;
import java.util.List;

@KeepName
class FeralGameControllerDetector implements InputManager.InputDeviceListener {
   public static native void nativeInputDeviceAdded(int androidDeviceId, String gameDeviceName, int gameDeviceVendorId, int gameDeviceProductId);

   public static native void nativeInputDeviceRemoved(int androidDeviceId);

   public Activity activity;
   public InputManager inputManager;
   /**
    * Holds the ids sent to native code: an id is in this list exactly when nativeInputDeviceAdded
    * ran for it and no removal has followed.
    */
   public List<Integer> attachedDeviceIds;
   public boolean ready;
   public boolean trackingEnabled;

   @Keep
   public void setTrackingEnable(final boolean trackingEnabled) {
      this.trackingEnabled = trackingEnabled;
      this.activity.runOnUiThread(new ControllerScanTask(this));
   }

   public void onInputDeviceAdded(int deviceId) {
      if (!this.attachedDeviceIds.contains(deviceId)) {
         InputDevice device = this.inputManager.getInputDevice(deviceId);
         // Skips devices that have no joystick source bit or have vanished before lookup; they can
         // still be reported if added again later.
         if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            this.attachedDeviceIds.add(deviceId);
            nativeInputDeviceAdded(deviceId, device.getName(), device.getVendorId(), device.getProductId());
         }

      }
   }

   public void onInputDeviceChanged(int deviceId) {
   }

   public void onInputDeviceRemoved(int deviceId) {
      int deviceIndex = this.attachedDeviceIds.indexOf(deviceId);
      if (deviceIndex >= 0) {
         nativeInputDeviceRemoved(deviceId);
         // Removes by the found index, so List.remove(int) never treats the device id itself as a
         // position.
         this.attachedDeviceIds.remove(deviceIndex);
      }

   }

   public FeralGameControllerDetector(Activity activity) {
      this.activity = activity;
      this.inputManager = (InputManager)activity.getSystemService(Context.INPUT_SERVICE);
      this.attachedDeviceIds = new ArrayList();
      this.ready = false;
      this.trackingEnabled = false;
   }
}
