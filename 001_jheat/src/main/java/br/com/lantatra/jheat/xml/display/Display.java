/*
 * Holds input settings for a mapped property (mask, mask detail, size and maximum length), either
 * read from a dom4j element with defaults filled in or built by defaultDisplay.
 */
package br.com.lantatra.jheat.xml.display;

import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.entity.PropertyType;
import br.com.lantatra.jheat.xml.enums.Option;

import org.dom4j.Element;

public class Display extends DisplayProperty  {
	private static final int DEFAULT_LENGTH = 80; 
	private static final String DEFAULT_SIZE = "80";
	private static final String DEFAULT_NUMBER_SIZE = "20";
	private String mask;
	private String size;
	private int maxlength;
	private String maskDetail;
	
	protected Display(String name) {
		super(name, 0);
	}
	
	public Display(Element element, MappingProperty property) {
		super(element, 0);
		// mask, mask-detail and size must be present, because attribute() returns null for a
		// missing one.
		this.mask = element.attribute("mask").getValue().trim();
		this.maskDetail = element.attribute("mask-detail").getValue();
		this.size = element.attribute("size").getValue();
		
		// A size of "0" becomes 20 for MONEY, BIGDECIMAL or INT and 80 for every other type.
		if(this.size == null || "0".equals(this.size)) {
			PropertyType type = property.getPropertyType();
			if(PropertyType.MONEY.equals(type) || PropertyType.BIGDECIMAL.equals(type) || PropertyType.INT.equals(type)) this.size = DEFAULT_NUMBER_SIZE;
			else this.size = DEFAULT_SIZE;
		}

		// A non-empty mask sets maxlength to its length, so a ten-character mask gives 10.
		// Otherwise the maxlength attribute is used, and any value below 1 becomes 80.
		if(!"".equals(mask)){
			this.maxlength = mask.length(); 
		} else {
			this.maxlength = new Integer(element.attribute("maxlength").getValue());
		}

		if(this.maxlength < 1) this.maxlength = DEFAULT_LENGTH;
	}
	
	/**
	 * Uses only defaults plus the listing option, with alignment taken from the property type
	 * through processAlign.
	 */
	public static Display defaultDisplay(MappingProperty property) {
		Display display = new Display(property.getName());
		display.mask = "";
		display.maskDetail = "";
		display.maxlength = DEFAULT_LENGTH;
		display.size = DEFAULT_SIZE;
		display.getOptions().add(Option.listing);
		display.setAlign(processAlign(property.getPropertyType(), ALIGN));
		return display;
	}
	public String getMask() {
		return mask;
	}

	public String getMaskDetail() {
		return maskDetail;
	}
	
	public String getSize() {
		return size;
	}

	public int getMaxlength() {
		return maxlength;
	}

}
