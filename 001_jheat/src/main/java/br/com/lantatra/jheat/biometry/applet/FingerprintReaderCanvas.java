/*
 * Canvas that draws a fingerprint image scaled down to fit its width, keeping both the original
 * and the scaled copy.
 */
package br.com.lantatra.jheat.biometry.applet;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

public class FingerprintReaderCanvas extends Canvas {
	private static final long serialVersionUID = 1L;

	private Image fingerprintImage;
	private Image resizedFingerprintImage;

	@Override
	public void paint(Graphics g) {
		if (fingerprintImage != null){
			// Drawn at offset 10,10, the margin that the minus 10 in setFingerprintImage allows
			// for.
			g.drawImage(resizedFingerprintImage, 10, 10, null);
		}
	}

	public Image getFingerprintImage() {
		return fingerprintImage;
	}

	/**
	 * Requires a non-null image; width is the smaller of canvas width minus 10 and image width,
	 * height -1 keeps the aspect ratio, e.g. a 300-wide image on a 200-wide canvas becomes 190
	 * wide.
	 */
	public void setFingerprintImage(Image fingerprintImage) {
		this.fingerprintImage = fingerprintImage;
		resizedFingerprintImage = this.fingerprintImage.getScaledInstance(Math.min(getWidth()-10, fingerprintImage.getWidth(null)), -1, Image.SCALE_SMOOTH);
	}

	public Image getResizedFingerprintImage() {
		return resizedFingerprintImage;
	}
	
	
}
