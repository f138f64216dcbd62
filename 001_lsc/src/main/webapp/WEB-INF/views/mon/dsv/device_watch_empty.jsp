<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Device dialog when the device is not found (DsvController.dialogWatch) --%>
<div class="dsvDialog"><p><spring:message code="lsc.page.dsv.no_device" /></p></div>
