/*
 * Each run is one pass that reconciles the detector's attachedDeviceIds with the input manager. It
 * reads detector.ready and trackingEnabled, so they must be set before the task is posted, and it
 * registers the detector itself as the listener for later changes.
 */
package com.belrebex.framework;

/**
 * Starts tracking game controllers while the activity is resumed and the engine wants them
 * (joysticks already attached are reported, gone ones dropped), and stops it otherwise.
 */
public class ControllerScanTask implements Runnable {
   public final FeralGameControllerDetector detector;

   public void run() {
      if (detector.ready && detector.trackingEnabled) {
         detector.inputManager.registerInputDeviceListener(detector, null);
         int[] deviceIds = detector.inputManager.getInputDeviceIds();
         // The loop walks an array copy, so the set may change while removals are reported.
         for (Integer deviceId : detector.attachedDeviceIds.toArray(new Integer[0])) {
            if (detector.inputManager.getInputDevice(deviceId) == null) {
               detector.onInputDeviceRemoved(deviceId);
            }
         }

         // Every current id is offered, keyboards included; DeviceTest shows only the joystick
         // reaching the engine, so the filtering happens in onInputDeviceAdded.
         for (int deviceId : deviceIds) {
            detector.onInputDeviceAdded(deviceId);
         }
      } else {
         detector.inputManager.unregisterInputDeviceListener(detector);
      }
   }

   public ControllerScanTask(FeralGameControllerDetector detector) {
      this.detector = detector;
   }
}
