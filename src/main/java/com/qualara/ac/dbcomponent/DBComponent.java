/*
 * Exposes one SQL query as the only output record channel of an analytic component. init copies
 * the driver class, connection string, SQL text, record limit and start offset from the
 * parameters, and the task id and split limit from the context properties. setInputData may
 * capture an input data model. getRecordChannels passes all of these to a DBRecordChannel built on
 * first use, and release and cancel close it through the shared outChannel field.
 */
package com.qualara.ac.dbcomponent;

import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.TraversableBuilder;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.IntParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.pull.ContainerChannel;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.componentapi.ComponentContext;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;
import com.qualara.analyticframework.componentapi.componenttype.RecordProducer;
import com.qualara.datamodel.DataModel;
import com.qualara.utilities.strings.StringUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DBComponent implements AnalyticComponent, RecordProducer {
	private static final Logger log = LogManager.getLogger(DBComponent.class);
	private String driver;
	private String connection;
	private String sqlStatement;
	/**
	 * Stays null until the first next() of getRecordChannels, which is why release and cancel
	 * check it. They do nothing if no query has run.
	 */
	DBRecordChannel outChannel = null;
	private DataModel dataModel = null;
	/**
	 * maxRecords and startRecord stay -1 when their parameters are absent. The channel only
	 * applies them when they are 0 or more, so -1 means no limit and no offset.
	 */
	private long maxRecords = -1;
	private long startRecord = -1;
	private long taskId = -1;
	/**
	 * A task whose taskId is at least this value waits 30 seconds before connecting. For example,
	 * with db.maxsplits 4, tasks 0 to 3 connect at once and task 4 waits. The Long.MAX_VALUE
	 * fallback below means no task reaches it.
	 */
	private long maxConnection = 0;

	@Override
	public ComponentDescriptor getDescriptor() {
		return new DBComponentDescriptor();
	}
  

	@Override
	public void init(ComponentContext context, Parameters parameters) {

                Parameter p = parameters.getParameter("driver");
		if (p != null) {
                        this.driver = (String) ((StringParamValue)p.getValue()).getValue();
		}

                p = parameters.getParameter("connection");
		if (p != null) {
                        this.connection = (String) ((StringParamValue)p.getValue()).getValue();
		}

                p = parameters.getParameter("sqlStatement");
		if (p != null) {
                        this.sqlStatement = (String) ((StringParamValue)p.getValue()).getValue();
		}

                p = parameters.getParameter("maxRecordsCount");
		if (p != null) {
                        this.maxRecords = (Long) ((IntParamValue)p.getValue()).getValue();
		}

                p = parameters.getParameter("startRecord");
		if (p != null) {
                        this.startRecord = (Long) ((IntParamValue) p.getValue()).getValue();
		}

		this.taskId = StringUtils.toLong(context.getProperties().getAsString("task.id"), 0);
		this.maxConnection = StringUtils.toLong(context.getProperties().getAsString("db.maxsplits"), Long.MAX_VALUE);

		if (log.isEnabled(Level.INFO)) {
			log.info(toString());
		}

	}


	@Override
	public void setInputContainers(TraversableBuilder<ContainerChannel> conc) {
		
	}


	@Override
	public void setInputData(TraversableBuilder<RecordChannel> inputs) {

		// Only the first input channel is read, and only for its data model. The channel then uses
		// that model instead of one derived from the result set metadata.
		Traversable<? extends RecordChannel> rc = inputs.build();
		if (rc.hasNext()) {
			RecordChannel in = rc.next();
			dataModel = in.getDataModel();
		}

	}

	@Override
	public void release() {
		if (outChannel != null) {
			outChannel.close();
		}

	}

	@Override
	public void cancel() {
		if (outChannel != null) {
			outChannel.close();
		}

	}


	@Override
	public Traversable<? extends RecordChannel> getRecordChannels() {
		return new Traversable<RecordChannel>() {
			// Yields exactly one channel per traversal. A later getRecordChannels call returns the
			// same outChannel without running init again.
			boolean more = true;

			@Override
			public boolean hasNext() {
				return more;
			}

			@Override
			public RecordChannel next() {
				more = false;
				if (outChannel == null) {
					outChannel = new DBRecordChannel(dataModel, driver, connection, sqlStatement, maxRecords, startRecord, maxConnection, taskId );
					// The connection and query run here, so their failures surface as a
					// ComponentException from next(), not from this component's init.
					outChannel.init();
				}
				return outChannel;
			}
		};
	}

	@Override
	public String toString() {
		return "DBComponent [driver=" + driver
				+ ", sqlStatement=" + sqlStatement + "]";
	}


}
