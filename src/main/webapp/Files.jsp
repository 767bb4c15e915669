<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Files</title></head>
<body>
<h3>Folder: <c:out value="${empty root ? '/' : root}"/></h3>
<c:if test="${not empty root}">
	<c:url var="back" value="Files"><c:param name="path" value="${backPath}"/></c:url>
	<p><a href="<c:out value="${back}"/>">Back</a></p>
</c:if>
<table>
	<tr>
		<th><a href="Files?sortBy=Name">Name</a></th>
		<th><a href="Files?sortBy=Size">Size (KB)</a></th>
		<th><a href="Files?sortBy=LastModified">Last Modified</a></th>
	</tr>
	<c:forEach var="file" items="${files}">
		<c:url var="link" value="${file.notFolder ? 'DownloadFile' : 'Files'}">
			<c:param name="${file.notFolder ? 'filePath' : 'path'}" value="${root}/${file.name}"/>
		</c:url>
		<tr>
			<td><a href="<c:out value="${link}"/>"><c:out value="${file.name}"/></a></td>
			<td>${file.size}</td>
			<td><c:out value="${file.lastModified}"/></td>
		</tr>
	</c:forEach>
</table>
</body>
</html>
