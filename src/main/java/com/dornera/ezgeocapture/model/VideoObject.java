/*
 * Serializable record of one captured video, with the same fields and accessors as ImageObject
 * except the thumbnail and video flag: an int id, capture and upload times, a name, deleted and
 * uploaded flags, a case id and a row string. Both constructors run initDefaults, and the int
 * constructor then sets the id.
 */
package com.dornera.ezgeocapture.model;

import java.io.Serializable;

public class VideoObject implements Serializable{

	private static final long	serialVersionUID	= 1L;

	private int					m_iid;
	private long				m_caputerTime;
	private long				m_uploadTime;
	private String				m_vidoeName;
	private boolean				m_isDeleted;
	private boolean				m_isUploaded;
	private String				m_caseId;
	private String				m_rowData;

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

	/**
	 * The id is read back through getId; there is no getIid counterpart.
	 */
	public void setIid(int p_iid) {
		this.m_iid = p_iid;
	}

	public String getVideoName() {
		return m_vidoeName;
	}

	public void setVideoName(String p_videoName) {
		this.m_vidoeName = p_videoName;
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
	 * Only the times and flags are reset, to 0 and false; the name, case id and row data remain
	 * null.
	 */
	private void initDefaults() {
		m_caputerTime = 0;
		m_uploadTime = 0;
		m_isDeleted = false;
		m_isUploaded = false;
	}

	public VideoObject() {
		initDefaults();
	}
	
	public VideoObject(int p_iid) {
		initDefaults();
		setIid(p_iid);
	}
	
}
