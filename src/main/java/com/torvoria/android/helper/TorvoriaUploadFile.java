package com.torvoria.android.helper;

/**
 * A file found on the device that can be chosen for upload: its folder, name, type code (as in
 * TorvoriaUpload) and a printable size.
 */
public class TorvoriaUploadFile {

	private String folder = null;
	private String name = null;
	private int type = 0;
	private String size = null;

	public TorvoriaUploadFile() {
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The size as a label, e.g. "1.50 KB".
	 */
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

}
