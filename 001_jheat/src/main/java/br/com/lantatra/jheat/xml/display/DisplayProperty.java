/*
 * Reads one display definition from a dom4j element and renders it as a read-only row of JSP
 * markup. The element constructor copies the attributes, parses the comma-separated options into a
 * set and collects the access-restriction children. A second restriction of the same type is
 * rejected. The is* methods answer from the option set. appendHtml wraps an EL path, built from
 * the session parameter name and the property name, in the formatting tag that matches the
 * property type.
 */
package br.com.lantatra.jheat.xml.display;

import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.FileTypeEnum;
import br.com.lantatra.jheat.xml.enums.Option;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class DisplayProperty implements Displayable, Accessable {

	/**
	 * Selectors passed to processAlign for the form alignment and the table alignment.
	 */
	public static int ALIGN = 1;
	public static int ALIGN_TABLE = 2;

	public static final String ACCESS_RESTRICTION = "access-restriction";


	private String name;
	private String displayName;
	private PropertyType propertyType;
	private Set<Option> options;
	private String align;
	private String alignTable;
	private boolean sortable;
	private final int order;
	private String size;
	private List<AccessRestriction> accessRestrictions;
	private FileTypeEnum fileType;
    private String nameFile;



    /**
     * Sets only name, order and an empty option set; every other field stays null or false unless
     * a caller fills it.
     */
    protected DisplayProperty(String name, int order){
		this.name = name;
		this.options = new HashSet<Option>();
		this.order = order;
	}

	/**
	 * The name and align attributes are read without a null check, so a missing one ends in a
	 * NullPointerException.
	 */
	public DisplayProperty(Element element, int order) {

		this(element.attribute("name").getValue(), order);
		this.propertyType = PropertyType.getPropertyType(element.attributeValue("type"));
        // A missing display-name becomes an empty label, so the label cell in appendHtml does not
        // print the text null.
        if(element.attribute("display-name") != null){
    		this.displayName = element.attribute("display-name").getValue();	
        }else{
        	this.displayName = "";
        }
        this.nameFile = element.attributeValue("name-file");
        
		this.align = element.attribute("align").getValue();
		// The table alignment starts as a copy of the given alignment and is replaced along with
		// it when the default rule below runs.
		this.alignTable = this.align;
		// Boolean(String) is true only for "true" ignoring case, so a missing or other value
		// leaves the property unsortable.
		this.sortable = new Boolean(element.attributeValue("sortable"));
		this.size = element.attributeValue("size");
		
		String fileType = element.attributeValue("type-file");
		// The type-file text is upper-cased with the root locale before the enum lookup, so XML
		// casing does not matter and the default locale cannot change letters; an unknown name
		// throws IllegalArgumentException.
		if(!StringUtils.isEmpty(fileType)) this.fileType = FileTypeEnum.valueOf(fileType.toUpperCase(Locale.ROOT));
		
		// With align="default" the type decides, e.g. INT gives right, STRING left, BOOLEAN
		// center; with no resolved type the literal word default is kept.
		if (align.equalsIgnoreCase("default") && this.propertyType != null) {
			this.align = processAlign(this.getPropertyType(), ALIGN);
			this.alignTable = processAlign(this.getPropertyType(), ALIGN_TABLE);
		}
		
		this.initializeOptions(element);

		// Any failure here, including a duplicate restriction type, is rethrown wrapped in
		// JHeatException.
		try {
		    processAccessRestriction(element);
        } catch (Exception e) {
            throw new JHeatException(e);
        }
	}

	/**
	 * Splits on commas and trims each token before Option.create; an absent attribute leaves the
	 * set empty, consecutive commas yield no empty token, and repeats are stored once.
	 */
	@SuppressWarnings("unchecked")
	private void initializeOptions(Element element) {
		Attribute attOptions = element.attribute("options");
		if (attOptions == null) return;

		StringTokenizer tokenizer = new StringTokenizer(attOptions.getValue(), ",");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			Option option = Option.create(token.trim());
			if(!this.options.contains(option))this.options.add(option);
		}

	}

	/**
	 * Only direct children named access-restriction count. Each is checked against the entries
	 * added so far, so the second child with an already seen type throws instead of being added.
	 */
	@SuppressWarnings("unchecked")
    private void processAccessRestriction(Element element) throws InvalidPropertyValueException{
	    accessRestrictions = new ArrayList<AccessRestriction>();
        List<Element> elementsAccess = element.elements();
		for(Element elementAccess : elementsAccess){
            if(elementAccess.getName().equals(ACCESS_RESTRICTION)){
                AccessRestriction restriction = new AccessRestriction(elementAccess);
                if (this.getAccessRestriction(restriction.getType()) == null) {
                    accessRestrictions.add(restriction);
                } else {
                    throw new JHeatException("There is restriction " + restriction.getType() + " for the property " + this.getName());
                }
            }
        }
    }

    public List<AccessRestriction> getAccessRestrictions() {
        return accessRestrictions;
    }
    
    /**
     * Returns the first restriction of the given type, or null when none matches or the list was
     * never built, as with the protected constructor.
     */
    public AccessRestriction getAccessRestriction(AccessType type){
		if (this.getAccessRestrictions() == null) return null;
		for (AccessRestriction acccessRest : this.getAccessRestrictions()) {
			if(acccessRest.getType().equals(type)){
				return acccessRest;
			}
		}
		
		return null;
	}


	/**
	 * Text-like types give left, numeric types right, and every other type, null included, center.
	 */
	protected static String processAlign(PropertyType type, int tipo) {
		if (PropertyType.STRING.equals(type) || PropertyType.EMAIL.equals(type) || PropertyType.PASSWORD.equals(type) || PropertyType.TEXT.equals(type) || PropertyType.ONLYTEXT.equals(type)) {
			return "left";
		} else if(PropertyType.MONEY.equals(type) || PropertyType.BIGDECIMAL.equals(type) || PropertyType.MONEYBOTH.equals(type) || PropertyType.BIGDECIMALBOTH.equals(type) || PropertyType.DECIMAL.equals(type) || PropertyType.PERCENTAGE.equals(type) || PropertyType.DOUBLE.equals(type) || PropertyType.INT.equals(type) || PropertyType.LONG.equals(type)){
			return "right";
		}

		return "center";
	}
	
	public PropertyType getPropertyType() {
		return this.propertyType;
	}

	public String getName() {
		return this.name;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public boolean isSearch() {
		return this.options.contains(Option.search);
	}

	public boolean isNone() {
		return this.options.contains(Option.none);
	}
	
	public boolean isDetailOnly() {
		return this.options.contains(Option.detailOnly);
	}
	
	public boolean isFixed() {
		return this.options.contains(Option.fixed);
	}
	

	public boolean isListing() {
		return this.options.contains(Option.listing);
	}	

	protected Set<Option> getOptions() {
		return this.options;
	}

	public int getOrder() {
		return this.order;
	}

	public String getAlign() {
		return align;
	}

	public void setAlign(String align) {
		this.align = align;
	}
	
    public boolean isSortable() {
        return this.sortable;
    }

	public String getSize() {
		return size;
	}

	public String getAlignTable() {
		return alignTable;
	}

	/**
	 * Appends one table row: a label cell with the display name and a value cell holding JSP/EL
	 * text that the page evaluates later.
	 */
	public void appendHtml(StringBuilder html, String sessionParamName){
		html.append("\n<tr class=\"even\">");

		html.append("\n\t<td style=\"color: rgb(153, 51, 0); text-align: right;\" width=\"100\">");
		html.append("\n\t\t<span>" + this.getDisplayName() + ": </span>");
		html.append("</td>");

		html.append("\n\t<td style=\"text-align:left;\">");

		// Base EL path, e.g. obj and price give obj.price. Each branch below wraps it, so MONEY
		// becomes R$ <fmt:formatNumber value="${obj.price}" pattern="###,##0.00"/>.
		String value = sessionParamName + "." + this.getName();
		if (PropertyType.BOOLEAN.equals(this.getPropertyType())) {
			value = "${" + value + " eq true ? 'Sim' : 'Não'}";
		} else if (PropertyType.DATE.equals(this.getPropertyType()) || PropertyType.TIMESTAMP.equals(this.getPropertyType()) || PropertyType.SIMPLETIMESTAMP.equals(this.getPropertyType()) || PropertyType.CALENDAR.equals(this.getPropertyType()) || PropertyType.CALENDARDATE.equals(this.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(this.getPropertyType()) || PropertyType.MONTHYEAR.equals(this.getPropertyType()) || PropertyType.TIME.equals(this.getPropertyType()) || PropertyType.HOURMINUTE.equals(this.getPropertyType())) {
			// Calendar-based types expose their Date through the time property, which formatDate
			// needs; the other date types pass as they are.
			if (PropertyType.CALENDAR.equals(this.getPropertyType()) || PropertyType.CALENDARDATE.equals(this.getPropertyType()) || PropertyType.SIMPLECALENDAR.equals(this.getPropertyType())) {
				value = value + ".time";
			}

			value = "<fmt:formatDate value=\"${" + value + "}\" pattern=\"" + this.getPropertyType().getFormat() + "\"/>";
		} else if (PropertyType.MONEY.equals(this.getPropertyType())) {
			value = "R$ <fmt:formatNumber value=\"${" + value + "}\" pattern=\"###,##0.00\"/>";
		} else if (PropertyType.DECIMAL.equals(this.getPropertyType()) || PropertyType.DOUBLE.equals(this.getPropertyType()) || PropertyType.BIGDECIMAL.equals(this.getPropertyType())) {
			value = "<fmt:formatNumber value=\"${" + value + "}\" pattern=\"0.#####\"/>";
		} else if (PropertyType.PERCENTAGE.equals(this.getPropertyType())) {
			value = "<fmt:formatNumber value=\"${" + value + "}\" pattern=\"###,##0.00 %\"/>";
		}else if (PropertyType.FILE.equals(this.getPropertyType())) {
			
			// The download name falls back to the display name when name-file is empty or absent.
			String nameFile = StringUtils.isEmpty(getNameFile()) ? displayName : getNameFile();
			
			// Stores the object in session scope under the same name that the link passes as
			// objectSession.
			value = "<c:set var=\"" + sessionParamName + "\" value=\"${" + sessionParamName + "}\" scope=\"session\" />" + "\n";
			// getFileType() is dereferenced here, so a FILE property without a type-file attribute
			// throws NullPointerException when rendered.
			value += "<html:link href=\"JHeatAction.do?action=download&sectionName=${sectionName}&propertyName=" + getName() + "&objectSession=" + sessionParamName + "&nameFile=" +  nameFile + "&fileType="+getFileType().name().toLowerCase()+"\">" 
						  + "<bean:message key=\"pageOptions.file.download\"/>"  
					+ "</html:link>";
		}else {
			value = "${" + value + "}";
		} 
		
		html.append("\n\t\t<span class=\"valuesColumn\">" + value + "</span>");
		html.append("</td>");

		html.append("\n</tr>");
	}

	public FileTypeEnum getFileType() {
		return fileType;
	}

	public String getNameFile() {
		return nameFile;
	}

	
}
