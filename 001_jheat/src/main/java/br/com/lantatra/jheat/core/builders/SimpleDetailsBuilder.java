/*
 * Generates one JSP details page for each class mapping in the configuration. buildView hands
 * every mapping to buildSimpleDetails, which fills a map of placeholder keys with HTML and JSP
 * fragments: field rows from getClassMappingDetails, the page header, a button bar, and service
 * and listing fragments from the base class. It then passes the map to FileUtils.putStrings along
 * with the SimpleDetail.jsp template and a per-mapping output file name. The fragments are left as
 * EL expressions over `object` and `sectionName`, which are resolved only when the generated page
 * renders.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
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
import br.com.lantatra.jheat.xml.sectional.action.Actionable;
import br.com.lantatra.jheat.xml.sectional.action.MethodAction;
import br.com.lantatra.jheat.xml.service.Method;

import java.util.HashMap;
import java.util.Map;

public class SimpleDetailsBuilder extends DetailsBuilder{ 

    /**
     * Placeholder key for the button bar; the other keys are written as literals in
     * buildSimpleDetails.
     */
    private final String FILE_KEY_COMMON_BUTTONS = "COMMON_BUTTONS";

    public SimpleDetailsBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

    @Override
    public void buildView() throws Exception {
        // Each mapping gets its own output file, and an exception from one mapping stops the
        // mappings after it.
        for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {
            buildSimpleDetails(mapping);
        }
    }

    /**
     * Builds one button per action of the mapping, in the order of getActionsList. The action URL
     * is rewritten so that `this` refers to the page's `object`, e.g. "show.do?id=${this.id}"
     * becomes "show.do?id=${object.id}". Only `this` preceded by "{" or by whitespace is
     * rewritten.
     */
    private String getMethodButtons(ClassMapping mapping) {
        StringBuilder methods = new StringBuilder("");
        String url;
        for (Actionable actionable : mapping.getActionsList()) {
            url = actionable.getUrl().replaceAll("\\{this", "\\{object").replaceAll("\\sthis", " object");
            // For a MethodAction, the action's own URL is replaced by the generic method-dispatch
            // URL. The method is looked up by name and discriminator, so both must match a method
            // declared on the mapping.
            if (MethodAction.class.isInstance(actionable)) {
                MethodAction methodAction = (MethodAction) actionable;
                Method method = mapping.getMethod(methodAction.getName(),methodAction.getDiscrimininator());
                url = "JHeatMethodAction.do?action=method&sectionName=${sectionName}&className="
                        + mapping.getKlass().getName() + "&method=" + method.getName() + "&discriminator="
                        + method.getDiscriminator() + "&id=${object." + mapping.getIdName() + "}";
            }

            // Buttons are guarded by the EDIT restriction, not READ. Its expression over `object`
            // is wrapped in ${...}, given the same `this` rewrite, and placed in a c:if test that
            // is closed after the button.
            AccessRestriction accessRestriction = actionable.getAccessRestriction(AccessType.EDIT);

            if (accessRestriction != null) {
                String restriction = accessRestriction.getRestriction("object");
                restriction = "${" + restriction + "}";
                restriction = restriction.replaceAll("\\{this", "\\{object").replaceAll("\\sthis", " object");
                restriction = "<c:if test=\"" + restriction + "\">\n";
                methods.append(restriction);
            }

            methods.append("&nbsp;&nbsp;<button name=\"execute").append(actionable.getName())
.append("\" " +
            		"onclick=\"location.href='").append(url).append("'\">").append(actionable.getDisplayName()).append(
                    "</button>");

            if (accessRestriction != null) {
                methods.append("</c:if>\n");
            }

        }
        return methods.toString();
    }

    /**
     * For a mapping whose type is "simple", the title links back to that class's list page; any
     * other type gets a plain title.
     */
    public String getPageHeader(ClassMapping mapping) {
    	if(mapping.getTypeMapping().equals("simple")){
	  		return "<h1 class=\"not-for-print\"><html:link action=\"JHeatAction.do?action=list&sectionName=${sectionName}&className=" 
                + mapping.getKlass().getName() + "&id=0&subMenuItem=list\">" 
                + mapping.getDisplayName() + "</html:link>" 
                + " / <bean:message key=\"pageTitles.detailsTitle\"/> " + mapping.getDisplayName() + "</h1>";
    	}
    	return "<h1 class=\"not-for-print\"><bean:message key=\"pageTitles.detailsTitle\"/> " + mapping.getDisplayName() + "</h1>";
    }

    /**
     * Assembles all placeholder values for one mapping and writes its details page.
     */
    private void buildSimpleDetails(ClassMapping mapping) throws Exception {
    	Map<String, String> strings = new HashMap<String, String>();
        strings.put("CLASS_DETAILS", getClassMappingDetails(mapping));
        strings.put("PAGE_TITLE", mapping.getDisplayName());
        strings.put("SERVICE_DETAILS", buildServiceResult(mapping));
        strings.put("MANY_TO_MANY_LISTING", buildManyToManyListings(getConfiguration(), mapping));
        strings.put("DEPENDENT_LISTING", buildDependentListings(getConfiguration(), mapping));
        strings.put("PROPERTY_ID", mapping.getIdName());
        strings.put("CLASS_NAME", mapping.getKlass().getName());
        strings.put("PAGE_HEADER", getPageHeader(mapping));

        StringBuilder commonButtons = new StringBuilder("");

        // A read-only mapping still gets the COMMON_BUTTONS key, but with an empty value, so the
        // template's placeholder is replaced by nothing.
        if (!mapping.isReadOnly()){
            commonButtons.append("<div id=\"title-menu\">");
            commonButtons.append("<button name=\"back\" " +
            		"onclick=\"location.href='JHeatAction.do?action=list&sectionName=${sectionName}&className=" + mapping.getKlass().getName()
    				+ "&id=0&subMenuItem=list'\"><bean:message key=\"pageOptions.goStart\"/></button>");
            
            // The insert button is offered only for mappings that are not dependent on an owner.
            if (!mapping.isDependent()) {
                commonButtons.append("<jheat:rolePermission sectional=\"" + mapping.getKlass().getName()
                        + "\" roleAction=\"insert\">");
                commonButtons
                        .append("&nbsp;&nbsp;<button name=\"insert\" " +
                        		"onclick=\"location.href='JHeatAction.do?action=insertObject&sectionName=${sectionName}&className=" + mapping.getKlass().getName()
        				+ "&id=0'\"><bean:message key=\"pageOptions.insert\"/></button>");
                commonButtons.append("\n\t</jheat:rolePermission>");
            }

            // Each button group is wrapped in a jheat:rolePermission tag for this class, with the
            // roleAction set to insert, update or exec.
            commonButtons.append("<jheat:rolePermission sectional=\"" + mapping.getKlass().getName()
                    + "\" roleAction=\"update\">");
            commonButtons
                    .append("&nbsp;&nbsp;<button name=\"update\" onclick=\"location.href='" +
                    		"JHeatAction.do?action=updateObject" +
                    		"&sectionName=${sectionName}" +
                    		"&className=" + mapping.getKlass().getName()
            		+ "&id=${object." + mapping.getIdName() + "}");

            // A dependent mapping's update URL also carries its owner. For a depends property
            // "order" whose owner id is "code", it appends
            // "&ownerPropertyName=order&idOwner=${object.order.code}&ownerClass=" followed by the
            // owner class name. The owner mapping is found through the class of the ManyToOne
            // named by getDepends.
            if (mapping.isDependent() && mapping.hasDepends()) {
                ClassMapping ownnerMapping = getConfiguration().getClassMapping(
                        mapping.getManyToOne(mapping.getDepends()).getKlass().getName());
                commonButtons.append("&ownerPropertyName="+mapping.getDepends()+"&idOwner=${object."+mapping.getDepends()+"."
                        + ownnerMapping.getIdName() + "}&ownerClass=" + ownnerMapping.getKlass().getName());
            }

            // Closes the quoted onclick URL and the button's opening tag; this must follow the
            // optional owner parameters because they belong to the same URL.
            commonButtons.append("'\">");

            commonButtons.append("<bean:message key=\"pageOptions.update\"/></button>");
            commonButtons.append("\n\t</jheat:rolePermission>");

            commonButtons.append("<jheat:rolePermission sectional=\"" + mapping.getKlass().getName()
                    + "\" roleAction=\"exec\">");
            commonButtons.append(getMethodButtons(mapping));
            commonButtons.append("\n\t</jheat:rolePermission>");
            commonButtons.append("</div>");

        }
        strings.put(FILE_KEY_COMMON_BUTTONS, commonButtons.toString());
        // The template and the output path both go through getFileNameFromTemplate; a mapping
        // named "Order" is written to /view/jsp/details/OrderDetails.jsp.
        FileUtils.putStrings(strings, getFileNameFromTemplate("/view/jsp/details/SimpleDetail.jsp"), getFileNameFromTemplate("/view/jsp/details/" + mapping.getName() + "Details.jsp"));

    }

    /**
     * Emits one fragment per displayable, in order. numberElementsInline is the element's position
     * in the current row. It is incremented before each property, ManyToOne, enum or select, and
     * reset to 0 once that element is last inline or has no inline successor. So A and B (next
     * inline) followed by C (not) get positions 1, 2 and 3, and the next element starts again at
     * 1. PropertyEditor leaves the counter unchanged, while InnerHTML resets it.
     */
    public String getClassMappingDetails(ClassMapping mapping) throws ClassNotFoundException {
        StringBuffer sBuffer = new StringBuffer();
        int numberElementsInline = 0;
        for (Displayable displayable : mapping.getDisplayables()) {
            String restriction;
            boolean hasRestriction = false;

            // A READ restriction wraps whatever fragment this displayable produces; the closing
            // tag is added after the branch chain.
            if (Accessable.class.isInstance(displayable)) {
                AccessRestriction accessRestriction = ((Accessable) displayable)
                    .getAccessRestriction(AccessType.READ);
                if (accessRestriction != null) {
                    restriction = accessRestriction.getRestriction("object");
                    restriction = "<c:if test=\"${" + restriction + "}\">\n";
                    sBuffer.append(restriction);
                    hasRestriction = true;
                }
            }
            // isAssignableFrom here is true only when the runtime class is the named class or one
            // of its supertypes, so a subclass instance skips this branch. The first matching
            // branch wins, and a displayable that matches none adds nothing beyond its restriction
            // wrapper.
            if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
                MappingProperty property = (MappingProperty) displayable;
                numberElementsInline++;
                sBuffer.append(getPropertiesDetails("", mapping, property, numberElementsInline));
                if (property.isLastInline() || !property.isNextInline()) {
                    numberElementsInline = 0;
                }
            } else if (displayable.getClass().isAssignableFrom(PropertyEditor.class)) {
                sBuffer.append(getPropertiesEditorDetails("", (PropertyEditor) displayable));
            } else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
                EnumProperty property = (EnumProperty) displayable;
                numberElementsInline++;
                // Enum and select rows receive the mapping's maximum number of elements per row,
                // whereas plain properties and ManyToOne receive the whole mapping.
                sBuffer.append(getEnumPropertyDetails(property, mapping.getMaximumNumberElementsInline(),
                        numberElementsInline));
                if (property.isLastInline() || !property.isNextInline()) {
                    numberElementsInline = 0;
                }
            } else if (displayable.getClass().isAssignableFrom(SelectProperty.class)) {
                SelectProperty property = (SelectProperty) displayable;
                numberElementsInline++;
                sBuffer.append(getSelectPropertyDetails(property, mapping.getMaximumNumberElementsInline(),
                        numberElementsInline));
                if (property.isLastInline() || !property.isNextInline()) {
                    numberElementsInline = 0;
                }
            } else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
                ManyToOne property = (ManyToOne) displayable;
                numberElementsInline++;
                sBuffer.append(getManyToOneDetails(this.getConfiguration(), mapping, property, numberElementsInline));
                if (property.isLastInline() || !property.isNextInline()) {
                    numberElementsInline = 0;
                }
            } else if (displayable.getClass().isAssignableFrom(InnerHTML.class)) {
                // Raw HTML fills a full-width row spanning twice the per-row maximum, e.g. a
                // maximum of 3 gives colspan 6, and it ends the current inline row.
                sBuffer.append("\n<tr><td colspan=\"" + (mapping.getMaximumNumberElementsInline() * 2) + "\">");
                sBuffer.append(((InnerHTML) displayable).getContent());
                sBuffer.append("</td></tr>");
                numberElementsInline = 0;
            }
            if (hasRestriction) {
                sBuffer.append("</c:if>\n");
            }

        }// for
        return sBuffer.toString();
    }// getClassMappingDetails

}
