/*
 * Plain data holder with getters and setters for one listing entry, keeping the modification time
 * twice, once as display text and once as a number.
 */
package javabean;

/**
 * One entry of a folder listing; size is in kilobytes and notFolder is true for plain files.
 */
public class FileAttributesBean {

	private String name;
	private long size;
	private String lastModified;
	/**
	 * Kept beside the text form so times can be compared as numbers; the setters are independent,
	 * so nothing here keeps the two in step.
	 */
	private long lastModifiedMillis;
	private boolean notFolder;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public long getSize() {
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public String getLastModified() {
		return lastModified;
	}
	
	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}
	
	public long getLastModifiedMillis() {
		return lastModifiedMillis;
	}
	
	public void setLastModifiedMillis(long lastModifiedMillis) {
		this.lastModifiedMillis = lastModifiedMillis;
	}
	
	public boolean isNotFolder() {
		return notFolder;
	}
	
	public void setNotFolder(boolean notFolder) {
		this.notFolder = notFolder;
	}
}
