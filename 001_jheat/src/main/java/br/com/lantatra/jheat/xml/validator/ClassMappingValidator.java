/*
 * Builds the validator for an entity class mapping. It turns the mapping's properties, components,
 * many-to-many, many-to-one and enum properties into one synthetic StepMethod named "Metodo",
 * which returns the mapped class. The constructor builds that method before reading the
 * "method-validator" children. Each child gets the mapped class name as an extra argument.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.entity.Component;
import br.com.lantatra.jheat.xml.entity.EnumProperty;
import br.com.lantatra.jheat.xml.entity.ManyToMany;
import br.com.lantatra.jheat.xml.entity.ManyToOne;
import br.com.lantatra.jheat.xml.entity.MappingProperty;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ClassMappingValidator extends Validator {

	private AbstractMethod method;
	private ClassMapping map;

	public ClassMappingValidator(Element element, ClassMapping map, boolean isOutput) {
		// The output flag is applied after the single-argument parent constructor.
		super(element);
		this.setOut(isOutput);
		this.map = map;
		// Runs before initialize, so getMethod already returns the synthetic method when the
		// MethodValidators receive this validator.
		this.initMethod(map);
		this.initialize(element);
	}

	@SuppressWarnings("unchecked")
	private void initialize(Element element) {
		Iterator<Element> iter = element.elementIterator();
		int order = 0;

		while (iter.hasNext()) {
			Element child = iter.next();
			if (child.getName().equals("method-validator")) {
				MethodValidator metV = new MethodValidator(child, this, order++, map.getKlass().getName());
				this.methodValidators.add(metV);
			}
		}
	}

	@Override
	public AbstractMethod getMethod() {
		return this.method;
	}

	private void initMethod(ClassMapping cMap) {
		List<MappingProperty> properties = cMap.getProperties();
		List<Component> components = cMap.getComponents();
		Collection<ManyToMany> manyToManies = cMap.getManyToManies().values();
		Collection<ManyToOne> manyToOnes = cMap.getManyToOnes().values();
		// Select properties are not turned into parameters.
		cMap.getSelectProperties().values();
		Collection<EnumProperty> enumProperties = cMap.getEnumProperties().values();

		List<AbstractType> parametros = new ArrayList<AbstractType>();
		String type = "", nome;
		// mapType for plain properties, components and many-to-ones is the owning mapped class.
		String mapType = map.getKlass().getName();
		AbstractType p;

		// propriedades
		for (MappingProperty ele : properties) {
			nome = ele.getName();
			type = ele.getType().getName();
			p = new ClassMappingValidatorParam(nome, type, "property",mapType, this.map);
			parametros.add(p);
		}

		// components
		for (Component ele : components) {
			type = ele.getKlass().getName();
			nome = ele.getName();
			p = new ClassMappingValidatorParam(nome, type, "component",mapType, this.map);
			parametros.add(p);
		}

		// many-to-manies
		for (ManyToMany ele : manyToManies) {
			type = ele.getKlass().getName();
			nome = ele.getName();
			// A many-to-many is typed as java.util.Collection and carries the target class as
			// mapType, so a relation to a Role class gives type Collection and mapType Role's
			// class name.
			p = new ClassMappingValidatorParam(nome, Collection.class.getName(), "many-to-many", type, this.map);
			parametros.add(p);
		}

		// many-to-ones
		for (ManyToOne ele : manyToOnes) {
			type = ele.getKlass().getName();
			nome = ele.getName();
			p = new ClassMappingValidatorParam(nome, type, "many-to-one",mapType, this.map);
			parametros.add(p);
		}

		// enums
		for (EnumProperty ele : enumProperties) {
			type = ele.getKlass().getName();
			nome = ele.getName();
			// For enums the enum class is both the type and the mapType.
			p = new ClassMappingValidatorParam(nome, type, "enum-property", type, this.map);
			parametros.add(p);
		}

		// The synthetic method returns a value named "retorno" of the mapped class type.
		Return retorno = new Return("retorno", this.map.getKlass().getName());
		this.method = new StepMethod("Metodo");
		this.getMethod().setParams(parametros);
		this.getMethod().setReturm(retorno);
	}

	public ClassMapping getMap() {
		return this.map;
	}

	@Override
	public boolean isClassMappingValidator() {
		return true;
	}

}
