/*
 * Contract for elements that hold parameters: a name, the configuration, typed params, session
 * params and the owning sectional, with lookup of a single param or session param by name. The
 * constants are the XML element names of the parameter kinds. AutocompleteSettings supplies, for a
 * parameter collection, the delete action, the autocomplete servlet name and parameters, and the
 * URL for adding an item.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;

import java.util.List;

public interface Parameterizable {

	public static final String STEP_PARAM = "step-param";
	public static final String REPORT_PARAM = "report-param";
	public static final String SELECT_PARAM = "select-param";
	public static final String FINGER_PARAM = "finger-param";
	public static final String SESSION_PARAM = "session-param";
	public static final String UPDATE_PARAM = "update-param";
	public static final String UPDATE_COMPONENT_COLLECTION = "update-component-collection";
	public static final String COLLECTION_PARAM = "collection-param";

	public String getName();
	public JHeatConfiguration getConfiguration();
	public List<AbstractType> getParams();
	public AbstractType getParam(String name);
	public SessionParam getSessionParam(String name);
	public List<SessionParam> getSessionParams();
	public AutocompleteSettings getAutocompleteSettings();
	public Sectional getSectional();

	public static interface AutocompleteSettings{
		public String getOnDelete(ParamCollection collection);
		public String getAutocompleteServletName();
		public String getAutocompleteParameters(AutoComplete autoComplete, ParamCollection collection);
		public String getAddItemUrl(ParamCollection collection);
	}
}
