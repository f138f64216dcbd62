<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Device dialog of the network map (DsvController.dialogWatch): the device's collects and their last logs --%>
<div class="dsvDialog">
	<h3>${title}</h3>
	<%@ include file="collect_table.jspf" %>
</div>
