/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api.exceptions;

import com.qualara.utilities.i18n.LocMsg;

public class ComponentException extends RuntimeException {
	public ComponentException(LocMsg message) {
		super(message.toString());
	}

	public ComponentException(LocMsg message, Throwable cause) {
		super(message.toString(), cause);
	}
}
