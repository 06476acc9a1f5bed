/*
 * Turns accelerometer readings into shake callbacks. Each event's three axis values are divided by
 * standard gravity and combined into one g-force magnitude; a reading above 2.3 calls the
 * listener. Every method first asks CrashShieldHandler whether this object is flagged and returns
 * if so. Any throwable is passed to handleThrowable rather than thrown.
 */
package app.sensor;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener
{
    public interface OnShakeListener
    {
        void onShake();
    }

    public OnShakeListener listener;

    public void setOnShakeListener(OnShakeListener listener)
    {
        if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(this)) return;
        try {
        this.listener = listener;
        } catch (Throwable t) {
            com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(t, this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(this)) return;
        try {
        // With no listener set, readings are ignored without computing anything.
        if (listener != null)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // Converts m/s² into multiples of g, so a device at rest reads about 1.0.
            double gX = x / SensorManager.GRAVITY_EARTH;
            double gY = y / SensorManager.GRAVITY_EARTH;
            double gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be 1.0 when the device is stationary
            double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            // Each event above the threshold calls onShake, so one shake can fire several times.
            // For example, axes (20, 10, 5) give about 22.9 m/s², which is about 2.34 g and fires.
            if (gForce > 2.3f)
            {
                listener.onShake();
            }
        }
        } catch (Throwable t) {
            com.facebook.internal.instrument.crashshield.CrashShieldHandler.handleThrowable(t, this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i)
    {
        if (com.facebook.internal.instrument.crashshield.CrashShieldHandler.isObjectCrashing(this)) return;
    }

}
