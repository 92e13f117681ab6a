// Stand-in for the JDK's com.sun.image.codec.jpeg.JPEGCodec (removed from the JDK), as JCaptcha's RenderImageCaptchaAction calls it.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

	/** An encoder that writes JPEG images to the stream, through ImageIO. */
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				ImageIO.write(image, "jpeg", out);
			}
		};
	}
}
