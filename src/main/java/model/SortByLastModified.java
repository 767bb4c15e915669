/*
 * Orders entries with folders first, then by modification time in millis, oldest first when order
 * is 1 and newest first when it is -1.
 */
package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortByLastModified implements Comparator<FileAttributesBean> {

	int order;
	
	public SortByLastModified(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean file1, FileAttributesBean file2) {
		// The folder/file split is not multiplied by order, so folders stay first in both
		// directions.
		int result =Boolean.compare(file1.isNotFolder(), file2.isNotFolder());
		
		if(result == 0)
			return order * Long.compare(file1.getLastModifiedMillis(), file2.getLastModifiedMillis());
		else
			return result;
	}

}
