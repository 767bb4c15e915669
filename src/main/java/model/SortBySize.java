/*
 * Orders entries with folders first, then by size in whole KiB; order 1 puts the smallest first
 * and -1 the largest.
 */
package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortBySize implements Comparator<FileAttributesBean>{
	int order;
	
	public SortBySize(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean file1, FileAttributesBean file2) {
		// Files that round to the same KiB count compare as equal, and the sort keeps their
		// existing order.
		int result = Boolean.compare(file1.isNotFolder(), file2.isNotFolder());
		
		if(result == 0)
			return order * Long.compare(file1.getSize(), file2.getSize());
		else
			return result;
	}

}
