package com.x.base.core.project.organization;

import com.x.base.core.container.EntityManagerContainer;

/** Stand-in for the platform's organization service: person records from the entity store, by distinguished name. */
public class Organization {
	private EntityManagerContainer emc;

	public Organization(EntityManagerContainer emc) {
		this.emc = emc;
	}

	public PersonFactory person() {
		return new PersonFactory();
	}

	public class PersonFactory {
		public Person getObject(String distinguishedName) throws Exception {
			return emc.find(distinguishedName, Person.class);
		}
	}
}
