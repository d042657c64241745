/*
 * Gives actions their way from an entity store container to the organization service, handing a
 * new Organization built on the same container to each call.
 */
package com.x.dingding.support.assemble.control;

import com.x.base.core.container.EntityManagerContainer;
import com.x.base.core.project.organization.Organization;

public class Business {

	private EntityManagerContainer emc;

	public Business(EntityManagerContainer emc) {
		this.emc = emc;
	}

	public Organization organization() {
		return new Organization(emc);
	}
}
