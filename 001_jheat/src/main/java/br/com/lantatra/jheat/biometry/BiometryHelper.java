/*
 * Abstract pair of hooks that start up and shut down a biometric SDK.
 */
package br.com.lantatra.jheat.biometry;

public abstract class BiometryHelper {

	public abstract void initSDK();
	
	public abstract void destroySDK();
	
}
