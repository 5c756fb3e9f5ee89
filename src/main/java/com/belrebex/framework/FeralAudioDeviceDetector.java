/*
 * Tracks whether a wired headset, a headset microphone and Bluetooth audio are present, using
 * headset-plug and Bluetooth broadcasts plus a Bluetooth headset profile proxy. It pushes the
 * combined state to native code whenever the output state changes. The constructor starts binding
 * the proxy asynchronously, and until onServiceConnected delivers it, Bluetooth broadcasts read
 * the state as off. All flags live on this receiver and are updated from the broadcast and profile
 * callbacks.
 */
package com.belrebex.framework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class FeralAudioDeviceDetector extends BroadcastReceiver {
   public boolean headsetPlugged;
   public boolean microphoneConnected;
   public boolean bluetoothA2dpOn;
   public BluetoothProfile profile;
   public FeralAudioDeviceDetector.AudioChangeListener listener;
   public Context context;

   public FeralAudioDeviceDetector(Context context, FeralAudioDeviceDetector.AudioChangeListener listener) {
      this.context = context;
      this.listener = listener;
      this.profile = null;
      this.microphoneConnected = false;
      this.headsetPlugged = false;
      this.bluetoothA2dpOn = false;
      // A device without Bluetooth gets a null adapter, and then only wired headset events can
      // change the state.
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter != null) {
         BluetoothProfile.ServiceListener bluetoothListener = new BluetoothProfile.ServiceListener() {
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
               FeralAudioDeviceDetector.this.profile = proxy;
               // Reads the current A2DP route once the proxy arrives and notifies only if it
               // differs from the stored flag.
               AudioManager audioManager = (AudioManager)FeralAudioDeviceDetector.this.context.getSystemService(Context.AUDIO_SERVICE);
               boolean wasBluetoothA2dpOn = FeralAudioDeviceDetector.this.bluetoothA2dpOn;
               FeralAudioDeviceDetector.this.bluetoothA2dpOn = audioManager != null && audioManager.isBluetoothA2dpOn();
               if (wasBluetoothA2dpOn != FeralAudioDeviceDetector.this.bluetoothA2dpOn) {
                  FeralAudioDeviceDetector.this.notifyAudioChanged();
               }
            }

            public void onServiceDisconnected(int profile) {
               // Losing the proxy forces Bluetooth off, because later broadcasts can no longer
               // query connection state without it.
               FeralAudioDeviceDetector.this.profile = null;
               if (FeralAudioDeviceDetector.this.bluetoothA2dpOn) {
                  FeralAudioDeviceDetector.this.bluetoothA2dpOn = false;
                  FeralAudioDeviceDetector.this.notifyAudioChanged();
               }

            }
         };
         adapter.getProfileProxy(context, bluetoothListener, BluetoothProfile.HEADSET);
      }

   }

   public void onReceive(Context context, Intent intent) {
      String intentAction = intent.getAction();
      if (intentAction != null) {
         boolean audioChanged;
         if (intentAction.equals("android.intent.action.HEADSET_PLUG")) {
            // Missing extras default to 0, which counts as unplugged and as no microphone.
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            boolean microphone = intent.getIntExtra("microphone", 0) == 1;
            audioChanged = this.headsetPlugged != plugged;
            // The microphone flag changes even when the plug state does not, but only a plug
            // change notifies. For example, a plugged event with microphone 1 while already
            // plugged updates the flag silently.
            this.microphoneConnected = plugged && microphone;
            this.headsetPlugged = plugged;
            if (!audioChanged) {
               return;
            }
         } else {
            if (!intentAction.equals("android.bluetooth.device.action.ACL_CONNECTED") && !intentAction.equals("android.bluetooth.device.action.ACL_DISCONNECTED") && !intentAction.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
               return;
            }

            BluetoothDevice targetDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (targetDevice == null) {
               return;
            }

            // Keeps the previous Bluetooth flag. The new flag is true only when the proxy exists
            // and reports the broadcast's device as connected.
            audioChanged = this.bluetoothA2dpOn;
            this.bluetoothA2dpOn = this.profile != null && this.profile.getConnectionState(targetDevice) == BluetoothProfile.STATE_CONNECTED;
            if (audioChanged == this.bluetoothA2dpOn) {
               return;
            }
         }

         this.notifyAudioChanged();
      }

   }

   public final void notifyAudioChanged() {
      // The listener object is never called, since its interface is empty; it only gates the
      // native call. Output counts as present if either the wired or the Bluetooth flag is on.
      if (this.listener != null) {
         // The listener is the game activity, which forwards the change to native code
         FeralGameActivity.nativeExternalAudioChanges(this.headsetPlugged || this.bluetoothA2dpOn, this.microphoneConnected);
      }

   }

   public interface AudioChangeListener {
   }
}
