package br.com.lantatra.jheat.biometry.grfinger;

import br.com.lantatra.jheat.biometry.BiometricApplet;
import br.com.lantatra.jheat.biometry.BiometryHelper;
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
 * Same flow as GRHelper, but bound to BiometricApplet and its StatusEnum. The template is sent
 * when the finger is lifted, not after extraction.
 */
public class GRHelper__OLD extends BiometryHelper implements IStatusEventListener, IImageEventListener, IFingerEventListener {

	private MatchingContext fingerprintSDK;
	private FingerprintImage fingerprint;
	private Template template;

	private BiometricApplet applet;

	public static GRHelper__OLD getInstance(BiometricApplet applet) {
		System.out.println("getInstance()");
		return new GRHelper__OLD(applet);
	}

	private GRHelper__OLD(BiometricApplet applet) {
		System.out.println("private GRHelper()");
		this.applet = applet;
	}

		
	/**
	 * Capture is initialized straight after the libraries are installed. If the install fails, it
	 * is skipped.
	 */
	public void initSDK() {
		System.out.println("initSDK()");
		try {
			GriauleInstaller.install(getClass().getResource("/sdk/FingerprintSDKLibs.zip"));
			
			GrFingerJava.initializeCapture(this);
			
		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}

	public void destroySDK() {
		try {
			GrFingerJava.finalizeCapture();
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the template without sending it. onFingerUp passes the stored one to the applet.
	 */
	public void extract() {
		System.out.println("extract()");
		try {
			template = null;
			// Instância um novo motor biométrico
			fingerprintSDK = new MatchingContext();

			// Extrai o template digital da imagem capturada
			template = fingerprintSDK.extract(fingerprint);

			// The colours are set before getBiometricImage so the rendered print carries no
			// overlay.
			GrFingerJava.setBiometricImageColors(GrFingerJava.TRANSPARENT_COLOR, 
												 GrFingerJava.TRANSPARENT_COLOR,
												 GrFingerJava.TRANSPARENT_COLOR,
												 GrFingerJava.TRANSPARENT_COLOR,
												 GrFingerJava.TRANSPARENT_COLOR, 
												 GrFingerJava.TRANSPARENT_COLOR);

			// Mostra a imagem
			applet.setFingerImageData(GrFingerJava.getBiometricImage(template, fingerprint));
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
			GrFingerJava.startCapture(id, this, this);
			applet.setStatus(BiometricApplet.StatusEnum.WAITING);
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
			applet.setStatus(BiometricApplet.StatusEnum.UNPLUGGED);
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
		applet.setStatus(BiometricApplet.StatusEnum.ACQUIRING);
	}

	// Esta função será chamada quando um dedo for removido do leitor.
	public void onFingerUp(String id) {
		System.out.println("onFingerUp()");
		try {
			// The template is whatever extract last stored. It is null before any extraction or
			// after a failed one, and even then it is still passed to setFingerTemplate.
			System.out.println("Template: " + template);
			// Prints the template's byte count only when one exists.
			if (template != null){
				System.out.println((template.getData().length));
			}
			applet.setFingerTemplate(template);
		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
	}
}
