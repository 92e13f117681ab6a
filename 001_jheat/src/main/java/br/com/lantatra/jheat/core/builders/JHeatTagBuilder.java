/*
 * Generates one JSP tag file per configured JHeatTag. buildView first writes the taglib directive
 * into TagLibs.jsp, then for each tag fills the ATTRIBUTES and CONTENT keys of IncludeTemplate.jsp
 * and writes the result to /WEB-INF/tags/<name>.tag, all under the application context.
 * processHead builds the directive header; processJHeatTags builds a table body from the tag's
 * displayables, wrapping attributes and their elements in c:if blocks when they carry a READ
 * restriction.
 */
package br.com.lantatra.jheat.core.builders;

import br.com.lantatra.jheat.core.utils.FileUtils;
import br.com.lantatra.jheat.xml.display.CollectionDisplay;
import br.com.lantatra.jheat.xml.display.DisplayProperty;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.entity.IncludeTag;
import br.com.lantatra.jheat.xml.entity.InnerHTML;
import br.com.lantatra.jheat.xml.entity.JHeatConfiguration;
import br.com.lantatra.jheat.xml.entity.JHeatTag;
import br.com.lantatra.jheat.xml.entity.JHeatTagAttribute;
import br.com.lantatra.jheat.xml.entity.TagMessage;
import br.com.lantatra.jheat.xml.restrictions.AccessRestriction;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.restrictions.Accessable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class JHeatTagBuilder extends ServiceBuilder {

	private static final String TEMPLATE_FILE = "/view/jsp/includes/IncludeTemplate.jsp";
	private static final String WEBINF_TAGS = "/WEB-INF/tags/";

	public JHeatTagBuilder(JHeatConfiguration configuration) {
		super(configuration);
	}

	@Override
	public void buildView() throws Exception {
		putTagPrefix();
		// Reused across tags; both keys are overwritten on each pass, so nothing carries over from
		// the previous tag.
		Map subs = new HashMap();

		String dirTarget = getConfiguration().getApplicationContext();
		for (JHeatTag tag : getConfiguration().getJheatTags().values()) {

			String contentHead = processHead(tag);
			String contentBody = processJHeatTags(tag);

			subs.put("ATTRIBUTES", contentHead);
			subs.put("CONTENT", contentBody);

			FileUtils.putKeyValue(subs, dirTarget + TEMPLATE_FILE, dirTarget + WEBINF_TAGS + tag.getName() + ".tag");
		}
	}

	private String processHead(JHeatTag tag) {
		StringBuilder builder = new StringBuilder();

		String tagPrefix = getConfiguration().getTagPrefix();
		String tagsImport = "<%@ taglib tagdir=\"" + WEBINF_TAGS + "\" prefix=\"" + tagPrefix + "\" %>";
		
		builder.append(tagsImport);
		builder.append("\n");

		// Keyed by name, so attributes sharing a name yield one directive, the last listed
		// winning; HashMap iteration means directive order need not match the configured order.
		Map<String, JHeatTagAttribute> atts = new HashMap<String, JHeatTagAttribute>();

		for (JHeatTagAttribute a : tag.getTagAttributes())
			atts.put(a.getName(), a);

		for (JHeatTagAttribute attribute : atts.values()) {
			builder.append("<%@ attribute name=\"" + attribute.getName() + "\" " + "type=\"" + attribute.getType() + "\" " + "required=\"true\" %>");
			builder.append("\n");
		}
		
		// Message parameters are deduplicated across all messages of the tag, and each is declared
		// as a required attribute; since param is a String, the type written is always
		// java.lang.String.
		Set<String> params = new HashSet<String>();
		
		for( TagMessage message : tag.getTagMessages() ){
			for (String param : message.getParams()) {
				params.add( param );
			}
		}
		
		for( String param : params ){
			builder.append( "<%@ attribute name=\"" + param + "\" type=\"" + param.getClass().getName() + "\" required=\"true\" %>" );
			builder.append( "\n" );
		}
		
		return builder.toString();
	}

	protected String processJHeatTags(JHeatTag tag) {

		StringBuilder builder = new StringBuilder();
		// The table is opened and closed only when the tag has displayables, so a tag without any
		// gets an empty body; displayables of types other than the four tested add nothing.
		if ( !tag.getDisplayables().isEmpty() ){
			builder.append( "\n<table class=\"yellowTable\">" );
		}

		for (Displayable displayTag : tag.getDisplayables()) {
			if ( JHeatTagAttribute.class.isInstance( displayTag ) )
				processAttribute( builder, (JHeatTagAttribute)displayTag );
			else if ( TagMessage.class.isInstance(displayTag) ){
				processMessage( builder, (TagMessage)displayTag );
			}
			else if( IncludeTag.class.isInstance(displayTag) )
				builder.append( appendIncludeTag( (IncludeTag) displayTag ) );
			else if( InnerHTML.class.isInstance(displayTag) )
				builder.append( appendInnerHTML( (InnerHTML) displayTag ) );
		}
		if ( !tag.getDisplayables().isEmpty() )
			builder.append("\n</table><span class=\"spacer\"></span>");
		return builder.toString();
	}

	/**
	 * Closes the table opened by processJHeatTags, emits the message in a div whose class includes
	 * the message type, then reopens a table so the closing tag appended after the loop still
	 * balances.
	 */
	private void processMessage(StringBuilder builder, TagMessage tagMessage) {
		builder.append( "</table>" );
		builder.append( "<div class=\"" );
		builder.append( "alert " + tagMessage.getType() );
		builder.append( " not-for-print sans-small\" style=\"margin-left:0;margin-right:0; font-size: 14px; text-align: left;\">" );
		builder.append( tagMessage.getBuildedMessage() );
		builder.append( "<br/>" );
		builder.append( "</div>" );
		builder.append( "\n" );
		builder.append( "<table class=\"yellowTable\">" );
	}

	private void processAttribute(StringBuilder builder, JHeatTagAttribute attribute) {
		boolean hasRestriction = false;
     		
		// When the attribute has a READ restriction, the separator row and all its elements sit
		// inside one c:if, closed below.
		hasRestriction = openRestriction( builder, attribute );

		String displayName = attribute.getDisplayName();
		if ( !StringUtils.isEmpty(displayName) )
			builder.append("<tr class=\"separator\"><td colspan=\"2\"><strong>" + displayName + "</strong></td></tr>");

		processJHeatAttributeElements( builder, attribute );

		if ( hasRestriction ){
			builder.append( "\n" + "</c:if>" + "\n");
		}
		
	}	

	private void processJHeatAttributeElements( StringBuilder builder, JHeatTagAttribute attribute ){
		
		for ( Displayable display : attribute.getDisplayables() ) {
			
			boolean elementWithRestriction = false;
			
			// A displayable that is not Accessable makes the cast throw; the exception is
			// discarded and the element is emitted without a c:if.
			try{ elementWithRestriction = openRestrictionElement( builder, ( Accessable )display ); }catch(	Exception e ){};
			
			builder.append( processAttributeElement( display, attribute ) );
			
			if ( elementWithRestriction ){
				builder.append( "\n" + "</c:if>" + "\n");
			}			
		}
	}

	private boolean openRestriction( StringBuilder builder,
		Accessable element ) {
		// The parameter is already typed Accessable, so this check fails only for null. The
		// restriction expression is requested for the variable name object and placed inside
		// ${...}.
		if ( Accessable.class.isInstance( element ) ){

			AccessRestriction accessRestriction = 
				element.getAccessRestriction( AccessType.READ );
			if (accessRestriction != null) {
				String restriction = accessRestriction.getRestriction("object");
				restriction = "<c:if test=\"${" + restriction + "}\">" 
					+ "\n";
				builder.append( restriction );
				return true;
			}
		}
		return false;
	}

	private boolean openRestrictionElement( StringBuilder builder,
		Accessable element ) {
		if ( Accessable.class.isInstance( element ) ){
			AccessRestriction accessRestriction = 
				element.getAccessRestriction( AccessType.READ );
			
			if (accessRestriction != null) {
				
				String restriction = accessRestriction.getRestriction("object");
				restriction = "<c:if test=\"${" + restriction + "}\">" + "\n";
				builder.append( restriction );
				return true;
			}
		}
		return false;
	}

	private String processAttributeElement( Displayable display, Displayable tag ) {

		StringBuilder builder = new StringBuilder();
		// isAssignableFrom on the runtime class is true only when that class is the named class or
		// one of its supertypes, so an instance of a subclass of DisplayProperty matches no branch
		// and yields "". The enclosing attribute's name is passed along as the name.
		if ( display.getClass().isAssignableFrom( DisplayProperty.class ) )
			( (DisplayProperty) display ).appendHtml( builder, tag
				.getName() );
		else if ( display.getClass().isAssignableFrom( CollectionDisplay.class ) )
			( ( CollectionDisplay ) display ).appendCollectionDisplay( builder, tag
				.getName(), null, 2, null, false);
		else if( display.getClass().isAssignableFrom( IncludeTag.class ) )
			builder.append( appendIncludeTag( (IncludeTag) display ) );
		else if( display.getClass().isAssignableFrom( InnerHTML.class ) )
			builder.append( appendInnerHTML( (InnerHTML) display ) );
		return builder.toString();
	}

	/**
	 * Writes the same taglib directive that processHead puts at the top of every tag into the
	 * TAGLIB_IMPORT key of TagLibs.jsp, so pages including it use the configured prefix for the
	 * generated tags.
	 */
	private void putTagPrefix() throws Exception {
		String tagPrefix = getConfiguration().getTagPrefix();
		String tagsImport = "<%@ taglib tagdir=\"" + WEBINF_TAGS + "\" prefix=\"" + tagPrefix + "\" %>";
		String targetFile = getConfiguration().getApplicationContext();
		targetFile += "/view/jsp/includes/" + "TagLibs.jsp";
		FileUtils.putKeyValue("TAGLIB_IMPORT", tagsImport, targetFile);
	}
}
