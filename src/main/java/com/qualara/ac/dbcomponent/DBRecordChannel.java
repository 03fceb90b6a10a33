/*
 * Runs one SQL query over JDBC and serves its rows as records through pull-style iterators. init
 * loads the driver class, gets a connection with retries (inside a Kerberos subject when the
 * connection string carries a token) and executes the query. When no input data model was given,
 * init derives one from the result set metadata. The first iterator consumes that result set, and
 * each later iterator executes the query again. The limit and offset counters live on the channel,
 * so they span all iterators. close releases the tracked result sets, the statement and the
 * connection.
 */
package com.qualara.ac.dbcomponent;

import com.qualara.ac.dbcomponent.i18n.Messages;
import com.qualara.ae.helpers.db.DBReadOperation;
import com.qualara.ae.helpers.db.LoginUtils;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.Record;
import com.qualara.utilities.i18n.LocMsg;

import java.io.Closeable;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.security.auth.Subject;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBRecordChannel implements RecordChannel, Closeable {
	private static final Logger log = LogManager.getLogger(DBRecordChannel.class);
	private String driver;
    private String connectionString;
    private String sqlStatement;
    private long startRecord;
    private long maxRecords;
    /**
     * recordsRead is zeroed by init and counts records across every iterator of this channel, so
     * maxRecords caps the channel as a whole.
     */
    private long recordsRead;
    private long skippedRecords;
    private long maxConnection = Long.MAX_VALUE;
    private long taskId;

	private Connection con;
	private Statement stmt;

	private ResultSet results = null;
	/**
	 * Result sets that the channel's close must release. init adds the one it executes, and an
	 * iterator removes its own when it closes it.
	 */
	List <ResultSet> resultSetsList = new ArrayList<ResultSet>();
    private DataModel inputDataModel = null; //if not null, the data model supplied by the input
    private DataModel localDataModel = null; //created datamodel after resultSet is obtained

	

	public DBRecordChannel (DataModel dataModel, String driver, String connection, String sqlStatement){

		
    	// A null driver becomes empty. That way the indexOf checks on driver never see null, and
    	// init skips class loading.
    	this.driver = driver == null ? "" : driver;
		this.connectionString = connection;
		this.sqlStatement = sqlStatement;
		this.inputDataModel = dataModel;
		startRecord=-1;
		maxRecords=-1;
		
	}

	public DBRecordChannel(DataModel dataModel, String driver, String connection, String sqlStatement, long maxRecords, long startRecord) {
		this(dataModel, driver, connection, sqlStatement);
		this.startRecord=startRecord;
		this.maxRecords=maxRecords;
	}

	public DBRecordChannel(DataModel dataModel, String driver, String connection, String sqlStatement, long maxRecords,
			long startRecord, long maxConnection, long taskId) {
		this(dataModel, driver, connection, sqlStatement, maxRecords, startRecord);
		this.maxConnection = maxConnection;
		this.taskId = taskId;
	}


	public void init() {
		this.recordsRead =0;
		try {

			if (driver != null && !"".equals(driver)) {
				// Loading the class lets a JDBC driver register itself with DriverManager before
				// getConnection looks it up. The created instance is discarded.
				Class.forName(driver).newInstance();
			}
			if (con == null) {
				// A connection is only opened when none exists. After close sets con back to null,
				// a further init reconnects.
				con = tryConnection();
			}
			stmt = con.createStatement();



			if (log.isEnabled(Level.INFO)) {
				log.info("Executing: " + sqlStatement);
			}
			if (log.isEnabled(Level.DEBUG)) {				
				log.debug("support multiple open cursors:" + supportsMultipleOpenResults(con));				
			}
			
			results = stmt.executeQuery(sqlStatement);
			
			if (inputDataModel == null) { 
			       String databaseType = null;
			       if (this.connectionString != null) {
					    // The database type is the second colon-separated part. For example,
					    // "jdbc:abc:host" splits into three parts and yields "abc". With two parts
					    // or fewer it stays null.
					    String arr[] = this.connectionString.split(":");
			            if (arr.length > 2)
			            	databaseType = arr[1];	    
			       }

				this.localDataModel =  DBReadOperation.makeLocalDataModel(results.getMetaData(), databaseType);
			}

			if (log.isEnabled(Level.INFO)) {
				log.info(sqlStatement);
			}

			resultSetsList.add(results);

		} catch (ClassNotFoundException classNotFound) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(classNotFound);
			}				
			throw new ComponentException(new LocMsg(
					Messages.DRIVER_CLASS_NOT_FOUND,
					new Object[] { driver }));
		} catch (IllegalAccessException illAccEx) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(illAccEx);
			}	
			throw new ComponentException(new LocMsg(
					Messages.DRIVER_INSTANCE_NOT_OBTAINED,
					new Object[] {}));
		} catch (InstantiationException instantEx) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(instantEx);
			}				
			throw new ComponentException(new LocMsg(
					Messages.DRIVER_INSTANCE_NOT_OBTAINED,
					new Object[] {}));
		} catch (SQLException sqlEx) {
			// One driver family with one error code gets its own unsupported-data-type message.
			// Every other SQL failure is reported with the exception itself.
			int errorCode = sqlEx.getErrorCode();
			if ((driver.indexOf("com.ibm.db2") > -1) && (errorCode == -20441)) {
				if (log.isEnabled(Level.ERROR)) {
					log.error(sqlEx);
				}
				throw new ComponentException(new LocMsg(
						Messages.UNSUPPORTED_COMPLEX_DATA_TYPE,
						new Object[] {}));
			} else {
				//sql error 
				if (log.isEnabled(Level.WARN)) {
					log.warn(sqlEx);
				}					
				throw new ComponentException(new LocMsg(
						Messages.SQL_EXCEPTION,
						new Object[] { sqlEx }));
			}
		} catch (PrivilegedActionException privEx) {
			if (log.isEnabled(Level.ERROR)) {
				log.error(privEx);
			}
			throw new ComponentException(new LocMsg(
					Messages.SQL_EXCEPTION,
					new Object[] { privEx })); 
		}
	
	}

	/**
	 * Returns true if multiple open DB resultsets are supported by the DB.
	 * false otherwise
	 */
	private boolean supportsMultipleOpenResults(Connection con){
		try{
			DatabaseMetaData metaData = con.getMetaData();
			return metaData.supportsMultipleOpenResults();
		} catch (SQLException e){
			// A metadata failure counts as no support. The result only feeds the debug log in
			// init.
			return false;
		}
  }

	@Override
	public String getName() {
		return "DBRead";
	}

	@Override
	public RecordIterator getRecordIterator() {
		return new RecordIterator() {
			private volatile boolean hasRecord = false;
			private boolean isDBClosed = false;
			private Record record = null;
			private ResultSet resultSet = null;
			private Statement stmt = null;
			
			{	
				// The first iterator takes the result set executed by init and nulls the field.
				// Every later iterator therefore runs the query again instead of sharing a cursor
				// that has already advanced.
				if (results != null) {
					this.resultSet = results;
					results = null;
				}else {
					try {
						// Netezza: reopen the connection before executing the query again
						if (driver.indexOf("org.netezza.Driver") > -1) {
							if (DBRecordChannel.this.stmt != null)
								DBRecordChannel.this.stmt.close();
							if (DBRecordChannel.this.con != null)
								DBRecordChannel.this.con.close();

							// This connection comes straight from DriverManager, without
							// tryConnection's Kerberos path or retries. It replaces the channel's
							// connection, which the channel's close later releases.
							DBRecordChannel.this.con = DriverManager.getConnection(connectionString);
							stmt = DBRecordChannel.this.con.createStatement();
							resultSet = stmt.executeQuery(sqlStatement);
							
						} else {				
								// This stmt is the iterator's own field, closed by the iterator's
								// close. con is the channel's shared connection.
								stmt = con.createStatement();
								resultSet = stmt.executeQuery(sqlStatement);
						}
					} catch ( SQLException sqlEx){
                                                // Only this driver and error code abort. Other
                                                // failures leave resultSet null, so
                                                // limitedOffsetFetch returns false and the iterator
                                                // yields no records.
                                                if ((driver.indexOf("org.apache.hive.jdbc") > -1) && (sqlEx.getErrorCode() == 40000)) {
                                                       if (log.isEnabled(Level.WARN)) {
                                                               log.warn(sqlEx);
                                                       }
                                                       throw new ComponentException(new LocMsg(Messages.SQL_EXCEPTION, new Object[] {sqlEx}));
                                                }                       
						// Unable to open a new resultset, log the exception
						if (log.isEnabled(Level.WARN)){
							log.warn(sqlEx);
						}
					}
				}
			}
			
			@Override
			public boolean hasNext(){
				// hasRecord caches the fetch result, so repeated hasNext calls don't advance the
				// cursor. Once isDBClosed is set, no fetch touches the closed result set.
				if (!hasRecord && !isDBClosed){
					hasRecord = fetchNext();
				}
				return hasRecord;
			}
			
			private boolean limitedOffsetFetch(ResultSet resultSet ) throws SQLException{
				// With maxRecords 3, the fourth fetch stops here even though rows remain, and
				// fetchNext then closes the cursor.
				if (maxRecords >= 0 && recordsRead >= maxRecords) {
					return false;
				}
				boolean stillMoreRecords = false;
				// Advances at least one row, then keeps skipping while skippedRecords is at most
				// startRecord; with startRecord 2, rows 1 and 2 are skipped and row 3 is the first
				// returned. skippedRecords is never reset, so the offset applies once per channel.
				do {
					if (resultSet != null) {
						stillMoreRecords=resultSet.next();
						skippedRecords++;
					}
				}
				while (stillMoreRecords && (startRecord>=0&&skippedRecords<=startRecord));
				return stillMoreRecords;
			}

			
			@Override
			public Record next() {
				if (!hasRecord && !isDBClosed) {
					fetchNext(); //fetchNext sets record
				}
				// Clearing hasRecord makes the following hasNext fetch a new row. A next call
				// without a preceding hasNext fetches on its own.
				hasRecord = false; 
				return record;
			}

			private boolean fetchNext(){
				boolean stillMoreRecords =false;
				try {
					if(inputDataModel == null) {
						// Copies the metadata-derived model into inputDataModel. From then on,
						// fetch and getDataModel use the same model.
						inputDataModel = localDataModel;
					}
					stillMoreRecords=limitedOffsetFetch(resultSet);
					if (stillMoreRecords) {
						record = DBReadOperation.fetch(resultSet, inputDataModel);
						recordsRead++;
					} else {

						// Running out of rows, or hitting the limit, closes this iterator's result
						// set and statement at once. The channel's connection stays open.
						this.close();
						this.isDBClosed =true;
					}
					
				} catch(SQLException sqlEx){
					if (log.isEnabled(Level.ERROR)){
						log.error("Sql Exception " + sqlEx);
					}
					// A SQL error while reading ends the iteration, with the original exception
					// attached as the cause.
					throw new ComponentException(new LocMsg(
							Messages.SQL_EXCEPTION,
							new Object[] { sqlEx.toString() }),sqlEx);

				}
				return stillMoreRecords;
			}
			
			@Override
			public float getProgress() {
				// Progress is not tracked, so this is always 0.
				return 0;
			}
			
			private void close () {
				if ( resultSet != null ){
					try {
						resultSet.close();
						// Removing it from the list stops the channel's close from closing it a
						// second time.
						resultSetsList.remove(resultSet);
						
					} catch (SQLException e) {
						if (log.isEnabled(Level.ERROR)) {
							log.error("Fail to close DB resultset ", e);
						}
					}
				}
				if ( this.stmt != null ){
					try {
						stmt.close();
					} catch (SQLException e) {
						if (log.isEnabled(Level.ERROR)) {
							log.error("Fail to close DB statement ", e);
						}
					}
				}
			}
		};
	}

	@Override
	public DataModel getDataModel() {
		return inputDataModel == null ? localDataModel: inputDataModel;
	}

	/**
	 * Convert a date from the default hybrid Julian/Gregorian calendar to a
	 * pure proleptic Gregorian calendar in UTC. Return the date as a long
	 * which is the number of milliseconds since January 1, 1970, 00:00:00 GMT
	 */
	private static long getProlepticTime(Date dateValue) {
		// Break date down into fields
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateValue);
		// proleptic Gregorian calendar in UTC
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

		calendar.clear();
		// Moving the Gregorian change date to the earliest possible date makes
		// the calendar purely Gregorian.
		calendar.setGregorianChange(new java.sql.Date(Long.MIN_VALUE));
		calendar.set(Calendar.YEAR, cal.get(Calendar.YEAR));
		calendar.set(Calendar.MONTH, cal.get(Calendar.MONTH));
		calendar.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, cal.get(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));
		calendar.set(Calendar.ERA, cal.get(Calendar.ERA));

		return calendar.getTimeInMillis();
	}

	@Override
	public void close(){
		
		// Each failure is logged on its own, so one failing close doesn't stop the rest.
		for (ResultSet resultSet: resultSetsList) {
			if (resultSet != null) {

				try {
					resultSet.close();					
				} catch (Exception sqlEx) {
					if (log.isEnabled(Level.ERROR)){
						log.error("Fail to close DB statement ", sqlEx);
					}	
				}
			}
		}

		resultSetsList.clear();

		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				if (log.isEnabled(Level.ERROR) ) {
					log.error("Fail to close DB statement ", e);
				}					
				
			}
			// Nulling stmt and con makes a repeated close do nothing, and lets a later init open a
			// new connection.
			stmt = null;
		}
		if (con != null) {
			try {
				con.close();
			} catch (Exception sqlEx) {
				if (log.isEnabled(Level.ERROR)) {
					log.error("Fail to close DB connection ", sqlEx);
				}					
				
			}
			con = null;
		}

	}
	
	/**
	 * Connects by creating the driver instance directly and calling connect with empty properties.
	 * Subject.doAs can then run the connection as the Kerberos subject, without going through
	 * DriverManager.
	 */
	private class JDBCConnectAction 
		    implements PrivilegedExceptionAction<Connection> 
		{

		String driverClassName;
		String jdbcUrl;
		public JDBCConnectAction(
		    String jdbcDriverClassName,
		    String url)
		{
		  driverClassName = jdbcDriverClassName;
		  jdbcUrl = url;
		}

		public Connection run() throws Exception
		{

		  Driver driver = (Driver) Class.forName(driverClassName).newInstance();
		  return driver.connect(jdbcUrl, new Properties());
		}
	}
	
	
	private Connection getConnection() throws PrivilegedActionException {
		Connection tryConn = null;
		Subject doAsSubject= null;
    	try {
			// For example, a string ending in ";db.kerberos.token=T" splits into the JDBC URL in
			// arr[0] and the token T in arr[1]. The subject is looked up from T and the second
			// colon-separated part of the full string.
			String [] arr = connectionString.split(";db.kerberos.token=");
			if (arr.length == 2) {
				//Kerberos authentication
				doAsSubject = LoginUtils.getSubject(arr[1], connectionString.split(":")[1]);
				if (doAsSubject == null) {
					// This SecurityException is not caught here or in init, so it propagates
					// unchanged rather than as a ComponentException.
					throw new SecurityException("A JDBC Connection cannot be obtained. Kerberos connection required. Subject=null");
				}

				tryConn = Subject.doAs(doAsSubject, 
						   new JDBCConnectAction(driver, arr[0])); 
			} else
				tryConn = DriverManager.getConnection(connectionString);
			

		} catch (SQLException e) {
			// a failed attempt yields null so the caller can retry
		}

		// Null means a failed SQL attempt that tryConnection retries. A PrivilegedActionException
		// from the Kerberos path propagates and is not retried.
		return tryConn;
   }
	
	private Connection tryConnection() throws PrivilegedActionException, SQLException {
	        Connection con = null;
		long tryCount = 0;
		long retryLimit = 2;

                // Tasks whose id reaches the split limit wait 30 seconds first, then get 10
                // retries instead of 2.
                if (taskId >= maxConnection) {
                        pause(30000);
			retryLimit = 10;
                }

	        // tryCount++ is tested after each failure. With retryLimit 2 this gives at most 3
	        // attempts with two 3-second pauses; with retryLimit 10 it gives 11 attempts.
	        while (((con = getConnection()) == null) && (tryCount++<retryLimit)) {
			pause(3000);
		}

		if (con == null) {
			// init turns this into a ComponentException carrying the SQL_EXCEPTION message.
			throw new SQLException("no connection");
		}

	        return con;
        }

	private void pause(long time) {
			try{
				// Any exception, including an interrupt, ends the wait early and is ignored.
				Thread.sleep(time);
			}	catch(Exception e){}
	}
	
}
