/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.parameters;

import java.util.HashMap;
import java.util.Map;

public class Parameters {
	private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();

	public void add(Parameter parameter) {
		parameters.put(parameter.getName(), parameter);
	}

	public Parameter getParameter(String name) {
		return parameters.get(name);
	}
}
