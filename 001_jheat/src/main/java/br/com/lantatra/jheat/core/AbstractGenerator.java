/*
 * Base class for generators: it holds the shared configuration and turns relative template paths
 * into output paths under the configured application context.
 */
package br.com.lantatra.jheat.core;

import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

public abstract class AbstractGenerator implements GeneratorInterface {
	
	private JHeatConfiguration configuration;

	protected AbstractGenerator(){}

	public AbstractGenerator(JHeatConfiguration configuration) {
		this.configuration = configuration;
	}

	public JHeatConfiguration getConfiguration() {
		return this.configuration;
	}

	public String getFileNameFromTemplate(String filename) {
		// Plain concatenation, so the argument must bring its own leading slash: context "/app"
		// and "/index.jsp" give "/app/index.jsp".
		return configuration.getApplicationContext().concat(filename);
	}
	
}
