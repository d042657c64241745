package com.x.base.core.project.http;

/** Stand-in for the platform's signed-in caller: sign-in is not rebuilt, the caller is named by the request. */
public class EffectivePerson {
	private String distinguishedName;

	public EffectivePerson(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}
}
