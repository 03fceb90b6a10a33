/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.parameters;

public class Parameter {
	private final String name;
	private final Object value;

	public Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
