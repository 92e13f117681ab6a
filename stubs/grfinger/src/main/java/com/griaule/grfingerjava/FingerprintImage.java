// Stand-in for com.griaule.grfingerjava.FingerprintImage of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;

/**
 * One read of the reader: the bytes of the image file and the image they hold (null when they are
 * not an image).
 */
public class FingerprintImage {

	private byte[] data;
	private BufferedImage image;

	FingerprintImage(byte[] data, BufferedImage image) {
		this.data = data;
		this.image = image;
	}

	byte[] getData() {
		return data;
	}

	BufferedImage getImage() {
		return image;
	}

}
