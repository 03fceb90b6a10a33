/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.pull;

import com.qualara.datarecord.Record;

import java.util.Iterator;

public interface RecordIterator extends Iterator<Record> {
	float getProgress();
}
