// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks what the host binds to scripts.
 */
public @interface Kroll {
	@Retention(RetentionPolicy.RUNTIME)
	public @interface module {
		String name() default "";

		String id() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface proxy {
		Class<?> creatableInModule() default Object.class;
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface method {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface getProperty {
		String name() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface setProperty {
		String name() default "";
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface constant {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface onAppCreate {
	}

	@Retention(RetentionPolicy.RUNTIME)
	public @interface argument {
		boolean optional() default false;
	}
}
