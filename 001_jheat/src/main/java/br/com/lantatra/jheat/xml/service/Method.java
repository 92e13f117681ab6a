/*
 * Builds the description of one service method from its XML element. Child elements become ordered
 * parameters, session parameters, HTML blocks, include tags and input/output validators, and a
 * return value and question/success/error messages are read alongside them. The constructor
 * resolves each session parameter's type through the configured authenticator and re-sorts the
 * parameters. It then marks inline runs of step and select params for layout and reads at most one
 * EDIT access restriction. Validators can also come from separate mapping files loaded from the
 * classpath. One order counter shared during parsing is what getDisplayables sorts by and what
 * updateParams treats as list positions.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.ConfigFactory;
import br.com.lantatra.jheat.xml.XMLValidator;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.validator.AbstractMethodValidator;
import br.com.lantatra.jheat.xml.validator.Validator;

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

public class Method extends AbstractMethod implements Parameterizable {

	private static final String STEP_PARAM = "step-param";
	private static final String SELECT_PARAM = "select-param";
	private static final String SESSION_PARAM = "session-param";
	private static final String COLLECTION_PARAM = "collection-param";
	private static final String HTML = "html";
	private static final String INCLUDE_TAG = "include-tag";
	public static final String ACCESS_RESTRICTION = "access-restriction";

	/**
	 * Session-param declarations are kept apart from the params; check turns each into a
	 * Flow.SessionParamImpl and appends it to the params.
	 */
	private List<SessionParam> sessionParams;
	private List<InnerHTML> innerHtmls;
	private List<IncludeTag> includeTags;
	private ClassMapping classMapping;
	private Messages messages;
	private boolean validate;

	/**
	 * Filled by processAccessRestriction and ends with zero or one entry, always of type EDIT.
	 */
	private List<AccessRestriction> accessRestrictions;
	
	public Method(Element element, ClassMapping classMapping) {
		super(element);
		this.classMapping = classMapping;
		// Boolean.valueOf yields true only for "true" in any letter case; a missing attribute or
		// any other text yields false.
		this.validate = Boolean.valueOf(element.attributeValue("validate","false"));
		// check runs before updateParams so the resolved session params are already in the sorted
		// params that updateParams walks; both expect the lists built by initialize to exist
		// already.
		check(this.classMapping.getConfiguration());
		updateParams();
		
		// Any failure while reading restrictions, checked or not, leaves the constructor as a
		// JHeatException.
		try {
			processAccessRestriction(element);
		} catch (Exception e) {
			throw new JHeatException(e);
		}
	}

	/**
	 * Each session param's type is the return type of the authenticator's getter: a param named
	 * userId needs a public getUserId() on the authenticator class. Any failure, including a
	 * missing getter, is rethrown as a JHeatException carrying the original message.
	 */
	private void check(JHeatConfiguration configuration) {
		try{
			Iterator<SessionParam> sessionParamIterator = this.sessionParams.iterator();
			
			

			while (sessionParamIterator.hasNext()) {
				SessionParam sessionParam = sessionParamIterator.next();
				Authenticator authenticator = configuration.getAuthenticator();
				// Without an authenticator, or without a session property of that name, the
				// declaration cannot be resolved and construction fails.
				if (authenticator != null) {
					SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
					if (sessionProperty != null) {
						String methodName =  "get" + StringUtils.capitalize(sessionParam.getName());
						java.lang.reflect.Method method = authenticator.getKlass().getMethod(methodName);
						String type = method.getReturnType().getName();
						Flow.SessionParamImpl param = new Flow.SessionParamImpl(sessionParam, type, Scope.SESSION);
						getParams().add(param);
					}else{
						throw new JHeatException("Session-param '"+sessionParam.getName()+"' of the method '"+this.getName()+"' of the class " + this.getClassMapping().getName() +" not found in authenticator.");
					}
				}else{
					throw new JHeatException("Session-param '"+sessionParam.getName()+"' of the method '"+this.getName()+"' of the class " + this.getClassMapping().getName() +" not found in authenticator.");
				}

			}
			// The session params were appended at the end, so the whole list is copied out, sorted
			// with the Displayable comparator and written back in place.
			List<Displayable> params = new ArrayList<Displayable>();
			for (AbstractType param : getParams()) {
				// Every param must be a Displayable; any other type fails this cast.
				params.add((Displayable) param);
			}

			Collections.sort(params,new Displayable.DisplayableComparator());
			this.getParams().clear();
			for (Displayable param : params){
				this.getParams().add((AbstractType)param);
			}
		}catch (Exception e) {
			throw new JHeatException(e.getMessage(), e);
		}
	}

	/**
	 * Verifica e atualiza propriedades dos parãmetros de acordo com os parametros do método 
	 */
	private void updateParams(){
		// Walks the displayables in sorted order, tracking a run of step/select params chained by
		// nextInline. inline marks an open run and numberElementsInline counts its members; when
		// the run closes, the closing element is flagged lastInline and the widest run is kept.
		// Example: step A(nextInline), select B(nextInline), step C at orders 0,1,2 raise the
		// count to 2, then 3; at C the run closes, C gets lastInline and the maximum becomes 3 if
		// it was lower.
		boolean inline = false;
		boolean nextInline = false;
		int numberElementsInline=1;
		for (Displayable iterator : getDisplayables()) {

			// isAssignableFrom(StepParam.class) is true only when the runtime class is StepParam
			// or a supertype of it, so a subclass of StepParam takes the last branch.
			if(iterator.getClass().isAssignableFrom(StepParam.class)){ 
				StepParam property = (StepParam) iterator;
				if(property.isNextInline()) {
					// getOrder() is used as a position in a freshly sorted displayable list, which
					// lines up only when orders run 0..n-1 without gaps; the bound check keeps the
					// last element from reading past the end.
					if(iterator.getOrder() < getDisplayables().size() - 1){
						Displayable nextElement = getDisplayables().get(iterator.getOrder() + 1);
						if(nextElement.getClass().isAssignableFrom(StepParam.class) || nextElement.getClass().isAssignableFrom(SelectParam.class)){
							// Only a following step or select param adds to the run's count.
							numberElementsInline++;
						}
					}
					nextInline = true;
					inline = true;
				}else {
					// A param without nextInline that follows an open run is that run's last
					// member.
					if(inline) {
						property.setLastInline(true);
					}
					inline = false;
					nextInline = false;
					if(numberElementsInline > getMaximumNumberElementsInline()) {
						setMaximumNumberElementsInline(numberElementsInline);
					}
					numberElementsInline=1;
				}
			}else if(iterator.getClass().isAssignableFrom(SelectParam.class)){

				SelectParam property = (SelectParam) iterator;
				if(property.isNextInline()) {
					if(iterator.getOrder() < getDisplayables().size() - 1){
						Displayable nextElement = getDisplayables().get(iterator.getOrder() + 1);
						if(nextElement.getClass().isAssignableFrom(StepParam.class) ||  nextElement.getClass().isAssignableFrom(SelectParam.class)){
							numberElementsInline++;
						}
					}
					nextInline = true;
					inline = true;
				}else {
					if(inline) {
						property.setLastInline(true);
					}
					inline = false;
					nextInline = false;
					if(numberElementsInline > getMaximumNumberElementsInline()) {
						setMaximumNumberElementsInline(numberElementsInline);
					}
					numberElementsInline=1;
				}
			}else{
				// Any other displayable, such as an HTML block or include tag, ends an open run,
				// so the element just before it is flagged as the run's last one.
				if(nextInline) {
					if(iterator.getOrder() > 0){
						Displayable previousDisplay = getDisplayables().get(iterator.getOrder() - 1);
						if(previousDisplay.getClass().isAssignableFrom(StepParam.class)){
							((StepParam) previousDisplay).setLastInline(true);
						}else if(previousDisplay.getClass().isAssignableFrom(SelectParam.class)){
							((SelectParam) previousDisplay).setLastInline(true);
						}
					}
					inline = false;
					nextInline = false;
					if(numberElementsInline > getMaximumNumberElementsInline()) {
						setMaximumNumberElementsInline(numberElementsInline);
					}
					numberElementsInline=1;
				}
			}
		}
	}

	/**
	 * Children are parsed in document order. A single counter numbers params, session params, HTML
	 * blocks and include tags alike, so their relative positions survive later sorts; validators
	 * and include elements take no number.
	 */
	protected void initialize(Element element) {
		this.sessionParams = new ArrayList<SessionParam>();
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.includeTags = new ArrayList<IncludeTag>();
		this.inputValidators = new ArrayList<Validator>();
		this.outputValidators = new ArrayList<Validator>();
		Element ret = element.element("return");
		// A missing return element falls back to getDefaultReturn, which is VOID here.
		this.setReturm(ret != null ? new Return(ret) : getDefaultReturn());

		Iterator iter = element.elementIterator();
		int order = 0;

		while (iter.hasNext()) {
			Element elem = (Element) iter.next();

			if (elem.getName().equals(STEP_PARAM)) {
				getParams().add(new StepParam(elem, getName(),this, order++));
			}
			else if (elem.getName().equals(SELECT_PARAM)) {
				getParams().add(new SelectParam(elem, this, order++));
			}
			else if (elem.getName().equals(SESSION_PARAM)) {
				this.sessionParams.add(new SessionParam(elem, "sessionScope.",order++));
			}
			else if (elem.getName().equals(COLLECTION_PARAM)) {
				getParams().add(new CollectionParam(elem, this, order++));
			}
			else if (elem.getName().equals(HTML)){
				innerHtmls.add(new InnerHTML(elem,order++));
			}
			else if (elem.getName().equals(INCLUDE_TAG)){
				includeTags.add(new IncludeTag(elem, order++));

			}
			else if (elem.getName().equals("finger-param")){
				getParams().add(new FingerParam(elem, null, order++));
			}
			else if (elem.getName().equals("input-validator")) {
				this.inputValidators.add(new AbstractMethodValidator(elem, this));
			}
			else if (elem.getName().equals("output-validator")) {
				this.outputValidators.add(new AbstractMethodValidator(elem, this,true));
			}else if(elem.getName().equals("include")){
				// Validators from the included mapping file are appended after any already read,
				// in element order.
				this.parseInclude(elem);
			}
		}

		updateDiscriminator();
		Element messagesElement = element.element("messages");
		// Without a messages element all three texts stay empty strings, so the message getters
		// return "" rather than null.
		this.messages = messagesElement != null ? new Messages(messagesElement) : new Messages();
	}
	
	/**
	 * Loads the mapping-file resource from the thread's context class loader, falling back to
	 * ConfigFactory's loader, then validates it with XMLValidator and reads its validators. A
	 * missing resource or any parse error becomes a JHeatException naming the file.
	 */
	private void parseInclude(Element element){
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		String filename = element.attribute("mapping-file").getValue();
		InputStream is = null;
		if (cl != null) 
			is = cl.getResourceAsStream(filename);
		if (is == null) 
			is = ConfigFactory.class.getClassLoader().getResourceAsStream(filename);
		if (is == null) {
			throw new JHeatException("Resource: " + filename + " not found");
		}
		try {
			try {
				Document document = XMLValidator.validate(is);
				Element root = document.getRootElement();
				parseElements(root);
			}
			catch (DocumentException e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  " + "Description error: " + e.getMessage()); 
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new JHeatException("Error of parse in filename: " + filename + "  " + "Description error: " + e.getMessage()); 
			}
			finally {
				// The stream is closed on every path; an IOException from closing is also reported
				// as a parse error for the file.
				if (is != null) {
					is.close();
				}
			}
		}
		catch (IOException e) {
			throw new JHeatException("Error of parse in filename: " + filename + "  " + "Description error: " + e.getMessage()); 
		}
	}

	private void parseElements(Element element) {
		List<Element> elements = getValidatorsFromInclude(element);

		for (Element elem: elements) {
			if (elem.getName().equals("input-validator")) {
				this.inputValidators.add(new AbstractMethodValidator(elem, this));
			}
			else if (elem.getName().equals("output-validator")) {
				this.outputValidators.add(new AbstractMethodValidator(elem, this,true));
			}
		}
	}

	/**
	 * Returns the root's input-validator children, or its output-validator children only when
	 * there are none, so a file that declares both kinds yields only the input ones.
	 */
	private List<Element> getValidatorsFromInclude(Element element) {
		List<Element> result;
		result = element.elements("input-validator");
		if (result == null || result.isEmpty())
			result = element.elements("output-validator");
		return result;
	}


	public ClassMapping getClassMapping() {
		return classMapping;
	}

	public boolean isValidate() {
		return this.validate;
	}

	protected Return getDefaultReturn() {
		return Return.VOID;
	}

	public String getQuestionMessage() {
		return this.messages.getQuestion();
	}

	public String getSuccessMessage() {
		return this.messages.getSuccess();
	}

	public String getErrorMessage() {
		return this.messages.getError();
	}

	/**
	 * Holds the question, success and error texts; each defaults to an empty string and is
	 * replaced only when its child element exists.
	 */
	private class Messages {

		private String question = "";
		private String success  = "";
		private String error    = "";

		Messages() {
		}

		Messages(Element element) {
			this();

			Element messageQuestion = element.element("question");
			Element messageSuccess  = element.element("success");
			Element messageError    = element.element("error");

			if (messageQuestion != null) {
				this.question = messageQuestion.getText();
			}

			if (messageSuccess != null) {
				this.success = messageSuccess.getText();
			}

			if (messageError != null) {
				this.error = messageError.getText();
			}
		}

		public String getError() {
			return error;
		}

		public String getQuestion() {
			return question;
		}

		public String getSuccess() {
			return success;
		}
	}

	@Override
	public AutocompleteSettings getAutocompleteSettings() {
		return null;
	}

	@Override
	public JHeatConfiguration getConfiguration() {
		return this.getClassMapping().getConfiguration();
	}

	@Override
	public Sectional getSectional() {
		return this.classMapping;
	}

	public List<SessionParam> getSessionParams() {
		return this.sessionParams;
	}

	public List<IncludeTag> getIncludeTags() {
		return this.includeTags;
	}

	public List<InnerHTML> getInnerHtmls(){
		return this.innerHtmls;
	}

	/**
	 * Merges params, include tags and HTML blocks into a new list sorted by the Displayable
	 * comparator, so adding to or removing from the result does not affect the method. The raw
	 * Collection cast lets the AbstractType list be added as Displayables without a compile-time
	 * check.
	 */
	public List<br.com.lantatra.jheat.xml.display.Displayable> getDisplayables() {
		List<br.com.lantatra.jheat.xml.display.Displayable> list = new ArrayList<Displayable>();
		list.addAll((Collection<? extends Displayable>) (Collection) getParams());
		list.addAll(getIncludeTags());
		list.addAll(getInnerHtmls());
		Collections.sort(list, new Displayable.DisplayableComparator());
		return list;
	}

	public List<AccessRestriction> getAccessRestrictions() {
		return accessRestrictions;
	}

	/**
	 * Reads the direct access-restriction children. Any type other than EDIT is rejected, and so
	 * is a second restriction of the same type.
	 */
	private void processAccessRestriction(Element element) throws InvalidPropertyValueException {

		accessRestrictions = new ArrayList<AccessRestriction>();

		List<Element> elementsAccess = element.elements();
		for (Element elementAccess : elementsAccess) {
			if(elementAccess.getName().equals(ACCESS_RESTRICTION)){

				AccessRestriction restriction = new AccessRestriction(elementAccess);
				
				if (!restriction.getType().equals(AccessType.EDIT))
		            throw new JHeatException("You can only define restriction EDIT for the property " + getName() + " in method");
				
				AccessRestriction acccess = getAccessRestriction(restriction.getType());
		        if (acccess != null)
		            throw new JHeatException("There is restriction " + restriction.getType()+ " for the property "+getName());

				accessRestrictions.add(restriction);
			}
		}
	}

	/**
	 * Linear search by type; returns null when no restriction of that type was declared.
	 */
	public AccessRestriction getAccessRestriction(AccessType type) {
		for (AccessRestriction acccessRest : getAccessRestrictions())
	          if (acccessRest.getType().equals(type))
	              return acccessRest;

		return null;
	}

}
