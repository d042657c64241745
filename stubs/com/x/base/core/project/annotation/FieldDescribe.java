package com.x.base.core.project.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the platform's field description annotation. */
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDescribe {
	String value();
}
