/*
 * Stand-in for the host that loads the DB component: it does the host's part and no more. Arguments are
 * name=value pairs; those the component's descriptor declares become its parameters, any other a property
 * of its context. It prints the channel's data model, then each record, one to a line.
 */
package com.qualara.analyticframework.host;

import com.qualara.ac.dbcomponent.DBComponent;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class ComponentRunner {
	public static void main(String[] args) {
		// The default log configuration shows errors only; the component's warnings say why no rows came.
		System.setProperty("log4j2.level", "WARN");
		DBComponent component = new DBComponent();
		ComponentDescriptor descriptor = component.getDescriptor();
		ComponentContext context = new ComponentContext();
		Parameters parameters = new Parameters();
		for (String arg : args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(name.length() + 1);
			Class<?> valueType = descriptor.getParameterType(name);
			if (valueType == null) {
				context.getProperties().setProperty(name, value);
			} else {
				parameters.add(new Parameter(name, valueType == IntParamValue.class
						? new IntParamValue(Long.parseLong(value)) : new StringParamValue(value)));
			}
		}
		component.init(context, parameters);
		RecordChannel channel = component.getRecordChannels().next();
		System.out.println(channel.getDataModel());
		RecordIterator records = channel.getRecordIterator();
		while (records.hasNext()) {
			System.out.println(records.next());
		}
		component.release();
	}
}
