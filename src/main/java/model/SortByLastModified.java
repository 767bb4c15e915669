package model;

import java.util.Comparator;

import javabean.FileAttributesBean;

public class SortByLastModified implements Comparator<FileAttributesBean> {

	int order;
	
	public SortByLastModified(int order){
		this.order = order;
	}
	
	public int compare(FileAttributesBean arg0, FileAttributesBean arg1) {
		// Folders first regardless of order, since only the time comparison is multiplied.
		int result =Boolean.compare(arg0.isNotFolder(), arg1.isNotFolder());
		
		if(result == 0)
			return order * Long.compare(arg0.getLastModifiedMillis(), arg1.getLastModifiedMillis());
		else
			return result;
	}

}
