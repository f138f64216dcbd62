<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Page shell of every menu page (MenuController.getCommonModel): header, menus, the page named by rtn_tab_menu_page --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="lsc.page.title" /></title>
<link rel="stylesheet" href="/assets/css/lsc.css">
<script src="/assets/js/lsc.js"></script>
</head>
<body>
<header>
	<span><spring:message code="lsc.page.title" /> <c:out value="${host_info}" /></span>
	<span>
		<a href="#" id="noticeLink"><spring:message code="lsc.page.notice" /> (<span id="noticeCount">0</span>)</a>
		<span id="userName"><c:out value="${user_name}" /></span>
		<a href="/admin/login/logout.do" id="logout"><spring:message code="lsc.page.logout" /></a>
	</span>
</header>
<div id="notices"></div>
<c:set var="activeMain" value="" />
<c:forEach var="sub" items="${subMenuList}">
	<c:if test="${sub.menuId == clickedMenuId}"><c:set var="activeMain" value="${sub.menuParent}" /></c:if>
</c:forEach>
<nav class="main">
	<c:forEach var="menu" items="${mainMenuList}">
		<a href="<c:out value='${menu.menuUrl}' />" class="${menu.menuId == activeMain ? 'active' : ''}"><c:out value="${menu.menuName}" /></a>
	</c:forEach>
</nav>
<nav class="sub">
	<c:forEach var="sub" items="${subMenuList}">
		<c:if test="${sub.menuParent == activeMain}">
			<a href="<c:out value='${sub.menuUrl}' />" class="${sub.menuId == clickedMenuId ? 'active' : ''}"><c:out value="${sub.menuName}" /></a>
		</c:if>
	</c:forEach>
</nav>
<main>
	<jsp:include page="/WEB-INF/views/${rtn_tab_menu_page}" />
</main>
<script>
// unread notices in the header (/noti/unreadNoticeList.do), marked read when opened
(function () {
	var box = document.getElementById('notices');
	function load() {
		lsc.post('/noti/unreadNoticeList.do').then(function (r) {
			lsc.text('noticeCount', r.noticeCount || 0);
			box.innerHTML = '';
			(r.noticeList || []).forEach(function (n) {
				var a = document.createElement('a');
				a.textContent = n.lscNoticeTitle;
				a.href = n.lscNoticeUrl || '#';
				a.target = '_blank';
				a.style.display = 'block';
				a.addEventListener('click', function () { lsc.post('/noti/noticeClicked.do', { notice_id: n.lscNoticeId }).then(load); });
				box.appendChild(a);
			});
		}).catch(function () {});
	}
	document.getElementById('noticeLink').addEventListener('click', function (ev) {
		ev.preventDefault();
		box.style.display = box.style.display === 'block' ? 'none' : 'block';
	});
	load();
})();
</script>
</body>
</html>
