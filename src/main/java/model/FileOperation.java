/*
 * Turns the entries of one directory into FileAttributesBean objects and sorts them.
 * generateFileList fills each bean's name, size, modification time and file/folder flag. sortFiles
 * picks a comparator by numeric code and order sign, and sorts the list it is given in place.
 */
package model;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import javabean.FileAttributesBean;

public class FileOperation {
	
	/**
	 * A missing or unreadable path, for which listFiles returns null, gives an empty list.
	 */
	public ArrayList<FileAttributesBean> generateFileList(String path){
		ArrayList<FileAttributesBean> list = new ArrayList<FileAttributesBean>();
		Calendar cal = Calendar.getInstance();
		
		File[] files = new File(path).listFiles();
		if(files == null){
			return list;
		}
		
		for (File file : files) {
			FileAttributesBean view = new FileAttributesBean();
			view.setName(file.getName());
			// Size in whole KiB, using integer division: 1500 bytes gives 1, and anything under
			// 1024 bytes gives 0.
			view.setSize(file.length()/1024);
			
			cal.setTimeInMillis(file.lastModified());
			// The raw millis are used for sorting; the string form is for display, in the default
			// time zone.
			view.setLastModifiedMillis(file.lastModified());
			view.setLastModified(cal.getTime().toString());
			// Anything that is not a regular file counts as a folder for sorting.
			view.setNotFolder(file.isFile());
			
			list.add(view);
		}
		return list;
	}
	
	/**
	 * Codes are 1 for name, 2 for size and 3 for last modified; any other code leaves the list in
	 * listing order.
	 */
	public ArrayList<FileAttributesBean> sortFiles(ArrayList<FileAttributesBean> files, int sortBy, int order){
		if(sortBy == 1){
			Collections.sort(files, new SortByFileName(order));
		} else if(sortBy == 2){
			Collections.sort(files, new SortBySize(order));
		} else if(sortBy == 3){
			Collections.sort(files, new SortByLastModified(order));
		}
		
		return files;
	}
}
