package com.x.base.core.project.organization;

/** Stand-in for the platform's person record. */
public class Person {
	private String unique;

	public String getUnique() {
		return unique;
	}
}
