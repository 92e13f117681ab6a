/*
 * Generates one JSP edit form for each class mapping in the configuration. For each mapping,
 * buildView clears the per-form buffers and walks the mapping's displayables, so each field kind
 * appends its HTML, JSTL and script text to the inherited formItens buffer. It then fills a map of
 * placeholder keys and hands it, with the SimpleForm.jsp template path and a per-class target
 * path, to FileUtils.putStrings. Master-detail collections recurse through appendClassMapping with
 * the collection flags set, and their block is bracketed by marker strings that are later swapped
 * for access-restriction conditions. Some steps also write into the configuration's own objects,
 * such as ManyToMany inner HTML and restriction lists.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Collection;
import br.com.lantatra.jheat.xml.entity.Component;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyEditor;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.paramtype.AutoCompleteSelect;
import br.com.lantatra.jheat.xml.paramtype.CheckList;
import br.com.lantatra.jheat.xml.paramtype.Combo;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Restriction;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Extends FormBuilder and inherits from it the configuration, the formItens buffer and
 * getFileNameFromTemplate. The form text is built purely by appending to formItens, so output
 * order follows the order in which appendClassMapping calls the helpers.
 */
public class SimpleFormBuilder extends FormBuilder {

	/**
	 * Placeholder keys of the map passed to FileUtils.putStrings; buildView also uses the literal
	 * keys PAGE_TITLE, ACTION_MAPPING, CLASS_ID and CANCEL_CLICK. These are instance fields, not
	 * static ones.
	 */
	public final String FILE_KEY_FORM_FIELDS = "FORM_FIELDS";
	public final String FILE_KEY_OWNER_INFORMATION = "OWNER_INFORMATION";
	public final String FILE_KEY_FORM_SIMPLE_MASTER_DETAIL = "FORM_SIMPLE_MASTER_DETAIL";
	public final String FILE_KEY_FORM_MANY_TO_MANY_DETAIL = "FORM_MANY_TO_MANY_DETAIL";
	protected final String FILE_KEY_CLASS_NAME = "CLASS_NAME";
	protected final String FILE_KEY_HEADER_LINKS = "HEADER_LINKS";
	protected final String FILE_KEY_ENCTYPE = "ENCTYPE";
	protected final String FILE_KEY_SUBMIT = "SUBMIT";

	/**
	 * Script text for the current form only: resetBuilders replaces it for each mapping,
	 * buildScriptUpdater fills it, and buildView places it after the form fields through
	 * BuilderUtils.getJavaScript.
	 */
	private StringBuilder javaScript;
    /**
     * Used only by BuilderUtils.getAutocomplete for autocomplete many-to-one fields; the
     * one-argument constructor sets it to an empty string.
     */
    private String postFunction;

    public SimpleFormBuilder(JHeatConfiguration configuration, String postFunction) {
		super(configuration);
        this.postFunction = postFunction;
	}
    
    public SimpleFormBuilder(JHeatConfiguration configuration) {
        this(configuration, "");
    }


	/**
	 * The superclass part runs first, then the script buffer is replaced, so no script from the
	 * previous form reaches the next one.
	 */
	protected void resetBuilders() {
		super.resetBuilders();
		javaScript = new StringBuilder();
	}

	/**
	 * Builds and writes one form per class mapping, in the iteration order of the configuration's
	 * map. A JHeatException from a missing parent mapping propagates out of the loop, so mappings
	 * after the failing one are not written.
	 */
	public void buildView() throws Exception {

		for (final ClassMapping classMapping : getConfiguration().getClassMappings().values()) {
			// Must precede the appends below: it gives this mapping a fresh javaScript buffer
			// before any field or script is added.
			resetBuilders();
			// Top-level call: separator "<br/>", empty collection and class names, and the
			// collection, insert and master-detail flags all false.
			appendClassMapping(classMapping, "<br/>", "", "", false, false, false);

			buildScriptUpdater(classMapping, javaScript);

			// Mappings with a depends attribute post to JHeatDependentAction and the rest to
			// JHeatAction; the value fills the ACTION_MAPPING placeholder.
			String actionMapping = !classMapping.hasDepends() ? "JHeatAction" : "JHeatDependentAction";
			String headerLinks = "";
			
			// Only "simple" mappings get a title that links back to the list view, passing id=0
			// and subMenuItem=list, with the section and class name left as EL for page time.
			// Every other type mapping gets a plain title.
			if(classMapping.getTypeMapping().equals("simple")) {
				headerLinks = new StringBuilder()
				.append("<h1>")
				.append("<html:link action=\"JHeatAction.do?action=list")
				.append("&sectionName=${sectionName}")
				.append("&className=${JHeatFormBean.map.className}")
				.append("&id=0")
				.append("&subMenuItem=list")
				.append("\">")
				.append(classMapping.getDisplayName())
				.append("</html:link> / ")
				.append("<bean:message key=\"pageTitles.formTitle\"/> ")
				.append(classMapping.getDisplayName())
				.append("</h1>")
				.toString();
			} else {
				headerLinks = new StringBuilder()
				.append("<h1>")
				.append("<bean:message key=\"pageTitles.formTitle\"/> ")
				.append(classMapping.getDisplayName())
				.append("</h1>")
				.toString();				
			}

			// Map values are JSP text whose EL is left unevaluated. For a mapping named Customer,
			// the target path is built from "/view/jsp/forms/CustomerForm.jsp" through
			// getFileNameFromTemplate.
			Map<String, String> strings = new HashMap<String, String>();
			strings.put("PAGE_TITLE", classMapping.getDisplayName());
			strings.put(FILE_KEY_HEADER_LINKS, headerLinks);
			strings.put("ACTION_MAPPING", actionMapping);
			strings.put("CLASS_ID", classMapping.getIdName());
			strings.put(FILE_KEY_CLASS_NAME, classMapping.getName());
			strings.put("CANCEL_CLICK", buildCancelClick(classMapping));
			// The collected script is wrapped by BuilderUtils.getJavaScript and stored under the
			// same placeholder as the fields, after all field markup.
			strings.put(FILE_KEY_FORM_FIELDS, formItens.toString() + BuilderUtils.getJavaScript(javaScript.toString()));
			strings.put(FILE_KEY_FORM_SIMPLE_MASTER_DETAIL, getMasterDetailTitle(classMapping, false));
			strings.put(FILE_KEY_OWNER_INFORMATION, getOwnerInformation(classMapping));
			// Empty unless some direct property is of FILE type; see enctypeToForm.
			strings.put(FILE_KEY_ENCTYPE, enctypeToForm(classMapping));
			strings.put(FILE_KEY_SUBMIT, submitToForm(classMapping));
			
			FileUtils.putStrings(strings, getFileNameFromTemplate("/view/jsp/forms/SimpleForm.jsp"), getFileNameFromTemplate(new StringBuilder("/view/jsp/forms/").append(classMapping.getName()).append("Form.jsp").toString()));
		}

	}

	/**
	 * Returns an onsubmit attribute that calls authentic(this, 'biometric', ...) with four
	 * parallel JavaScript arrays, or an empty string when the mapping has no finger params. Only
	 * values that are FingerParam instances add entries. Example: one finger param whose property
	 * name is p gives onsubmit="authentic(this, 'biometric',new Array('p'),new
	 * Array('pquality'),new Array('phardwarekey'),new Array('pproductkey'));".
	 */
	private String submitToForm(ClassMapping classMapping) {
		if(!classMapping.getFingerParams().isEmpty()){
			StringBuilder builder = new StringBuilder();
			builder.append("onsubmit=\"authentic(this, 'biometric'");
			
			StringBuilder arrayFingerParams = new StringBuilder(",new Array(");
			StringBuilder arrayQualityParams = new StringBuilder(",new Array(");
			StringBuilder arrayHardwaresKey = new StringBuilder(",new Array(");
			StringBuilder arrayProductsKey = new StringBuilder(",new Array(");

			int lastIndex;
			// Each FingerParam appends to all four arrays in the same pass, so index i in every
			// array belongs to the same finger field.
			for (AbstractType paramType : classMapping.getFingerParams().values()) {
				
				if(FingerParam.class.isInstance(paramType)){
					arrayFingerParams.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"',");
					arrayQualityParams.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"quality',");
					arrayHardwaresKey.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"hardwarekey',");
					arrayProductsKey.append("'"+BuilderUtils.getPropertyName(paramType.getName())+"productkey',");
				}
			}
			// Drops the last character, the comma left after the final entry, before closing the
			// array; the same trim is repeated for each of the four arrays.
			lastIndex = arrayFingerParams.toString().length();
			arrayFingerParams.replace(lastIndex-1, lastIndex, "");
			arrayFingerParams.append(")");
			builder.append(arrayFingerParams.toString());
			
			lastIndex = arrayQualityParams.toString().length();
			arrayQualityParams.replace(lastIndex-1, lastIndex, "");
			arrayQualityParams.append(")");
			builder.append(arrayQualityParams.toString());

			lastIndex = arrayHardwaresKey.toString().length();
			arrayHardwaresKey.replace(lastIndex-1, lastIndex, "");
			arrayHardwaresKey.append(")");
			builder.append(arrayHardwaresKey.toString());

			lastIndex = arrayProductsKey.toString().length();
			arrayProductsKey.replace(lastIndex-1, lastIndex, "");
			arrayProductsKey.append(")");
			builder.append(arrayProductsKey.toString());

			
			builder.append(");\"");
			return builder.toString();
		}
		return "";
	}

	/**
	 * Returns the multipart enctype attribute as soon as one property has FILE type, otherwise an
	 * empty string. Only getProperties() is scanned, so no other kind of displayable affects the
	 * result.
	 */
	private String enctypeToForm(ClassMapping classMapping) {
		for (MappingProperty mappingProperty : classMapping.getProperties()) {
			if (PropertyType.FILE.equals(mappingProperty.getPropertyType())) {
				return "enctype=\"multipart/form-data\"";
			}
		}

		return "";
	}

	/**
	 * Builds the Cancel button's onclick. By default the target class is the mapping's own class
	 * and the id expression is object.<idName>. A "dependent" type mapping with depends instead
	 * points at the parent class, found as the ManyToOne whose name equals getDepends(), and takes
	 * the id from param.idOwner. Throws JHeatException when no such ManyToOne exists.
	 */
	private String buildCancelClick(ClassMapping classMapping) {
		String id = new StringBuilder("object.").append(classMapping.getIdName()).toString();
		String className = classMapping.getKlass().getName();
		if (classMapping.hasDepends() && "dependent".equals(classMapping.getTypeMapping())) {
			String parentAttributeName = classMapping.getDepends();
			className = null;
			// Every many-to-one is checked without breaking out of the loop, so if names repeat,
			// the last match wins.
			for (ManyToOne manyToOneAux : classMapping.getManyToOnes().values()) {
				if (manyToOneAux.getName().equals(parentAttributeName)) {
					className = manyToOneAux.getKlass().getName();
				}
			}
			if (className == null) {
				throw new JHeatException("Not found ManyToOne " + parentAttributeName);
			}

			id = "param.idOwner";
		}

		// Runs after the block above, so when a mapping also reports isDependent(), this EL choice
		// between ownerClass and className replaces any class found there.
		if (classMapping.hasDepends() && classMapping.isDependent()) {
			id = "param.idOwner";
			className = "${JHeatFormBean.map.ownerClass != null ? JHeatFormBean.map.ownerClass : JHeatFormBean.map.className}";
		}

		StringBuilder cancelClick = new StringBuilder();
		
		// A "simple" mapping always returns to the list. Other mappings emit a c:choose: if the id
		// expression is null at page time, Cancel goes to the list; otherwise it goes to the
		// details page for that id. With idName id, an unsaved object makes ${object.id eq null}
		// true and picks the list link.
		if("simple".equals(classMapping.getTypeMapping())) {
			cancelClick.append(new StringBuilder()
			.append("onclick=\"location.href='JHeatAction.do?action=list")
			.append("&sectionName=${sectionName}")
			.append("&className=")
			.append(className)
			.append("'\"")
			.toString());	
		} else {
			cancelClick.append("<c:choose>");
			cancelClick.append("<c:when test=\"${");
			cancelClick.append(id);
			cancelClick.append(" eq null}\">");
			cancelClick.append("onclick=\"location.href='JHeatAction.do?action=list&");
			cancelClick.append("sectionName=${sectionName}&className=").append(className).append("'\"");
			cancelClick.append("</c:when><c:otherwise>");
			cancelClick.append("onclick=\"location.href='JHeatAction.do?id=${");
			cancelClick.append(id);
			cancelClick.append("}&action=details&sectionName=${sectionName}&className=").append(className).append("'\"");
			cancelClick.append("</c:otherwise></c:choose>");
		}
		
		return cancelClick.toString();
	}

	/**
	 * Emits four hidden inputs that carry owner data through the post; only idOwner varies.
	 * Without depends it echoes JHeatFormBean.map.idOwner. With depends it reads the parent id
	 * from the object or else from owner. Example: depends "customer" whose mapping has idName id
	 * gives value="${object.customer eq null ? owner.id : object.customer.id}".
	 */
	private String getOwnerInformation(ClassMapping classMapping) {
		String parentClass = "JHeatFormBean.map.idOwner";

		if (classMapping.hasDepends()) {
			String parentAttributeName = classMapping.getDepends();
			String parentAttributeClass = "";
			for (ManyToOne manyToOneAux : classMapping.getManyToOnes().values()) {
				if (manyToOneAux.getName().equals(parentAttributeName)) {
					parentAttributeClass = manyToOneAux.getKlass().getName();
				}
			}

			// Both lookups must succeed, or a JHeatException is thrown: the depends name must
			// match a ManyToOne, and that ManyToOne's class needs its own class mapping, because
			// its idName builds the expression.
			if (StringUtils.isEmpty(parentAttributeClass)) {
				throw new JHeatException("Not found ManyToOne " + parentAttributeName + " in class mapping " + classMapping.getName());
			}

			ClassMapping classMappingOfAttributeName = getConfiguration().getClassMapping(parentAttributeClass);

			if (classMappingOfAttributeName == null) {
				throw new JHeatException("Not Found ClassMapping: " + parentAttributeClass);
			}

			parentClass = new StringBuilder()
				.append("object.")
				.append(parentAttributeName)
				.append(" eq null ? owner.")
				.append(classMappingOfAttributeName.getIdName())
				.append(" : object.")
				.append(parentAttributeName)
				.append(".")
				.append(classMappingOfAttributeName.getIdName())
				.toString();
		}

		return new StringBuilder()
		.append("\n")
		.append("<input class=\"hidden\" type=\"hidden\" name=\"ownerPropertyName\" value=\"${JHeatFormBean.map.ownerPropertyName}\"/>")
		.append("\n")
		.append("<input class=\"hidden\" type=\"hidden\" name=\"idOwner\" value=\"${")
		.append(parentClass)
		.append("}\"/>")
		.append("\n")
		.append("<input class=\"hidden\" type=\"hidden\" name=\"ownerClass\" value=\"${JHeatFormBean.map.ownerClass}\"/>")
		.append("\n")
		.append("<input class=\"hidden\" type=\"hidden\" name=\"ownerCollectionName\" value=\"${JHeatFormBean.map.ownerCollectionName}\"/>")
		.toString();
	}

	/**
	 * Appends markup for each displayable in the mapping's display order, choosing the helper by
	 * runtime class. isAssignableFrom is called on the displayable's class, so a branch matches
	 * when that class is the listed type or one of its supertypes; displayables of other classes
	 * add nothing. Collections add output only when they are master-detail, and that path calls
	 * this method again for the collection's mapping.
	 */
	public void appendClassMapping(ClassMapping classMapping, String callerSeparator, String collectionName, String klassName, boolean isFormCollection,
			boolean isFormInsert, boolean isMasTerDetail) {
		for (Displayable displayable : classMapping.getDisplayables()) {
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				appendProperty(classMapping, (MappingProperty) displayable, collectionName, isFormCollection, isFormInsert, isMasTerDetail);
			} else if (displayable.getClass().isAssignableFrom(PropertyEditor.class)) {
				// A PropertyEditor supplies its own HTML; the second argument is true except on
				// collection forms.
				formItens.append(((PropertyEditor) displayable).getHtml("", !isFormCollection, collectionName, isFormInsert, isMasTerDetail));
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {
				appendSelectProperty((SelectProperty) displayable, collectionName, isFormCollection, isFormInsert, isMasTerDetail);
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
				appendEnumProperty((EnumProperty) displayable, collectionName, isFormCollection, isFormInsert, isMasTerDetail);
			} else if (displayable.getClass().isAssignableFrom(InnerHTML.class)) {
				appendInnerHTML((InnerHTML)displayable);
			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
				appendManyToOne(classMapping, (ManyToOne) displayable, callerSeparator, collectionName, klassName, isFormCollection, isFormInsert, isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(FingerParam.class)){
				appendFingerParam((FingerParam)displayable);
			}else if (displayable.getClass().isAssignableFrom(ManyToMany.class)) {		
				appendManyToMany(classMapping, (ManyToMany) displayable, collectionName, isFormInsert, isMasTerDetail);
			} else if(displayable.getClass().isAssignableFrom(Collection.class)) {
				Collection collection = (Collection) displayable;
				if(collection.isMasterDetail()) {
					getMasterDetailFields(collection, classMapping, collectionName, isFormInsert);
				}
			}
		}
	}

	/**
	 * Skips properties that are detail-only, displayed as none, or calculated; the rest get their
	 * field from BuilderUtils with an empty component prefix.
	 */
	protected void appendProperty(ClassMapping classMapping, MappingProperty mappingProperty, String collectionName, boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		if (!mappingProperty.getDisplay().isDetailOnly() && !mappingProperty.getDisplay().isNone() && !mappingProperty.isCalculated()) {
			formItens.append(BuilderUtils.getFormFieldHTML(classMapping, mappingProperty, "", true, collectionName, isFormCollection, isFormInsert, isMasTerDetail));
		}
	}
	
	private void appendComponent(ClassMapping classMapping, Component component, boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		String componentName = component.getName();
		
		for (MappingProperty mappingProperty : component.getProperties()) {
			if (!mappingProperty.getDisplay().isDetailOnly() && !mappingProperty.isCalculated()) {
				formItens.append(BuilderUtils.getFormFieldHTML(classMapping, mappingProperty, componentName, true, "", isFormCollection, isFormInsert, isMasTerDetail));
			}
		}
		
		//to-ones
		for (ManyToOne manyToOne : component.getManyToOnes().values()) {
			if (!manyToOne.isDetailOnly()) {
				formItens.append(BuilderUtils.getFormComboBoxHTML(manyToOne, getConfiguration(), componentName, true, "", isFormCollection, isFormInsert, isMasTerDetail));
			}
		}
	}

	/**
	 * Select and enum properties both render as combo boxes through BuilderUtils, and both are
	 * skipped when detail-only.
	 */
	protected void appendSelectProperty(SelectProperty selectProperty, String collectionName, boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		if (!selectProperty.isDetailOnly()) {
			formItens.append(BuilderUtils.getFormComboBoxHTML(selectProperty, collectionName, getConfiguration(), true, isFormCollection, isFormInsert, isMasTerDetail));
		}
	}

	protected void appendEnumProperty(EnumProperty enumProperty, String collectionName, boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		if (!enumProperty.isDetailOnly()) {
			formItens.append(BuilderUtils.getFormComboBoxHTML(enumProperty, collectionName, getConfiguration(), true, isFormCollection, isFormInsert, isMasTerDetail));
		}
	}
	
	/**
	 * Emits a label, the finger param's own HTML and a line break. The label id uses the converted
	 * property name while its for attribute uses the raw name; required params show an asterisk
	 * after the colon.
	 */
	protected void appendFingerParam(FingerParam fingerParam) {
		StringBuilder builder = new StringBuilder();
		String requiredSign = "";
		
		if (fingerParam.isRequired()) {
			requiredSign = "*";
		}
		
		String propertyName = BuilderUtils.getPropertyName(fingerParam.getName());
		builder.append(new StringBuilder()
		.append("\n")
		.append("<label id=\"")
		.append(propertyName)
		.append("_label\" for=\"")
		.append(fingerParam.getName())
		.append("\">")
		.append(fingerParam.getDisplayName())
		.append(":&nbsp;")
		.append(requiredSign)
		.append("</label>")
		.toString());
		
		builder.append(new StringBuilder()
		.append("\n")
		.append(fingerParam.getHtml())
		.toString());
		
		builder.append("<br/>");

		formItens.append(builder.toString());
	}
	
	protected void appendInnerHTML(InnerHTML innerHTML) {
		formItens.append(innerHTML.getContent());

	}

	/**
	 * If the mapping depends on this ManyToOne and it is not detail-only, it is treated as the
	 * parent link. In that case nothing is emitted for master-detail blocks, insert forms or
	 * collection forms, and an edit form shows the link read-only. Otherwise a session-backed
	 * value, an editable control, or both are emitted. A detail-only parent falls into the second
	 * branch, where only its session part can emit anything.
	 */
	protected void appendManyToOne(ClassMapping classMapping, ManyToOne manyToOne, String callerSeparator, String collectionName, String className,
			boolean isFormCollection, boolean isFormInsert, boolean isMasTerDetail) {
		if (classMapping.dependsOf(manyToOne) && !manyToOne.isDetailOnly()) {
			if (isMasTerDetail) {
				return;
			}
			// The read-only parent view contains a label, a link whose click calls JHeat.ajaxRead
			// with the owner's ajaxDetails URL, the parent's display value, a hidden input with
			// the parent id, and the empty viewowner div. The visible expressions try object first
			// and then owner; the hidden value tries owner first and then object.
			if (!isFormInsert && !isFormCollection) {
				StringBuilder formBuilder = new StringBuilder();
				String propertyName = BuilderUtils.getPropertyName(manyToOne.getName());
				formBuilder.append(new StringBuilder()
				.append("<label id=\"")
				.append(propertyName)
				.append("_label\" for=\"")
				.append(manyToOne.getName())
				.append("\">")
				.append(manyToOne.getDisplayName())
				.append(":&nbsp;")
				.append("</label>")
				.toString());

				String propDescription = new StringBuilder()
				.append("object.")
				.append(manyToOne.getName())
				.append(".")
				.append(manyToOne.getDefaultProperty().getName())
				.toString();

				// Requires a class mapping for the parent class; its klass and id name build the
				// link URL and the hidden value.
				ClassMapping ownerClassMapping = getConfiguration().getClassMapping(manyToOne.getKlass().getName());
				
				formBuilder.append(new StringBuilder()
				.append("<div style=\"margin-top:4px;\">")
				.append("<a style=\"cursor:pointer;\" onClick=\"JHeat.ajaxRead('owner', '/JHeatAction.do?action=ajaxDetails")
				.append("&sectionName=${sectionName}")
				.append("&className=")
				.append(ownerClassMapping.getKlass().getName())
				.append("&id=${").append(propDescription).append(" eq null ? owner.").append(ownerClassMapping.getIdName()).append(" : ")
				.append("object.").append(manyToOne.getName()).append(".").append(ownerClassMapping.getIdName())
				.append("}").toString());

				formBuilder.append("');\">");

				formBuilder.append("${").append(propDescription).append(" eq null ? owner.").append(manyToOne.getDefaultProperty().getName())
				.append(" : ").append(propDescription).append("}");

				formBuilder.append("</a></div><br/>");

				formBuilder.append(new StringBuilder().append("<input class=\"hidden\" type=\"hidden\" id=\"").append(propertyName).append("\" name=\"")
						.append(propertyName).append("\" ").toString());
				formBuilder.append(new StringBuilder().append("value=\"${owner.").append(ownerClassMapping.getIdName()).append(" eq null ? object.")
						.append(manyToOne.getName()).append(".").append(ownerClassMapping.getIdName()).append(" : owner.")
						.append(ownerClassMapping.getIdName()).append("}\"/>").toString());

				formBuilder.append("<div id=\"viewowner\" style=\"display:none;margin:0px;padding:0px;\"></div>");

				appendFormAccesRestrictionForManyToOne(manyToOne, isFormInsert, formBuilder);
			}
		} else {
			// With a session property, a label and the session object's default property appear
			// only while that session attribute is not null; this block goes through the
			// access-restriction wrapper.
			if (manyToOne.hasSessionProperty()) {
				StringBuilder formBuilder = new StringBuilder();
				String propertyName = BuilderUtils.getPropertyName(manyToOne.getName());
				
				formBuilder.append("<c:if test=\"${sessionScope.")
				.append(manyToOne.getSessionProperty().getName())
				.append(" != null }\">");
				
				formBuilder.append(new StringBuilder()
				.append("<label id=\"")
				.append(propertyName)
				.append("_label\" for=\"")
				.append(manyToOne.getName())
				.append("\">")
				.append(manyToOne.getDisplayName())
				.append(":&nbsp;")
				.append("</label>")
				.toString());
	
				formBuilder.append("<div style=\"margin-top:4px;\">");
							
				formBuilder.append(new StringBuilder()
				.append("${sessionScope.")
				.append(manyToOne.getSessionProperty().getName())
				.append(".")
				.append(manyToOne.getDefaultProperty().getName())
				.append("}")
				.toString());
				
				formBuilder.append("</div><br/>");
				formBuilder.append("</c:if>");
				appendFormAccesRestrictionForManyToOne(manyToOne, isFormInsert, formBuilder);
			}

			// The editable control gets the opposite test (sessionScope value == null), so at page
			// time only one of the read-only and editable forms appears. Autocomplete is chosen
			// first, then a dependent drop-down, with a plain combo box as the fallback.
			if (!manyToOne.isDetailOnly()) {
				if (manyToOne.hasSessionProperty()) {
					formItens.append("<c:if test=\"${sessionScope.")
					.append(manyToOne.getSessionProperty().getName())
					.append(" == null }\">");
				}
				
				if (manyToOne.isAutocomplete()) {
					ClassMapping klass = getConfiguration().getClassMapping(manyToOne.getKlass().getName());
					formItens.append(BuilderUtils.getAutocomplete(klass, manyToOne, classMapping, postFunction, callerSeparator, true, collectionName,
							className, isFormInsert, isMasTerDetail, isFormCollection));
				} else if (manyToOne.hasDependsProperty()) {
					formItens.append(BuilderUtils.getDropDown(manyToOne, classMapping, "", true, collectionName,
							className, isFormInsert, isMasTerDetail, isFormCollection));
				} else {
					formItens.append(BuilderUtils.getFormComboBoxHTML(manyToOne, getConfiguration(), "", true, collectionName, isFormCollection, isFormInsert, isMasTerDetail));
				}
				
				if (manyToOne.hasSessionProperty()) {
					formItens.append("</c:if>");
				}
			}
		}
	}

	/**
	 * Wraps a pre-built block in access checks and appends it to formItens. An insert restriction
	 * applies only when this is not an insert form and tests against "param"; an edit restriction
	 * tests against object.<name>. With both restrictions the block is appended twice, each copy
	 * in its own c:if; with neither, it is appended once, unwrapped.
	 */
	private void appendFormAccesRestrictionForManyToOne(ManyToOne manyToOne, boolean isFormInsert, StringBuilder formBuilder) {
		boolean hasRestriction = false;
		AccessRestriction accessInsert = manyToOne.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = manyToOne.getAccessRestriction(AccessType.EDIT);

		if (accessInsert != null && !isFormInsert) {
			String accessInsertB = accessInsert.getRestriction("param");
			accessInsertB = new StringBuilder("<c:if test=\"${accessInsert && ").append(accessInsertB).append("}\">\n").toString();
			formItens.append(accessInsertB);
			formItens.append(formBuilder.toString());
			formItens.append("</c:if>\n");
			hasRestriction = true;
		}

		if (accessEdit != null) {
			String accessEditB = accessEdit.getRestriction(new StringBuilder().append("object.").append(manyToOne.getName()).toString());
			accessEditB = new StringBuilder("<c:if test=\"${accessEdit && ").append(accessEditB).append("}\">\n").toString();
			formItens.append(accessEditB);
			formItens.append(formBuilder.toString());
			formItens.append("</c:if>\n");
			hasRestriction = true;
		}

		if (!hasRestriction) {
			formItens.append(formBuilder.toString());
		}
	}

	/**
	 * Field ids get "_" plus collectionName when nested. For example, a ManyToMany with property
	 * name tags inside collection items uses the id tags_items and the functions addtags_items and
	 * addtags_itemsEnter. The restriction wrapping at the end mirrors
	 * appendFormAccesRestrictionForManyToOne, except that the insert check is not tied to
	 * isFormInsert and the edit check tests "object".
	 */
	protected void appendManyToMany(ClassMapping classMapping, ManyToMany manyToMany, String collectionName, boolean isFormInsert, boolean isMasTerDetail) {
		
		ClassMapping manyToManyClassMapping = getConfiguration().getClassMapping(manyToMany.getKlass().getName());
		
		String prefix = !collectionName.equals("") ? new StringBuilder().append("_").append(collectionName).toString() : "";
		String collection = new StringBuilder().append(BuilderUtils.getPropertyName(manyToMany.getName())).append(prefix).toString();
	
		StringBuilder multipleBuilder = new StringBuilder();
		// True unless the param type is CheckList or a subclass of it. Every other param type gets
		// an add script and button that post items one at a time; a check list gets neither.
		if(!CheckList.class.isAssignableFrom(manyToMany.getParamType().getClass()))

		{
			// The search input id is the collection id plus the search property name, with dots
			// replaced by underscores.
			String collectionObject = new StringBuilder().append(collection).append("_").append(BuilderUtils.getPropertyName(manyToMany.getSearchProperty())).toString();
			collectionObject = StringUtils.replace(collectionObject, ".", "_");
			
			String strJavaScript = new StringBuilder().append("add").append(collection).toString();
			multipleBuilder.append("\n<script type=\"text/javascript\">");
			multipleBuilder.append(new StringBuilder().append("\nfunction ").append(strJavaScript).append("() {").toString());
			
			String elementResetValue = "";
			// For a combo, the selected option's text is copied into the search input, and an
			// option value of '-1' ends the function before any request is sent. After an add, the
			// selection is reset to index 0.
			if (manyToMany.getParamType().getClass().isAssignableFrom(Combo.class)) {
				multipleBuilder.append(new StringBuilder().append("\n\t var element = $('").append(collection).append("').options[$('").append(collection)
						.append("').selectedIndex];").toString());
				multipleBuilder.append("\n\t var elementValue = element.innerHTML;");
				multipleBuilder.append(new StringBuilder().append("\n\t $('").append(collectionObject).append("').value = elementValue;").toString());
				multipleBuilder.append("\n\t if (element.value == '-1')");
				multipleBuilder.append("\n\t\treturn;");
				elementResetValue = new StringBuilder().append("$('").append(collection).append("').selectedIndex = 0;").toString();
			}

			// Calls JHeat.addAjaxItem with the two element ids and the addItem URL. The URL
			// carries the mapping class, the many-to-many name, the collection id, and the
			// typeName_ parameter with collectionName as its value.
			multipleBuilder.append(new StringBuilder().append("\n\tJHeat.addAjaxItem(new Array('").append(collectionObject).append("','").append(collection)
					.append("'),'/JHeatAction.do?action=addItem").append("&sectionName=${sectionName}")
					.append("&className=").append(classMapping.getKlass().getName())
					.append("&manyToMany=").append(manyToMany.getName())
					.append("&collection=").append(collection).append("&typeName_")
					.append(BuilderUtils.getPropertyName(manyToMany.getName())).append("_").append(classMapping.getName())
					.append("=").append(collectionName)
					.append("');").toString());
			multipleBuilder.append(new StringBuilder().append("\n\t$('").append(collectionObject).append("').value ='';").toString());
			multipleBuilder.append(new StringBuilder().append("\n\t").append(elementResetValue).toString());
			if (manyToMany.getParamType().getClass().isAssignableFrom(AutoCompleteSelect.class)) {
				multipleBuilder.append(new StringBuilder().append("\n\t$('").append(collection).append("').value ='';").toString());
			}
			multipleBuilder.append(new StringBuilder().append("\n\t$('").append(collectionObject).append("').focus();").toString());
			multipleBuilder.append("\n}");
			// The Enter variant calls the add function only when
			// isThereASubsequentAJAXButton(lastFocusedAutocompleteField) is true and
			// lastKeyPressedWasEnter is set.
			multipleBuilder.append(new StringBuilder().append("\nfunction ").append(strJavaScript).append("Enter() {").toString());
			multipleBuilder.append(new StringBuilder().append("\n\tif(isThereASubsequentAJAXButton(lastFocusedAutocompleteField)&&lastKeyPressedWasEnter) ").append(strJavaScript).append("();").toString());
			multipleBuilder.append("\n}");
			multipleBuilder.append("\n</script>");

			// The button markup is stored on the ManyToMany object ahead of the getHtml call
			// below.
			manyToMany.setInnerHtml(new StringBuilder().append("&nbsp;&nbsp;<button name=\"button").append(strJavaScript).append("\" type=\"button\" ").append("class=\"ajax-button actionButton\" onclick=\"").append(strJavaScript).append("();\">").append("<bean:message key=\"pageOptions.insertAjaxItem\"/></button>").toString());
		}

		multipleBuilder.append(new StringBuilder().append("\n<input class=\"hidden\" type=\"hidden\" name=\"typeName_").append(BuilderUtils.getPropertyName(manyToMany.getName())).append("_").append(classMapping.getName()).append("\" id=\"typeName_").append(BuilderUtils.getPropertyName(manyToMany.getName())).append("_").append(classMapping.getName()).append("\" value=\"").append(collectionName).append("\"/>").toString());
					
		// For master-detail this adds
		// ",collectionMaster=<collectionName>,classNameMaster={classNameMaster<prefix>}", for
		// example {classNameMaster_items}, which matches the id of the hidden input written by
		// getMasterDetailFields.
		String parametersMasterDetailAutocomplete = "";
		if(isMasTerDetail) {
			parametersMasterDetailAutocomplete = new StringBuilder()
			.append(",collectionMaster=").append(collectionName)
			.append(",classNameMaster={classNameMaster").append(prefix).append("}")
			.toString();
		}
		// Set just for the getHtml call and reset to "" right after, so these per-form values stay
		// on the configuration's ManyToMany object only while this field renders.
		manyToMany.setParametersAutocomplete(new StringBuilder().append(",isInsert=").append(isFormInsert).append(",isMasterDetail=").append(isMasTerDetail).append(parametersMasterDetailAutocomplete).toString());
		multipleBuilder.append(manyToMany.getHtml(manyToManyClassMapping, classMapping, collectionName));
		manyToMany.setParametersAutocomplete("");

		// Non-checklist types also get a container div with id <collection>collection, holding the
		// jheat:ajaxItems tag with the ManyToMany's delete handler.
		if(!CheckList.class.isAssignableFrom(manyToMany.getParamType().getClass())) {
			
			multipleBuilder.append(new StringBuilder().append("\n<div id=\"").append(collection).append("collection\">").toString());
			multipleBuilder.append(new StringBuilder().append("<jheat:ajaxItems collection=\"").append(collection).append("\" onDelete=\"").append(manyToMany.getOnDelete(classMapping, prefix)).append("\"/>").toString());
			multipleBuilder.append("</div><span class=\"spacer\"></span>");
		}
					
		boolean hasRestriction = false;
		AccessRestriction accessInsert = manyToMany.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = manyToMany.getAccessRestriction(AccessType.EDIT);

		if (accessInsert != null) {
			String accessInsertB = accessInsert.getRestriction("param");
			accessInsertB = new StringBuilder("<c:if test=\"${accessInsert && ").append(accessInsertB).append("}\">\n").toString();
			formItens.append(accessInsertB);
			formItens.append(multipleBuilder.toString());
			formItens.append("</c:if>\n");
			hasRestriction = true;
		}

		if (accessEdit != null) {
			String accessEditB = accessEdit.getRestriction("object");
			accessEditB = new StringBuilder("<c:if test=\"${accessEdit && ").append(accessEditB).append("}\">\n").toString();
			formItens.append(accessEditB);
			formItens.append(multipleBuilder.toString());
			formItens.append("</c:if>\n");
			hasRestriction = true;
		}

		if (!hasRestriction) {
			formItens.append(multipleBuilder.toString());
		}
	}
	
	private String getMasterDetailTitle(ClassMapping classMapping, boolean isForDetails){
		StringBuilder formBuilder = new StringBuilder();
		
		return formBuilder.toString();
	}
	
	/**
	 * Emits a master-detail block for one collection: a fieldset holding the collection mapping's
	 * fields, an add button, and a view div that the page script fills with existing rows. Throws
	 * JHeatException with an empty message when the collection's class has no mapping. The block
	 * is then rewritten in place inside formItens; appendClassMapping does not use the returned
	 * buffer text.
	 */
	private String getMasterDetailFields(Collection collection, ClassMapping classMapping, String collectionName, boolean isFormInsert) {

		ClassMapping collectionClassMapping = getConfiguration().getClassMapping(collection.getKlass().getName());
		
		if(collectionClassMapping == null) {
			throw new JHeatException("");
		}
		
		// The markers bracket everything this method emits, so that block can be cut out
		// afterwards and wrapped in the access-restriction conditions. The marker strings here, in
		// the substring calls and in the lastIndexOf calls must stay identical.
		formItens.append("BEGIN_ACCES_RESTRICTION");
		// Stores the master's id in the session variable ownerIdForCollection when the page
		// renders.
		formItens.append(new StringBuilder()
		.append("<c:set var=\"ownerIdForCollection\" value=\"${object.")
		.append(classMapping.getIdName())
		.append("}\" scope=\"session\"/>")
		.toString());
		
		formItens.append("<span class=\"spacer\"></span>");
		
		formItens.append("<fieldset style=\"margin-left:25px; margin-right:25px; border:thin solid\" name=\"masterDetailCollections\">");
		
		formItens.append(new StringBuilder()
		.append("<legend style=\"margin-top:12px;cursor:pointer; padding-left:0px;\">")
		.append(collection.getDisplayName())
		.append("</legend>").toString());
		
		// On non-insert forms, including buildView's top-level call, the collection's property
		// name replaces the passed name and becomes the suffix of every nested field id.
		collectionName = isFormInsert ? collectionName : BuilderUtils.getPropertyName(collection.getName());
				
		formItens.append(new StringBuilder().append("<input class=\"hidden\" type=\"hidden\" name=\"classNameMaster_").append(collectionName).append("\" id=\"classNameMaster").append("_").append(collectionName).append("\" value=\"").toString());
		formItens.append(classMapping.getKlass().getName());
		formItens.append("\"/>");
		
		// Must run before the nested appendClassMapping, so that the collection's request
		// restrictions are already on its ManyToOne and ManyToMany members when those are
		// rendered.
		processRestrictions(collection, collectionClassMapping);
		
		// Nested call with the collection form flag true, the insert flag false and the
		// master-detail flag true; with master-detail set, appendManyToOne emits nothing for the
		// parent link.
		appendClassMapping(collectionClassMapping, "<br/>", collectionName, BuilderUtils.getPropertyName(collection.getName()), true, false, true);	
		
		// One onclick chains three scripts: post the row with JHeat.addObject, clear the inputs
		// with JHeat.clearFields, then focus the first input.
		formItens.append(new StringBuilder()
		.append("\n&nbsp;<button name=\"buttonadd").append(BuilderUtils.getPropertyName(collection.getName()))
		.append("\" type=\"button\" class=\"actionButton\" onclick=\"")
		.append(functionInsert(collection, collectionClassMapping, classMapping, collectionName, true))
		.append(functionClear(collection, collectionClassMapping, collectionName, true))
		.append(functionFocus(collectionName, collectionClassMapping))
		.append("\">")
		.append("<bean:message key=\"pageOptions.insertAjaxItem\"/></button>").toString());
		
		formItens.append("<span class=\"spacer\"></span>");
			
		// This div id, the collection property name plus the master mapping name, is the same
		// target passed by functionInsert and by refreshObjects below. If the property name is
		// items and the mapping is Order, the id is viewitemsOrder.
		formItens.append(new StringBuilder()
		.append("<div id=\"view").append(BuilderUtils.getPropertyName(collection.getName())).append(classMapping.getName()).append("\"></div>")
		.toString());
		
		formItens.append("</fieldset>");
		
		formItens.append("<script type=\"text/javascript\">");

		// Loads existing rows from loadExistentCollections when the page runs; the id is the
		// object's id when an object is present, otherwise the id request parameter.
		formItens.append(new StringBuilder()
		.append("JHeat.refreshObjects('")
		.append(BuilderUtils.getPropertyName(collection.getName())).append(classMapping.getName()).append("', ")
		.append("'', ")
		.append("'/JHeatMasterDetailAction.do?action=loadExistentCollections")
		.append("&sectionName=${sectionName}") 
		.append("&className=").append(classMapping.getKlass().getName())
		.append("&collectionMapping=").append(BuilderUtils.getPropertyName(collection.getName()))
		.append("&collection=").append(collectionName)
		.append("&id=${object ne null ? object.").append(classMapping.getIdName()).append(" : param.id}')").append(";")
		.toString());

		// The same clear call also runs once on page load, right after the refresh request is
		// issued.
		formItens.append(functionClear(collection, collectionClassMapping, collectionName, true));
		
		formItens.append("</script>");

		formItens.append("<span class=\"spacer\"></span><br/>");
		
		formItens.append("END_ACCES_RESTRICTION");
		// This takes the text after the last begin marker and before the last end marker. Nested
		// calls have already replaced their own markers.
		String textInsert = StringUtils.substringBeforeLast(StringUtils.substringAfterLast(formItens.toString(), "BEGIN_ACCES_RESTRICTION"), "END_ACCES_RESTRICTION");
		
		// The extracted block is wrapped the same way as in the other restriction helpers: insert
		// is tested against "param" and edit against "object"; both restrictions give two copies,
		// and neither gives the plain block.
		StringBuilder builder = new StringBuilder();
		boolean hasRestriction = false;
		AccessRestriction accessInsert = collection.getAccessRestriction(AccessType.INSERT);
		AccessRestriction accessEdit = collection.getAccessRestriction(AccessType.EDIT);

		if (accessInsert != null) {
			String accessInsertB = accessInsert.getRestriction("param");
			accessInsertB = new StringBuilder("<c:if test=\"${accessInsert && ").append(accessInsertB).append("}\">\n").toString();
			builder.append(accessInsertB);
			builder.append(textInsert);
			builder.append("</c:if>\n");
			hasRestriction = true;
		}

		if (accessEdit != null) {
			String accessEditB = accessEdit.getRestriction("object");
			accessEditB = new StringBuilder("<c:if test=\"${accessEdit && ").append(accessEditB).append("}\">\n").toString();
			builder.append(accessEditB);
			builder.append(textInsert);
			builder.append("</c:if>\n");
			hasRestriction = true;
		}

		if (!hasRestriction) {
			builder.append(textInsert);
		}
		
		// The end marker is the last text appended, so the end index given to replace runs past
		// the buffer. StringBuilder.replace clamps it to the length, so everything from the begin
		// marker to the end is replaced.
		int indiceBegin = formItens.lastIndexOf("BEGIN_ACCES_RESTRICTION");
		int indiceEnd = formItens.lastIndexOf("END_ACCES_RESTRICTION");
		formItens.replace(indiceBegin, indiceEnd + "END_ACCES_RESTRICTION\n".length(), builder.toString());
			
		return formItens.toString();
	}
	
	/**
	 * For each request restriction of the collection, the first dotted segment of its property
	 * name picks the target; for example, customer.region.id picks customer. A ManyToOne of that
	 * name is tried first, then a ManyToMany; a restriction matching neither is dropped. A match
	 * is added to that member's insert restrictions in the configuration object.
	 */
	private void processRestrictions(Collection collection, ClassMapping collectionClassMapping) {
		if (collection.hasRestrictions()) {
			for (Restriction restriction : collection.getRestrictionsRequest()) {
				String propertyName = new StringTokenizer(restriction.getPropertyName(), ".").nextToken();
				ManyToOne manyToOne = collectionClassMapping.getManyToOne(propertyName);
				if (manyToOne != null) {
					manyToOne.getRestrictionsInsert().add(restriction);
				} else {
					ManyToMany manyToMany = collectionClassMapping.getManyToMany(propertyName);
					if (manyToMany != null) {
						manyToMany.getRestrictionsInsert().add(restriction);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a script line that focuses the first displayable, in display order, that yields an
	 * element id, or "" if none does. An autocomplete ManyToOne uses its text input
	 * (name.defaultProperty plus prefix), and the ManyToOne the mapping depends on is never
	 * chosen. A ManyToMany always yields its search input id.
	 */
	private String functionFocus(String collectionName, ClassMapping classMapping) {
		String elementForm;
		String prefix = !collectionName.equals("") ? new StringBuilder().append("_").append(collectionName).toString() : "";
		
		for (Displayable displayable : classMapping.getDisplayables()) {
			elementForm = "";
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				MappingProperty mappingProperty = (MappingProperty) displayable;
				if (!mappingProperty.getDisplay().isDetailOnly() && !mappingProperty.isCalculated()) {
					elementForm = BuilderUtils.getPropertyName(new StringBuilder().append(mappingProperty.getName()).append(prefix).toString());
				}
			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
				ManyToOne manyToOne = (ManyToOne) displayable;
				if (!manyToOne.isDetailOnly() && !classMapping.dependsOf(manyToOne)) {
					if (manyToOne.isAutocomplete()) {
						elementForm = new StringBuilder().append(manyToOne.getName()).append(".").append(manyToOne.getDefaultProperty().getName()).append(prefix).toString();
					} else {
						elementForm = BuilderUtils.getPropertyName(new StringBuilder().append(manyToOne.getName()).append(prefix).toString());
					}
				}
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {
				SelectProperty selectProperty = (SelectProperty) displayable;
				if (!selectProperty.isDetailOnly()) {
					elementForm = BuilderUtils.getPropertyName(new StringBuilder().append(selectProperty.getName()).append(prefix).toString());
				}
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
				EnumProperty enumProperty = (EnumProperty) displayable;
				if (!enumProperty.isDetailOnly()) {
					elementForm = BuilderUtils.getPropertyName(new StringBuilder().append(enumProperty.getName()).append(prefix).toString());
				}
			} else if (displayable.getClass().isAssignableFrom(ManyToMany.class)) {
				ManyToMany manyProperty = (ManyToMany) displayable;
				elementForm = new StringBuilder().append(BuilderUtils.getPropertyName(new StringBuilder().append(manyProperty.getName()).append(prefix).toString())).append("_").append(BuilderUtils.getPropertyName(manyProperty.getSearchProperty())).toString();
			}

			if (!StringUtils.isEmpty(elementForm)) {
				return new StringBuilder().append("\n\tdocument.getElementById('").append(elementForm).append("').focus();").toString();
			}
		}
		return "";
	}
	
	/**
	 * Builds the JHeat.addObject call: an array of the row's input ids, then the target div id,
	 * then the addObject URL. Ids are collected by category, not in display order: properties,
	 * selects, enums, many-to-ones, and finally two per ManyToMany (its typeName_ input and its
	 * prefixed id).
	 */
	private String functionInsert(Collection collection, ClassMapping collectionClassMapping, ClassMapping classMapping, String collectionName, boolean isMasTerDetail) {

		String prefix = !collectionName.equals("") ? new StringBuilder().append("_").append(collectionName).toString() : "";
		
		StringBuilder sb = new StringBuilder("JHeat.addObject(new Array(");
		for (MappingProperty mappingProperty : collectionClassMapping.getProperties()) {
			if (!mappingProperty.getDisplay().isDetailOnly() && !mappingProperty.isCalculated()) {
				sb.append("'").append(BuilderUtils.getPropertyName(new StringBuilder().append(mappingProperty.getName()).append(prefix).toString())).append("',");
			}
		}

		for (SelectProperty selectProperty : collectionClassMapping.getSelectProperties().values()) {
			if (!selectProperty.isDetailOnly()) {
				sb.append("'").append(BuilderUtils.getPropertyName(new StringBuilder().append(selectProperty.getName()).append(prefix).toString())).append("',");
			}
		}

		for (EnumProperty enumProperty : collectionClassMapping.getEnumProperties().values()) {
			if (!enumProperty.isDetailOnly()) {
				sb.append("'").append(BuilderUtils.getPropertyName(new StringBuilder().append(enumProperty.getName()).append(prefix).toString())).append("',");
			}
		}
		
		for (ManyToOne manyToOne : collectionClassMapping.getManyToOnes().values()) {
			// The parent ManyToOne is left out only when the collection mapping has depends,
			// depends on that ManyToOne, and the call is master-detail; getMasterDetailFields
			// always passes true.
			if (!manyToOne.isDetailOnly() && 
				(!collectionClassMapping.hasDepends() || !collectionClassMapping.dependsOf(manyToOne) || !isMasTerDetail)) {
				sb.append("'").append(BuilderUtils.getPropertyName(new StringBuilder().append(manyToOne.getName()).append(prefix).toString())).append("',");
			}
		}

		for (ManyToMany manyToMany : collectionClassMapping.getManyToManies().values()) {
			sb.append("'").append("typeName_").append(BuilderUtils.getPropertyName(manyToMany.getName())).append("_").append(collectionClassMapping.getName()).append("',");
			sb.append("'").append(BuilderUtils.getPropertyName(manyToMany.getName()) + prefix).append("',");
		}
		
		String sBuffer = sb.toString();
		// Dots in the master class name become underscores in this URL, so a.b.Order becomes
		// a_b_Order, whereas refreshObjects passes the name unchanged.
		String ownerClassName = StringUtils.replace(classMapping.getKlass().getName(), ".", "_");
		// Removes the comma after the last id.
		sBuffer = sBuffer.substring(0, sBuffer.length() - 1);
		sBuffer += "), '" + BuilderUtils.getPropertyName(collection.getName()) + classMapping.getName() + "', '" + "/JHeatMasterDetailAction.do?action=addObject" + "&sectionName=${sectionName}" + "&className=" + ownerClassName + "&collectionMapping=" + BuilderUtils.getPropertyName(collection.getName()) + "&collection=" + collectionName + "');"; 
		
		return sBuffer;
	}

	/**
	 * Builds the JHeat.clearFields call with five arrays: text fields, booleans, combos,
	 * master-detail collection views and many-to-many lists. Fixed, detail-only and calculated
	 * members are skipped, and the parent ManyToOne is skipped under the same rule as in
	 * functionInsert.
	 */
	private String functionClear(Collection collection, ClassMapping classMapping, String collectionName, boolean isMasTerDetail) {

		java.util.Collection<String> fields = new ArrayList<String>();
		java.util.Collection<String> booleans = new ArrayList<String>();
		java.util.Collection<String> combos = new ArrayList<String>();
		java.util.Collection<String> collections = new ArrayList<String>();
		java.util.Collection<String> manyToManies = new ArrayList<String>();

		String prefix = !collectionName.equals("") ? new StringBuilder().append("_").append(collectionName).toString() : "";

		for (MappingProperty mappingProperty : classMapping.getProperties()) {
			if (!mappingProperty.getDisplay().isDetailOnly() && !mappingProperty.isCalculated() && !mappingProperty.getDisplay().isFixed()) {
				if (PropertyType.BOOLEAN.equals(mappingProperty.getPropertyType())) {
					booleans.add(BuilderUtils.getPropertyName(new StringBuilder().append(mappingProperty.getName()).append(prefix).toString()));
				} else {
					fields.add(BuilderUtils.getPropertyName(new StringBuilder().append(mappingProperty.getName()).append(prefix).toString()));
				}
			}
		}
		
		for (SelectProperty selectProperty : classMapping.getSelectProperties().values()) {
			if (!selectProperty.isDetailOnly() && !selectProperty.isFixed()) {
				combos.add(BuilderUtils.getPropertyName(new StringBuilder().append(selectProperty.getName()).append(prefix).toString()));
			}
		}

		for (EnumProperty enumProperty : classMapping.getEnumProperties().values()) {
			if (!enumProperty.isDetailOnly() && !enumProperty.isFixed()) {
				combos.add(BuilderUtils.getPropertyName(new StringBuilder().append(enumProperty.getName()).append(prefix).toString()));
			}
		}

		for (ManyToOne manyToOne : classMapping.getManyToOnes().values()) {
			if (!manyToOne.isDetailOnly() && !manyToOne.isFixed() && 
				(!classMapping.hasDepends() || !classMapping.dependsOf(manyToOne) || !isMasTerDetail)) {
				// An autocomplete ManyToOne has two inputs, the hidden id and the text field
				// name.defaultProperty plus prefix, so both go into the text field list.
				if (manyToOne.isAutocomplete()) {
					fields.add(BuilderUtils.getPropertyName(new StringBuilder().append(manyToOne.getName()).append(prefix).toString()));
					fields.add(new StringBuilder().append(manyToOne.getName()).append(".").append(manyToOne.getDefaultProperty().getName()).append(prefix).toString());
				} else {
					combos.add(BuilderUtils.getPropertyName(new StringBuilder().append(manyToOne.getName()).append(prefix).toString()));
				}
			}
		}

		for (Collection coll : classMapping.getCollections().values()) {
			if (!coll.isMasterDetail()) {
				continue;
			}
			
			// With master-detail set, each entry is the raw collection name plus the mapping name;
			// for example, items on mapping Order gives itemsOrder.
			String name = coll.getName() + classMapping.getName();
			
			if(!isMasTerDetail) {
				name+=name + prefix;
			}
			
			collections.add(name);
		}

		for (ManyToMany manyToMany : classMapping.getManyToManies().values()) {
			manyToManies.add(new StringBuilder().append(BuilderUtils.getPropertyName(manyToMany.getName())).append(prefix).toString());
		}

				
		StringBuilder sb = new StringBuilder("JHeat.clearFields(");
		sb.append(createJavaScriptArray(fields)).append(",");
		sb.append(createJavaScriptArray(booleans)).append(",");
		sb.append(createJavaScriptArray(combos)).append(",");
		sb.append(createJavaScriptArray(collections)).append(",");
		sb.append(createJavaScriptArray(manyToManies)).append(");");

		return sb.toString();
	}
	
	/**
	 * Renders strings as a JavaScript array literal: the list a, b gives new Array('a','b'), and
	 * an empty collection gives new Array(). The comma check trims only when at least one entry
	 * was appended. Each value is placed between single quotes exactly as given.
	 */
	private String createJavaScriptArray(java.util.Collection<String> objects) {
		StringBuilder sb = new StringBuilder("new Array(");
		for (String s : objects) {
			sb.append("'").append(s).append("',");
		}
		if(sb.indexOf(",")>-1)
			sb.deleteCharAt(sb.length() - 1);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Appends new PeriodicalExecuter(JHeat.stayAliveServer, n) when the mapping's update frequency
	 * n is above zero; for example, 30 gives new PeriodicalExecuter(JHeat.stayAliveServer, 30);.
	 * Zero or a negative value adds nothing.
	 */
	private void buildScriptUpdater(ClassMapping classMapping, StringBuilder javaScript) {

		if (classMapping.getUpdateFreq().intValue() > 0) {
			javaScript.append(new StringBuilder().append("\n").append("\tnew PeriodicalExecuter(").append("JHeat.stayAliveServer, ").append(classMapping.getUpdateFreq()).append(");").toString());
		}
	}

}
