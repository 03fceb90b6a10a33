/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.parameters.values;

public class IntParamValue {
	private final Long value;

	public IntParamValue(long value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
