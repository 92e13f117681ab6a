// Stand-in for com.griaule.grfingerjava.IFingerEventListener of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

/**
 * Told when a finger is put on a reader and when it is lifted.
 */
public interface IFingerEventListener {

	void onFingerDown(String id);

	void onFingerUp(String id);

}
