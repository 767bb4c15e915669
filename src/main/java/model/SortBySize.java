package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortBySize implements Comparator<FileAttributesBean>{
	int order;
	
	public SortBySize(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean arg0, FileAttributesBean arg1) {
		// Folders always precede files; order reverses only sizes within each group.
		int result = Boolean.compare(arg0.isNotFolder(), arg1.isNotFolder());
		
		if(result == 0)
			return order * Long.compare(arg0.getSize(), arg1.getSize());
		else
			return result;
	}

}
