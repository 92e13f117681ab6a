/*
 * Models a report service defined by an XML element, together with how its parameters, HTML
 * fragments and result are built and shown. The constructor reads the AJAX, auto-update and
 * progress settings, then builds a ReportMethod from the same element, and most accessors delegate
 * to it. ReportMethod walks the element's children to collect params, session params, validators,
 * include tags, HTML fragments and the return. It then turns each session param into a
 * session-scoped StepParam and sorts all params. ReportAutocompleteSettings supplies the URLs and
 * JavaScript that collection params use to add, remove and autocomplete items.
 */
package br.com.lantatra.jheat.xml.report;

import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.ajax.AutoComplete;
import br.com.lantatra.jheat.xml.ajax.NameProperty;
import br.com.lantatra.jheat.xml.authenticator.Authenticator;
import br.com.lantatra.jheat.xml.authenticator.SessionProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.Sectional;
import br.com.lantatra.jheat.xml.enums.Scope;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.MethodAcessor;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.Service;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.updatetype.ParamCollection;
import br.com.lantatra.jheat.xml.validator.AbstractMethodValidator;
import br.com.lantatra.jheat.xml.validator.Validator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Report extends Service implements Sectional, Parameterizable, MethodAcessor{

	private ReportMethod method;
	private String progressProperty;
	private Boolean responseByAjax;
	private Boolean autoUpdate;
	private Integer updateFreq;

	public Report(Element element, JHeatConfiguration configuration, int order){
		super(element, configuration, order);
		// new Boolean(String) is true only for a case-insensitive "true", so a missing attribute
		// yields false.
		this.responseByAjax = new Boolean(element.attributeValue("response-by-ajax"));
		this.autoUpdate = new Boolean(element.attributeValue("auto-update"));
		// update-freq is required and must be numeric; when it is absent, new Integer(null) throws
		// NumberFormatException and the report cannot be built.
		this.updateFreq = new Integer(element.attributeValue("update-freq"));
		// Defaults to empty, so hasProgressProperty returns false when the attribute is missing.
		this.progressProperty = element.attributeValue("progress-property", "");
		// ReportMethod reads this report's name and configuration while it is being built,
		// including for its default method name.
		this.method = new ReportMethod(element, this);
	}
	
	public boolean hasProgressProperty(){
		return StringUtils.isNotEmpty(this.getProgressProperty());
	}
	
	public Boolean hasResponseByAjax() {
		return responseByAjax;
	}

	public String getMethodName(){
		return this.method.getName();
	}

	public String getProgressProperty(){
		return this.progressProperty;
	}
	
	public Boolean isAutoUpdate() {
		return autoUpdate;
	}

	public Integer getUpdateFreq() {
		return updateFreq;
	}

	/**
	 * Forwards to ReportMethod, which holds the method name, params and return used for the call.
	 */
	public Object invoke(Object obj, Object[] params, HttpServletRequest request)
			throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
		return this.method.invoke(obj, params, request);
	}

	public List<SessionParam> getSessionParams() {
		return this.method.sessionParams;
	}
	
	public SessionParam getSessionParam(String paramName){
		return this.method.getSessionParam(paramName);
	}
	
	public List<AbstractType> getParams(){
		return this.method.getParams();
	}

	public AbstractType getParam(String paramName) {
		return this.method.getParam(paramName);
	}
	
	public Return getReturn() {
		return this.method.getReturn();
	}

	public String getDiscriminator() {
		return this.method.getDiscriminator();
	}

	public List<InnerHTML> getInnerHtmls() {
		return this.method.innerHtmls;
	}
	
	private Report getReport(){
		return this;
	}

	public List<Displayable> getDisplayables() {
		List<Displayable> displayables = new ArrayList<Displayable>();
		// Params are typed as AbstractType, so they are cast through a raw Collection; each one
		// must really implement Displayable.
		displayables.addAll((Collection<? extends Displayable>) (Collection) this.getParams());
		displayables.addAll(this.getInnerHtmls());
		displayables.addAll(this.getMethod().getIncludeTags());
		// The three kinds get their order numbers from one shared counter in initialize and are
		// sorted together here with DisplayableComparator.
		Collections.sort(displayables, new Displayable.DisplayableComparator());
		return displayables;
	}

	@Override
	public String getLink() {
		// Entry link that starts the report, e.g. name sales gives
		// JHeatReportAction.do?action=start&reportName=sales.
		return new StringBuilder("JHeatReportAction.do?action=start&reportName=").append(this.getName()).toString();
	}

	@Override
	public AutocompleteSettings getAutocompleteSettings() {
		return new ReportAutocompleteSettings();
	}

	/**
	 * Inner class: it reads the name and configuration through Report.this, and it also keeps an
	 * explicit report reference that getReport returns.
	 */
	public class ReportMethod extends AbstractMethod{

		private static final String INCLUDE_TAG = "include-tag";
		private List<SessionParam> sessionParams;
		private List<InnerHTML> innerHtmls;
		private Report report;
		private List<IncludeTag> includeTags;
		
		public ReportMethod(Element element, Report report) {
			// The method name falls back to the report name when method-name is absent.
			super(element.attributeValue("method-name", Report.this.getName()));
			// The validator lists and includeTags must exist before initialize adds to them;
			// sessionParams and innerHtmls are created inside initialize itself.
			this.inputValidators = new ArrayList<Validator>();
			this.outputValidators = new ArrayList<Validator>();
			this.includeTags = new ArrayList<IncludeTag>();
			this.report = report;
			this.initialize(element);
			// Order matters: tearDown needs the session params that initialize collected, and
			// sortParams runs last so the StepParams that tearDown adds are sorted with the rest.
			this.tearDown();
			this.sortParams();
			
		}

		/**
		 * Clears and refills the same params list instead of replacing it, so any holder of that
		 * list sees the new order; a param that is not Displayable makes the cast throw
		 * ClassCastException.
		 */
		private void sortParams(){
			List<Displayable> displayableList = new ArrayList<Displayable>();
			for (AbstractType abstaractType : this.getParams()) {
				displayableList.add((Displayable)abstaractType);
			}
			Collections.sort(displayableList, new Displayable.DisplayableComparator());
			this.getParams().clear();
			for (Displayable param : displayableList) {
				this.getParams().add((AbstractType)param);
			}

		}
		
		@Override
		protected void initialize(final Element element) {
			this.sessionParams = new ArrayList<SessionParam>();
			this.innerHtmls = new ArrayList<InnerHTML>();
			Iterator iter = element.elementIterator();
			Return returmValue = null;
			// One counter numbers params, session params, include tags and HTML fragments in
			// document order; validators and returns take no number.
			int order = 0;
			while (iter.hasNext()){
				Element child = (Element)iter.next();
				// Children with any other name are ignored.
				if (child.getName().equals("report-param")){
					// Uses getReport(), the explicit reference, while the other kinds use
					// Report.this; during construction both point to the same report.
					this.getParams().add(new StepParam(child, Report.this.getName(), this.getReport(), order++));
				}else if (child.getName().equals("select-param")){
					this.getParams().add(new SelectParam(child, Report.this, order++));
				}else if(child.getName().equals("session-param")){
					// Session params go to their own list, not to the params list; tearDown later
					// turns them into StepParams.
					this.sessionParams.add(new SessionParam(child, "sessionScope.", order++));
				}else if(child.getName().equals("collection-param")){
					this.getParams().add(new CollectionParam(child, Report.this, order++));
				}else if (child.getName().equals("input-validator")){
					this.inputValidators.add(new AbstractMethodValidator(child, this));
				}else if (child.getName().equals("output-validator")){
					this.outputValidators.add(new AbstractMethodValidator(child, this, true));
				}else if (child.getName().equals(INCLUDE_TAG)){
					this.includeTags.add(new IncludeTag(child, order++));
				}else if (child.getName().equals("html")){
					this.innerHtmls.add(new InnerHTML(child, order++));
				}else if (child.getName().equals("report-return")){
					// If several return elements appear, the last one wins; if there are none, the
					// return falls back to Return.VOID.
					returmValue = new ReportReturn(child);
				}else if (child.getName().equals("category-graphic")){
					returmValue = new CategoryReturn(child);
				}
			}
			if (returmValue == null){
				returmValue = this.getDefaultReturn();
			}
			super.setReturm(returmValue);
			// Runs after setReturm so that the final return and params are already in place.
			this.updateDiscriminator();
		}

		/**
		 * Turns each session param into a session-scoped StepParam in the params list, keeping its
		 * order and access restrictions. A declared type is used directly. Otherwise the type is
		 * the return type of the authenticator class's getter, so session param userId uses
		 * getUserId(). With no authenticator, no matching session property or no such getter, a
		 * JHeatException naming the param is thrown.
		 */
		private void tearDown() {
			if (this.sessionParams.size() == 0){
				return;
			}
			for (SessionParam sessionParam : sessionParams) {
				if (sessionParam.hasType()){
					StepParam stepParam = new StepParam(sessionParam.getName(), Report.this.getName(), sessionParam.getType(), Scope.SESSION, sessionParam.getOrder());
					stepParam.setAccessRestrictions(sessionParam.getAccessRestrictions());
					this.getParams().add(stepParam);
					// continue skips the throw at the end of the loop body; reaching that throw
					// means no type could be found.
					continue;
				}
				String type = "";
				Authenticator authenticator = Report.this.getConfiguration().getAuthenticator();
				if (authenticator != null){
					SessionProperty sessionProperty = authenticator.getSessionProperty(sessionParam.getName());
					if (sessionProperty != null){
						try {
							Method method = authenticator.getKlass().getMethod(new StringBuilder("get").append(StringUtils.capitalize(sessionParam.getName())).toString());
							type = method.getReturnType().getName();
							StepParam stepParam = new StepParam(sessionParam.getName(), Report.this.getName(), type, Scope.SESSION, sessionParam.getOrder());
							stepParam.setAccessRestrictions(sessionParam.getAccessRestrictions());
							this.getParams().add(stepParam);
							continue;
						} catch (Exception e) {
							throw new JHeatException(new StringBuilder("Not found session-param '").append(sessionParam.getName()).append("'").toString());
						}
					}
				}
				throw new JHeatException(new StringBuilder("Not found session-param '").append(sessionParam.getName()).append("'").toString());
			}
			
		}

		protected Return getDefaultReturn() {
			return Return.VOID;
		}

		/**
		 * Linear search by exact name; returns null when no session param matches.
		 */
		public SessionParam getSessionParam(String paramName) {
			for (SessionParam sparam : this.getSessionParams()){
				if (sparam.getName().equals(paramName))
					return sparam;
			}
			return null;
		}
		
		public List<SessionParam> getSessionParams() {
			return sessionParams;
		}

		public Report getReport() {
			return report;
		}

		public void setReport(Report report) {
			this.report = report;
		}

		public List<Validator> getInputValidators() {
			return inputValidators;
		}

		public List<Validator> getOutputValidators() {
			return outputValidators;
		}
		
		public List<IncludeTag> getIncludeTags(){
			return this.includeTags;
		}

	}
		
	
	/**
	 * Supplies the report-specific URLs and script that collection params use to delete,
	 * autocomplete and add items.
	 */
	private class ReportAutocompleteSettings implements AutocompleteSettings{

		public ReportAutocompleteSettings(){}
		
		@Override
		public String getOnDelete(ParamCollection param) {
			// For param items on report sales this gives
			// JHeat.removeAjaxItem('items','/JHeatReportAction.do?action=removeItem&reportName=sales&collection=itemsonDelete');
			StringBuffer builder = new StringBuffer("JHeat.removeAjaxItem(");
			builder.append(new StringBuilder("'").append(param.getName()).append("',").toString());
			builder.append("'/JHeatReportAction.do?action=removeItem");
			builder.append(new StringBuilder("&reportName=").append(Report.this.getName()).toString());
			builder.append(new StringBuilder("&collection=").append(param.getName()).append("onDelete").append("');").toString());
			return builder.toString();
		}

		@Override
		public String getAutocompleteServletName() {
			return "autocomplete";
		}

		@Override
		public String getAutocompleteParameters(AutoComplete autoComplete, ParamCollection param) {
			String source = autoComplete.getSearchProperty().getName();
			// Only the first name property is used for display, so the autocomplete needs at least
			// one, or next() throws NoSuchElementException; a search property named name gives
			// selectparamsource={name},sourcename=name.
			return new StringBuilder("selectparamsource={").append(source).append("}")
					.append(",sourcename=").append(source)
					.append(",displayProperty=").append(((NameProperty) autoComplete.getNameProperties().iterator().next()).getName())
					.append(",className=").append(param.getType().getName())
					.append(",autocompleteto=selectparam")
					.toString();
		}

		@Override
		public String getAddItemUrl(ParamCollection param) {
			// The ${sectionName} placeholder is emitted literally and left for whatever renders
			// the URL to fill in.
			return new StringBuilder("/JHeatReportAction.do?action=addItem&sectionName=${sectionName}")
					.append("&reportName=").append(Report.this.getName())
					.append("&collection=").append(param.getName())
					.toString();
		}

	}

	public ReportMethod getMethod() {
		return method;
	}

	public void setMethod(ReportMethod method) {
		this.method = method;
	}

	@Override
	public Sectional getSectional() {
		return this;
	}

	/**
	 * Identifies this kind of section as Report.
	 */
	@Override
	public String getTypeSectional() {
		return "Report";
	}
}
