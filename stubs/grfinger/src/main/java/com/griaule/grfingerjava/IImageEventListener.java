// Stand-in for com.griaule.grfingerjava.IImageEventListener of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

/**
 * Told when a reader has taken an image of a finger.
 */
public interface IImageEventListener {

	void onImageAcquired(String id, FingerprintImage fingerprint);

}
