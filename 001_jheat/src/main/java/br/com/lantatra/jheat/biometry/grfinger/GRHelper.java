package br.com.lantatra.jheat.biometry.grfinger;

import br.com.lantatra.jheat.biometry.BiometryHelper;
import br.com.lantatra.jheat.biometry.applet.BiometricAppletInterface;
import br.com.lantatra.jheat.biometry.applet.ReaderStatusEnum;
import br.com.lantatra.jheat.webcontent.biometry.GriauleInstaller;

import com.griaule.grfingerjava.FingerprintImage;
import com.griaule.grfingerjava.GrFingerJava;
import com.griaule.grfingerjava.GrFingerJavaException;
import com.griaule.grfingerjava.IFingerEventListener;
import com.griaule.grfingerjava.IImageEventListener;
import com.griaule.grfingerjava.IStatusEventListener;
import com.griaule.grfingerjava.MatchingContext;
import com.griaule.grfingerjava.Template;

/**
 * Forwards the SDK's reader, image and finger callbacks to the applet. Each instance keeps the
 * last captured image and its template, and getInstance always builds a new instance.
 */
public class GRHelper extends BiometryHelper implements IStatusEventListener, IImageEventListener, IFingerEventListener {

	private MatchingContext fingerprintSDK;
	private FingerprintImage fingerprint;
	private Template template;

	private BiometricAppletInterface applet;

	public static GRHelper getInstance(BiometricAppletInterface applet) {
		System.out.println("getInstance()");
		return new GRHelper(applet);
	}

	private GRHelper(BiometricAppletInterface applet) {
		System.out.println("private GRHelper()");
		this.applet = applet;
	}

	/**
	 * Registers this object for plug and unplug events. A failure goes to the applet rather than
	 * to the caller.
	 */
	public void startCapture() {
		try {
			GrFingerJava.initializeCapture(this);
		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	public void stopCapture() {
		try {
			GrFingerJava.finalizeCapture();
		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	/**
	 * The bundled native libraries are installed before any capture call. If the install fails,
	 * startCapture is skipped and the error is reported.
	 */
	public void initSDK() {
		System.out.println("initSDK()");
		try {
			GriauleInstaller.install(getClass().getResource("/sdk/FingerprintSDKLibs.zip"));

			startCapture();

		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	/**
	 * Unlike stopCapture, a failure here is only printed and never reported to the applet.
	 */
	public void destroySDK() {
		try {
			GrFingerJava.finalizeCapture();
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for each acquired image. It builds a new MatchingContext on every call, then sends the
	 * template, the image and finally ACQUIRED. An extraction error skips all three.
	 */
	public void extract() {
		System.out.println("extract()");
		try {
			// Instância um novo motor biométrico
			fingerprintSDK = new MatchingContext();

			// Extrai o template digital da imagem capturada
			template = fingerprintSDK.extract(fingerprint);

			// Every overlay colour is made transparent before getBiometricImage renders the image,
			// so no marks are drawn over the print.
			GrFingerJava.setBiometricImageColors(GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR);

			applet.setTemplate(template);

			// Mostra a imagem
			applet.setFingerImageData(GrFingerJava.getBiometricImage(template, fingerprint));
			applet.setReaderStatus(ReaderStatusEnum.ACQUIRED);
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	// REGION:IStatusEvents
	// Esta função será chamada quando o leitor for ligado.
	public void onSensorPlug(String id) {
		System.out.println("onSensorPlug()");
		try {
			// This object receives the image and finger events from the newly plugged reader. The
			// status changes only if the start succeeds.
			GrFingerJava.startCapture(id, this, this);
			applet.setReaderStatus(ReaderStatusEnum.WAITING);
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	// Esta função será chamada quando o leitor for desligado.
	public void onSensorUnplug(String id) {
		System.out.println("onSensorUnplug()");
		try {
			GrFingerJava.stopCapture(id);
			applet.setReaderStatus(ReaderStatusEnum.UNPLUGGED);
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	// REGION:IImageEvents
	// Esta função será chamada quando uma imagem for capturada.
	public void onImageAcquired(String id, FingerprintImage fingerprint) {
		System.out.println("onImageAcquired()");
		this.fingerprint = fingerprint; // apenas armazenaremos a imagem.
		extract(); // aplicará os dados da imagem na interface de usuário.
	}

	// REGION:IFingerEvents
	// Esta função será chamada quando um dedo for colocado no leitor.
	public void onFingerDown(String id) {
		System.out.println("onFingerDown()");
		applet.setReaderStatus(ReaderStatusEnum.ACQUIRING);
	}

	// Esta função será chamada quando um dedo for removido do leitor.
	public void onFingerUp(String id) {
	}

}
