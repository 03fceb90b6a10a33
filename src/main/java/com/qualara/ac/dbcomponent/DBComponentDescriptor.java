/*
 * Registers each parameter the DB component accepts under its name with its value class, three
 * strings and two integers; ComponentRunner looks each argument name up here to build an
 * IntParamValue or StringParamValue, and names not found become context properties.
 */
package com.qualara.ac.dbcomponent;

import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

/**
 * Declares the parameters that DBComponent.init reads, with their value types.
 */
public class DBComponentDescriptor extends ComponentDescriptor {

	public DBComponentDescriptor() {
		addParameter("driver", StringParamValue.class);
		addParameter("connection", StringParamValue.class);
		addParameter("sqlStatement", StringParamValue.class);
		addParameter("maxRecordsCount", IntParamValue.class);
		addParameter("startRecord", IntParamValue.class);
	}
}
