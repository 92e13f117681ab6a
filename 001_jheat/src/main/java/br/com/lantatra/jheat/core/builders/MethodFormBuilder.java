/*
 * Generates one JSP form per service method that has parameters, by filling the FORM_SERVICE,
 * ENCTYPE and SUBMIT keys of the ConfirmForm.jsp template. FORM_SERVICE gets the field markup,
 * ENCTYPE an optional multipart enctype, and SUBMIT an optional biometric onsubmit handler.
 * buildView drives the loop over methods, and createMethodFields assembles the fields through the
 * inherited append helpers, placing each field by its declared order. After every method has been
 * written, the template's own keys are filled, so it also serves as a plain confirmation page
 * showing ${question}.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.flow.CollectionParam;
import br.com.lantatra.jheat.xml.flow.Flow;
import br.com.lantatra.jheat.xml.flow.StepParam;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Method;
import br.com.lantatra.jheat.xml.service.SelectParam;
import br.com.lantatra.jheat.xml.service.SessionParam;
import br.com.lantatra.jheat.xml.service.UpdateParam;
import br.com.lantatra.jheat.xml.updatetype.UpdateProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds form
 *
 */
public class MethodFormBuilder extends ServiceBuilder {

	public MethodFormBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception {
		// Every method of every mapped class is visited, and methods without parameters get no
		// form file.
		for (ClassMapping mapping : getConfiguration().getClassMappings().values()) {
			
			for (Method method : mapping.getMethods().values()){
				if (!method.hasParams()) {
					continue;
				}
				
				Map<String, String> strings = new HashMap<String, String>();
				String formService = createMethodFields(method);
				strings.put("FORM_SERVICE", formService);
				strings.put("ENCTYPE", enctypeToForm(method));
				strings.put("SUBMIT", submitToForm(method));
				// The output name joins mapping name, method name and discriminator, so two
				// methods with the same name in one class get separate files only if their
				// discriminators differ.
				FileUtils.putStrings(strings, getFileNameFromTemplate("/view/jsp/forms/ConfirmForm.jsp"), getFileNameFromTemplate("/view/jsp/forms/"+mapping.getName()+method.getName()+method.getDiscriminator()+"ServiceForm.jsp"));
			}
			
		}
		// Fills the template's own keys only after the loop has used the template as the source of
		// every per-method form.
		FileUtils.putKeyValue("FORM_SERVICE", "<br/><center><strong>${question}</strong></center><br/>", getFileNameFromTemplate("/view/jsp/forms/ConfirmForm.jsp"));
		FileUtils.putKeyValue("ENCTYPE", "", getFileNameFromTemplate("/view/jsp/forms/ConfirmForm.jsp"));
		FileUtils.putKeyValue("SUBMIT", "", getFileNameFromTemplate("/view/jsp/forms/ConfirmForm.jsp"));
	}
	
	/**
	 * Builds an onsubmit attribute that passes four arrays of field names to authentic. For finger
	 * params a and b it yields onsubmit="authentic(this, 'biometric',new Array('a','b'),new
	 * Array('aquality','bquality'),new Array('ahardwarekey','bhardwarekey'),new
	 * Array('aproductkey','bproductkey'));".
	 */
	private String submitToForm(Method method) {
		boolean hasFingerParam = false;
		StringBuilder append = new StringBuilder();
		append.append("onsubmit=\"authentic(this, 'biometric'");
		StringBuilder valueToAppend = new StringBuilder(",new Array(");
		StringBuilder valueToAppend2 = new StringBuilder(",new Array(");
		StringBuilder valueToAppend3 = new StringBuilder(",new Array(");
		StringBuilder valueToAppend4 = new StringBuilder(",new Array(");
		for (AbstractType paramType : method.getParams()) {
			if (FingerParam.class.isInstance(paramType)){
				hasFingerParam = true;
				valueToAppend.append("'" + BuilderUtils.getPropertyName(paramType.getName()) + "',");
				valueToAppend2.append("'" + BuilderUtils.getPropertyName(paramType.getName()) + "quality',");
				valueToAppend3.append("'" + BuilderUtils.getPropertyName(paramType.getName()) + "hardwarekey',");
				valueToAppend4.append("'" + BuilderUtils.getPropertyName(paramType.getName()) + "productkey',");
			}
		}
		// Removes the trailing comma left by the last appended name. With no finger params this
		// strips the opening parenthesis instead, but that string is dropped by the return below.
		int length = valueToAppend.toString().length();
		valueToAppend.replace(length - 1, length, "");
		valueToAppend.append(")");
		append.append(valueToAppend.toString());
		length = valueToAppend2.toString().length();
		valueToAppend2.replace(length - 1, length, "");
		valueToAppend2.append(")");
		append.append(valueToAppend2.toString());
		length = valueToAppend3.toString().length();
		valueToAppend3.replace(length - 1, length, "");
		valueToAppend3.append(")");
		append.append(valueToAppend3.toString());
		length = valueToAppend4.toString().length();
		valueToAppend4.replace(length - 1, length, "");
		valueToAppend4.append(")");
		append.append(valueToAppend4.toString());
		append.append(");\"");
		
		return hasFingerParam ? append.toString() : "";
	}

	/**
	 * Returns the multipart enctype at the first param that needs a file upload: a StepParam of
	 * type FILE, or an UpdateParam with any UpdateProperty of type FILE. All other param types
	 * leave propertyType null.
	 */
	private String enctypeToForm(Method method) {
		for (AbstractType type : method.getParams()) {
			PropertyType propertyType = null;
			if(StepParam.class.isInstance(type)){
				StepParam param = (StepParam) type;
				propertyType = param.getPropertyType();
			}
			else if(UpdateParam.class.isInstance(type)){
				UpdateParam param = (UpdateParam) type;
				for (AbstractType uType : param.getParams()) {
					if(UpdateProperty.class.isInstance(uType)){
						UpdateProperty property = (UpdateProperty) uType;
						// Once a FILE property is seen, later properties of the same UpdateParam
						// cannot overwrite it, so the check below still sees FILE even when that
						// property was not the last.
						if (!PropertyType.FILE.equals(propertyType))
							propertyType = property.getPropertyType();
					}
				}
			}
			
			if(propertyType != null && PropertyType.FILE.equals(propertyType) )
				return " enctype=\"multipart/form-data\"";
		}
		return "";
	}
	
	
  /**
     * Generate the fields of the method object form 
     *
     * @param method method  
     * @return fields
     */
    private String createMethodFields(Method method) {
        // The size sets capacity only; the list starts empty, so the add and set calls below rely
        // on the order values.
        List<String> listParams = new ArrayList<String>(method.getParams().size());
        StringBuilder methodFields = new StringBuilder();
        
        //Insere a pergunta
        if (StringUtils.isNotEmpty(method.getQuestionMessage())){
        	methodFields.append("<center><h2>"+method.getQuestionMessage()+"</h2></center><br/>");
        }
        
        /* Varre os parâmetros inicializados e cria campos para eles */
        for (Displayable displayable : method.getDisplayables()) {
        	String completeField = "";
        	
        	boolean isAccessRestrictedParam = false;
        	// Wraps the field in a c:if on the restriction's "object" expression, so the JSP
        	// renders the field only when that expression is true. Flow.SessionParamImpl uses its
        	// READ restriction instead of EDIT.
        	if (Accessable.class.isInstance(displayable)){
				Accessable propertyAccess = (Accessable)displayable;
				AccessRestriction accessRestriction = propertyAccess.getAccessRestriction(AccessType.EDIT);
				if (Flow.SessionParamImpl.class.isInstance(displayable)){
					accessRestriction = propertyAccess.getAccessRestriction(AccessType.READ);
				}
				if (accessRestriction != null){
					isAccessRestrictedParam = true;
					String param = accessRestriction.getRestriction("object");
					String ifTag = "<c:if test=\"${" + param + "}\">\n";
					completeField += ifTag;
				}
        	}
        	// isAssignableFrom matches when the runtime class is the named class or a supertype of
        	// it. The first match wins, and an unmatched type contributes only its c:if wrapper,
        	// if any.
        	Class<? extends Displayable> propertyClass = displayable.getClass();
        	if (propertyClass.isAssignableFrom(StepParam.class)){
        		completeField += appendStepParam((StepParam)displayable);
        	} else if (propertyClass.isAssignableFrom(SelectParam.class)){
        		completeField += appendSelectParam((SelectParam)displayable);
        	} else if (propertyClass.isAssignableFrom(FingerParam.class)){
        		completeField += appendFingerParam((FingerParam)displayable, false);
        	} else if (propertyClass.isAssignableFrom(CollectionParam.class)){
        		completeField += appendCollectionParam((CollectionParam)displayable);
        	} else if(propertyClass.isAssignableFrom(InnerHTML.class)){
        		completeField += appendInnerHTML((InnerHTML)displayable);
        	} else if(propertyClass.isAssignableFrom(UpdateParam.class)){
        		completeField += appendUpdateParam((UpdateParam)displayable, false);
        	}else if(propertyClass.isAssignableFrom(IncludeTag.class)) {
        		completeField += appendIncludeTag((IncludeTag)displayable);
        	}
        	if (isAccessRestrictedParam){
				String endTag = "</c:if>\n";
				completeField += endTag;
        	}
        	
        	// add inserts at the index and shifts later entries. Orders 0, 1, 2 arriving in
        	// sequence simply append, while an order of 5 with three entries present throws
        	// IndexOutOfBoundsException.
        	listParams.add(displayable.getOrder(), completeField);
        }
        
        /* Varre os session params e monta o campo de cada um na sua posição */
        for (SessionParam sessionParam : method.getSessionParams()) {
        	String completeField = "";
        	
        	/* Restrição de leitura, ou de edição na falta dela */
        	boolean isAccessRestrictedParam = false;
        	if (Accessable.class.isInstance(sessionParam)){
				// The read restriction takes precedence, and the edit restriction is the fallback.
				AccessRestriction accessRestriction = sessionParam.getAccessRestriction(AccessType.READ);
				if (accessRestriction == null)
					accessRestriction = sessionParam.getAccessRestriction(AccessType.EDIT);
				if (accessRestriction != null){
					isAccessRestrictedParam = true;
					String param = accessRestriction.getRestriction("object");
					String ifTag = "<c:if test=\"${" + param + "}\">\n";
					completeField += ifTag;
				}
        	}
        	completeField += appendSessionParam(sessionParam, method, true);
        	if (isAccessRestrictedParam){
        		String endTag = "</c:if>\n";
				completeField += endTag;
        	}
        	// set replaces the entry already at that index, so a session param's order must point
        	// to a slot the first loop filled; otherwise it throws IndexOutOfBoundsException.
        	listParams.set(sessionParam.getOrder(), completeField);
        }
        
        // Fields are concatenated in index order after the optional question heading.
        for (String param : listParams) {
            methodFields.append(param);
        }
        
        return methodFields.toString();
    }
    
}
