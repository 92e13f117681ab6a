// Stand-in for com.griaule.grfingerjava.IStatusEventListener of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

/**
 * Told when a reader is plugged in or taken away.
 */
public interface IStatusEventListener {

	void onSensorPlug(String id);

	void onSensorUnplug(String id);

}
