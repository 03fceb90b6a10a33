/*
 * Exercises DBComponent against a named in-memory H2 database that fillTable fills with four rows
 * before each test and dropDatabase empties afterwards. Tests build a component through start,
 * take its first record channel and drain it with read or by hand. They check value typing,
 * paging, borrowing an upstream model, re-running the query, how failures are reported, and that
 * release and cancel each end one database session.
 */
package com.qualara.ac.dbcomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.datarecord.Record;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DBComponentTest {
	private static final String H2 = "org.h2.Driver";
	private static final String URL = "jdbc:h2:mem:items";
	private static final String IDS = "SELECT ID FROM ITEMS ORDER BY ID";
	/**
	 * Longs, not Integers, because the INT column is stored as Long, and assertEquals on lists
	 * compares them with equals.
	 */
	private static final List<Object> ALL_IDS = Arrays.<Object>asList(1L, 2L, 3L, 4L);
	/**
	 * Held open for the whole test, which keeps the in-memory database alive so that the
	 * component's own connections to URL see ITEMS.
	 */
	private Connection db;

	@Before
	public void fillTable() throws SQLException {
		db = DriverManager.getConnection(URL);
		db.createStatement().execute("CREATE TABLE ITEMS (ID INT, NAME VARCHAR(20), PRICE DECIMAL(6,2), SOLD DATE, SEEN TIMESTAMP)");
		PreparedStatement insert = db.prepareStatement("INSERT INTO ITEMS VALUES (?, ?, ?, ?, ?)");
		for (int id = 1; id <= 4; id++) {
			insert.setInt(1, id);
			// Row 2 gets a NULL name, which the first read test expects to come back as null.
			insert.setString(2, id == 2 ? null : "item" + id);
			insert.setBigDecimal(3, new BigDecimal(id + ".50"));
			// The id is the day of the month, so this string is only valid while ids stay single
			// digits.
			insert.setDate(4, Date.valueOf("2020-01-0" + id));
			insert.setTimestamp(5, Timestamp.valueOf("2020-01-0" + id + " 10:00:00"));
			insert.executeUpdate();
		}
	}

	@After
	public void dropDatabase() throws SQLException {
		// Dropping everything before closing means the next test's CREATE TABLE starts from
		// nothing, even if a component left a connection open.
		db.createStatement().execute("DROP ALL OBJECTS");
		db.close();
	}

	private static DBComponent start(String driver, String connection, String sqlStatement, Parameter... more) {
		Parameters parameters = new Parameters();
		// A null driver leaves the parameter out, so tests can run init without one.
		if (driver != null) {
			parameters.add(new Parameter("driver", new StringParamValue(driver)));
		}
		parameters.add(new Parameter("connection", new StringParamValue(connection)));
		parameters.add(new Parameter("sqlStatement", new StringParamValue(sqlStatement)));
		for (Parameter parameter : more) {
			parameters.add(parameter);
		}
		DBComponent component = new DBComponent();
		component.init(new ComponentContext(), parameters);
		return component;
	}

	private static List<Object> read(RecordChannel channel) {
		List<Object> values = new ArrayList<Object>();
		RecordIterator records = channel.getRecordIterator();
		while (records.hasNext()) {
			// Only the first column of each record is collected.
			values.add(records.next().get(0));
		}
		return values;
	}

	@Test
	public void readsRowsAsRecordsOfTheQueryModel() {
		DBComponent component = start(H2, URL, "SELECT * FROM ITEMS ORDER BY ID");
		RecordChannel channel = component.getRecordChannels().next();
		// Each type name is the column's storage class: INT gives Long, VARCHAR falls to String,
		// DECIMAL gives BigDecimal.
		assertEquals("ID Long, NAME String, PRICE BigDecimal, SOLD Date, SEEN Timestamp", channel.getDataModel().toString());
		RecordIterator records = channel.getRecordIterator();
		Record first = records.next();
		assertEquals(1L, first.get(0));
		assertEquals("item1", first.get(1));
		assertEquals(new BigDecimal("1.50"), first.get(2));
		assertEquals(Date.valueOf("2020-01-01"), first.get(3));
		assertEquals(Timestamp.valueOf("2020-01-01 10:00:00"), first.get(4));
		assertNull(records.next().get(1));
		assertEquals(3L, records.next().get(0));
		assertEquals(4L, records.next().get(0));
		assertFalse(records.hasNext());
		component.release();
	}

	@Test
	public void startRecordSkipsRowsOnceAndMaxRecordsCountCapsTheChannel() {
		DBComponent component = start(H2, URL, IDS, new Parameter("maxRecordsCount", new IntParamValue(3)),
				new Parameter("startRecord", new IntParamValue(2)));
		RecordChannel channel = component.getRecordChannels().next();
		// Two rows are skipped, so only ids 3 and 4 remain, two records, under the cap of 3.
		assertEquals(Arrays.<Object>asList(3L, 4L), read(channel));
		// The second pass skips nothing, and the channel-wide cap leaves 3 − 2 = 1 record, id 1.
		assertEquals(Arrays.<Object>asList(1L), read(channel));
		component.release();
	}

	@Test
	public void readsByTheUpstreamInputModel() {
		DBComponent upstream = start(H2, URL, "SELECT NAME AS LABEL FROM ITEMS");
		DBComponent component = start(H2, URL, IDS);
		// The method reference serves as the TraversableBuilder of upstream channels.
		component.setInputData(upstream::getRecordChannels);
		RecordChannel channel = component.getRecordChannels().next();
		assertSame(upstream.getRecordChannels().next().getDataModel(), channel.getDataModel());
		// IDS is still run, but its values come out as strings under the upstream model's single
		// String field.
		assertEquals(Arrays.<Object>asList("1", "2", "3", "4"), read(channel));
		component.release();
		upstream.release();
	}

	@Test
	public void secondIteratorRunsTheQueryAgain() {
		for (String driver : new String[] {H2, null}) {
			DBComponent component = start(driver, URL, IDS);
			RecordChannel channel = component.getRecordChannels().next();
			assertEquals(ALL_IDS, read(channel));
			// A second iterator yields all four ids again rather than an exhausted result.
			assertEquals(ALL_IDS, read(channel));
			component.release();
		}
	}

	@Test
	public void failuresEndInAComponentException() {
		assertTrue(failure("no.such.Driver", URL, IDS).contains("no.such.Driver"));
		assertTrue(failure(H2, "jdbc:nowhere:x", IDS).contains("no connection"));
		for (String driver : new String[] {H2, null}) {
			// H2 upper-cases unquoted identifiers, so the error names the table as NOWHERE.
			assertTrue(failure(driver, URL, "SELECT nonsense FROM nowhere").contains("NOWHERE"));
		}
	}

	private static String failure(String driver, String connection, String sqlStatement) {
		DBComponent component = start(driver, connection, sqlStatement);
		try {
			component.getRecordChannels().next();
		} catch (ComponentException e) {
			return e.getMessage();
		} finally {
			// Released on every path, so a failed init leaves no open session behind.
			component.release();
		}
		fail("no ComponentException");
		// Never reached, since fail throws, but the compiler still needs a return.
		return null;
	}

	/**
	 * The timeout turns a blocked connect into a failure instead of a hung build.
	 */
	@Test(timeout = 10000)
	public void channelsOfTheShorterConstructorsConnectWithoutWaiting() {
		// With -1 for both counts the channel is expected to neither skip nor cap the four rows.
		DBRecordChannel channel = new DBRecordChannel(null, H2, URL, IDS, -1, -1);
		channel.init();
		assertEquals(ALL_IDS, read(channel));
		channel.close();
	}

	@Test
	public void kerberosTokenConnectsAsTheSubject() {
		// The token setting is appended to the URL, and all four rows are still expected.
		DBComponent component = start(H2, URL + ";db.kerberos.token=ticket", IDS);
		assertEquals(ALL_IDS, read(component.getRecordChannels().next()));
		component.release();
	}

	@Test
	public void releaseAndCancelEndTheSession() throws SQLException {
		// The count includes the test's own db connection, so only the difference is checked.
		int before = sessions();
		DBComponent released = start(H2, URL, IDS);
		released.getRecordChannels().next();
		DBComponent cancelled = start(H2, URL, IDS);
		cancelled.getRecordChannels().next();
		// Taking a channel opens one session per component.
		assertEquals(before + 2, sessions());
		released.release();
		assertEquals(before + 1, sessions());
		cancelled.cancel();
		assertEquals(before, sessions());
	}

	private int sessions() throws SQLException {
		ResultSet count = db.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
		count.next();
		return count.getInt(1);
	}
}
