/*
 * Checks whether two fingerprint templates, given as byte arrays, match in a one-to-one GrFinger
 * verification, and returns false when either array is null. Each call first runs
 * GriauleInstaller.install on the bundled SDK zip resource and creates a new MatchingContext.
 */
package br.com.lantatra.jheat.webcontent.biometry;

import com.griaule.grfingerjava.GrFingerJavaException;
import com.griaule.grfingerjava.MatchingContext;
import com.griaule.grfingerjava.Template;

import java.io.IOException;

import javax.servlet.ServletException;

public class BiometricAuthentication {
	
    public static boolean autentica(byte[] hashDevice, byte[] hashDataBase) throws ServletException, IOException, UnsupportedOperationException, GrFingerJavaException {
    	
    	GriauleInstaller.install(BiometricAuthentication.class.getResource("/sdk/FingerprintSDKLibs.zip"));
		
		MatchingContext grfingerSDK = new MatchingContext();
		Template templeteDispositivo = null;
		Template templateSegurado = null;
		// If either array is null the result is false, but the installer call and the
		// MatchingContext creation above have already run by then.
		if(hashDevice != null && hashDataBase != null) {
			
			templeteDispositivo = new Template(hashDevice);
			templateSegurado = new Template(hashDataBase);
			boolean matched = false;
			if (templateSegurado != null && templeteDispositivo != null) {
				// Fazendo a verificação 1:1 dos templates extraídos
				matched = grfingerSDK.verify(templateSegurado, templeteDispositivo);
			}
			// The value from verify is returned as it is, with the database template given as the
			// first argument.
			return matched;
		}
		return false;
	}
}
