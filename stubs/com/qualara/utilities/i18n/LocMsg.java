/* Stand-in for the maker's helper library, which can't be had; only what the DB component uses. */
package com.qualara.utilities.i18n;

import java.text.MessageFormat;

/** A message with its arguments; its text is the message's pattern with the arguments filled in. */
public class LocMsg {
	private final String message;
	private final Object[] args;

	public LocMsg(String message, Object[] args) {
		this.message = message;
		this.args = args;
	}

	@Override
	public String toString() {
		return MessageFormat.format(message, args);
	}
}
