/*
 * Generates one AJAX detail page per mapped class by filling the AjaxDetail.jsp template with four
 * generated fragments and writing the result as <ClassName>AjaxDetails.jsp. The class fragment
 * walks the class's displayables in order and emits table rows. It wraps read-restricted entries
 * in a JSTL c:if and passes a running position counter to the row helpers from DetailsBuilder so
 * they can lay out inline groups.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Component;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyEditor;
import br.com.lantatra.jheat.xml.entity.SelectProperty;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.util.HashMap;
import java.util.Map;

public class AjaxDetailsBuilder extends DetailsBuilder {

	public AjaxDetailsBuilder(JHeatConfiguration jhCfg) {
		super(jhCfg);
	}

	@Override
	public void buildView() throws Exception {
		// gera detalhes para cada classe
		for (ClassMapping cm : getConfiguration().getClassMappings().values()) {
			// Visits each mapping in the order the configuration's map returns its values.
			buildAjaxDetails(cm);
		}
	}

	private void buildAjaxDetails(ClassMapping classMapping) throws ClassNotFoundException, Exception {

		// Keys are the template placeholders; putStrings takes the template path first and the
		// target path second, so a class named Person gives
		// /view/jsp/details/PersonAjaxDetails.jsp under the application context.
		Map<String, String> details = new HashMap<String, String>();
		details.put("CLASS_DETAILS", getClassMappingAjaxDetails(classMapping));
		details.put("SERVICE_DETAILS", super.buildServiceResult(classMapping));
		details.put("MANY_TO_MANY_LISTING", super.buildManyToManyListings(getConfiguration(), classMapping));
		details.put("DEPENDENT_LISTING", buildDependentListings(getConfiguration(), classMapping));
		FileUtils.putStrings(details, getFileNameFromTemplate(PATH_DETAILS + "AjaxDetail.jsp"), getFileNameFromTemplate(PATH_DETAILS + classMapping.getName() + "AjaxDetails.jsp"));
	}

	/**
	 * Retorna o codigo de detalhes de uma determinada classe. Leva em
	 * consideracao as restricoes de acesso de leitura das propriedades.
	 */
	public String getClassMappingAjaxDetails(ClassMapping classMapping) {

		StringBuffer details = new StringBuffer();
		// Position of the current property within its inline row; it is reset to 0 after the last
		// inline property. Example: properties A and B inline, then C alone give counts 1, 2,
		// reset, 1, reset.
		int cont = 0;

		for (Displayable displayable : classMapping.getDisplayables()) {
			boolean isAccessRestriction = false;

			if (Accessable.class.isInstance(displayable)) {
				AccessRestriction accessRestriction = ((Accessable) displayable).getAccessRestriction(AccessType.READ);

				if (accessRestriction != null) {
					// The restriction expression is built against "object", the same variable
					// every generated ${object...} expression reads.
					String restriction = accessRestriction.getRestriction("object");
					restriction = "<c:if test=\"${" + restriction + "}\">\n";
					details.append(restriction);
					isAccessRestriction = true;
				}
			}

			// This is true only when the runtime class is MappingProperty itself or a supertype of
			// it, so an instance of a subclass falls through. A displayable that matches no branch
			// adds nothing besides any c:if wrapper.
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				MappingProperty property = (MappingProperty) displayable;
				cont++;
				details.append(getPropertiesDetails("", classMapping, property, cont));
				if (property.isLastInline() || !property.isNextInline())
					cont = 0;
			} else if (displayable.getClass().isAssignableFrom(PropertyEditor.class)) {
				// Property editors, inner HTML and components leave the inline counter untouched.
				details.append(getPropertiesEditorDetails("", (PropertyEditor) displayable));
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
				EnumProperty property = (EnumProperty) displayable;
				cont++;
				details.append(getEnumPropertyDetails(property, classMapping.getMaximumNumberElementsInline(), cont));
				if (property.isLastInline() || !property.isNextInline())
					cont = 0;
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {
				SelectProperty property = (SelectProperty) displayable;
				cont++;
				details.append(getSelectPropertyDetails(property, classMapping.getMaximumNumberElementsInline(), cont));
				if (property.isLastInline() || !property.isNextInline())
					cont = 0;
			} else if (displayable.getClass().isAssignableFrom(InnerHTML.class)) {
				// The HTML content is inserted verbatim into one cell that spans both columns.
				details.append("\n<tr><td colspan=\"2\">").append(((InnerHTML) displayable).getContent()).append("</td></tr>");

			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
				ManyToOne property = (ManyToOne) displayable;
				cont++;
				details.append(getManyToOneDetails(getConfiguration(), classMapping, property, cont));
				if (property.isLastInline() || !property.isNextInline())
					cont = 0;
			} else if (displayable.getClass().isAssignableFrom(Component.class)) {
				// This renders every component of the class, not only the current displayable.
				details.append(createComponentDetails(classMapping));
			}
			// The closing tag is written only when a c:if was opened for this displayable.
			if (isAccessRestriction) {
				details.append("</c:if>\n");
			}
		}
		return details.toString();
	}

	private String createComponentDetails(ClassMapping classMapping) {
		String stmp = "";

		for (Component cp : classMapping.getComponents()) {
			String nomeDoComponente = cp.getName();

			for (MappingProperty property : cp.getProperties()) {

				// css is inherited from DetailsBuilder; component properties are read through the
				// component, e.g. ${object.address.street}.
				stmp += "\n<tr class=\"" + css + "\">\n\t<td class=\"nomeDasPropriedades\">" + property.getDisplay().getName() + ":</td>" + "\n\t<td class=\"valuesColumn\"><span>${object." + nomeDoComponente + "." + property.getName() + "}</span></td></tr>";
			}

			for (ManyToOne mtio : cp.getManyToOnes().values()) {

				// A many-to-one shows its target's default property, e.g.
				// ${object.address.city.name}.
				stmp += "\n<tr class=\"" + css + "\">\n\t<td class=\"nomeDasPropriedades\">" + mtio.getDisplayName() + ":</td>" + "\n\t<td class=\"valuesColumn\"><span>${object." + nomeDoComponente + "." + mtio.getName() + "." + mtio.getDefaultProperty().getName() + "}" + "</span></td></tr>";
			}

		}
		return stmp;
	}
}
