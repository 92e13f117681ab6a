// Stand-in for com.griaule.grfingerjava.GrFingerJava of the GrFinger fingerprint SDK: a reader of image files instead of a device.
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * There is one reader, SENSOR_ID, and it is plugged in as soon as capture is initialized. While it
 * captures, setting the system property IMAGE_PROPERTY to the path of an image file is putting a
 * finger on it: the reader's thread takes the property away, reads the file and raises finger down,
 * image acquired and finger up, in that order. So -Dgrfinger.image=&lt;file&gt; gives one read soon
 * after capture starts, and each later System.setProperty gives one more.
 */
public class GrFingerJava {

	public static final String IMAGE_PROPERTY = "grfinger.image";

	public static final String SENSOR_ID = "image-file";

	/** The stand-in draws nothing over the images it returns, so it has no other colour. */
	public static final int TRANSPARENT_COLOR = -1;

	private static final long POLL_MILLIS = 100;

	private static Thread reader;

	public static void initializeCapture(IStatusEventListener listener) throws GrFingerJavaException {
		listener.onSensorPlug(SENSOR_ID);
	}

	public static void finalizeCapture() throws GrFingerJavaException {
		stopCapture(SENSOR_ID);
	}

	public static synchronized void startCapture(String id, final IFingerEventListener fingerListener,
			final IImageEventListener imageListener) throws GrFingerJavaException {
		stopCapture(id);
		reader = new Thread("GrFinger reader " + id) {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
					String path = System.getProperty(IMAGE_PROPERTY);
					if (path != null) {
						System.clearProperty(IMAGE_PROPERTY);
						try {
							byte[] data = Files.readAllBytes(new File(path).toPath());
							FingerprintImage fingerprint = new FingerprintImage(data, ImageIO.read(new ByteArrayInputStream(data)));
							fingerListener.onFingerDown(SENSOR_ID);
							imageListener.onImageAcquired(SENSOR_ID, fingerprint);
							fingerListener.onFingerUp(SENSOR_ID);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public static synchronized void stopCapture(String id) throws GrFingerJavaException {
		if (reader != null) {
			reader.interrupt();
			reader = null;
		}
	}

	/**
	 * The SDK draws the features it found over the image in these colours. The stand-in finds none,
	 * so the colours are not used.
	 */
	public static void setBiometricImageColors(int... colors) {
	}

	/**
	 * The image of the read the template was extracted from.
	 */
	public static BufferedImage getBiometricImage(Template template, FingerprintImage fingerprint) {
		return fingerprint.getImage();
	}

}
