/*
 * Test entity for USER_MEMO with no annotation but a version; its columns follow the field names
 * with underscores, as MEMO_NO for memoNo.
 */
package af.base.entity;

import af.base.orm.annotation.Column;

import java.sql.Timestamp;

/** USER_MEMO, found by class name without underscores; its key comes from the database. */
public class UserMemo {
	private Integer memoNo;
	private String userName;
	private String memoText;
	/**
	 * A free update that sets UPDATED stores a new time there.
	 */
	@Column(isVersion = true)
	private Timestamp updated;
	/**
	 * USER_MEMO has no such column: insert leaves it out and find returns it as null.
	 */
	private String notInTable;

	public Integer getMemoNo() { return memoNo; }
	public void setMemoNo(Integer memoNo) { this.memoNo = memoNo; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getMemoText() { return memoText; }
	public void setMemoText(String memoText) { this.memoText = memoText; }
	public Timestamp getUpdated() { return updated; }
	public void setUpdated(Timestamp updated) { this.updated = updated; }
	public String getNotInTable() { return notInTable; }
	public void setNotInTable(String notInTable) { this.notInTable = notInTable; }
}
