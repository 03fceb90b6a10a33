/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api;

import java.util.Iterator;

public interface Traversable<T> extends Iterator<T> {
}
