/*
 * Holds every field mapping parsed for one mapped class and lays them out for a form. The
 * constructor creates all lists and maps, then lets the subclass initialize fill them from the XML
 * element, then runs updateDisplayables once. getDisplayables merges the lists and map values into
 * one list sorted by order. updateDisplayables walks that list to flag the last field of each
 * inline row, to record the widest row and to flag the last field of the form. Map entries are
 * keyed by name.
 */
package br.com.lantatra.jheat.xml.entity;

import br.com.lantatra.jheat.xml.biometry.FingerParam;
import br.com.lantatra.jheat.xml.display.Displayable;
import br.com.lantatra.jheat.xml.validator.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public abstract class AbstractClassMapping extends AbstractMapping {

	public static final String SELECT_PROPERTY = "select-property";
	public static final String ENUM_PROPERTY = "enum-property";
	public static final String MANY_TO_ONE = "many-to-one";
	public static final String COMPONENT = "component";
	public static final String PROPERTY = "property";
	public static final String PROPERTY_EDITOR = "property-editor";
	public static final String HTML = "html";

	private JHeatConfiguration configuration;
	private List<InnerHTML> innerHtmls;
	private List<Component> components;
	private List<MappingProperty> properties;
	private Map<String, PropertyEditor> propertiesEditor;
	private Map<String, ManyToOne> manyToOnes;
	private Map<String, ManyToMany> manyToManies;
	private Map<String, SelectProperty> selectProperties;
	private Map<String, EnumProperty> enumProperties;
	private Map<String, FingerParam> fingerParams;
	protected List<Validator> inputValidators;
	protected List<Validator> outputValidators;


	/**
	 * Largest number of fields found on one inline row; it stays 0 until updateDisplayables sees a
	 * field end a row.
	 */
	private int maximumNumberElementsInline;

	public AbstractClassMapping(Element element, JHeatConfiguration conf) {

		super(element);

		this.configuration = conf;
		this.innerHtmls = new ArrayList<InnerHTML>();
		this.components = new ArrayList<Component>();
		this.properties = new ArrayList<MappingProperty>();
		this.selectProperties = new HashMap<String, SelectProperty>();
		this.enumProperties = new HashMap<String, EnumProperty>();
		this.manyToOnes = new HashMap<String, ManyToOne>();
		this.manyToManies = new HashMap<String, ManyToMany>();
		this.fingerParams = new HashMap<String, FingerParam>();
		this.propertiesEditor = new HashMap<String, PropertyEditor>();

		inputValidators = new ArrayList<Validator>();
		outputValidators = new ArrayList<Validator>();
		// initialize runs inside this constructor, after every collection exists and before the
		// subclass's own field initializers. The layout pass after it needs the collections
		// already filled.
		this.initialize(element);

		this.updateDisplayables();
	}

	/**
	 * One pass over the sorted displayables. A field with next-inline set opens or extends a row,
	 * and the next item is counted only if it is a field kind. The next field without the flag
	 * closes the row, is marked last inline and updates the maximum. Example: with orders 0 A
	 * inline, 1 B inline and 2 C, the count goes to 2, then 3. C is then marked last inline, the
	 * maximum becomes 3 and the count resets to 1.
	 */
	private void updateDisplayables() {
		boolean lastInline = false;
		boolean previousInline = false;

		Posicionable lastDisplay = null;

		int numberElements = 1;

		// Each getDisplayables call builds and sorts a fresh list. The neighbour lookups below use
		// getOrder() as an index into it, so orders must match list positions.
		for (Displayable displayable : this.getDisplayables()) {
			if (displayable.getClass().isAssignableFrom(MappingProperty.class)) {
				MappingProperty property = (MappingProperty) displayable;
				// Detail-only, hidden and calculated properties cannot be the form's last field.
				if(!property.getDisplay().isDetailOnly() && !property.getDisplay().isNone() && !property.isCalculated()) lastDisplay = property;
				
				if (property.isNextInline()) {
					// The last item has no next neighbour to count.
					if (displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if (nextElement.getClass().isAssignableFrom(MappingProperty.class) || nextElement.getClass().isAssignableFrom(SelectProperty.class) || nextElement.getClass().isAssignableFrom(EnumProperty.class) || nextElement.getClass().isAssignableFrom(ManyToOne.class)) {
							numberElements++;
						}
					}

					previousInline = true;
					lastInline = true;
				} else {
					if (lastInline) {
						property.setLastInline(true);
					}

					lastInline = false;
					previousInline = false;

					// Closing a row records its size if it beats the current maximum; the counter
					// then restarts at one.
					if (numberElements > this.getMaximumNumberElementsInline()) {
						this.maximumNumberElementsInline = numberElements;
					}

					numberElements = 1;
				}
			} else if (displayable.getClass().isAssignableFrom(SelectProperty.class)){
			    SelectProperty property = (SelectProperty) displayable;
                if(!property.isDetailOnly()) lastDisplay = property;
				
                if (property.isNextInline()) {
					if (displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if (nextElement.getClass().isAssignableFrom(MappingProperty.class) || nextElement.getClass().isAssignableFrom(SelectProperty.class) || nextElement.getClass().isAssignableFrom(EnumProperty.class) || nextElement.getClass().isAssignableFrom(ManyToOne.class)) {
							numberElements++;
						}
					}

					previousInline = true;
					lastInline = true;
				} else {
					if (lastInline) {
						property.setLastInline(true);
					}

					lastInline = false;
					previousInline = false;

					if (numberElements > this.getMaximumNumberElementsInline()) {
						this.maximumNumberElementsInline = numberElements;
					}

					numberElements = 1;
				}
			} else if (displayable.getClass().isAssignableFrom(EnumProperty.class)) {
			    EnumProperty property = (EnumProperty) displayable;
                if(!property.isDetailOnly()) lastDisplay = property;
				
                if (property.isNextInline()) {
					if (displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if (nextElement.getClass().isAssignableFrom(MappingProperty.class) || nextElement.getClass().isAssignableFrom(SelectProperty.class) || nextElement.getClass().isAssignableFrom(EnumProperty.class) || nextElement.getClass().isAssignableFrom(ManyToOne.class)) {
							numberElements++;
						}
					}

					previousInline = true;
					lastInline = true;
				} else {
					if (lastInline) {
						property.setLastInline(true);
					}

					lastInline = false;
					previousInline = false;

					if (numberElements > this.getMaximumNumberElementsInline()) {
						this.maximumNumberElementsInline = numberElements;
					}

					numberElements = 1;
				}
			} else if (displayable.getClass().isAssignableFrom(ManyToOne.class)) {
			    ManyToOne property = (ManyToOne) displayable;
                if(!property.isDetailOnly()) lastDisplay = property;
				
                if (property.isNextInline()) {
					if (displayable.getOrder() < this.getDisplayables().size() - 1) {
						Displayable nextElement = this.getDisplayables().get(displayable.getOrder() + 1);
						if (nextElement.getClass().isAssignableFrom(MappingProperty.class) || nextElement.getClass().isAssignableFrom(SelectProperty.class) || nextElement.getClass().isAssignableFrom(EnumProperty.class) || nextElement.getClass().isAssignableFrom(ManyToOne.class)) {
							numberElements++;
						}
					}

					previousInline = true;
					lastInline = true;
				} else {
					if (lastInline) {
						property.setLastInline(true);
					}

					lastInline = false;
					previousInline = false;

					if (numberElements > this.getMaximumNumberElementsInline()) {
						this.maximumNumberElementsInline = numberElements;
					}

					numberElements = 1;
				}
			} else if (displayable.getClass().isAssignableFrom(PropertyEditor.class) || displayable.getClass().isAssignableFrom(ManyToMany.class)) {
				lastDisplay = (Posicionable) displayable;
			} else if (displayable.getClass().isAssignableFrom(Collection.class)) {
			    Collection property = (Collection) displayable;
                if(property.isMasterDetail()) lastDisplay = property;
				
			} else if (previousInline) {
				if (displayable.getOrder() > 0) {
					Displayable previousDisplay = this.getDisplayables().get(displayable.getOrder() - 1);
					if (previousDisplay.getClass().isAssignableFrom(MappingProperty.class)) {
						((MappingProperty) previousDisplay).setLastInline(true);
					} else if (previousDisplay.getClass().isAssignableFrom(SelectProperty.class)) {
						((SelectProperty) previousDisplay).setLastInline(true);
					} else if (previousDisplay.getClass().isAssignableFrom(ManyToOne.class)) {
						((ManyToOne) previousDisplay).setLastInline(true);
					} else if (previousDisplay.getClass().isAssignableFrom(EnumProperty.class)) {
						((EnumProperty) previousDisplay).setLastInline(true);
					}
				}

				lastInline = false;
				previousInline = false;

				if (numberElements > this.getMaximumNumberElementsInline()) {
					this.maximumNumberElementsInline = numberElements;
				}

				numberElements = 1;
			}
		}
		
		// Only the final qualifying item in order gets the last-field flag; with none, nothing is
		// flagged.
		if(lastDisplay!=null) lastDisplay.setLastFieldForm(true);
	}

	/**
	 * Called once from the constructor with the mapping element, after all collections exist and
	 * before the layout pass.
	 */
	protected abstract void initialize(Element element);

	public JHeatConfiguration getConfiguration() {
		return this.configuration;
	}

	public List<MappingProperty> getProperties() {
		return this.properties;
	}

	public Map<String, PropertyEditor> getPropertiesEditor() {
		return this.propertiesEditor;
	}

	public PropertyEditor getPropertyEditor(String name) {
		return this.propertiesEditor.get(name);
	}

	public List<Component> getComponents() {
		return this.components;
	}

	public List<InnerHTML> getInnerHtmls() {
		return this.innerHtmls;
	}

	/**
	 * First property in insertion order; an empty list makes iterator().next() throw
	 * NoSuchElementException.
	 */
	public MappingProperty getDefaultProperty() {
		return this.properties.iterator().next();
	}

	/**
	 * Linear search by name that returns null on no match; a null name throws NullPointerException
	 * once any property exists.
	 */
	public MappingProperty getProperty(String propertyName) {
		for (MappingProperty property : this.properties) {
			if (propertyName.equals(property.getName())) {
				return property;
			}
		}

		return null;
	}

	public Map<String, ManyToOne> getManyToOnes() {
		return this.manyToOnes;
	}

	public ManyToOne getManyToOne(String name) {
		return this.manyToOnes.get(name);
	}

	public Map<String, ManyToMany> getManyToManies() {
		return this.manyToManies;
	}

	public ManyToMany getManyToMany(String name) {
		return this.manyToManies.get(name);
	}

	public Map<String, SelectProperty> getSelectProperties() {
		return this.selectProperties;
	}

	public SelectProperty getSelectProperty(String name) {
		return this.selectProperties.get(name);
	}

	public Map<String, EnumProperty> getEnumProperties() {
		return this.enumProperties;
	}

	public EnumProperty getEnumProperty(String name) {
		return this.enumProperties.get(name);
	}

	public Map<String, FingerParam> getFingerParams() {
		return this.fingerParams;
	}

	public FingerParam getFingerParams(String name) {
		return this.fingerParams.get(name);
	}


	/**
	 * The put* methods key each entry by its name, so a second item with the same name replaces
	 * the first and only the survivor reaches getDisplayables.
	 */
	protected void putManyToOne(ManyToOne manyToOne) {
		this.manyToOnes.put(manyToOne.getName(), manyToOne);
	}

	protected void putManyToMany(ManyToMany manyToMany) {
		this.manyToManies.put(manyToMany.getName(), manyToMany);
	}

	protected void putSelectProperty(SelectProperty selectProperty) {
		this.selectProperties.put(selectProperty.getName(), selectProperty);
	}

	protected void putEnumProperty(EnumProperty enumProperty) {
		this.enumProperties.put(enumProperty.getName(), enumProperty);
	}

	protected void putPropertyEditor(PropertyEditor propertyEditor) {
		this.propertiesEditor.put(propertyEditor.getName(), propertyEditor);
	}

	protected void putFingerParam(FingerParam fingerParam) {
		this.fingerParams.put(fingerParam.getName(), fingerParam);
	}

	/**
	 * Builds a new list on every call. Collections.sort is stable, so items with equal order keep
	 * this concatenation order, with map values in each map's iteration order.
	 */
	public List<Displayable> getDisplayables() {
		List<Displayable> displayables = new ArrayList<Displayable>();

		displayables.addAll(this.getProperties());
		displayables.addAll(this.getComponents());
		displayables.addAll(this.getInnerHtmls());
		displayables.addAll(this.getManyToOnes().values());
		displayables.addAll(this.getSelectProperties().values());
		displayables.addAll(this.getEnumProperties().values());
		displayables.addAll(this.getManyToManies().values());
		displayables.addAll(this.getPropertiesEditor().values());
		displayables.addAll(this.getFingerParams().values());

		Collections.sort(displayables, new Displayable.DisplayableComparator());

		return displayables;
	}

	public int getMaximumNumberElementsInline() {
		return maximumNumberElementsInline;
	}

}
