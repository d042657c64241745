package com.x.base.core.container;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;

/** Stand-in for the platform's entity store: one JSON record a file at data/{class simple name}/{id}.json. */
public class EntityManagerContainer implements AutoCloseable {
	public <T> T find(String id, Class<T> cls) throws Exception {
		Path path = Path.of("data", cls.getSimpleName(), id + ".json");
		return Files.exists(path) ? new Gson().fromJson(Files.readString(path), cls) : null;
	}

	/**
	 * Empty here; the platform's closes its entity managers.
	 */
	@Override
	public void close() {
	}
}
