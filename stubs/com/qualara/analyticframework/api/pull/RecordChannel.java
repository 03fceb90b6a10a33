/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.pull;

import com.qualara.datamodel.DataModel;

public interface RecordChannel {
	String getName();

	RecordIterator getRecordIterator();

	DataModel getDataModel();
}
