package com.f1j.data;

/**
 * A stylesheet that turns an XML document into the form a data range takes: the stylesheet
 * itself, or the path of its file, and the kind of source it was given as (0 none).
 */
public class XSLTDocument {
	private Object document;
	private String documentPath;
	private int sourceType;

	public Object getDocument() {
		return document;
	}

	public String getDocumentPath() {
		return documentPath;
	}

	public int getSourceType() {
		return sourceType;
	}
}
