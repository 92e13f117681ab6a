/*
 * Binds an XML-configured group of form fields to an object kept in the HTTP session under this
 * param's name. The constructor reads the operation attribute, builds child params and HTML
 * fragments with one shared order counter, then computes inline layout flags from them. put loads
 * or creates the session object and hands it to each child param. get later reads that object
 * back, runs the input validators, writes request values into it through the children and stores
 * it again. It raises UpdateException when any child failed; those failures stay in
 * propertiesException.
 */
package br.com.lantatra.jheat.xml.service;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.core.utils.ReflectionHelper;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.exception.UpdateException;
import br.com.lantatra.jheat.webcontent.controller.AbstractJHeatAction;
import br.com.lantatra.jheat.webcontent.controller.JHeatMethodAction;
import br.com.lantatra.jheat.webcontent.controller.ValidatorExecuter;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.PropertyRestriction;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.updatetype.Updatable;
import br.com.lantatra.jheat.xml.updatetype.UpdateCollection;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;
import br.com.lantatra.jheat.xml.updatetype.UpdatePropertyBoolean;
import br.com.lantatra.jheat.xml.updatetype.UpdateSelectProperty;
import br.com.lantatra.jheat.xml.validator.AbstractMethodValidator;
import br.com.lantatra.jheat.xml.validator.UpdateParamDecorator;
import br.com.lantatra.jheat.xml.validator.Validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class UpdateParam extends AbstractType implements Displayable, Parameterizable, ServiceParam{

	/**
	 * Child element names matched in initialize, alongside the literals finger-param and
	 * input-validator; children with any other name are skipped.
	 */
	private static final String HTML = "html";
	private static final String UPDATE_COLECTION = "update-collection";
	private static final String UPDATE_PROPERTY = "update-property";
	private static final String UPDATE_PROPERTY_BOOLEAN = "update-property-boolean";
	private static final String UPDATE_SELECT_PROPERTY = "update-select-property";
	/**
	 * Codes stored in PropertyException.typeError by populateUpdateObject to tell a missing value,
	 * an invalid value and any other failure apart.
	 */
	public static final String ERROR_NULL_PROPERTY = "nullPropertyError";
	public static final String ERROR_INVALID_PROPERTY = "invalidPropertyError";
	public static final String ERROR_GENERIC = "genericError";

	/**
	 * Parsed from the operation attribute, upper-cased and defaulting to LOCK; an unknown value
	 * makes valueOf throw IllegalArgumentException from the constructor. put runs it when the
	 * session object has an id.
	 */
	private AbstractJHeatAction.Operation operation;
	private StepMethod step;

	protected List<InnerHTML> innerHtmls;
	protected List<AbstractType> params;
	private final int order;

	/**
	 * Filled by populateUpdateObject with one entry per failing child; get throws UpdateException
	 * when it is non-empty.
	 */
	private List<PropertyException> propertiesException = new ArrayList<PropertyException>();
	private List<Validator> inputValidators;
	/**
	 * Starts at 0 and is raised by updateParams to the size of the widest inline row it closes.
	 */
	private int maximumNumberElementsInline;

	@SuppressWarnings("all")
	public UpdateParam(Element element, StepMethod step) {
		this(element, step, 0);
	}

	@SuppressWarnings("all")
	public UpdateParam(Element element, StepMethod step, int order){
		super(element);
		this.operation = AbstractJHeatAction.Operation.valueOf(element.attributeValue("operation", "lock").toUpperCase());
		this.order = order;
		this.step = step;
		this.inputValidators = new ArrayList<Validator>();
		// Must follow initialize, because updateParams reads params and innerHtmls through
		// getDisplayables.
		this.initialize(element);
		this.updateParams();
	}

	@SuppressWarnings("all")
	protected void initialize(Element element) {
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.params = new ArrayList<AbstractType>();
		Iterator iter = element.elementIterator();
		// One counter numbers HTML fragments and params together so their document order survives
		// the merge in getDisplayables; input-validator children take no number. For example,
		// html, update-property, input-validator, update-collection get orders 0, 1, none, 2.
		int order = 0;

		while(iter.hasNext()){
			Element child = (Element) iter.next();
			if(child.getName().equals(UPDATE_COLECTION)){
				this.getParams().add(new UpdateCollection(child, this, order++));
			}else if(child.getName().equals(HTML)){
				this.innerHtmls.add(new InnerHTML(child, order++));
			}else if(child.getName().equals(UPDATE_PROPERTY)){
				this.getParams().add(new UpdateProperty(child, order++));
			}else if(child.getName().equals(UPDATE_SELECT_PROPERTY)){
				this.getParams().add(new UpdateSelectProperty(child, this, order++));
			}else if(child.getName().equals(UPDATE_PROPERTY_BOOLEAN)){
				this.getParams().add(new UpdatePropertyBoolean(child, order++));
			}else if(child.getName().equals("finger-param")){
				this.getParams().add(new FingerParam(child, null, order++));
			}else if(child.getName().equals("input-validator")){
				// Each validator gets its own decorator wrapping this param; get runs them before
				// any field is written.
				UpdateParamDecorator updateParamDeco = new UpdateParamDecorator(this);
				this.inputValidators.add(new AbstractMethodValidator(child, updateParamDeco));
			}
		}
	}

	/**
	 * Walks the sorted displayables once to group consecutive property fields into inline rows. A
	 * property with isNextInline opens or extends a row, and the next property without it is
	 * flagged lastInline and closes the row. Trace: properties A and B with nextInline, then C
	 * without it. A makes the count 2, B makes it 3, and C gets lastInline, so the maximum becomes
	 * 3.
	 */
	private void updateParams() {
		boolean lastInline = false;
		boolean previousInline = false;
		int numberElements = 1;

		for(Displayable displayable : this.getDisplayables()) {
			// isAssignableFrom on the runtime class matches only UpdateProperty itself or a
			// supertype of it, so a subclass falls through to the later branches.
			if(displayable.getClass().isAssignableFrom(UpdateProperty.class)) {
				UpdateProperty property = (UpdateProperty) displayable;
				if(property.isNextInline()) {
					// Indexing by getOrder() relies on each order equalling its list position,
					// which holds while initialize hands out consecutive numbers from 0. The count
					// grows only when the next element is a property or select property, so an
					// inline field followed by HTML stays at 1.
					if(displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if(nextElement.getClass().isAssignableFrom(UpdateProperty.class) ||
								nextElement.getClass().isAssignableFrom(UpdateSelectProperty.class)) {
							numberElements++;
						}
					}
					previousInline = true;
					lastInline = true;
					// The row stays open; if the list ends inside an open row, no closing step
					// runs for it.
					continue;
				}
				if(lastInline) {
					property.setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				// The row closes here: record its size if it is the widest so far, then restart
				// the count.
				if(numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
				continue;
			} else if(displayable.getClass().isAssignableFrom(UpdateSelectProperty.class)) {
				UpdateSelectProperty property = (UpdateSelectProperty) displayable;
				if(property.isNextInline()) {
					if(displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if(nextElement.getClass().isAssignableFrom(UpdateProperty.class) ||
								nextElement.getClass().isAssignableFrom(UpdateSelectProperty.class)) {
							numberElements++;
						}
					}
					previousInline = true;
					lastInline = true;
					continue;
				}
				if(lastInline) {
					property.setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				if(numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
				continue;
			}
			// A non-property element that ends an inline run marks the element before it as
			// lastInline and closes the run; previousInline implies getOrder() - 1 is at least 0.
			if(previousInline && displayable.getOrder() > 0) {
				Displayable previousDisplay = this.getDisplayables().get(displayable.getOrder() - 1);
				if(previousDisplay.getClass().isAssignableFrom(UpdateProperty.class)) {
					((UpdateProperty) previousDisplay).setLastInline(true);
				} else if(previousDisplay.getClass().isAssignableFrom(UpdateSelectProperty.class)) {
					((UpdateSelectProperty) previousDisplay).setLastInline(true);
				}
				lastInline = false;
				previousInline = false;
				if(numberElements > this.getMaximumNumberElementsInline()) {
					this.setMaximumNumberElementsInline(numberElements);
				}
				numberElements = 1;
			}
		}
	}

	public List<InnerHTML> getInnerHtmls() {
		return this.innerHtmls;
	}

	public int getOrder() {
		return this.order;
	}

	public AbstractJHeatAction.Operation getOperation() {
		return this.operation;
	}

	public List<AbstractType> getParams() {
		return this.params;
	}

	public StepMethod getStep() {
		return this.step;
	}

	/**
	 * RETORNA O PARAMETRO DE UPDATE DE UM DETERMINADO PARAMETRO QUE CONTENHA ESTE {@link UpdateParam}
	 *
	 * @param paramName Nome do parâmetro que será buscado
	 * @return Retorna o paramento com o nome do parametro que foi passado
	 */
	public AbstractType getParam(String paramName) {
		// Linear search by exact name; returns the first match, or null when no child has that
		// name.
		for(AbstractType abstractType : this.getParams()) {
			if(abstractType.getName().equals(paramName)) {
				return abstractType;
			}
		}
		return null;
	}

	public boolean hasParams(){
		if(this.params.size()>0){
			return true;
		}

		return false;
	}

	@SuppressWarnings("all")
	public List<Displayable> getDisplayables(){
		// A new merged list is built on each call, so changes to the returned list don't reach
		// innerHtmls or params.
		List<Displayable> displayables = new ArrayList<Displayable>();

		displayables.addAll(this.getInnerHtmls());
		displayables.addAll((Collection<? extends Displayable>) (Collection) this.getParams());

		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}

	public Object get(HttpServletRequest request) throws Exception{
		// The root object is kept apart so the same root is written back to the session even when
		// object moves to a nested property.
		final Object updateObject = ((Object) request.getSession().getAttribute(this.getName()));
		Object object = updateObject;

		if(this.hasProperty()){
			object = (Object) ReflectionHelper.getField(object, this.getProperty());
		}
		ValidatorExecuter vExe = new ValidatorExecuter();
		vExe.execValidators(this.inputValidators, request);

		// Per-field failures are only collected here and checked after the session is updated, so
		// a partly populated object is still saved.
		populateUpdateObject(request, object);

		if(this.isRequired() && object == null){
			throw new NullPropertyException("Property not null is null: " + this.getDisplayName());
		}

		request.getSession().setAttribute(this.getName(), updateObject);

		if(!this.propertiesException.isEmpty()){
			throw new UpdateException("An error occurred when performing update.");
		}

		return object;
	}

	@SuppressWarnings("all")
	protected void populateUpdateObject(HttpServletRequest request, Object object) {
		for(AbstractType type : this.getParams()){
			try {
				AccessRestriction restriction = type.getAccessRestriction(AccessType.EDIT);
				if (restriction != null) {
					try {
						if (!restriction.isAccessible(object, request)) {
							continue;
						}
					} catch (InvalidPropertyValueException e) {
						e.printStackTrace();
						continue;
					}
				}
				if (UpdateCollection.class.isInstance(type)) {
					UpdateCollection collection = (UpdateCollection) type;
					collection.get(request, object);
				} else if (Updatable.class.isAssignableFrom(type.getClass())) {
					final Updatable updatable = (Updatable) type;
					if (updatable.isEditable()) {
						Object valueProperty = (Object) updatable.get(request, 0);
						ReflectionHelper.setField(object, updatable.getFieldName(), valueProperty);
					}
				} else if (FingerParam.class.isAssignableFrom(type.getClass())) {
					final FingerParam fingerParam = (FingerParam) type;
					Object valueProperty = fingerParam.get(request);
					if (valueProperty != null) {
						ReflectionHelper.setField(object, fingerParam.getName(), valueProperty);
					}
				}
			}catch (InvalidPropertyValueException e) {
				PropertyException propertyException = new PropertyException();
				propertyException.setProperty(BuilderUtils.getPropertyName(type.getName()));
				propertyException.setDisplayName(type.getDisplayName());
				propertyException.setTypeError(ERROR_INVALID_PROPERTY);
				if(type.hasMessageInvalidProperty()) {
					propertyException.setException(new InvalidPropertyValueException(
							type.getMessageInvalidProperty()));
				}
				this.propertiesException.add(propertyException);
			}catch (NullPropertyException e) {
				PropertyException propertyException = new PropertyException();
				propertyException.setProperty(BuilderUtils.getPropertyName(type.getName()));
				propertyException.setDisplayName(type.getDisplayName());
				propertyException.setTypeError(ERROR_NULL_PROPERTY);
				if(type.hasMessageNullProperty()) {
					propertyException.setException(new NullPropertyException(type.getMessageNullProperty()));
				}
				this.propertiesException.add(propertyException);
			}catch (Exception e) {
				PropertyException propertyException = new PropertyException();
				propertyException.setProperty(BuilderUtils.getPropertyName(type.getName()));
				propertyException.setDisplayName(type.getDisplayName());
				propertyException.setException(e);
				propertyException.setTypeError(ERROR_GENERIC);
				this.propertiesException.add(propertyException);
			}
		}
	}

	/**
	 * Looks up the class mapping of getType() and reads its id field. When the id is set, the
	 * session object is replaced by the result of the configured operation. A missing mapping, a
	 * non-Long id or any other failure falls back to the session object unchanged. A null result
	 * leads to a new instance, and the chosen object is stored under getName() before putParams
	 * runs.
	 */
	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception{
		Object updateParam = request.getSession().getAttribute(this.getName()),  object;

		try {
			ClassMapping mapping = AbstractJHeatAction.getConfiguration(request).getClassMapping(this.getType().getName());
			Long id = (Long) ReflectionHelper.getField(updateParam, mapping.getIdName());
			if(id != null) {
				object = this.getOperation().execute(updateParam, id, mapping.getKlass());
			} else {
				object = updateParam;
			}
		}catch (Exception e) {
			object = updateParam;
		}

		if(object == null){
			try {
				// getType() returns the property class when hasProperty, so the new instance is of
				// that class.
				object = this.getType().newInstance();
				if(this.hasProperty()){
					Object fieldProperty = ReflectionHelper.getField(object, this.getProperty());
					if(fieldProperty == null){
						ReflectionHelper.setField(object, this.getProperty(), this.getPropertyKlass().newInstance());
					}
				}
			} catch (InstantiationException e) {
				e.printStackTrace();
				throw new JHeatException(e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				throw new JHeatException(e.getMessage());
			}
		}

		request.getSession().setAttribute(this.getName(), object);
		this.putParams(request, target, object, this.getParams(), happenedError);
	}

	@SuppressWarnings("all")
	protected void putParams(HttpServletRequest request, Object target, Object updateParam, List<AbstractType> params,
      boolean happenedError) throws InvalidPropertyValueException, Exception {
		for(AbstractType updateType : params){
			AccessRestriction access = (AccessRestriction) updateType.getAccessRestriction(AccessType.EDIT);
			if(access != null) {
				for(PropertyRestriction property : access.getProperties()) {
					request.setAttribute(property.getIdName(), property.getType().parse(property.getValue()));
				}
				try {
					if(!access.isAccessible(null, request)) {
						continue;
					}
				} catch (InvalidPropertyValueException e) {
					e.printStackTrace();
					continue;
				}
			}
			if(Updatable.class.isAssignableFrom(updateType.getClass())){
				((Updatable) updateType).put(request, target, happenedError);
			}
			if(UpdateCollection.class.isInstance(updateType)){
				UpdateCollection collection = (UpdateCollection)updateType;
				// The collection is filled into the object stored under sessionPropertyRef, looked
				// up in the session and then in the request; if neither holds it, the whole put
				// fails.
				if(collection.hasSessionPropertyRef()){
					String attr = collection.getSessionPropertyRef();
					target = request.getSession().getAttribute(attr);
					if(target == null){
						target = request.getAttribute(attr);
					}
					if(target == null ){
						throw new JHeatException("Not found property " + collection.getDisplayName() + " in session or request.");
					}
				}else{
					target = updateParam;
				}
				collection.put(request, target, happenedError);
				JHeatMethodAction methodAction = new JHeatMethodAction();
				methodAction.fillCollectionInsert(collection, request, target, happenedError);
			}
		}

	}

	public Parameterizable.AutocompleteSettings getAutocompleteSettings() {
		return new UpdateAutocompleteSettings();
	}

	private class UpdateAutocompleteSettings implements Parameterizable.AutocompleteSettings{

		/**
		 * flowName and step stay as ${...} placeholders, while collection and updateParam are
		 * filled in now; the text itemComponent is removed from this param's name wherever it
		 * appears.
		 */
		public String getAddItemUrl(ParamCollection param) {
			StringBuilder builder = new StringBuilder();
			builder.append("/JHeatFlowAction.do?action=addItem")
			.append("&flowName=${flowName}")
			.append("&step=${step}")
			.append("&collection=" + param.getName())
			.append("&updateParam=" + UpdateParam.this.getName().replaceAll("itemComponent", ""));
			return builder.toString();
		}

		/**
		 * Builds a JavaScript call string that, unlike getAddItemUrl, holds the real flow and step
		 * names. The collection value gets onDelete appended, and methodName is added only for a
		 * non-empty exclude method. param must be an UpdateCollection.
		 */
		public String getOnDelete(ParamCollection param) {
			StringBuffer builder = new StringBuffer("JHeat.removeAjaxItem(");
			builder.append("'" + BuilderUtils.getPropertyName(param.getName()) + "',");
			builder.append("'/JHeatFlowAction.do?action=removeItem");
			builder.append("&flowName=" + UpdateParam.this.getStep().getFlow().getName());
			builder.append("&step=" + UpdateParam.this.getStep().getName());
			builder.append("&collection=" + param.getName() + "onDelete");
			builder.append("&updateParam=" + UpdateParam.this.getName().replaceAll("itemComponent", ""));

			if(!StringUtils.isEmpty(((UpdateCollection)param).getExcludeMethod())){
				builder.append("&methodName=" + ((UpdateCollection)param).getExcludeMethod());
			}

			builder.append("');");
			return builder.toString();
		}

		public String getAutocompleteServletName() {
			return "autocompleteFlow";
		}

		public String getAutocompleteParameters(AutoComplete autoComplete,ParamCollection param) {
			// With property name p and search property name q, source is p_q, and the result
			// starts p_q={p_q},displayProperty=. Only the first name property is read, so there
			// must be at least one.
			String source = BuilderUtils.getPropertyName(param.getName()) + "_" + autoComplete.getSearchProperty().getName();
			String displayProperty = ((NameProperty) autoComplete.getNameProperties().iterator().next()).getName();
			return source + "={" + source + "},displayProperty=" + displayProperty + ",flowName={flowName},step={step}";
		}

	}

	/**
	 * Records one failed child: the property name derived from the param name, its display name, a
	 * typeError code from the ERROR_ constants and an optional exception.
	 */
	public class PropertyException {
		private String property;
		private String displayName;
		private Exception exception;
		private String typeError;

		public String getDisplayName() {
			return this.displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		public Exception getException() {
			return this.exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

		public String getProperty() {
			return this.property;
		}

		public void setProperty(String property) {
			this.property = property;
		}

		public boolean hasException() {
			if(this.exception != null) {
				return true;
			}
			return false;
		}

		public String getTypeError() {
			return typeError;
		}

		public void setTypeError(String typeError) {
			this.typeError = typeError;
		}

	}

	public List<PropertyException> getPropertiesException() {
		return this.propertiesException;
	}

	@Override
	public JHeatConfiguration getConfiguration() {
		return this.step.getConfiguration();
	}

	@Override
	public Sectional getSectional() {
		return this.getStep().getFlow();
	}

	/**
	 * No session params are exposed here; both methods return null rather than an empty value.
	 */
	@Override
	public SessionParam getSessionParam(String paramName) {
		return null;
	}

	@Override
	public List<SessionParam> getSessionParams() {
		return null;
	}

	@Override
	public String getIdParam() {
		// The param name is both the id and the session attribute key that get and put use.
		return this.getName();
	}

	public int getMaximumNumberElementsInline() {
		return this.maximumNumberElementsInline;
	}

	public void setMaximumNumberElementsInline(int maximumNumberElementsInline) {
		this.maximumNumberElementsInline = maximumNumberElementsInline;
	}

	@Override
	public Class getType() {
		if(this.hasProperty()){
			return this.getPropertyKlass();
		}
		return super.getType();
	}

	/**
	 * A new list on each call holding only EDIT, the same access type that populateUpdateObject
	 * and putParams check.
	 */
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}

}
