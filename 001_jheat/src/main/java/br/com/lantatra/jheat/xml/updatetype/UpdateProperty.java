/*
 * Models one editable form property read from an XML element. It renders that property as a
 * JSP/HTML fragment and turns the submitted request value back into a typed Java object. The
 * constructor reads attributes once, fills in defaults for field name and alignment, and checks
 * that a date limit is only attached to date or time types. getHtml emits JSTL/EL expressions that
 * prefer a re-submitted request parameter over the target bean's field. get rebuilds the same
 * parameter name, validates the value, then parses it or stores an upload.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.webcontent.controller.JHeatMethodAction;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.PropertyDateLimit;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.FileTypeEnum;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class UpdateProperty extends AbstractType implements Displayable,Updatable {

	/**
	 * Selector constants passed as the second argument of processAlign when the constructor fills
	 * align and alignTable.
	 */
	public static int ALIGN = 1;
	public static int ALIGN_TABLE = 2;
	
	protected boolean editable;
	private String size;
	private String mask;
	private String fieldName;
	protected PropertyType propertyType;
	/**
	 * Fixed at construction from the caller's argument; the XML element does not supply it.
	 */
	private final int order;
	private String width;
	private String align;
	private String alignTable;
	private String maxlength;
	private PropertyDateLimit dateLimit;
	private String maskDetail;
	private boolean nextInline;
	private int paddingLeft;
	/**
	 * Never read from XML; only setLastInline changes it, so it is false until a caller sets it.
	 */
	private boolean lastInline;
	private FileTypeEnum fileType;

	public UpdateProperty(Element element, int order) {
		super(element);
		// Boolean(String) yields true only for the text "true" in any case, so a missing or
		// misspelled attribute means not editable.
		this.editable = new Boolean(element.attributeValue("editable"));
		this.width = element.attributeValue("width-percentage");
		this.size = element.attributeValue("size");
		
		// The empty-string default makes a missing field-name take the fallback to the inherited
		// name below.
		this.fieldName = element.attributeValue("field-name",StringUtils.EMPTY);
		this.mask = element.attributeValue("mask");
		
		this.maskDetail = element.attributeValue("mask-detail");
		this.propertyType = PropertyType.getPropertyType(element.attributeValue("input-type"));
		// Stays null when the attribute is absent; getMaxlength then falls back to its own
		// defaults.
		this.maxlength = element.attribute("maxlength")!=null?element.attribute("maxlength").getValue():null;

		// The sentinel "default" means no explicit alignment, and triggers type-based alignment
		// below.
		this.align = element.attribute("align")!=null?element.attribute("align").getValue():"default";
		
		this.nextInline = new Boolean(element.attributeValue("next-field-inline"));
		String padding = element.attributeValue("padding-left");
		// A missing padding-left becomes 0; a non-numeric value makes parseInt throw
		// NumberFormatException and aborts construction.
		this.paddingLeft = Integer.parseInt(padding!=null?padding:"0");
		
		String fileType = element.attributeValue("type-file");
		if(!StringUtils.isEmpty(fileType)){
			// The attribute is upper-cased before the enum lookup, so "pdf" and "PDF" match the
			// same constant if it exists; an unknown name throws IllegalArgumentException.
			this.fileType = FileTypeEnum.valueOf(fileType.toUpperCase(Locale.ROOT));
		}
		
		// alignTable is only computed here, so when an explicit align attribute is given
		// alignTable stays null.
		if(this.align.equalsIgnoreCase("default")){
			this.align = processAlign(propertyType,UpdateProperty.ALIGN);
			this.alignTable = processAlign(propertyType,UpdateProperty.ALIGN_TABLE);
		}
		
		if(StringUtils.isEmpty(this.fieldName)){
			this.fieldName = this.name;
		}
		
		this.order = order;
		
		// The child property-date element is optional; when present, the check below accepts only
		// the seven date and time types listed.
		Element elementDateLimit = element.element("property-date");
		if(elementDateLimit!=null){
			if(!this.getPropertyType().equals(PropertyType.DATE) && 
				!this.getPropertyType().equals(PropertyType.SIMPLECALENDAR) && 
				!this.getPropertyType().equals(PropertyType.CALENDAR) && 
				!this.getPropertyType().equals(PropertyType.CALENDARDATE) && 
				!this.getPropertyType().equals(PropertyType.SIMPLETIMESTAMP) && 
				!this.getPropertyType().equals(PropertyType.TIME)&& 
				!this.getPropertyType().equals(PropertyType.TIMESTAMP)){
				throw new JHeatException("The element property-date can only be set for properties date.");
			}
			this.dateLimit = new PropertyDateLimit(elementDateLimit);
		}
	}
	public String getSize() {
		return size;
	}
	public String getMask() {
		return mask;
	}
	public String getMaskDetail() {
		return maskDetail;
	}
	public boolean isEditable() {
		return editable;
	}
	public PropertyType getPropertyType() {
		return propertyType;
	}
	
	public int getOrder() {
		return this.order;
	}
	public String getWidth() {
		return width;
	}
	
	public PropertyDateLimit getDateLimit() {
		return dateLimit;
	}
	
	public boolean isLastInline() {
		return lastInline;
	}
	public void setLastInline(boolean lastInline) {
		this.lastInline = lastInline;
	}
	public boolean isNextInline() {
		return nextInline;
	}
	public int getPaddingLeft() {
		return paddingLeft;
	}
	public String getMaxlength() {
		// A configured mask wins because the user cannot type more characters than it has, e.g.
		// mask "99/99/9999" gives "10". Fixed date and time lengths come next, then the XML
		// maxlength, where an empty value or "0" becomes "255".
		if(!StringUtils.isEmpty(mask)){
			return Integer.toString(mask.length());
		}else if(PropertyType.DATE.equals(getPropertyType()) || PropertyType.CALENDARDATE.equals(getPropertyType())){
			return "10";
		}else if(PropertyType.SIMPLETIMESTAMP.equals(getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(getPropertyType())){
			return "16";
		}else if(PropertyType.TIMESTAMP.equals(getPropertyType()) || PropertyType.CALENDAR.equals(getPropertyType())){
			return "19";
		}
		else if(PropertyType.MONTHYEAR.equals(getPropertyType())){
			return "7";
		}
		else if(PropertyType.TIME.equals(getPropertyType())){
			return "8";
		}
		else if(PropertyType.HOURMINUTE.equals(getPropertyType())){
			return "5";
		}
		return (StringUtils.isEmpty(maxlength) || maxlength.equals("0"))?"255":maxlength;
	}
	
	/**
	 * Returns JSP source text, not rendered HTML. Each value expression uses param.<idName> when
	 * the form was re-submitted and target.<fieldName> otherwise, so user input survives a failed
	 * submit. A non-editable property returns only the display expression and no input tag.
	 */
	public String getHtml(String target, String updateParamName, String collectionName, boolean propertyCollection, boolean propertyInsert) {
		String mask = "";

		// Types whose name ends with "both" get no mask handler here, and the money default
		// further down is skipped for them too.
		if(!"".equals(this.getMask()) && !this.getPropertyType().getName().endsWith("both")){
			mask = new StringBuilder("onkeypress=\"return txtBoxFormat(this, '").append(this.getMask()).append("',event);\"").toString();
		}

        String maskDetail = this.getMaskDetail();
        if (!StringUtils.isEmpty(maskDetail)) {
        	maskDetail = new StringBuilder("<span id=\"mask-description\">(").append(maskDetail).append(")</span>").toString();
        }
        String propertyName = BuilderUtils.getPropertyName(this.getName());
        // idName keeps the plain name used to read back request parameters, while propertyName may
        // gain a row counter for the id and name attributes.
        String idName = propertyName;
        if (propertyCollection) {
        	// In a collection row the name becomes e.g. "price_${countList.count}", which is
        	// unique per iteration of the JSP loop.
        	propertyName = new StringBuilder(String.valueOf(propertyName)).append("_${countList.count}").toString();
        }	
        
        if (propertyInsert) {
        	propertyName = new StringBuilder(String.valueOf(propertyName)).append("_${countListInsert.count}").toString();
        }
        StringBuilder formField = new StringBuilder();
        if (PropertyType.BOOLEAN.equals(this.getPropertyType())) {
            // Produces 'checked' when the submitted parameter is true or, with no parameter, when
            // the bean field is true.
            String isSelected = new StringBuilder("${param.").append(idName).append(" eq null ? ").append(target).append(".").append(this.getFieldName()).append(" eq true ? 'checked' : '' : param.").append(idName).append(" eq true ? 'checked' : ''}").toString();
            String value = new StringBuilder("${param.").append(idName).append(" eq null ? ").append(target).append(".").append(this.getFieldName()).append(" eq true ? 'true' : 'false'").append(" : param.").append(idName).append(" eq true ? 'true' : 'false'}").toString();
            if (!editable) {
                // Read-only booleans show one of two fixed words chosen by the field value instead
                // of a checkbox.
                return new StringBuilder("${").append(target).append(".").append(this.getFieldName()).append(" eq true ? 'Sim' : " + "'N\u00e3o'}").toString();
            }
            String functionUpdateObjects ="";
            String valueCount = "";
            if (propertyInsert) {
                // For insert rows, these tags store the loop counter in request scope as
                // count<updateParamName>. When the stored value is not a String, they replace it
                // with its count property, so the onchange URL below receives a plain number.
                valueCount = new StringBuilder("\n\t<c:set var=\"count").append(updateParamName).append("\" value=\"${countList}\" scope=\"request\"/>").toString();
                valueCount += new StringBuilder("\n\t<c:set var=\"count").append(updateParamName).append("Instance\" value=\"<%=(request.getAttribute(\\\"count").append(updateParamName).append("\\\") instanceof String)%>\" scope=\"request\"/>").toString();
                valueCount += new StringBuilder("\n\t\t<c:if test=\"${!count").append(updateParamName).append("Instance}\">").toString();
                valueCount += new StringBuilder("\n\t\t<c:set var=\"count").append(updateParamName).append("\" value=\"${count").append(updateParamName).append(".count}\" scope=\"request\"/>").toString();
                valueCount +=new StringBuilder("\n\t</c:if>").toString();
                // Builds a JavaScript call that sends the checkbox state, collection, parameter
                // id, field name and row counters to the flow action on each change.
                functionUpdateObjects = new StringBuilder("JHeat.selectObject('/JHeatFlowAction.do?action=ckeckAlltObjects&collection=").append(collectionName).append("&idUpdateParam=").append(updateParamName).append("&propertyName=").append(this.getFieldName()).append("&value=' + this.checked + '&id=${countListInsert.count}&count=${count").append(updateParamName).append("}');").toString();
            }
            return (new StringBuilder(valueCount).append("\n<input class=\"checkbox\" type=\"checkbox\" value=\"").append(value).append("\" id=\"").append(propertyName).append("\" name=\"").append(propertyName).append("\"").append("style=\"border: none\" onchange=\"onChange(this);").append(functionUpdateObjects).append("\"").append(isSelected).append("/>").append(maskDetail)).toString();
        }
        if (PropertyType.TEXT.equals(this.getPropertyType())) {
            formField.append(new StringBuilder("\n<textarea class=\"textarea\" style=\"margin-bottom:8px;\" cols=\"50\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\" rows=\"5\" id=\"").append(propertyName).append("\" name=\"").append(propertyName).append("\">").toString());
            // The textarea body is the same param-or-field EL expression; read-only text returns
            // it bare, without the textarea wrapper.
            String value = new StringBuilder("${param.").append(idName).append(" eq null ? ").append(target).append(".").append(this.getFieldName()).append(" : param.").append(idName).append("}").toString();
            if (!editable) {
                return value;
            }
            formField.append(value);
            formField.append((new StringBuilder("</textarea>")).append(maskDetail).toString());
            return formField.toString();
        }
        if (PropertyType.PASSWORD.equals(this.getPropertyType())) {
            formField.append(new StringBuilder("\n<input class=\"password\" type=\"password\" id=\"").append(propertyName).append("\" name=\"").append(propertyName).append("\"").toString());
        } else if (PropertyType.FILE.equals(this.getPropertyType())) {
            // File inputs are rendered through the Struts html:file tag bound to JHeatFormBean,
            // which get later reads back via the action form.
            formField.append(new StringBuilder("\n<html:file name=\"JHeatFormBean\" property=\"").toString());
            formField.append(new StringBuilder(String.valueOf(propertyName)).append("\" ").toString());
        } else {
            // Only DATE adds the format-d-m-y CSS class; other date-like types use a plain text
            // input.
            String cssDate = PropertyType.DATE.equals(this.getPropertyType()) ? " format-d-m-y" : "";
            formField.append(new StringBuilder("\n<input class=\"text").append(cssDate).append("\" type=\"text\" id=\"").append(propertyName).append("\" name=\"").append(propertyName).append("\"").toString());
        }
        if (!StringUtils.isEmpty(this.getSize())) {
            // The configured size is capped per type, e.g. size "100" becomes 80 for STRING and 20
            // for INT.
            Integer size = Integer.parseInt(this.getSize());
            int limit = limitSize(propertyType);
            if (size > limit) {
            	size = limit;
            }
            formField.append((new StringBuilder(" size=\"").append(size).append("\"").toString()));
        }
        formField.append(new StringBuilder(" maxlength=\"").append(this.getMaxlength()).append("\"").toString());
        
        String fieldValue = new StringBuilder(String.valueOf(target)).append(".").append(this.getFieldName()).toString();
        // When no mask was configured, each date or time type gets a default keypress pattern
        // whose length matches getMaxlength, e.g. '99/99/9999 99:99:99' has 19 characters for
        // TIMESTAMP.
        if (!PropertyType.DATE.equals(this.getPropertyType()) && !PropertyType.CALENDARDATE.equals(this.getPropertyType())) {
            if (PropertyType.TIMESTAMP.equals(this.getPropertyType()) || PropertyType.CALENDAR.equals(this.getPropertyType())) {
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return txtBoxFormat(this, '99/99/9999 99:99:99',event);\"";
                }
            } else if (PropertyType.SIMPLETIMESTAMP.equals(this.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(this.getPropertyType())) {
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return txtBoxFormat(this, '99/99/9999 99:99',event);\"";
                }
            } else if (PropertyType.MONTHYEAR.equals(this.getPropertyType())) {
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return txtBoxFormat(this, '99/9999',event);\"";
                }
            } else if (PropertyType.TIME.equals(this.getPropertyType())) {
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return txtBoxFormat(this, '99:99:99',event);\"";
                }
            } else if (PropertyType.HOURMINUTE.equals(this.getPropertyType())) {
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return txtBoxFormat(this, '99:99',event);\"";
                }
            }
        } else if (StringUtils.isEmpty(mask)) {
            mask = " onkeypress=\"return txtBoxFormat(this, '99/99/9999',event);\"";
        }
        if (PropertyType.DATE.equals(this.getPropertyType()) || 
            PropertyType.SIMPLETIMESTAMP.equals(this.getPropertyType()) || 
            PropertyType.TIMESTAMP.equals(this.getPropertyType()) || 
            PropertyType.CALENDAR.equals(this.getPropertyType()) || 
            PropertyType.CALENDARDATE.equals(this.getPropertyType()) || 
            PropertyType.SIMPLECALENDAR.equals(this.getPropertyType()) || 
            PropertyType.MONTHYEAR.equals(this.getPropertyType()) || 
            PropertyType.TIME.equals(this.getPropertyType()) || 
            PropertyType.HOURMINUTE.equals(this.getPropertyType())) {
            PropertyType propertyType = this.getPropertyType();
            if (PropertyType.CALENDAR.equals(propertyType)  || 
            	PropertyType.CALENDARDATE.equals(propertyType) || 
            	PropertyType.SIMPLECALENDAR.equals(propertyType) ) {
                    // Calendar types append ".time" so fmt:formatDate is given the field's time
                    // property rather than the field itself.
                    fieldValue = new StringBuilder(fieldValue).append(".time").toString();
            }
            // On first display the bean value is formatted with the type's pattern; after a submit
            // the raw parameter is echoed back unformatted.
            fieldValue = new StringBuilder("\n<c:choose>\n<c:when test=\"${param.").append(idName).append(" eq null}\">").append("<fmt:formatDate value=\"${").append(fieldValue).append("}\" pattern=\"").append(propertyType.getFormat()).append("\"/>").append("</c:when>").append("<c:otherwise>").append("${param.").append(idName).append("}").append("</c:otherwise>").append("</c:choose>").toString();
        } else if (PropertyType.MONEY.equals(this.getPropertyType())) {
            if (!editable) {
                // The read-only money view prefixes a fixed currency symbol and formats with two
                // decimals and thousands grouping.
                fieldValue = new StringBuilder("R$ <fmt:formatNumber value=\"${").append(fieldValue).append("}\" " + "pattern=\"###,##0.00\"/>").toString();
            } else {
                // A re-submitted value is normalised from grouped-comma form before formatting:
                // "1.234,56" drops '.' to "1234,56", then ',' becomes '.' giving "1234.56".
                fieldValue = new StringBuilder("param.").append(idName).append(" eq null ? ").append(fieldValue).append(" : " + "fn:replace(fn:replace(param.").append(idName).append(",'.',''),',','.')").toString();
                fieldValue = new StringBuilder("<fmt:formatNumber value=\"${").append(fieldValue).append("}\" " + "pattern=\"###,##0.00\"/>").toString();
                if (StringUtils.isEmpty(mask) && !this.getPropertyType().getName().endsWith("both")) {
                    mask = "  onkeypress=\"return Format.money(this,event);\"";
                }
            }
        } else if (PropertyType.DECIMAL.equals(this.getPropertyType()) || PropertyType.DOUBLE.equals(this.getPropertyType()) || PropertyType.BIGDECIMAL.equals(this.getPropertyType())) {
            if (!editable) {
                // Read-only decimals drop trailing zeros and show at most two fraction digits,
                // e.g. 3.14159 shows as 3.14 and 2.0 as 2.
                fieldValue = new StringBuilder("<fmt:formatNumber value=\"${").append(fieldValue).append("}\" " + "pattern=\"0.#####\" maxFractionDigits=\"2\"/>").toString();
            } else {
                fieldValue = new StringBuilder("param.").append(idName).append(" eq null ? ").append(fieldValue).append(" : fn:replace(" + "fn:replace(param.").append(idName).append(",'.',''),',','.')").toString();
                fieldValue = new StringBuilder("<fmt:formatNumber value=\"${").append(fieldValue).append("}\" " + "pattern=\"0.#####\" maxFractionDigits=\"2\"/>").toString();
            }
        } else if (PropertyType.PERCENTAGE.equals(this.getPropertyType())) {
            if (!editable) {
                // Only the read-only view uses a percent pattern; the editable input shows the
                // plain number with two decimals and reuses the money keypress handler.
                fieldValue = new StringBuilder("<fmt:formatNumber value=\"${").append(fieldValue).append("}\" pattern=\"###,##0.00 %\"" + "/>").toString();
            } else {
                fieldValue = new StringBuilder("param.").append(idName).append(" eq null ? ").append(fieldValue).append(" : " + "fn:replace(fn:replace(param.").append(idName).append(",'.',''),',','.')").toString();
                fieldValue = new StringBuilder("<fmt:formatNumber value=\"${").append(fieldValue).append("}\" " + "pattern=\"###,##0.00\"/>").toString();
                if (StringUtils.isEmpty(mask)) {
                    mask = " onkeypress=\"return Format.money(this,event);\"";
                }
            }
        } else {
            if (this.isEditable()) {
                // Other types only prefer the request parameter when editable; a read-only view
                // always shows the bean field.
                fieldValue = new StringBuilder("param.").append(idName).append(" eq null ? ").append(fieldValue).append(" : param.").append(idName).toString();
            }
            fieldValue = new StringBuilder("${").append(fieldValue).append("}").toString();
        }
        if (!editable) {
        	return fieldValue;
        } else {
            // The opening tag built above is closed here with the mask handler, value, focus
            // handlers and trailing mask description.
            formField.append(new StringBuilder(mask).append(" value=\"").append(fieldValue).append("\" onfocus=\"highlightField(this)\" onblur=\"unhighlightField(this)\"/>").append(maskDetail).toString());
            return formField.toString();
        }		
	}	
	
	@SuppressWarnings("unchecked")
	public Object get(HttpServletRequest request, int index) throws Exception {
		String propertyName = BuilderUtils.getPropertyName(this.getName());
		
		String countTable = (String)request.getAttribute("count");
		countTable = countTable != null && !StringUtils.isBlank(countTable)? new StringBuilder("_").append(countTable).toString() : "";
		propertyName += countTable;
		if(index>0){
			propertyName +="_"+index;
		}
		String parameterValue = request.getParameter(propertyName);
		// The required check runs on the raw value before trimming, and throws before any parsing
		// happens.
		if(this.isRequired() && (StringUtils.isEmpty(parameterValue))) {
			throw new NullPropertyException("Property not null is null: "+this.getDisplayName());
		}
		if(!StringUtils.isEmpty(parameterValue)){
			parameterValue = parameterValue.trim();
			if(!this.propertyType.isValid(parameterValue)){
				throw new InvalidPropertyValueException(parameterValue) ;
			}
			// The date limit receives the parsed value, so parse must accept anything isValid
			// accepted.
			if(this.getDateLimit() != null && !this.getDateLimit().isValid(this.propertyType.parse(parameterValue))){
				throw new InvalidPropertyValueException(parameterValue);
			}
		}
		// BOOLEAN continues even with no parameter, because an unchecked checkbox sends nothing
		// and must still reach parse.
		if((parameterValue!=null&&!StringUtils.isEmpty(parameterValue)) || PropertyType.BOOLEAN.equals(this.getPropertyType())){
			Object paramValue = null;
			PropertyType propertyType = this.getPropertyType();
			if(propertyType != null && PropertyType.FILE.equals(propertyType)){
				DynaActionForm actionForm = (DynaActionForm) request.getAttribute(JHeatMethodAction.ACTION_FORM);
				// The upload is looked up by the unsuffixed property name, unlike the counted
				// parameter name used for other types.
				FormFile file = (FormFile) actionForm.get(BuilderUtils.getPropertyName(this.getName()));
				if(!StringUtils.isEmpty(file.getFileName())){
					if(byte[].class.equals(this.getRealType())){
						// For a byte[] target, an empty upload with a file name still yields null.
						if(file.getFileSize()>0){
							paramValue = file.getFileData();
						}
					} else{
						// The in-memory size threshold and the repository directory come from
						// request attributes, which must be set beforehand or the casts and the
						// Long unboxing fail.
						DiskFileItem fileItem = new DiskFileItem(BuilderUtils.getPropertyName(this.getName()), file.getContentType(), false, file.getFileName(), ((Long)request.getAttribute("maxLengthFileUpload")).intValue(), new File((String)request.getAttribute("jheatRepositoryPath")));
						// The third argument closes both streams after copying, so the item's
						// content is complete before it is written or returned.
						Streams.copy(file.getInputStream(),fileItem.getOutputStream(), true);
						if( File.class.equals(this.getRealType())){
							String tempPath = request.getAttribute("tempPathApplication") + System.getProperty("file.separator");
							// Only the last path segment of the client-supplied name is used as
							// the target file name.
							File uploadedFile = new File(tempPath + getBaseFileName(fileItem.getName()));
							File parentDir = uploadedFile.getCanonicalFile().getParentFile();
							// The resolved parent of the target must be exactly the temp
							// directory; any other location throws before the item is written.
							if(parentDir == null || !parentDir.equals(new File(tempPath).getCanonicalFile())){
								throw new InvalidPropertyValueException(fileItem.getName());
							}
							fileItem.write(uploadedFile);
							paramValue = uploadedFile;
						} else if (FileItem.class.isAssignableFrom(this.getRealType())){
							paramValue = fileItem;
						}
					}
				}
				return paramValue;
			}
			paramValue = (Object)this.getPropertyType().parse(parameterValue);

			// When the declared type already equals the property type's real type, the parsed
			// object is returned as is. Otherwise the declared type is built from the string
			// through its one-String constructor.
			if(this.getType().equals(this.getPropertyType().getRealType())){
				return paramValue; 
			}else if(Number.class.isAssignableFrom(this.getType())){
				parameterValue = PropertyType.DOUBLE.parseDecimalValidValue(parameterValue);
				// Numbers get a dot decimal separator before construction, e.g. "1,5" becomes
				// "1.5" for a Double target.
				parameterValue = StringUtils.replace(parameterValue, ",", ".");
			}
			return this.getType().getConstructor(new Class[]{String.class}).newInstance(new Object[]{parameterValue});
		}
		return null;
	}
	
	public void put(HttpServletRequest request, Object target, boolean happenedError) throws Exception {
	}	
	
	private static String getBaseFileName(String fileName) {
		// Returns null for null input, and the whole name when there is no separator, since
		// max(-1, -1) + 1 is 0.
		if(fileName == null){
			return null;
		}
		// Takes whichever separator comes last, so both "a/b\c.txt" and "C:\dir\c.txt" give
		// "c.txt".
		int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(separator + 1);
	}
	
	public String getFieldName() {
		return fieldName;
	}
	
	/**
	 * Text-like types align left, numeric types right, and every other type, including dates,
	 * booleans and files, centers.
	 */
	protected String processAlign(PropertyType type, int tipo) {
		if(PropertyType.STRING.equals(type) || PropertyType.EMAIL.equals(type) || PropertyType.PASSWORD.equals(type) || PropertyType.TEXT.equals(type) || PropertyType.ONLYTEXT.equals(type)){
			return "left";
		}else if(PropertyType.MONEY.equals(type) || 
								  PropertyType.BIGDECIMAL.equals(type) || 
								  PropertyType.MONEYBOTH.equals(type) || 
								  PropertyType.BIGDECIMALBOTH.equals(type) || 
								  PropertyType.DECIMAL.equals(type) || 
								  PropertyType.PERCENTAGE.equals(type) || 
								  PropertyType.DOUBLE.equals(type) || 
								  PropertyType.INT.equals(type) || 
								  PropertyType.LONG.equals(type)){
			return "right";
		}else{
			return "center";
		}
	}
	
	/**
	 * Upper bound on the rendered size attribute: 80 columns for free-text types, 20 for all
	 * others.
	 */
	protected int limitSize(PropertyType type) {
		if(PropertyType.STRING.equals(type) || PropertyType.TEXT.equals(type) || PropertyType.ONLYTEXT.equals(type)){
			return 80;
		}else{
			return 20;
		}
	}

	public String getAlign() {
		return align;
	}
	
	public String getAlignTable() {
		return alignTable;
	}
	
	public List<AccessType> getAccessPermissions() {
		// A new list is built on each call, so callers may change it; it always holds just EDIT.
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}
	
	public FileTypeEnum getFileType() {
		return fileType;
	}
	
	public String getIdParam() {
		// Same plain name getHtml uses as idName, with no collection or insert counter suffix.
		return BuilderUtils.getPropertyName(this.getName());
	}
}
