/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.componentapi;

public class ComponentContext {
	private final ContextProperties properties = new ContextProperties();

	public ContextProperties getProperties() {
		return properties;
	}

	public static class ContextProperties extends java.util.Properties {
		/** The property's value, or null when it is not set. */
		public String getAsString(String name) {
			return getProperty(name);
		}
	}
}
