package com.galdarix.internet.smartairV1.app.bean;

/**
 * Base of the beans that carry an id. equals and hashCode stay Object's, so two beans with the
 * same id are still different keys.
 */
public abstract class Entity extends Base {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
