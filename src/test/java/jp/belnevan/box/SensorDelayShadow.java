/*
 * Extends Robolectric's SensorManager shadow so each listener registration first stores its rate
 * in the static delay and then registers as usual; tests read delay after accele_start.
 */
package jp.belnevan.box;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensorManager;

/** Robolectric's SensorManager, keeping the delay of the last registration for the tests. */
@Implements(SensorManager.class)
public class SensorDelayShadow extends ShadowSensorManager {
  /**
   * -1 until the first registration; static, so it holds across activities.
   */
  static int delay = -1;

  @Implementation
  @Override
  protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
    delay = rate;
    return super.registerListener(listener, sensor, rate);
  }
}
