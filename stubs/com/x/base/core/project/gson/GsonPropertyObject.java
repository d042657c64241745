package com.x.base.core.project.gson;

import com.google.gson.Gson;

/** Stand-in for the platform's Gson base object: its toString is its JSON. */
public class GsonPropertyObject {
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
