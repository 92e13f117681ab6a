/*
 * Models a biometric form parameter configured from an XML element. The constructor reads the
 * title, the allowed fingers, the required quality, the sample count, the status messages and any
 * extra values to include. getHtml writes hidden inputs and an applet that receives the messages,
 * and getFunctionScript passes the same input ids to a script call. get later reads the posted
 * values, turns the semicolon-separated numbers into a byte array and checks the reported quality
 * against the required level. It returns either the bytes alone or an Object array with the
 * requested extras after them.
 */
package br.com.lantatra.jheat.xml.biometry;

import br.com.lantatra.jheat.core.builders.BuilderUtils;
import br.com.lantatra.jheat.exception.InvalidPropertyValueException;
import br.com.lantatra.jheat.exception.JHeatException;
import br.com.lantatra.jheat.exception.NullPropertyException;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class FingerParam extends AbstractType implements Displayable, ServiceParam{
	
	/**
	 * Extras an element may request. get compares each stored name with the lowercased constant,
	 * and processExternalParams turns hyphens into underscores, so "hardware-key" matches
	 * HARDWARE_KEY.
	 */
	private enum ExternalParamFingerEnum{
		QUALITY,NUMBERTRIES,HARDWARE_KEY,PRODUCT_KEY
	}
	/**
	 * get compares the numeric value with the posted quality. UNKNOWN(-1) therefore accepts any
	 * report, including the -1 getQuality returns when none is posted.
	 */
	private enum QualityFingerEnum{
		
		HIGH(2), MEDIUM(1), LOW(0), UNKNOWN(-1);
		
		private int value;
		
		QualityFingerEnum(int value){
			this.value = value;
		}
		
		public int getValue(){
			return this.value;
		}
	}
	
	/**
	 * Status keys. They serve as applet param names and, joined with "digital", as child element
	 * names under messages-status-for.
	 */
	private static String WAITING = "waiting";
	private static String ACQUIRING = "acquiring";
	private static String ERROR = "error";
	private static String HIGH_QUALITY = "high-quality";
	private static String MEDIUM_QUALITY = "medium-quality";
	private static String LOW_QUALITY = "low-quality";
	
	private int order;
	private QualityFingerEnum requiredQuality;
	private Map<String, String> messageParams;
	private List<String> externalParams;
	private String title;
	private BioAuth bioAuth;
	private int samples;
	private List<FingerEnum> fingerSelect;

	public FingerParam(Element element, BioAuth bioAuth, int order) {
		super(element);
		// The parameter starts as required with a raw byte-array type. The type becomes Object[]
		// further down once any extra is configured.
		this.required = true;
		this.type = byte[].class;
		this.order = order;
		this.title = element.attributeValue("title");
		
		this.bioAuth = bioAuth;
		
		fingerSelect = new ArrayList<FingerEnum>();
		parseFingersSelect(element);
		
		String requiredQuality = element.attributeValue("required-quality");
		if(!StringUtils.isEmpty(requiredQuality)){
			// Upper-casing makes the match case-insensitive. Any text other than high, medium, low
			// or unknown makes valueOf throw IllegalArgumentException.
			this.requiredQuality = QualityFingerEnum.valueOf(requiredQuality.toUpperCase());
		}
		else
			this.requiredQuality = QualityFingerEnum.UNKNOWN;
		
		// A missing or non-numeric samples attribute fails construction; parseInt of null also
		// throws and is caught here.
		try{
			samples = Integer.parseInt(element.attributeValue("samples"));
		}catch (Exception e) {
			throw new JHeatException("Invalid value for samples");
		}
		
		// Message params rely on title being set above. External params must be parsed before the
		// emptiness check that switches the type.
		processMessageParams(element);
		processExternalParams(element);
		if(!this.getExternalParams().isEmpty()){
			this.type = Object[].class;
		}
	}

	private void parseFingersSelect(Element element) {
		List<Element> fingers = element.elements("finger-select");
		
		if(fingers != null && !fingers.isEmpty()){
		
			for(Element finger : fingers){
				// Each name must match a FingerEnum constant after upper-casing, for example
				// "polegar_direito"; otherwise valueOf throws.
				fingerSelect.add(FingerEnum.valueOf(finger.attributeValue("name").toUpperCase()));
			}
		}
		
	}

	private void processExternalParams(Element element) {
		Element externalElement = element.element("include-external-params");
		externalParams = new ArrayList<String>();
		if (externalElement != null){
			List<Element> includeParam = externalElement.elements("include-param");
			for (Element elementParam : includeParam) {
				String paramName = elementParam.attributeValue("name");
				// Duplicates are detected after the hyphen replacement, so "product-key" and
				// "product_key" count as the same entry and the second throws.
				if(externalParams.contains(paramName.replace("-", "_"))){
					throw new JHeatException("Parameter the "+paramName+" is already included in the list.");
				}
				externalParams.add(paramName.replace("-", "_"));
			}
		}
		
	}

	private void processMessageParams(Element element) {
		Element messagesElement = element.element("messages-status-for");
		messageParams = new HashMap<String, String>();
		
		// The title shares the map with the status messages, so the applet receives it as a param
		// named "title".
		if(!StringUtils.isEmpty(this.title)){
			messageParams.put("title", this.title);
		}
		
		if(messagesElement != null){
			Element message;
			// Looks up "waiting-digital", "acquiring-digital" and "error-digital", then
			// "digital-high-quality" and the rest. Absent elements leave no entry; the value
			// attribute is stored as read.
			message = messagesElement.element(WAITING+"-"+"digital");
			if (message != null){
				messageParams.put(WAITING,message.attributeValue("value"));
			}
			message = messagesElement.element(ACQUIRING+"-"+"digital");
			if (message != null){
				messageParams.put(ACQUIRING,message.attributeValue("value"));
			}
			message = messagesElement.element(ERROR+"-"+"digital");
			if (message != null){
				messageParams.put(ERROR,message.attributeValue("value"));
			}
			message = messagesElement.element("digital"+"-"+HIGH_QUALITY);
			if (message != null){
				messageParams.put(HIGH_QUALITY,message.attributeValue("value"));
			}
			message = messagesElement.element("digital"+"-"+MEDIUM_QUALITY);
			if (message != null){
				messageParams.put(MEDIUM_QUALITY,message.attributeValue("value"));
			}
			message = messagesElement.element("digital"+"-"+LOW_QUALITY);
			if (message != null){
				messageParams.put(LOW_QUALITY,message.attributeValue("value"));
			}
		}
	}
	@Override
	public Object get(HttpServletRequest httpServletRequest) throws Exception{
		
		// A posted value such as "12;-5;100" becomes the bytes {12, -5, 100}. Byte.valueOf throws
		// NumberFormatException for a piece outside -128..127 or one that is not a number.
		String hashDevice = httpServletRequest.getParameter(BuilderUtils.getPropertyName(this.getName()));
		
		byte[] hashStringDevice = null;
		
		if(!StringUtils.isEmpty(hashDevice)){
			String[] stringBytes = (hashDevice).split(";");
			hashStringDevice = new byte[stringBytes.length];
			
			for (int i = 0; i < stringBytes.length; i++) {
				hashStringDevice[i] = Byte.valueOf(stringBytes[i]);
			}
		}else{
			// With required set in the constructor, an empty posted value raises
			// NullPropertyException here.
			if(this.isRequired()){
				throw new NullPropertyException("Property not null is null: "+this.getDisplayName());
			}
		}
		
		// Runs after decoding. A missing quality report (-1) fails whenever LOW or a higher level
		// is configured.
		if(this.getQuality(httpServletRequest) < this.getRequiredQuality().getValue()){
			throw new InvalidPropertyValueException("Image quality of the digital inserted is very low.");
		}
		
		if(!this.getExternalParams().isEmpty()){
			// Slot 0 holds the bytes and slots 1..n follow the configured order. For example,
			// [quality, hardware_key] yields {bytes, 2, "key"}. A name matching no constant leaves
			// its slot null.
			Object[] externalParams = new Object[this.getExternalParams().size()+1];
			externalParams[0] = hashStringDevice;
			for (int i = 1; i <= this.getExternalParams().size(); i++) {
				String param = this.getExternalParams().get(i-1);
				if(param.equals(ExternalParamFingerEnum.QUALITY.name().toLowerCase())){
					externalParams[i] = this.getQuality(httpServletRequest);
				}
				if(param.equals(ExternalParamFingerEnum.NUMBERTRIES.name().toLowerCase())){
					// Without bioAuth the count is 1. Otherwise it comes from the session key
					// built from "bioTriesAuthentic" plus the bio identifier, and it is null if
					// that attribute is unset.
					Integer numberTries = 1;
					if(this.bioAuth != null){
						numberTries = (Integer) httpServletRequest.getSession().getAttribute("bioTriesAuthentic"+this.bioAuth.getBioIdentifier(httpServletRequest));
					}
					externalParams[i] = numberTries;
				}
				if(param.equals(ExternalParamFingerEnum.HARDWARE_KEY.name().toLowerCase())){
					externalParams[i] = this.getHardwareKeyBiometric(httpServletRequest);
				}
				if(param.equals(ExternalParamFingerEnum.PRODUCT_KEY.name().toLowerCase())){
					externalParams[i] = this.getProductKeyBiometric(httpServletRequest);
				}
			}
			return externalParams;
		}
		
		return hashStringDevice;
	}

	public int getQuality(HttpServletRequest httpServletRequest) throws Exception {
		// Reads the field named from the parameter name plus "quality". Absent or empty text
		// yields -1; non-numeric text throws NumberFormatException.
		String quality = httpServletRequest.getParameter(BuilderUtils.getPropertyName(this.getName()+"quality"));
		if(StringUtils.isEmpty(quality)){
			return -1;
		}
		else
			return Integer.parseInt(quality);
	}

	public String getHardwareKeyBiometric(HttpServletRequest httpServletRequest) throws Exception {
		String hardwareKey = httpServletRequest.getParameter(BuilderUtils.getPropertyName(this.getName()+"hardwarekey"));
		
		return hardwareKey;
	}
	
	public String getProductKeyBiometric(HttpServletRequest httpServletRequest) throws Exception {
		String productKey = httpServletRequest.getParameter(BuilderUtils.getPropertyName(this.getName()+"productkey"));
		
		return productKey;
	}

	@Override
	public String getIdParam() {
		return this.getName();
	}
	
	@Override
	public List<AccessType> getAccessPermissions() {
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.EDIT);
		return accessPermissions;
	}
	
	public String getHtml(){
		StringBuffer stringBuilder = new StringBuffer();
		
		// Writes four hidden inputs whose names and ids are the property name alone and with the
		// suffixes quality, hardwarekey and productkey.
		stringBuilder.append("<input type=\"hidden\" name=\""+ BuilderUtils.getPropertyName(this.getName())+"\" ");
		stringBuilder.append("id=\""+ BuilderUtils.getPropertyName(this.getName())+"\" />\n");
		stringBuilder.append("<input type=\"hidden\" name=\""+ BuilderUtils.getPropertyName(this.getName())+"quality\" ");
		stringBuilder.append("id=\""+ BuilderUtils.getPropertyName(this.getName())+"quality\" />\n");
		stringBuilder.append("<input type=\"hidden\" name=\""+ BuilderUtils.getPropertyName(this.getName())+"hardwarekey\" ");
		stringBuilder.append("id=\""+ BuilderUtils.getPropertyName(this.getName())+"hardwarekey\" />\n");
		stringBuilder.append("<input type=\"hidden\" name=\""+ BuilderUtils.getPropertyName(this.getName())+"productkey\" ");
		stringBuilder.append("id=\""+ BuilderUtils.getPropertyName(this.getName())+"productkey\" />\n");
		// The ${pageContext...} placeholder is written as literal text, so it resolves only if the
		// page that embeds this output evaluates expressions.
		stringBuilder.append("\t\t\t<applet code=\"br.com.lantatra.jheat.biometry.BiometricApplet\" codebase=\"${pageContext.request.contextPath}\"\n");
		stringBuilder.append("\t\t\t\tarchive=\"biometria/bioAuthenticator.jar,biometria/grfingerjava.jar\" ");
		stringBuilder.append("height=\"350\" width=\"450\" name=\"biometric"+ BuilderUtils.getPropertyName(this.getName())+"\">");
		// Writes one param per map entry in HashMap order, so the param order is not fixed. Keys
		// and values go in single quotes exactly as stored.
		for(String messageKey : messageParams.keySet()){
			stringBuilder.append("\n<param name='"+messageKey+"' value='"+messageParams.get(messageKey)+"'>");
		}
		stringBuilder.append("\n\t\t\t</applet>");
		
		return stringBuilder.toString();
	}

	public String getFunctionScript(){
		// Passes 'biometric', the prefix of the applet name, and four one-element arrays holding
		// the hidden-input ids written by getHtml.
		return "return authentic(this, 'biometric',new Array('" + BuilderUtils.getPropertyName(this.getName()) + "'), new Array('" + BuilderUtils.getPropertyName(this.getName()) + "quality'), new Array('" + BuilderUtils.getPropertyName(this.getName()) + "hardwarekey'), new Array('" + BuilderUtils.getPropertyName(this.getName()) + "productkey'));";
	}

	@Override
	public int getOrder() {
		return order;
	}

	public QualityFingerEnum getRequiredQuality() {
		return requiredQuality;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns the stored list itself, with names in their underscore form.
	 */
	public List<String> getExternalParams() {
		return externalParams;
	}

	public int getSamples() {
		return samples;
	}

	public List<FingerEnum> getFingerSelect() {
		return fingerSelect;
	}
}
