<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Account management (AccController); included by template/tab_lay_out.jsp --%>
<section id="account" style="visibility:${demoVisibilityValue}">
	<h2><spring:message code="lsc.page.account.list" /></h2>
	<table class="list" id="userTable">
		<thead><tr>
			<th><spring:message code="lsc.page.user_id" /></th>
			<th><spring:message code="lsc.page.account.user_name" /></th>
			<th><spring:message code="lsc.page.account.user_type" /></th>
			<th><spring:message code="lsc.page.account.menus" /></th>
			<th><spring:message code="lsc.page.account.reg_date" /></th>
			<th><spring:message code="lsc.page.account.mod_date" /></th>
			<th></th>
		</tr></thead>
		<tbody></tbody>
	</table>

	<h3 id="formTitle"><spring:message code="lsc.page.account.add" /></h3>
	<form id="userForm">
		<input type="hidden" id="mode" value="add">
		<label><spring:message code="lsc.page.user_id" /> <input type="text" id="f_user_id" required></label>
		<label><spring:message code="lsc.page.account.user_name" /> <input type="text" id="f_user_name"></label>
		<label id="currentRow" style="display:none"><spring:message code="lsc.page.account.current_password" /> <input type="password" id="f_current_password"></label>
		<label><spring:message code="lsc.page.account.new_password" /> <input type="password" id="f_user_password"></label>
		<div id="menuRow" style="${menuSettingRowStyle}">
			<spring:message code="lsc.page.account.menus" />:
			<c:forEach var="menu" items="${mainMenuList}">
				<label><input type="checkbox" name="menu" value="<c:out value='${menu.menuId}' />"> <c:out value="${menu.menuName}" /></label>
			</c:forEach>
		</div>
		<button type="submit" id="saveBtn"><spring:message code="lsc.page.account.update" /></button>
		<button type="button" id="addBtn" style="${userAddBtnStyle}"><spring:message code="lsc.page.account.add" /></button>
	</form>
	<p id="accountMessage" class="error"></p>
</section>
<script>
(function () {
	var userType = '<c:out value="${userType}" />';
	var deleteStyle = '<c:out value="${userDeleteBtnStyle}" />';
	var tbody = document.querySelector('#userTable tbody');

	function message(r) {
		lsc.text('accountMessage', r.message || (r.status === 's' ? '<spring:message code="lsc.page.account.saved" />' : ''));
	}

	function checkedMenus() {
		return Array.prototype.map.call(document.querySelectorAll('#menuRow input:checked'), function (e) { return e.value; }).join(',');
	}

	function edit(row) {
		document.getElementById('mode').value = 'update';
		document.getElementById('f_user_id').value = row[0];
		document.getElementById('f_user_id').readOnly = true;
		document.getElementById('f_user_name').value = row[1];
		document.getElementById('currentRow').style.display = '';
		var menus = (row[3] || '').split(',');
		document.querySelectorAll('#menuRow input').forEach(function (e) { e.checked = menus.indexOf(e.value) >= 0; });
	}

	function load() {
		lsc.post('/acc/userSelect.do', { draw: 1, start: 0, length: 1000, 'order[0][column]': 0, 'order[0][dir]': 'asc' }).then(function (r) {
			tbody.innerHTML = '';
			r.data.forEach(function (row) {
				var tr = document.createElement('tr');
				[row[0], row[1], row[2] === '0' ? '<spring:message code="lsc.page.account.admin" />' : '<spring:message code="lsc.page.account.normal" />', row[3], row[4], row[5]].forEach(function (v) {
					var td = document.createElement('td');
					td.textContent = v == null ? '' : v;
					tr.appendChild(td);
				});
				var td = document.createElement('td');
				var e = document.createElement('button');
				e.textContent = '<spring:message code="lsc.page.account.edit" />';
				e.onclick = function () { edit(row); };
				td.appendChild(e);
				if (row[2] !== '0') {
					var d = document.createElement('button');
					d.textContent = '<spring:message code="lsc.page.account.delete" />';
					d.setAttribute('style', deleteStyle);
					d.onclick = function () { lsc.post('/acc/userRemove.do', { user_id: lsc.b64(row[0]) }).then(function (r) { message(r); load(); }); };
					td.appendChild(d);
				}
				tr.appendChild(td);
				tbody.appendChild(tr);
			});
		});
	}

	document.getElementById('addBtn').onclick = function () {
		document.getElementById('userForm').reset();
		document.getElementById('mode').value = 'add';
		document.getElementById('f_user_id').readOnly = false;
		document.getElementById('currentRow').style.display = 'none';
	};

	document.getElementById('userForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		var id = document.getElementById('f_user_id').value;
		var name = document.getElementById('f_user_name').value;
		var pw = document.getElementById('f_user_password').value;
		var current = document.getElementById('f_current_password').value;
		var add = document.getElementById('mode').value === 'add';
		lsc.sessionId().then(function (sid) {
			var p = { user_name: lsc.base64(name), menu_list: checkedMenus(),
				user_password: pw ? lsc.encrypt(pw, sid) : '' };
			if (add) {
				p.user_id = id;
				return lsc.post('/acc/userRegister.do', p);
			}
			p.user_id = lsc.b64(id);
			p.current_password = current ? lsc.encrypt(current, sid) : '';
			return lsc.post('/acc/userUpdate.do', p);
		}).then(function (r) { message(r); load(); });
	});

	load();
})();
</script>
