/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.parameters.values;

public class StringParamValue {
	private final String value;

	public StringParamValue(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
