package com.x.base.core.container.factory;

import com.x.base.core.container.EntityManagerContainer;

/** Stand-in for the platform's entity store factory. */
public class EntityManagerContainerFactory {
	public static EntityManagerContainerFactory instance() {
		return new EntityManagerContainerFactory();
	}

	public EntityManagerContainer create() {
		return new EntityManagerContainer();
	}
}
