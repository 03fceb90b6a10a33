/* Stand-in for the analytic framework's record; only what the component and its runner use. */
package com.qualara.datarecord;

import java.util.Arrays;

/** One row's values, in the order of its data model's fields. */
public class Record {
	private final Object[] values;

	public Record(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
