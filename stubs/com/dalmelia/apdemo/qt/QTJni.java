// Stand-in for the Qt host's native side of the bridge (the real SendSignal is a JNI call into the Qt front); it prints and records each signal.
package com.dalmelia.apdemo.qt;

import java.util.ArrayList;
import java.util.List;

public class QTJni {

	private static final List<String[]> SIGNALS = new ArrayList<String[]>();

	/** Hands a signal (name, value) to the Qt front. */
	public static void SendSignal(String name, String value) {
		synchronized (SIGNALS) {
			SIGNALS.add(new String[] { name, value });
		}
		System.out.println("QTJni.SendSignal " + name + " = " + value);
	}

	/** The signals sent so far, oldest first, each {name, value}. */
	public static List<String[]> getSignals() {
		synchronized (SIGNALS) {
			return new ArrayList<String[]>(SIGNALS);
		}
	}

	/** Forgets the recorded signals. */
	public static void clearSignals() {
		synchronized (SIGNALS) {
			SIGNALS.clear();
		}
	}
}
