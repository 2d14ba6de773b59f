package com.dalmelia.apdemo.brainb.domain;

/**
 * Told by DalmeliaService when the device's network comes up or goes away.
 */
public interface NetworkChangesListening {
	void connectNetwork();

	void offNetwork();
}
