/*
 * Declares a parameter collection that is also selectable, holds conditions and references a
 * session property, and exposes its step, owning parameterizable, parameter type, required flag
 * and optional insert validation.
 */
package br.com.lantatra.jheat.xml.updatetype;

import br.com.lantatra.jheat.xml.flow.Parameterizable;
import br.com.lantatra.jheat.xml.flow.SessionPropertyRef;
import br.com.lantatra.jheat.xml.flow.StepMethod;
import br.com.lantatra.jheat.xml.paramtype.ParamType;
import br.com.lantatra.jheat.xml.service.Condition;
import br.com.lantatra.jheat.xml.service.InsertValidation;
import br.com.lantatra.jheat.xml.service.Selectable;

public interface ParamCollection extends Selectable, Condition, SessionPropertyRef {

	StepMethod getStep();

	Parameterizable getParameterizable();

	ParamType<ParamCollection> getParamType();

	boolean isRequired();

	boolean hasInsertValidation();

	InsertValidation getInsertValidation();
}
