/*
 * Wraps an UpdateParam as an AbstractMethod whose parameter list is the UpdateParam's own, with a
 * VOID default return. MethodValidator checks for this type to mark its params as updates.
 */
package br.com.lantatra.jheat.xml.validator;

import br.com.lantatra.jheat.xml.service.AbstractMethod;
import br.com.lantatra.jheat.xml.service.AbstractType;
import br.com.lantatra.jheat.xml.service.Return;
import br.com.lantatra.jheat.xml.service.UpdateParam;

import java.util.List;

public class UpdateParamDecorator extends AbstractMethod{

	private UpdateParam updateParam;
	
	public UpdateParamDecorator(UpdateParam updateParam){
		super(updateParam.getName());
		this.updateParam = updateParam;
	}
	
	@Override
	public List<AbstractType> getParams() {
		return this.updateParam.getParams();
	}

	@Override
	protected Return getDefaultReturn() {
		return Return.VOID;
	}
	
}
