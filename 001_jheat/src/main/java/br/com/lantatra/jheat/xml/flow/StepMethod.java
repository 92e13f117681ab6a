/*
 * Builds one step of a flow from a dom4j element. The constructor reads the attributes, and
 * initialize then walks the child elements in document order, turning each known tag into a
 * parameter, session parameter, HTML block, include tag, validator, option step or return.
 * updateParams then walks the sorted displayables to mark where each row of inline fields ends and
 * to record the longest row. Include elements load another XML resource but take only its
 * validators from it. The owning flow supplies external steps, configuration and names, so it must
 * be set before initialize runs. An inner class builds the URLs and JavaScript calls used by AJAX
 * collections and autocomplete.
 */
package br.com.lantatra.jheat.xml.flow;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.ConfigFactory;
import br.com.lantatra.jheat.xml.XMLValidator;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.biometry.BioAuth;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateComponentCollection;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.validator.AbstractMethodValidator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class StepMethod
extends AbstractMethod
implements Parameterizable {

	/**
	 * Element and attribute names this parser looks for in the step XML.
	 */
	private static final String TITLE = "title";
	private static final String PRINT_NAME = "print-name";
	private static final String HTML = "html";
	private static final String STEP_RETURN = "step-return";
	private static final String INCLUDE_TAG = "include-tag";
	private static final String OPTIONS_STEP = "options-step";
	private static final String OPTIONS_EXTERNAL_STEP = "option-external-step";
	
	/**
	 * Accepted values of buttons-position. The isButtonPosition checks call equals on
	 * buttonsPosition, so they need a step whose XML sets that attribute.
	 */
	public static final String BUTTON_POSITION_TOP = "top";
	public static final String BUTTON_POSITION_BOTTOM = "bottom";
	public static final String BUTTON_POSITION_BOTH = "both";

	private String buttonsPosition;

	/**
	 * Position of this step in its flow, given by the caller. StepParam.get uses it as the upper
	 * bound when it scans earlier steps.
	 */
	private final int order;
	private boolean committed;
	private String printName;
	private String title;
	private Flow flow;
	private List<SessionParam> sessionParams;
	private List<InnerHTML> innerHtmls;
	private List<IncludeTag> includeTags;
	private List<ExternalStep> optionsStep;
	private BioAuth bioAuth;
	private Integer updateFreq;
	
	@SuppressWarnings("unchecked")
	public StepMethod(Element method, Flow flow, int order) {
		super(method.attributeValue("name"));
		super.setDisplayName(method.attributeValue("display-name"));
		// An absent print-name becomes the empty string, so hasPrintName reports false.
		this.printName = (method.attribute(PRINT_NAME) == null) ? "" : method.attributeValue(PRINT_NAME);
		// Falls back to the display name when there is no title attribute.
		this.title = method.attributeValue(TITLE, this.getDisplayName());
		// Boolean.valueOf is true only for "true", ignoring case; an absent or other value gives
		// false.
		this.committed = Boolean.valueOf(method.attributeValue("committed"));
		this.buttonsPosition = method.attributeValue("buttons-position");
		// These lists must exist before initialize, which appends to them. sessionParams and
		// innerHtmls are created inside initialize itself.
		this.inputValidators = new ArrayList<>();
		this.outputValidators = new ArrayList<>();
		this.includeTags = new ArrayList<IncludeTag>();
		this.optionsStep = new ArrayList<ExternalStep>();
		this.flow = flow;
		this.order = order;
		// Defaults to 0 when absent; a non-numeric value throws NumberFormatException here.
		this.updateFreq = new Integer(method.attributeValue("update-freq", "0"));
		// The order matters: flow is read during initialize for step-param paths and option-step
		// lookups, and updateParams works on the parameters that initialize adds.
		this.initialize(method);
		this.updateParams();
		// Bio-auth is parsed last and receives this, so it sees a step whose parameters are
		// already built.
		Element elementFinger = method.element("bio-auth");
		if(elementFinger != null)
			bioAuth = new BioAuth(elementFinger, this);
	}

	@SuppressWarnings("unchecked")
	private void parseOptionsExternalStep(Element optionExternalStep) {
		List<Element> elementList = optionExternalStep.elements(OPTIONS_EXTERNAL_STEP);
		for (Element optionStep : elementList) {
			String name = optionStep.attributeValue("name");
			ExternalStep externalStep = this.flow.getExternalStep(name);
			if (externalStep == null) {
				throw new JHeatException("There is no external step " + name + " in the flow " + this.flow.getName());
			}
			this.optionsStep.add(externalStep);
		}
	}

	/**
	 * Sets only the name, empty session params and order 0. flow, the include tags, option steps
	 * and HTML blocks stay unset, so callers must not use getDisplayables, getOptionStep or
	 * getConfiguration on a step built this way.
	 */
	public StepMethod(String nome) {
		super(nome);
		this.sessionParams = new ArrayList<SessionParam>();
		this.order = 0;
	}
	
	public boolean isButtonPositionBoth() {
		return this.buttonsPosition.equals(BUTTON_POSITION_BOTH);
	}
	
	public boolean isButtonPositionTop() {
		return this.buttonsPosition.equals(BUTTON_POSITION_TOP);
	}
	
	public boolean isButtonPositionBottom() {
		return this.buttonsPosition.equals(BUTTON_POSITION_BOTTOM);
	}

	protected void initialize(Element element) {
		this.sessionParams = new ArrayList<SessionParam>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		Iterator iter = element.elementIterator();
		Return returm = null;
		// One counter is shared by every displayable and parameter kind, but not by validators,
		// include, options-step or step-return. For example, step-param, html, select-param get 0,
		// 1, 2, and getDisplayables later sorts by these positions.
		int order = 0;
		while (iter.hasNext()) {
			Element child = (Element) iter.next();
			// The path joins the flow name and step name with no separator; StepParam.getParamPath
			// then appends "_" and the parameter name.
			if (child.getName().equals("step-param"))
				getParams().add(new StepParam(child, this.flow.getName() + this.getName(), this, order++));
			else
			if (child.getName().equals("select-param"))
				getParams().add(new SelectParam(child, this, order++));
			else
			if (child.getName().equals("session-param"))
				sessionParams.add(new SessionParam(child, "sessionScope.", order++));
			else
			if (child.getName().equals("update-param"))
				getParams().add(new UpdateParam(child, this, order++));
			else
			if (child.getName().equals("update-component-collection"))
				getParams().add(new UpdateComponentCollection(child, this, order++));
			else
			if (child.getName().equals("collection-param"))
				getParams().add(new CollectionParam(child, this, order++));
			else
			if (child.getName().equals(HTML))
				innerHtmls.add(new InnerHTML(child, order++));
			else
			if (child.getName().equals(INCLUDE_TAG))
				includeTags.add(new IncludeTag(child, order++));
			else
			if (child.getName().equals("finger-param"))
				getParams().add(new FingerParam(child, null, order++));
			else
			if (child.getName().equals("input-validator"))
				this.inputValidators.add(new AbstractMethodValidator(child, this));
			else
			if (child.getName().equals("output-validator"))
				this.outputValidators.add(new AbstractMethodValidator(child, this, true));
			else
			if (child.getName().equals("include"))
				this.parseInclude(child);
			else
			if (child.getName().equals(OPTIONS_STEP))
				this.parseOptionsExternalStep(child);
			else
			if (child.getName().equals(STEP_RETURN)) {
				// Each step-return calls setReturm, so a later one replaces an earlier one.
				returm = new StepReturn(child);
				super.setReturm(returm);
			}
		}
		// Without a step-return the overridable getDefaultReturn supplies the return.
		if (returm == null) {
			returm = this.getDefaultReturn();
			super.setReturm(returm);
		}
		// Runs only once every parameter and the return are in place.
		updateDiscriminator();
	}
	
	/**
	 * A StepParam or SelectParam with nextInline keeps its row open, and the next such param
	 * without it is marked lastInline. numberElements grows only when the following displayable is
	 * also a StepParam or SelectParam. Example: A and B inline, then C gives a count of 2 at A and
	 * 3 at B; C is marked lastInline, the maximum becomes 3, and the count resets to 1.
	 */
	private void updateParams() {
		boolean lastInline = false;
		boolean previousInline = false;
		int numberElements = 1;
		int index = -1;
		
		for (Displayable displayable : this.getDisplayables()) {
			index++;
			// isAssignableFrom matches only when the runtime class is StepParam itself or one of
			// its supertypes, so subclasses of StepParam fall through to the later branches.
			if (displayable.getClass().isAssignableFrom(StepParam.class)) {
				StepParam property = (StepParam) displayable;
				if (property.isNextInline()) {
					// A displayable's position in the sorted list locates its neighbour. The count
					// only grows when the next item is a StepParam or SelectParam.
					if (index < (this.getDisplayables().size() - 1)) {
						// getDisplayables builds a fresh list on each call. Because the content
						// and the stable sort are the same each time, index + 1 points at the same
						// neighbour as in the loop's list.
						Displayable nextElement = this.getDisplayables().get(index + 1);
						if (nextElement.getClass().isAssignableFrom(StepParam.class) || nextElement.getClass().isAssignableFrom(SelectParam.class)) {
							numberElements = numberElements + 1;
						}
					}
					previousInline = true;
					lastInline = true;
					continue;
				} else if (lastInline) {
					property.setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				if (numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
			} else if (displayable.getClass().isAssignableFrom(SelectParam.class)) {
				SelectParam property = (SelectParam) displayable;
				if (property.isNextInline()) {
					if (index < (this.getDisplayables().size() - 1)) {
						Displayable nextElement = this.getDisplayables().get(index + 1);
						if (nextElement.getClass().isAssignableFrom(StepParam.class) || nextElement.getClass().isAssignableFrom(SelectParam.class)) {
							numberElements = numberElements + 1;
						}
					}
					previousInline = true;
					lastInline = true;
					continue;
				} else if (lastInline) {
					property.setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				if (numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
			} else if (previousInline && (index > 0)) {
				Displayable previousDisplay = this.getDisplayables().get(index - 1);
				if (previousDisplay.getClass().isAssignableFrom(StepParam.class)) {
					((StepParam) previousDisplay).setLastInline(true);
				} else if (previousDisplay.getClass().isAssignableFrom(SelectParam.class)) {
					((SelectParam) previousDisplay).setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				if (numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
			}
		}
	}

	/**
	 * Protected so that subclasses can give a step without step-return a different return.
	 */
	protected Return getDefaultReturn() {
		return Return.VOID;
	}

	public Flow getFlow() {
		return flow;
	}

	public boolean hasPrintName() {
		return StringUtils.isNotEmpty(this.printName);
	}

	public String getPrintName() {
		return printName;
	}
	
	public String getTitle() {
		return title;
	}

	public List<SessionParam> getSessionParams() {
		return sessionParams;
	}

	/**
	 * Linear search by exact name; returns the first match, or null when there is none.
	 */
	public SessionParam getSessionParam(String paramName) {
		for (SessionParam sparam : this.getSessionParams())
			if (sparam.getName().equals(paramName))
				return sparam;
		return null;
	}

	public int getOrder() {
		return order;
	}

	public boolean isCommitted() {
		return this.committed;
	}

	public List<InnerHTML> getInnerHtmls() {
		return innerHtmls;
	}

	public List<IncludeTag> getIncludeTags() {
		return includeTags;
	}

	public List<ExternalStep> getOptionsStep() {
		return optionsStep;
	}

	/**
	 * Checks this step's own option steps first, then those of its bio-auth, and returns null if
	 * neither has the name. StepParam.get treats a non-null result as meaning that this step leads
	 * to the named step.
	 */
	public ExternalStep getOptionStep(String externalName) {

		for (ExternalStep externalStep : this.getOptionsStep())
			if (externalStep.getName().equals(externalName))
				return externalStep;

		BioAuth bioAuth = this.getBioAuth();
		if(bioAuth != null)
			for (ExternalStep bioExternalStep : this.getBioAuth().getOptionsStep())
				if (bioExternalStep.getName().equals(externalName))
					return bioExternalStep;

		return null;
	}
	
	public BioAuth getBioAuth() {
		return bioAuth;
	}

	/**
	 * Builds a new list on each call, so changes to the result never reach the step. The double
	 * cast through a raw Collection lets the parameter list be added without a compile-time
	 * Displayable element type.
	 */
	@SuppressWarnings("unchecked")
	public List<Displayable> getDisplayables() {
		List<Displayable> displayables = new ArrayList<Displayable>();
		displayables.addAll((Collection<? extends Displayable>) (Collection) this.getParams());
		displayables.addAll(this.getIncludeTags());
		displayables.addAll(this.getInnerHtmls());
		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}

	@Override
	public JHeatConfiguration getConfiguration() {
		return this.flow.getConfiguration();
	}
	
	@Override
	public AutocompleteSettings getAutocompleteSettings() {
		// Returns a new instance on each call; the inner class reads the flow and step names when
		// it is used, not when it is created.
		return new StepMethodAutocompleteSettings();
	}
	
	private class StepMethodAutocompleteSettings implements AutocompleteSettings{
		public String getAddItemUrl(ParamCollection param) {
			// The ${sectionName}, ${flowName} and ${step} placeholders stay literal; only the
			// collection name is inserted.
			return "/JHeatFlowAction.do?action=addItem&sectionName=${sectionName}&flowName=${flowName}&step=${step}&collection="+param.getName();
		}

		/**
		 * Example: collection "items", flow "f", step "s" gives JHeat.removeAjaxItem('<property
		 * name of
		 * items>','/JHeatFlowAction.do?action=removeItem&flowName=f&step=s&collection=itemsonDelete');
		 * with "onDelete" appended straight after the name.
		 */
		public String getOnDelete(ParamCollection param) {
			StringBuffer ondelete = new StringBuffer("JHeat.removeAjaxItem(");
			ondelete.append("'"+BuilderUtils.getPropertyName(param.getName())+"',");
			ondelete.append("'/JHeatFlowAction.do?action=removeItem");
			ondelete.append("&flowName="+StepMethod.this.getFlow().getName());
			ondelete.append("&step="+StepMethod.this.getName());
			ondelete.append("&collection="+param.getName()+"onDelete");
			ondelete.append("');");
			return ondelete.toString();
		}

		public String getAutocompleteServletName() {
			return "autocompleteFlow";
		}

		/**
		 * Only the first name property is used, and at least one must exist or iterator().next()
		 * throws NoSuchElementException. Example: property "x" and search property "code" with
		 * display "label" give
		 * x_code={x_code},displayProperty=label,flowName={flowName},step={step}.
		 */
		public String getAutocompleteParameters(AutoComplete autoComplete, ParamCollection param) {
			String source = BuilderUtils.getPropertyName(param.getName())+"_"+autoComplete.getSearchProperty().getName();
			String displayProperty = ((NameProperty) autoComplete.getNameProperties().iterator().next()).getName();
			return source+"={"+source+"},displayProperty="+displayProperty+",flowName={flowName},step={step}";
		}
	}
	public String getButtonsPosition() {
		return buttonsPosition;
	}
	
	/**
	 * The mapping-file attribute is required. The resource is looked up through the thread context
	 * class loader first, then through ConfigFactory's loader, and JHeatException is thrown if
	 * neither finds it.
	 */
	private void parseInclude(Element element) {
		ClassLoader classLoader =Thread.currentThread().getContextClassLoader();

		String filename = element.attribute("mapping-file").getValue();
		InputStream stream = null;

		try {

			if (classLoader != null)
				stream = classLoader.getResourceAsStream(filename);
			if (stream == null)
				stream = ConfigFactory.class.getClassLoader().getResourceAsStream(filename);
			if (stream == null)
				throw new JHeatException("Resource: " + filename + " not found");

			Document document = null;
			try {
				document = XMLValidator.validate(stream);
				Element root = document.getRootElement();
				parseElements(root);
			} catch (DocumentException e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			}
			
		} finally {
			// The stream is closed whether or not parsing succeeded; a failure to close is also
			// reported as JHeatException.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				throw new JHeatException("Error of parse in filename: " + filename + "  Description error: " + e.getMessage());
			}
		}

	}
	
	/**
	 * Only direct input-validator and output-validator children of the included root are used. All
	 * input validators are added before all output validators, whatever their order in the
	 * document.
	 */
	private void parseElements(Element element) {
		
		List<Element> valids = this.getValidatorsFromInclude(element);
		Iterator<Element> iterator = valids.iterator();

		while(iterator.hasNext()){
			Element child = (Element) iterator.next();
			if (child.getName().equals("input-validator"))
				this.inputValidators.add(new AbstractMethodValidator(child, this));
			else
				if (child.getName().equals("output-validator"))
					this.outputValidators.add(new AbstractMethodValidator(child, this, true));
		}

	}
	
	@SuppressWarnings("unchecked")
	private List<Element> getValidatorsFromInclude(Element element){
		List validator = new ArrayList(element.elements("input-validator"));
		validator.addAll(element.elements("output-validator"));
		return validator;
	}
	
	/**
	 * The owning flow serves as this step's sectional.
	 */
	public Sectional getSectional() {
		return this.getFlow();
	}
	
	/**
	 * isInstance also accepts subclasses of UpdateParam, unlike the exact class checks in
	 * updateParams.
	 */
	public List<UpdateParam> getUpdateParams(){
		List<UpdateParam> updateParams = new ArrayList<UpdateParam>();
		for(AbstractType aType : this.getParams()){
			if(UpdateParam.class.isInstance(aType))
				updateParams.add((UpdateParam)aType);
		}
		return updateParams;
	}
	
	public Integer getUpdateFreq() {
		return updateFreq;
	}
	
}
