/*
 * Serializable value object describing one captured media item: an int id, capture and upload
 * times as longs, a name, deleted and uploaded flags, a case id, a free-form row string, an
 * in-memory thumbnail Bitmap and a flag marking it as video. Both constructors call initDefaults
 * first, and the int constructor then assigns the id.
 */
package com.dornera.ezgeocapture.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ImageObject implements Serializable{

	private static final long	serialVersionUID	= 1L;

	private int					m_iid;
	private long				m_caputerTime;
	private long				m_uploadTime;
	private String				m_imageName;
	private boolean				m_isDeleted;
	private boolean				m_isUploaded;
	private String				m_caseId;
	private String				m_rowData;

	/**
	 * Null until setThumb is called; the object only keeps the reference it is given.
	 */
	private Bitmap thumb= null;

	/**
	 * False unless setVideo(true) is called, which lets one class describe both images and videos.
	 */
	private boolean isVideo = false;

	public ImageObject() {
		initDefaults();
	}

	public ImageObject(int p_iid) {
		initDefaults();
		setIid(p_iid);
	}

	public String getRowData() {
		return m_rowData;
	}

	public void setRowData(String p_rowData) {
		this.m_rowData = p_rowData;
	}

	public String getCaseId() {
		return m_caseId;
	}

	public void setCaseId(String p_caseId) {
		this.m_caseId = p_caseId;
	}

	public int getId() {
		return m_iid;
	}

	public void setIid(int p_iid) {
		this.m_iid = p_iid;
	}

	public String getImageName() {
		return m_imageName;
	}

	public void setImageName(String p_imageName) {
		this.m_imageName = p_imageName;
	}

	public boolean getIsUploaded() {
		return m_isUploaded;
	}

	public void setIsUploaded(boolean p_isUploaded) {
		this.m_isUploaded = p_isUploaded;
	}

	public boolean getIsDeleted() {
		return m_isDeleted;
	}

	public void setIsDeleted(boolean p_isDeleted) {
		this.m_isDeleted = p_isDeleted;
	}

	public long getUploadeTime() {
		return m_uploadTime;
	}

	public void setUploadTime(long p_uploadeTime) {
		this.m_uploadTime = p_uploadeTime;
	}

	public long getCaputeTime() {
		return m_caputerTime;
	}

	public void setCaputeTime(long p_caputeTime) {
		this.m_caputerTime = p_caputeTime;
	}

	/**
	 * Resets only the times and flags; the String fields keep Java's default of null until their
	 * setters run.
	 */
	private void initDefaults() {
		m_caputerTime = 0;
		m_uploadTime = 0;
		m_isDeleted = false;
		m_isUploaded = false;
	}

	public Bitmap getThumb() {
		return thumb;
	}

	public void setThumb(Bitmap thumb) {
		this.thumb = thumb;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setVideo(boolean video) {
		isVideo = video;
	}
}
