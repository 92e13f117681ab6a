/*
 * Drives a whole project generation: it loads the configuration, chains a fixed sequence of view
 * and config builders, and then runs them. Calling build first writes the application name, title
 * and description into the web.xml, index.jsp and main template files under the application
 * context. It then calls each registered builder's build in the order the builders were added.
 * Errors are logged and rethrown as JHeatException, carrying only the message.
 */
package br.com.lantatra.jheat.core;

import br.com.lantatra.jheat.core.builders.AjaxDetailsBuilder;
import br.com.lantatra.jheat.core.builders.AuthenticatorFormBuilder;
import br.com.lantatra.jheat.core.builders.JHeatTagBuilder;
import br.com.lantatra.jheat.core.builders.ListingsBuilder;
import br.com.lantatra.jheat.core.builders.MasterDetailFormBuilder;
import br.com.lantatra.jheat.core.builders.MenuBuilder;
import br.com.lantatra.jheat.core.builders.MethodFormBuilder;
import br.com.lantatra.jheat.core.builders.ReportFormBuilder;
import br.com.lantatra.jheat.core.builders.SectionBuilder;
import br.com.lantatra.jheat.core.builders.SimpleDetailsBuilder;
import br.com.lantatra.jheat.core.builders.SimpleFormBuilder;
import br.com.lantatra.jheat.core.builders.StepFormBuilder;
import br.com.lantatra.jheat.core.builders.StrutsConfigBuilder;
import br.com.lantatra.jheat.core.builders.TilesDefinitionsBuilder;
import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.ConfigFactory;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Generator extends AbstractGenerator {

	/**
	 * Placeholder keys handed to FileUtils.putKeyValue, each together with a value and the file to
	 * write it into.
	 */
	private final String FILE_KEY_APPLICATION_TITLE = "APPLICATION_TITLE";
	private final String FILE_KEY_APPLICATION_NAME = "APPLICATION_NAME";
	private final String FILE_KEY_APPLICATION_DESCRIPTION = "APPLICATION_DESCRIPTION";
	
	/**
	 * Builders in insertion order; build runs them in exactly this order.
	 */
	private List<GeneratorInterface> generators;
	private static Log log = LogFactory.getLog(Generator.class);
	private final static String ERROR_ON_GENERATING = "Error on project generation.";

	public Generator(JHeatConfiguration configuration) {
		super(configuration);
		this.generators = new ArrayList<GeneratorInterface>();
	}
	
	/**
	 * The JHeatException thrown for a missing configuration is itself caught below, logged, and
	 * rethrown as a new JHeatException around a FileNotFoundException that carries only the
	 * message, as are failures from any builder constructor.
	 */
	public static GeneratorInterface getDefaultGenerator() {
		try {
			JHeatConfiguration configuration = ConfigFactory.getConfiguration();
			if (configuration == null){
				throw new JHeatException(new FileNotFoundException("The file 'jheat.cfg.xml' was not found."));
			}
			Generator s = new Generator(configuration);
			// Each builder gets the same configuration instance, and the chain order here is the
			// run order used by build.
			s.addGenerator(new SectionBuilder(configuration)).
			addGenerator(new MenuBuilder(configuration)).
			addGenerator(new ListingsBuilder(configuration)).
			addGenerator(new SimpleDetailsBuilder(configuration)).
			addGenerator(new AjaxDetailsBuilder(configuration)).
			addGenerator(new SimpleFormBuilder(configuration)).
			addGenerator(new MasterDetailFormBuilder(configuration)).
			addGenerator(new MethodFormBuilder(configuration)).
			addGenerator(new JHeatTagBuilder(configuration)).
			addGenerator(new StepFormBuilder(configuration)).
			addGenerator(new ReportFormBuilder(configuration)).
			addGenerator(new AuthenticatorFormBuilder(configuration)).
			addGenerator(new StrutsConfigBuilder(configuration)).
			addGenerator(new TilesDefinitionsBuilder(configuration));
			return s;
		} catch (Exception e) {
			log.error(ERROR_ON_GENERATING, e);
			throw new JHeatException(new FileNotFoundException(e.getMessage()));
		}
	}
	
	/**
	 * Convenience entry point: builds the default chain and runs it at once.
	 */
	public static void run() {
		getDefaultGenerator().build();
	}

	/**
	 * Returns this so calls can be chained; a null generator is silently skipped instead of
	 * stored.
	 */
	public Generator addGenerator(GeneratorInterface generator) {
		if (generator != null)
			generators.add(generator);
		return this;
	}

	public void build() {
		try {
			// Placeholder setup runs before any builder, and its failures are only logged, so
			// generation goes on even if those keys were not written.
			initializeGeneration();
			
			// The first builder that throws stops the loop, so later builders never run; the
			// original cause survives only in the log.
			for (GeneratorInterface generator : generators) {
				generator.build();
			}
			
			log.info("The project was successfully generated.");
		} catch (Exception e) {
			log.error(ERROR_ON_GENERATING, e);
			throw new JHeatException(e.getMessage());
		}
	}

	private void initializeGeneration() {
		try {	
			
			// The application name is a fixed literal, while the title and description come from
			// the configuration and go into both index.jsp and MainTemplate.jsp.
			FileUtils.putKeyValue(FILE_KEY_APPLICATION_NAME, "jHeat Generated Application", getFileNameFromTemplate("/WEB-INF/web.xml"));
			FileUtils.putKeyValue(FILE_KEY_APPLICATION_TITLE, getConfiguration().getApplicationTitle(), getFileNameFromTemplate("/index.jsp"));
			FileUtils.putKeyValue(FILE_KEY_APPLICATION_DESCRIPTION, getConfiguration().getApplicationDescription(), getFileNameFromTemplate("/index.jsp"));
			FileUtils.putKeyValue(FILE_KEY_APPLICATION_TITLE, getConfiguration().getApplicationTitle(), getFileNameFromTemplate("/view/templates/mainTemplate/MainTemplate.jsp"));
			FileUtils.putKeyValue(FILE_KEY_APPLICATION_DESCRIPTION, getConfiguration().getApplicationDescription(), getFileNameFromTemplate("/view/templates/mainTemplate/MainTemplate.jsp"));
		} catch (Exception e) {
			// One failing putKeyValue skips every later key in this block.
			log.error(ERROR_ON_GENERATING, e);
		}
	}
}
