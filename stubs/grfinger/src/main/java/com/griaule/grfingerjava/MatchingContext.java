// Stand-in for com.griaule.grfingerjava.MatchingContext of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Extracts templates and compares them. A template's data is the SHA-256 digest of the image file
 * the reader read, so two templates match only when they come from the same image.
 */
public class MatchingContext {

	/**
	 * The quality comes from the contrast of the image, the standard deviation of its grey levels
	 * (0 to 127.5): below 16 no ridges stand out and the read is refused (-1), below 32 it is low
	 * (0), below 48 medium (1), else high (2).
	 */
	public Template extract(FingerprintImage fingerprint) throws GrFingerJavaException {
		BufferedImage image = fingerprint.getImage();
		if (image == null) {
			throw new GrFingerJavaException("The reader's file holds no image.");
		}
		double sum = 0;
		double squares = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int rgb = image.getRGB(x, y);
				double grey = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3.0;
				sum += grey;
				squares += grey * grey;
			}
		}
		double pixels = (double) image.getWidth() * image.getHeight();
		double deviation = Math.sqrt(Math.max(0, squares / pixels - (sum / pixels) * (sum / pixels)));
		int quality = deviation < 16 ? -1 : deviation < 32 ? 0 : deviation < 48 ? 1 : 2;
		try {
			return new Template(MessageDigest.getInstance("SHA-256").digest(fingerprint.getData()), quality);
		} catch (NoSuchAlgorithmException e) {
			throw new GrFingerJavaException(e.getMessage(), e);
		}
	}

	public boolean verify(Template stored, Template captured) {
		return Arrays.equals(stored.getData(), captured.getData());
	}

}
