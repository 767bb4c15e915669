/*
 * Orders entries with folders first, then by name ignoring case, ascending or descending by order.
 */
package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortByFileName implements Comparator<FileAttributesBean>{

	int order;
	
	public SortByFileName(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean file1, FileAttributesBean file2) {
		// Boolean.compare puts false first, so folders always come before files; order only
		// affects the name tie-break.
		int result = Boolean.compare(file1.isNotFolder(), file2.isNotFolder());
		
		if(result == 0)
			return order * file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
		else
			return result;
	}
}
