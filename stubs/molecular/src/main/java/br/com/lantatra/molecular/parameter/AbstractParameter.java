// Stand-in for the maker's persistence library br.com.lantatra.molecular (not available): the property and value shared by the parameters.
package br.com.lantatra.molecular.parameter;

public abstract class AbstractParameter implements ParameterInterface {

	protected String property;
	protected Object value;

	protected AbstractParameter(String property, Object value) {
		this.property = property;
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public boolean isOrder() {
		return false;
	}
}
