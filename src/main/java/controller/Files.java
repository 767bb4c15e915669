/*
 * Lists one directory under the sysBasePath context parameter and forwards the list to /Files.jsp.
 * The session keeps sortBy, order and root, so a request without parameters shows the same view
 * again. A path parameter is accepted only when it resolves inside the base. FileOperation builds
 * and sorts the entries, and backPath gives the parent folder for an "up" link.
 */
package controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javabean.FileAttributesBean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import model.FileOperation;

public class Files extends HttpServlet{
	
	private static final long serialVersionUID = 1L;
	/**
	 * FileOperation has no fields, so one instance serves every request to this servlet.
	 */
	FileOperation fo = new FileOperation();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/html");
		String path, root, sortBy, backPath;
		// 1 means ascending and -1 descending; it multiplies the comparator's tie-break result.
		int order = 1;
		backPath = "";
		
		HttpSession session = request.getSession(true);
		
		sortBy = request.getParameter("sortBy");
		// With no sortBy parameter, the session's column and order are reused unchanged, and
		// nothing is flipped.
		if(sortBy == null){
			sortBy = (String) request.getSession().getAttribute("sortBy");
			
			if(request.getSession().getAttribute("order") != null)
				order = (int) request.getSession().getAttribute("order");
		} else{
			// Asking again for the column already in the session flips the order. With session
			// "Size"/1, sortBy=Size gives -1, and the next request gives 1 again. A different
			// column resets the order to 1.
			if(sortBy.equals(request.getSession().getAttribute("sortBy")) && (request.getSession().getAttribute("order") != null)){
				order = -1 * (int) request.getSession().getAttribute("order");
			}
			session.setAttribute("sortBy", sortBy);
		}
		session.setAttribute("order", order);
		
		String basePath = getServletConfig().getServletContext().getInitParameter("sysBasePath");
		path = request.getParameter("path");
		// A rejected or absent path does not change the session root; the previous root is shown,
		// or the base itself when none is stored.
		if(path != null && isInsideBase(basePath, new File(basePath + path.replace("/", File.separator)))){
			root = path;
			session.setAttribute("root", root);
		}
		 else{
			root = (String) request.getSession().getAttribute("root");
			 if( root == null ) {
				 root = "";
			 }
		 }

		ArrayList<FileAttributesBean> files = fo.generateFileList( getServletConfig().getServletContext().getInitParameter("sysBasePath") + root.replace("/", File.separator));
		
		// 1 sorts by name, 2 by size and 3 by last modified; a null or unrecognised sortBy falls
		// back to name.
		if(sortBy == null){
			files = fo.sortFiles(files, 1, order);
		}else if(sortBy.equals("Size")){
			files = fo.sortFiles(files, 2, order);
		}else if(sortBy.equals("LastModified")){
			files = fo.sortFiles(files, 3, order);
		}else{
			files = fo.sortFiles(files, 1, order);
		}
		
		// For example, root "/a/b" gives backPath "/a", and "/a" gives "", which is the base.
		if(root.length() > 0) {
			// Assumes root uses "/" separators; a root without "/" goes back to sysBasePath.
			backPath = root.substring(0, Math.max(0, root.lastIndexOf("/")));
		}
		request.setAttribute("files", files);
		request.setAttribute("root", root);
		request.setAttribute("backPath", backPath);
		request.getRequestDispatcher("/Files.jsp").forward(request, response);
	}

	/**
	 * The same canonical-prefix containment check as in DownloadFile: the base itself or anything
	 * below it passes.
	 */
	private static boolean isInsideBase(String base, File file) throws IOException {
		String basePath = new File(String.valueOf(base)).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.equals(basePath) || target.startsWith(prefix);
	}
}
