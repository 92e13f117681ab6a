package shop;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import br.com.lantatra.jheat.biometry.BiometricApplet;

/**
 * Does a browser's part for the biometric applets, which no browser hosts now: a window, the applet's parameters
 * (arguments name=value after the class name) through an AppletStub, init and start. Each line read from standard
 * input is an image file put on the reader stand-in, as -Dgrfinger.image does once; at its end the capture
 * applet's template and quality are printed and the launcher ends.
 */
public class AppletLauncher {

	@SuppressWarnings("deprecation")
	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(Integer.getInteger("width", 450), Integer.getInteger("height", 350));
		frame.setVisible(true);
		applet.init();
		frame.validate();
		applet.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			System.setProperty("grfinger.image", line);
		// At the end of the input, what the page's authentic() copies from the capture applet into its form.
		if (applet instanceof BiometricApplet)
			System.out.println("template=" + ((BiometricApplet) applet).getTemplate() + " quality=" + ((BiometricApplet) applet).getQualityExtraction());
		System.exit(0);
	}
}
