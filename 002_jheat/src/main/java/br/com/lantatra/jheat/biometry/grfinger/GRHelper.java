/*
 * Captures fingerprints through the GrFinger SDK and passes the results to a BiometricApplet.
 * Construction runs initSDK, which installs the SDK libraries and registers this object for sensor
 * status events. Plugging in a sensor starts capture with this object as image and finger
 * listener. Each acquired image is stored, turned into a template and shown. When the finger is
 * lifted, the latest template goes to the applet and validate is called. The fields fingerprint
 * and template carry state from the image callback to the finger-up callback.
 */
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
 * Implementação da SDK GrFinger (GRIAULE)
 */
public class GRHelper extends BiometryHelper implements IStatusEventListener, IImageEventListener, IFingerEventListener {

    private MatchingContext fingerprintSDK;
    private FingerprintImage fingerprint;
    private Template template;

    private BiometricApplet applet;

    /**
     * Builds a new helper on every call with no caching, so every call also runs initSDK again.
     */
    public static GRHelper getInstance(BiometricApplet applet) {
        System.out.println("getInstance()");
        return new GRHelper(applet);
    }

    private GRHelper(BiometricApplet applet) {
    	System.out.println("private GRHelper()");
        this.applet = applet;
        initSDK();
    }

    @Override
    public void initSDK() {
    	System.out.println("initSDK()");
        try {
            GriauleInstaller.install(this.getClass().getResource("/sdk/FingerprintSDKLibs.zip"));
            GrFingerJava.initializeCapture(this);
        } catch (Exception e) {
            e.printStackTrace();
            // Failures go to the applet and are not thrown, so the constructor still finishes when
            // the SDK could not start.
            applet.reportException(e);
        }
    }
    
    @Override
    public void destroySDK() {
    	try {
			// Errors here are only printed and are not reported to the applet, unlike in the other
			// handlers.
			GrFingerJava.finalizeCapture();
		} catch (GrFingerJavaException e) {
			e.printStackTrace();
		}
    }

    public void extract() {
        System.out.println("extract()");
        try {
        	
        	// Cleared first so that a failed extraction leaves null, not the template of an
        	// earlier finger.
        	template = null;
        	fingerprintSDK = new MatchingContext();
            // Extraindo o template biométrico da imagem coletada
            template = fingerprintSDK.extract(fingerprint);

            // Sets every colour argument to transparent before the biometric image is drawn from
            // the template and the fingerprint.
            GrFingerJava.setBiometricImageColors(GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR,
                    GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR, GrFingerJava.TRANSPARENT_COLOR,
                    GrFingerJava.TRANSPARENT_COLOR);

            applet.showAcquiredImage(GrFingerJava.getBiometricImage(template, fingerprint));

        } catch (GrFingerJavaException e) {
            e.printStackTrace();
            applet.reportException(e);
        }
    }

    public void onSensorPlug(String idSensor) {
    	System.out.println("onSensorPlug()");
        try {
            // This object is passed as both listeners, so onImageAcquired and the finger callbacks
            // below receive this sensor's events.
            GrFingerJava.startCapture(idSensor, this, this);
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
            applet.reportException(e);
        }
    }

    public void onSensorUnplug(String idSensor) {
    	System.out.println("onSensorUnplug()");
        try {
            GrFingerJava.stopCapture(idSensor);
        } catch (GrFingerJavaException e) {
            e.printStackTrace();
            applet.reportException(e);
        }
    }

    public void onImageAcquired(String idSensor, FingerprintImage fingerprint) {
    	System.out.println("onImageAcquired()");
        // Stored in the field because extract reads the image from there, not from a parameter.
        this.fingerprint = fingerprint;
        extract();
    }

    public void onFingerDown(String idSensor) {
    	System.out.println("onFingerDown()");
        applet.setStatus(BiometricApplet.StatusEnum.ACQUIRING);
    }

    public void onFingerUp(String idSensor) {
    	System.out.println("onFingerUp()");
        try {
        	System.out.println("Template: " + template);
        	if(template != null)
        		System.out.println(template.getData().length);
			// Before any extraction, or after a failed one, the template is null and is passed
			// on as is.
			applet.acquireData(template);
			// validate runs after the hand-over whether or not the template is null.
			applet.validate();
		} catch (Exception e) {
			e.printStackTrace();
			applet.reportException(e);
		}
    }
}
