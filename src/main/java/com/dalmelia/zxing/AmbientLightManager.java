/*
 * Listens to the light sensor between start and stop, turning the camera torch on below one lux
 * level and off above a much higher one. start keeps the CameraManager and registers for events;
 * stop unregisters and clears it, after which onSensorChanged ignores events.
 */
package com.dalmelia.zxing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalmelia.zxing.camera.CameraManager;

/**
 * Switches the torch on when the light sensor reads too dark to scan, and off again when it is
 * bright. Does nothing on phones without a light sensor.
 */
public final class AmbientLightManager implements SensorEventListener {

	/**
	 * The gap between the two levels stops the torch from flickering. At 100 lux, for example,
	 * neither branch runs and the torch keeps its last state.
	 */
	private static final float TOO_DARK_LUX = 45.0f;
	private static final float BRIGHT_ENOUGH_LUX = 450.0f;

	private final Context context;
	private CameraManager cameraManager;
	private Sensor lightSensor;

	public AmbientLightManager(Context context) {
		this.context = context;
	}

	public void start(CameraManager cameraManager) {
		this.cameraManager = cameraManager;
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			return;
		}
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		if (lightSensor != null) {
			sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void stop() {
		if (lightSensor != null) {
			SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				sensorManager.unregisterListener(this);
			}
			lightSensor = null;
		}
		// Cleared even when no sensor was registered, so events arriving after stop cannot switch
		// the torch.
		cameraManager = null;
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// values[0] is the light level in lux; an event with no values is skipped.
		if (cameraManager == null || sensorEvent.values == null || sensorEvent.values.length == 0) {
			return;
		}
		float lux = sensorEvent.values[0];
		if (lux <= TOO_DARK_LUX) {
			cameraManager.setTorch(true);
		} else if (lux >= BRIGHT_ENOUGH_LUX) {
			cameraManager.setTorch(false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
