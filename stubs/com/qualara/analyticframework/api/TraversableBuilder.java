/* Stand-in for the analytic framework that loads this component; only what the component and its runner use. */
package com.qualara.analyticframework.api;

public interface TraversableBuilder<T> {
	Traversable<? extends T> build();
}
