/* Stand-in for the SLEE container's API: the container is a host program, not rebuilt here. Called members only. */
package com.garsavio.monitoring.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Counter {
}
