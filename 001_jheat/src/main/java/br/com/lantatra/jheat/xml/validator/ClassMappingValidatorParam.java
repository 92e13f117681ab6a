/*
 * Describes one parameter of the synthetic class-mapping method. It takes name and type from
 * AbstractType and adds a category string such as "property" or "many-to-many", a mapType and the
 * owning ClassMapping. As a ServiceParam it reads nothing from the request, uses its name as the
 * id, and grants insert, edit and read access.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.xml.entity.ClassMapping;
import br.com.lantatra.jheat.xml.flow.ServiceParam;
import br.com.lantatra.jheat.xml.restrictions.AccessType;
import br.com.lantatra.jheat.xml.service.AbstractType;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Classe responsável por representar os parâmetros de entrada e saída
 * dos caso de uso de ClassMapping nos Validators.
 */
public class ClassMappingValidatorParam extends AbstractType implements ServiceParam {
	
	public String paramType;
	public String mapType;
	private ClassMapping classMapping;
	

	public ClassMappingValidatorParam (String name, String type, String paramType, String mapType, ClassMapping klassMapping) {
		super(name, type);
		this.paramType = paramType;
		this.mapType = mapType;
		this.classMapping = klassMapping;
	}
	
	/**
	 * Leaves paramType, mapType and the ClassMapping null.
	 */
	public ClassMappingValidatorParam (String name, String type){
		super(name, type);
	}
	
	public String getParamType () {
		return this.paramType;
	}
	public void setParamType (String paramType) {
		this.paramType = paramType;
	}

	public String getMapType() {
		return this.mapType;
	}

	public void setMapType(String mapType) {
		this.mapType = mapType;
	}
	
	/**
	 * Always returns null; the request is not consulted.
	 */
	public Object get(HttpServletRequest request) throws Exception {
		return null;
	}
	

	public String getIdParam() {
		return this.name;
	}
	
	public ClassMapping getClassMapping() {
		return this.classMapping;
	}
	
	/**
	 * A new list is built on each call, so changing it affects only the caller's copy.
	 */
	public List<AccessType> getAccessPermissions(){
		List<AccessType> accessPermissions = new ArrayList<AccessType>();
		accessPermissions.add(AccessType.INSERT);
		accessPermissions.add(AccessType.EDIT);
		accessPermissions.add(AccessType.READ);
		return accessPermissions;
	}
	
}
