/*
 * Declares the callbacks through which capture code hands a UI the reader status, the rendered
 * finger image, the extracted template and any caught exception, plus icons shared from classpath
 * resources. GRHelper calls these from the reader's event callbacks.
 */
package br.com.lantatra.jheat.biometry.applet;

import com.griaule.grfingerjava.Template;

import java.awt.Image;

import javax.swing.ImageIcon;

public interface BiometricAppletInterface {
	/**
	 * Loaded once, when the interface is first initialized; ReaderStatusEnum uses these three
	 * status icons for its constants.
	 */
	public static final ImageIcon waitingIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/waiting.png"));
	public static final ImageIcon okIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/ok.png"));
	public static final ImageIcon errorIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/error.png"));

	public static final ImageIcon leftHandIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/mao-esquerda.png"));
	public static final ImageIcon rightHandIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/mao-direita.png"));
	public static final ImageIcon fingerprintIcon = new ImageIcon(BiometricAppletInterface.class.getResource("/images/fingerprint-icon.png"));

	/**
	 * GRHelper sets WAITING on plug, UNPLUGGED on unplug, ACQUIRING on finger down and ACQUIRED
	 * after a successful extraction.
	 */
	public void setReaderStatus(ReaderStatusEnum status);

	public void setFingerImageData(Image imageData);

	public void setTemplate(Template template);

	/**
	 * Receives exceptions caught by the capture code after their stack trace is printed.
	 */
	public void reportException(Throwable throwable);

}
