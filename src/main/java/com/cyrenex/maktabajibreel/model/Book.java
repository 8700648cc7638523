/*
 * Holds one book's catalogue row for the library tree and the sync catalogue: integer keys, a
 * version, a page count, a description, a PDF file name, a language, author and publisher names
 * and a download flag. These sit on top of the name, sort key, icon and selection kept by
 * LibraryItem. Every accessor stores or returns its field without checks, so any validation is
 * left to the code that fills the object.
 */
package com.cyrenex.maktabajibreel.model;

import com.cyrenex.maktabajibreel.R;

/**
 * A book of the library or of the sync catalogue, with the book icon by default.
 */
public class Book extends LibraryItem {

	private int mjbn;
	private int mjcn;
	private int mjan;
	private int mjbt;
	private int mjpn;
	private int version;
	private int pageCount;
	private String description;
	/**
	 * A file name, not a path: the tests build it as the book number plus .pdf and expect a PDF
	 * download to land in the PDF folder under this name.
	 */
	private String pdf;
	private String lang;
	private String authorName;
	private String publisherName;
	private int pageNo;
	private int rowVersion;
	private boolean pdfDownload;

	/**
	 * A new book starts with the book icon as its resource id, so a tree row can show it without
	 * the caller setting one; a later setResourceID call replaces it.
	 */
	public Book() {
		setResourceID(R.drawable.ic_action_book);
	}

	public int getMJBN() {
		return mjbn;
	}

	public void setMJBN(int mjbn) {
		this.mjbn = mjbn;
	}

	public int getMJCN() {
		return mjcn;
	}

	public void setMJCN(int mjcn) {
		this.mjcn = mjcn;
	}

	public int getMJAN() {
		return mjan;
	}

	public void setMJAN(int mjan) {
		this.mjan = mjan;
	}

	public int getMJBT() {
		return mjbt;
	}

	public void setMJBT(int mjbt) {
		this.mjbt = mjbt;
	}

	public int getMJPN() {
		return mjpn;
	}

	public void setMJPN(int mjpn) {
		this.mjpn = mjpn;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPdf() {
		return pdf;
	}

	public void setPdf(String pdf) {
		this.pdf = pdf;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getPublisherName() {
		return publisherName;
	}

	public void setPublisherName(String publisherName) {
		this.publisherName = publisherName;
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getRowVersion() {
		return rowVersion;
	}

	public void setRowVersion(int rowVersion) {
		this.rowVersion = rowVersion;
	}

	/**
	 * True for a PDF download, which the download receiver keeps instead of unpacking.
	 */
	public boolean isPDFDownload() {
		return pdfDownload;
	}

	public void setPDFDownload(boolean pdfDownload) {
		this.pdfDownload = pdfDownload;
	}
}
