package com.galdarix.internet.smartairV1.app.bean;

/**
 * Result of a group change; classId is the id of the group, filled by
 * XMLParserUtil.parseChangeGroup.
 */
public class ChangeGroupResult extends Result {

	private static final long serialVersionUID = 1L;

	public String classId;
}
