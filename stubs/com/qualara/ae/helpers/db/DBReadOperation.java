/* Stand-in for the maker's helper library, which can't be had; only what the DB component uses. */
package com.qualara.ae.helpers.db;

import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DBReadOperation {
	/** The data model of a query's columns: each column's label, stored as its JDBC type says. */
	public static DataModel makeLocalDataModel(ResultSetMetaData metaData, String databaseType) throws SQLException {
		DataModel model = new DataModel();
		for (int column = 1; column <= metaData.getColumnCount(); column++) {
			model.addField(metaData.getColumnLabel(column), storageType(metaData.getColumnType(column)));
		}
		return model;
	}

	private static Class<?> storageType(int jdbcType) {
		switch (jdbcType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return Long.class;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return BigDecimal.class;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.class;
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.class;
		case Types.DATE:
			return Date.class;
		case Types.TIMESTAMP:
			return Timestamp.class;
		default:
			return String.class;
		}
	}

	/** The current row's values, each field read by position as the model's storage type; SQL NULL stays null. */
	public static Record fetch(ResultSet resultSet, DataModel model) throws SQLException {
		Object[] values = new Object[model.getFieldCount()];
		for (int i = 0; i < values.length; i++) {
			values[i] = resultSet.getObject(i + 1, model.getStorageType(i));
		}
		return new Record(values);
	}
}
