/*
 * Describes a category chart result read from an XML element's attributes and renders it as cewolf
 * JSP tag markup. The constructor stores the name, the display name, the CategoryGraphic class
 * name as the return type, the axis labels, the chart type and the pixel size. getGraphicHtml then
 * writes a chart tag whose id and data producer both come from the name, followed by an image tag
 * sized from the stored width and height.
 */
package br.com.lantatra.jheat.xml.report;

import br.com.lantatra.jheat.xml.report.graphic.CategoryGraphic;
import br.com.lantatra.jheat.xml.service.Return;

import org.dom4j.Element;

public class CategoryReturn extends Return implements ReportGraphic {

	private int width;
	private int height;
	private String xAxisLabel;
	private String yAxisLabel;
	private String graphicType;
	
	public CategoryReturn(Element element){
		// The return's type is always the CategoryGraphic class name; it is not read from the
		// element.
		super.initialize(element.attributeValue("name"), element.attributeValue("display-name"), CategoryGraphic.class.getName());
		this.xAxisLabel = element.attributeValue("xaxislabel");
		this.yAxisLabel = element.attributeValue("yaxislabel");
		this.graphicType = element.attributeValue("type");
		// The width and height attributes must be present and numeric: a missing one makes new
		// Integer(null) throw NumberFormatException, and the element cannot be loaded.
		this.width = new Integer(element.attributeValue("width"));
		this.height = new Integer(element.attributeValue("height"));
	}
	
	public String getGraphicType() {
		return graphicType;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getXAxisLabel() {
		return xAxisLabel;
	}

	public String getYAxisLabel() {
		return yAxisLabel;
	}

	public String getGraphicHtml(Report report){
		StringBuilder builder = new StringBuilder();
		// The chart id is "graphic" followed by the name, so name sales gives graphicsales; the
		// img tag below refers to the same id, so both must change together.
		builder.append(new StringBuilder("\n<cewolf:chart id=\"graphic").append(this.getName()).append("\"").toString());
		builder.append(new StringBuilder("\n\ttitle=\"").append(this.getDisplayName()).append("\"").toString());
		builder.append(new StringBuilder("\n\ttype=\"").append(this.getGraphicType()).append("\"").toString());
		builder.append(new StringBuilder("\n\txaxislabel=\"").append(this.getXAxisLabel()).append("\"").toString());
		builder.append(new StringBuilder("\n\tyaxislabel=\"").append(this.getYAxisLabel()).append("\">").toString());
		// The data producer id is the bare name, without the graphic prefix.
		builder.append(new StringBuilder("\n\t<cewolf:data><cewolf:producer id=\"").append(this.getName()).append("\"/></cewolf:data>").toString());
		builder.append("</cewolf:chart>");
		builder.append("\n\t<div id=\"graphic-image\">");
		builder.append(new StringBuilder("<center><cewolf:img chartid=\"graphic").append(this.getName()).append("\" renderer=\"cewolf\" ").toString());
		builder.append(new StringBuilder("width=\"").append(this.getWidth()).append("\" height=\"").append(this.getHeight()).append("\"/></center>").toString());
		builder.append("</div>");
		return builder.toString();
	}
	
}
