/*
 * Builds HTML fragments (checkboxes, select boxes or read-only lists) from the items value and
 * hands them to an enclosing CalendarTag, keyed by a group. Nothing is produced unless the direct
 * parent is a CalendarTag. A Map of items yields one fragment per key from that key's value, while
 * a Collection yields one fragment stored under groupValue or else CalendarTag.KEY_GENERAL.
 * elementType selects the builder, and the value and display attributes, when set, name fields
 * read from each item through ReflectionHelper; otherwise the item itself is used.
 */
package br.com.lantatra.jheat.tags;

import br.com.lantatra.jheat.core.utils.ReflectionHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.lang.StringUtils;

public class WeekDayTag extends JHeatTag {
	private static final long serialVersionUID = 1L;

	/**
	 * elementType is compared exactly against these strings; any other value leaves the fragment
	 * empty, so nothing is added to the calendar.
	 */
	private static String TYPE_CHECK = "check";

	private static String TYPE_COMBO = "combo";

	private static String TYPE_READ_ONLY = "read-only";

	private String name;
	private String value;
	private String display;
	private Object items;
	/**
	 * Number of select boxes the combo builder repeats; it is unboxed in the loop condition, so it
	 * must be set when elementType is combo.
	 */
	private Integer limit;
	private String groupValue;
	private String elementType;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;

	}

	public void setValue(String value) {
		this.value = value;
	}

	public Object getItems() {
		return this.items;
	}

	public void setItems(Object items) {
		this.items = items;
	}

	public Integer getLimit() {
		return this.limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String getGroupValue() {
		return this.groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public String getElementType() {
		return this.elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public String getDisplay() {
		return this.display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int doStartTag() throws JspException {

		Tag parent = getParent();
		if (CalendarTag.class.isInstance(parent)) {
			CalendarTag calendar = (CalendarTag) parent;
			StringBuilder builder = null;
			
			if (Map.class.isInstance(this.items)) {
				Map<String, Object> mapItems = (Map<String, Object>) items;
				Iterator<String> ite = mapItems.keySet().iterator();
				while (ite.hasNext()) {
					String key = ite.next();
					builder = new StringBuilder();
					// elementType must be set here, since it is dereferenced for every key before
					// any builder runs.
					if (this.getElementType().equals(TYPE_COMBO))
						createCombo(builder, (Collection) mapItems.get(key));
					else if (this.getElementType().equals(TYPE_CHECK))
						createCheck(builder, (Collection) mapItems.get(key));
					else if (this.getElementType().equals(TYPE_READ_ONLY))
						createRead(builder, mapItems.get(key));

					// Keys whose fragment came out empty, for example an empty collection, are not
					// passed to the calendar at all.
					if (!StringUtils.isEmpty(builder.toString()))
						calendar.addBodyContent(key, builder.toString());
				}
			}

			// This check is independent of the Map branch; items that are neither a Map nor a
			// Collection produce nothing.
			if (Collection.class.isInstance(this.items)) {
				if(!((Collection) items).isEmpty()){
					builder = new StringBuilder();
					Collection colItems = (Collection) items;
					if (this.getElementType().equals(TYPE_COMBO))
						createCombo(builder, (Collection) colItems);
					else if (this.getElementType().equals(TYPE_CHECK))
						createCheck(builder, (Collection) colItems);
					else if (this.getElementType().equals(TYPE_READ_ONLY))
						createRead(builder, colItems);

					if (!StringUtils.isEmpty(builder.toString())) {
						// With groupValue "mon" the fragment is stored under "mon"; a null or
						// empty groupValue falls back to the general key.
						if (!StringUtils.isEmpty(this.getGroupValue()))
							calendar.addBodyContent(this.getGroupValue(), builder.toString());
						else
							calendar.addBodyContent(CalendarTag.KEY_GENERAL, builder.toString());
					}
				}
			}
		}

		return SKIP_BODY;
	}
	
	@SuppressWarnings("unchecked")
	private void createRead(StringBuilder builder, Object items) {
		if (items == null)
			return;
		if(Map.class.isInstance(items)){
			Map mapItems = (Map) items;	
			boolean firstTime = true;
			for(Object key : mapItems.keySet()){
				Object contentMap = mapItems.get(key);
				// Null values, empty collections or maps, and values whose text is empty are
				// skipped before firstTime changes. With entries a→[] and b→[x], the output starts
				// with "b" and has no leading breaks.
				if(contentMap == null)
					continue;
				if(Collection.class.isInstance(contentMap) && ((Collection)contentMap).isEmpty())
					continue;
				if(Map.class.isInstance(contentMap) && ((Map)contentMap).isEmpty())
					continue;
				if(StringUtils.isEmpty(contentMap.toString()))
					continue;
				if(firstTime){
					builder.append(key);
				}else {
					builder.append("<br /><br />"+key);
				}
				// Recursion handles nested maps to any depth; each level separates its entries
				// with two line breaks.
				this.createRead(builder, contentMap);
				firstTime = false;
			}
		}else if (Collection.class.isInstance(items) && !((Collection)items).isEmpty()) {
			int numberLoop = 0;
			Collection collectionItems = (Collection) items;
			builder.append("<ul>");
			for (Object item : collectionItems) {
				Object display = item;
				++numberLoop;
				if (!StringUtils.isEmpty(this.display))
					display = ReflectionHelper.getField(item, this.display);

				builder.append("<li>" + display + "</li>");
				// Breaks go only between items: with three items, a br follows the first and the
				// second.
				if(numberLoop < collectionItems.size())
					builder.append("<br />");
			}
			builder.append("</ul>");
		}else {
			if(StringUtils.isEmpty(items.toString()))
				return;
			
			builder.append("<ul>");
			Object display = items;
			if (!StringUtils.isEmpty(this.display))
				display = ReflectionHelper.getField(items, this.display);
			
			// A null display value, or one that is an empty string, is omitted, but the ul wrapper
			// and br are still written.
			if(!(display == null || String.class.isInstance(display) && StringUtils.isEmpty(display.toString())))
				builder.append("<li>" + display + "</li>");
				
			builder.append("<br />");
			builder.append("</ul>");
		}

	}

	@SuppressWarnings({ "unchecked" })
	private void createCheck(StringBuilder builder, Collection items) {
		// Each item writes its display text followed by a checkbox. All checkboxes share the same
		// id and name, so the form submits the checked values under one name.
		if(items == null || items.isEmpty())
			return;
		
		Object value;
		Object display;
		int numberLoop = 0;
		for (Object item : items) {
			value = item;
			display = item;
			++numberLoop;
			if (!StringUtils.isEmpty(this.value))
				value = ReflectionHelper.getField(item, this.value);

			if (!StringUtils.isEmpty(this.display))
				display = ReflectionHelper.getField(item, this.display);

			builder.append(display);
			builder.append("<input class=\"checkbox\" type=\"checkbox\" id=\"" + this.name + "\"  name=\"" + this.name + "\" value=\"" + value + "\" />");
			// Same between-items rule as the read-only list: no break after the last checkbox.
			if(numberLoop < items.size())
				builder.append("<br />");
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void createCombo(StringBuilder builder, Collection items) {

		if(items == null || items.isEmpty())
			return;
			
		Object value;
		Object display;
		int indexElement = 0;
		// Writes min(limit, size) identical selects, each listing every item. With limit 2 and
		// five items, two selects of five options each are produced.
		while (indexElement < this.limit && indexElement < items.size()) {
			builder.append("\n<select id=\"" + this.name + "\" name=\"" + this.name + "\">");
			for (Object item : items) {
				value = item;
				display = item;
				if (!StringUtils.isEmpty(this.value))
					value = ReflectionHelper.getField(item, this.value);

				if (!StringUtils.isEmpty(this.display))
					display = ReflectionHelper.getField(item, this.display);

				if(this.getElementType().equals(TYPE_COMBO))
					builder.append("\n\t<option value=\"" + value + "\" >" + display + "</option>");
			}
			builder.append("</select>");
			indexElement++;
		}

	}

	@Override
	public void release() {
		// Every attribute is reset so a reused instance starts with no items, type or limit.
		this.name = null;
		this.value = null;
		this.display = null;
		this.items = null;
		this.limit = null;
		this.groupValue = null;
		this.elementType = null;
	}
}
