package com.x.cms.core.entity;

/** Stand-in for the CMS's document attachment: its name and its content, Base64 in the record. */
public class CmsAttachment {
	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public String getContent() {
		return content;
	}
}
