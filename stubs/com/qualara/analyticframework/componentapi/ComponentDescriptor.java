/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.componentapi;

import java.util.HashMap;
import java.util.Map;

/** Declares a component's parameters by name and value type, so that a host can build them. */
public class ComponentDescriptor {
	private final Map<String, Class<?>> parameterTypes = new HashMap<String, Class<?>>();

	protected void addParameter(String name, Class<?> valueType) {
		parameterTypes.put(name, valueType);
	}

	/** The value type declared for the parameter, or null when it is not declared. */
	public Class<?> getParameterType(String name) {
		return parameterTypes.get(name);
	}
}
