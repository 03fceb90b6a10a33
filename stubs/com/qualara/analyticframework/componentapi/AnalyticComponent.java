/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.componentapi;

import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;

public interface AnalyticComponent {
	ComponentDescriptor getDescriptor();

	void init(ComponentContext context, Parameters parameters);

	void setInputContainers(TraversableBuilder<ContainerChannel> conc);

	void setInputData(TraversableBuilder<RecordChannel> inputs);

	void release();

	void cancel();
}
