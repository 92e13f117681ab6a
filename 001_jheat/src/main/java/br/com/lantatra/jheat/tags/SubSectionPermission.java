/*
 * Wraps its body in a collapsible list item for a section. doStartTag asks for a buffered body,
 * doAfterBody captures the rendered body as a string, and doEndTag writes that string inside an
 * li/div pair. The pair is built from the section looked up by name, with a link that toggles the
 * div. When the trimmed body is empty nothing is written at all, so a section whose inner content
 * rendered nothing disappears from the page.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.xml.entity.Section;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.taglib.TagUtils;

public class SubSectionPermission extends BodyTagSupport {
    
    private static final long serialVersionUID = 3997929903547137790L;
    
    private String name;
    private String content;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int doStartTag() throws JspException {
        // Buffering is what lets doAfterBody read the rendered body through getBodyContent.
        return EVAL_BODY_BUFFERED;
    }
    
    @Override
    public int doEndTag() throws JspException {
        if(this.content != null && !StringUtils.isEmpty(this.content.trim())){
            // The section name serves as both the li id suffix and the toggled div id: a section
            // named "notes" gives li id section_notes and div id notes.
            Section section = new JHeatTag(pageContext).getSection(getName());
            TagUtils.getInstance().write(this.pageContext, "\n\t<li id=\"section_"+section.getName()+"\"><a class=\"section-title\"");
            TagUtils.getInstance().write(this.pageContext, "onclick=\"javascript:Element.toggle('"+section.getName()+"')\">"+section.getDisplayName()+"</a>");
            TagUtils.getInstance().write(this.pageContext, "\n\t\t<div id=\""+section.getName()+"\" style=\"display: none;\">");
            TagUtils.getInstance().write(this.pageContext, "\n<ul>");
            TagUtils.getInstance().write(this.pageContext, this.content);
            TagUtils.getInstance().write(this.pageContext, "\n</ul>");
            TagUtils.getInstance().write(this.pageContext, "\n</div>");
            TagUtils.getInstance().write(this.pageContext, "\n</li>");
        }
        return EVAL_PAGE;
    }
    
    @Override
    public int doAfterBody() throws JspException {
        this.content = getBodyContent().getString();
        if(this.content != null && !StringUtils.isEmpty(this.content.trim())){
            getBodyContent().clearBody();
        }
        // SKIP_BODY means the body is evaluated once, so content holds a single pass of output.
        return SKIP_BODY;
    }
    
    @Override
    public void release() {
        // Only the captured body is reset; the name attribute keeps its last value.
        this.content = null;
    }
}
