/* Stand-in for the analytic framework's record layout; only what the component and its runner use. */
package com.qualara.datamodel;

import java.util.ArrayList;
import java.util.List;

/** The fields of a record, in order: each a name and the Java type its values are stored as. */
public class DataModel {
	private final List<String> names = new ArrayList<String>();
	private final List<Class<?>> storageTypes = new ArrayList<Class<?>>();

	public void addField(String name, Class<?> storageType) {
		names.add(name);
		storageTypes.add(storageType);
	}

	public int getFieldCount() {
		return names.size();
	}

	public Class<?> getStorageType(int index) {
		return storageTypes.get(index);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			text.append(i == 0 ? "" : ", ").append(names.get(i)).append(' ').append(storageTypes.get(i).getSimpleName());
		}
		return text.toString();
	}
}
