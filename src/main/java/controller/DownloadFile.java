/*
 * A servlet that hands out files in two steps. A request with filePath stores the current time, a
 * hash of time plus path, and the path through DbQuery, then returns an HTML page with a link
 * carrying that hash. A request with link looks the hash up, rebuilds the path under the
 * sysBasePath context parameter, checks that it stays inside that base, and streams the file as an
 * attachment. Both branches delete rows older than 30 minutes (1800000 ms), so links expire. When
 * both parameters are present, link wins; with neither, an "Invalid Request" page is returned.
 */
package controller;

import dao.DbQuery;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/DownloadFile")
public class DownloadFile extends HttpServlet {
 
	private static final long serialVersionUID = 1L;
	/**
	 * Number of bytes copied per read while streaming a file.
	 */
	private static final int BUFSIZE = 4096;
 
	public void init() {}
 
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String filePath = request.getParameter("filePath");
		String link = request.getParameter("link");
		
		if( link != null ){ 	// Serve a file through a previously generated link
			
			// cleanUp runs before getFilePath, so an expired link is already gone when it is
			// looked up: a link created at time t and requested at t+1800001 gives a cutoff of
			// t+1, and its row is deleted.
			long downloadTime = System.currentTimeMillis();
			
			DbQuery dq = new DbQuery();
			// Drop links older than 30 minutes
			dq.cleanUp(downloadTime - 1800000);
			
			// A non-numeric link finds no file.
			try {
				// The link is the int hash printed by the generating branch and may be negative;
				// parseInt accepts values such as "-123".
				filePath = dq.getFilePath(Integer.parseInt(link));
			} catch (NumberFormatException e) {
				filePath = null;
			}
			// The connection is closed before streaming begins, so it is not held open during a
			// long transfer.
			dq.close();
			if(filePath != null){
				
				ServletContext context = getServletConfig().getServletContext();
				String mimetype = context.getMimeType(filePath);
				String basePath = context.getInitParameter("sysBasePath");
				// Stored paths use forward slashes and are rebuilt with the platform separator under
				// sysBasePath.
				filePath = basePath + filePath.replace("/", File.separator);
				
				File file = new File(filePath);
				int length = 0;
				
				// Both paths are compared in canonical form, so a stored path containing ".." that
				// resolves outside sysBasePath gets the error page and is not read.
				if(!isInsideBase(basePath, file)) {
					PrintWriter out = response.getWriter();
					out.println("<HTML><BODY><CENTER><BR/><BR/><BR/><BR/><BR/><B>Sorry, Invalid Request</B></CENTER></BODY></HTML>");
					return;
				}
				
				if(mimetype == null) { mimetype = "application/octet-stream"; }
	
				response.setContentType(mimetype);
				// The length is taken from the file before the body is written; a file that is
				// missing or unreadable here reports 0.
				response.setContentLengthLong(file.length());
				response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
	 
				ServletOutputStream outStream = response.getOutputStream();
				byte[] byteBuffer = new byte[BUFSIZE];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				
				try {
					// read returns -1 at end of file, which ends the copy; each pass writes only
					// the length bytes actually read.
					while( ( in != null ) && (( length = in.read(byteBuffer)) != -1 )) {
						outStream.write(byteBuffer,0,length);
					}
				} finally {
					in.close();
				}
				outStream.close();
			}else{
				PrintWriter out = response.getWriter();
				out.println("<HTML><BODY><CENTER><BR/><BR/><BR/><BR/><BR/><B>Sorry, Invalid Request</B></CENTER></BODY></HTML>");
			}
		} else if(filePath != null) { 	// Generate a download link for a file
			long downloadTime = System.currentTimeMillis();
			
			// The key is String.hashCode of the decimal millis joined to the path; for example,
			// time 123 and path "/a.txt" hash the string "123/a.txt".
			int hashcode = (downloadTime +  filePath).hashCode();
			
			DbQuery dq = new DbQuery();
			// The row is inserted before the purge. If the insert fails, the connection is still
			// closed, and then a ServletException is thrown so that no link to a missing row is
			// shown.
			boolean stored = dq.addEntry(downloadTime, hashcode, filePath);
			dq.cleanUp(downloadTime - 1800000);
			dq.close();
			if(!stored){
				throw new ServletException("The download link could not be stored");
			}
			
			PrintWriter out = response.getWriter();
			// filePath comes straight from the request, so it is HTML-escaped before being echoed;
			// the link is this servlet's request URL with the hash as the link parameter.
			out.println("<HTML><BODY><CENTER><BR/><BR/><BR/><BR/><BR/><TABLE> <TR> <TD> FILE NAME: </TD> <TD>" + escapeHtml(filePath) + "</TD> </TR>" +
						"<TR> <TD> Hase Code: </TD> <TD>" + hashcode + "</TD> </TR>" + "<TR> <TD> Download Time: </TD> <TD>"
						+ downloadTime + "</TD> </TR>" + "<TR> <TD> LINK: </TD> <TD>" + request.getRequestURL() + "?link=" + hashcode + "</TD> </TR>"
						+ "</TABLE>" + "</BODY></HTML>");

		}else{
			PrintWriter out = response.getWriter();
			out.println("<HTML><BODY><CENTER><BR/><BR/><BR/><BR/><BR/><B>Sorry, Invalid Request</B></CENTER></BODY></HTML>");
		}
	}

	/**
	 * True when file resolves to the base itself or to something below it. The trailing separator
	 * in prefix keeps a base of "/data" from accepting "/data2/x". String.valueOf turns a null
	 * base into the text "null".
	 */
	private static boolean isInsideBase(String base, File file) throws IOException {
		String basePath = new File(String.valueOf(base)).getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.equals(basePath) || target.startsWith(prefix);
	}

	private static String escapeHtml(String s) {
		// "&" is replaced first; otherwise the "&" in entities produced by the later replacements
		// would be escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
