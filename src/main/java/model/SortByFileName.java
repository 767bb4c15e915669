package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortByFileName implements Comparator<FileAttributesBean>{

	int order;
	
	public SortByFileName(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean arg0, FileAttributesBean arg1) {
		// false sorts before true, so folders always come first whatever the order.
		int result = Boolean.compare(arg0.isNotFolder(), arg1.isNotFolder());
		
		// order of 1 or -1 flips only the name comparison, not the folder grouping.
		if(result == 0)
			return order * arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
		else
			return result;
	}
}
