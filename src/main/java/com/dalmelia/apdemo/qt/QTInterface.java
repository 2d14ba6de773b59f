package com.dalmelia.apdemo.qt;

import com.dalmelia.apdemo.async.ScanQRAsyncTask;

/**
 * The calls a Qt front makes into the robot library (answers go back through QTJni.SendSignal).
 */
public class QTInterface {

	/**
	 * The type of the robot connected last (-1: none yet).
	 */
	public static int getConnectedRobotType() {
		return ScanQRAsyncTask.getAsyncTask().getConnectedRobotType();
	}
}
