<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- Custom device view designer (CustomDeviceViewController, CustomImageController): a device's
     diagram as JSON (nodeDataArray), its images and collects; editable "false" is the view only --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><spring:message code="lsc.page.designer" /></title>
<link rel="stylesheet" href="/assets/css/lsc.css">
<script src="/assets/js/lsc.js"></script>
</head>
<body>
<main>
	<h2><spring:message code="lsc.page.designer" /> #<c:out value="${deviceInfoId}" /></h2>
	<div class="palette">
		<c:forEach var="o" items="${objectSymbolList}">
			<button type="button" class="addObject edit" data-source="<c:out value='${o.source}' />" title="<c:out value='${o.typeName}' />">
				<img src="/<c:out value='${o.source}' />" alt="" width="24"> <c:out value="${o.shortName}" /></button>
		</c:forEach>
	</div>
	<form id="uploadForm" class="edit">
		<input type="file" name="file" id="imageFile" accept=".jpg,.jpeg,.png,.bmp,.gif,.ico">
		<button type="submit"><spring:message code="lsc.page.designer.upload" /></button>
	</form>
	<div id="images"></div>
	<textarea id="dsvText" rows="10" cols="120">{"nodeDataArray":[],"linkDataArray":[]}</textarea>
	<div>
		<button type="button" id="loadBtn"><spring:message code="lsc.page.dsv.load" /></button>
		<button type="button" id="saveBtn" class="edit"><spring:message code="lsc.page.dsv.save" /></button>
		<button type="button" id="settingBtn" class="edit">getSettingList</button>
		<button type="button" id="watchBtn">deviceWatchList</button>
	</div>
	<div id="preview"></div>
	<pre id="answer"></pre>
</main>
<script>
(function () {
	var deviceInfoId = '<c:out value="${deviceInfoId}" />';
	var text = document.getElementById('dsvText');
	if ('<c:out value="${editable}" />' !== 'true') {
		document.querySelectorAll('.edit').forEach(function (e) { e.style.display = 'none'; });
		text.readOnly = true;
	}
	function show(r) { document.getElementById('answer').textContent = JSON.stringify(r, null, 1); return r; }
	function model() { var m = JSON.parse(text.value || '{}'); m.nodeDataArray = m.nodeDataArray || []; m.linkDataArray = m.linkDataArray || []; return m; }
	function addImage(source) {
		var m = model();
		m.nodeDataArray.push({ key: 'img' + Date.now(), category: 'image', source: source, loc: (60 * m.nodeDataArray.length) + ' 60' });
		text.value = JSON.stringify(m, null, 1);
		draw();
	}
	/** the diagram's images at their loc, plainest drawing */
	function draw() {
		var box = document.getElementById('preview');
		box.innerHTML = '';
		box.style.position = 'relative';
		box.style.height = '400px';
		model().nodeDataArray.forEach(function (n) {
			if (!n.source) { return; }
			var img = document.createElement('img'), xy = String(n.loc || '0 0').split(' ');
			img.src = (n.source.charAt(0) === '/' ? '' : '/') + n.source;
			img.style.position = 'absolute'; img.style.left = xy[0] + 'px'; img.style.top = xy[1] + 'px'; img.style.maxWidth = '300px';
			box.appendChild(img);
		});
	}
	function imageRow(id) {
		var div = document.createElement('div'), img = document.createElement('img'), use = document.createElement('button'), del = document.createElement('button');
		img.src = '/custom/getImage.do?fileId=' + id; img.height = 48;
		use.type = del.type = 'button';
		use.textContent = '<spring:message code="lsc.page.dsv.place" />';
		use.onclick = function () { addImage('custom/getImage.do?fileId=' + id); };
		del.textContent = '<spring:message code="lsc.page.dash.delete" />';
		del.onclick = function () { lsc.post('/custom/deleteCustomImage.do', { fileId: id }).then(show).then(function (r) { if (r.status === 's') { div.remove(); } }); };
		[img, use, del].forEach(function (e) { div.appendChild(e); });
		document.getElementById('images').appendChild(div);
	}
	document.querySelectorAll('.addObject').forEach(function (b) { b.onclick = function () { addImage(b.getAttribute('data-source')); }; });
	document.getElementById('uploadForm').addEventListener('submit', function (ev) {
		ev.preventDefault();
		fetch('/custom/imageUpload.do', { method: 'POST', body: new FormData(this), credentials: 'same-origin' })
			.then(function (x) { return x.json(); }).then(show).then(function (r) { if (r.status === 's') { imageRow(r.cmmFileId); } });
	});
	document.getElementById('loadBtn').onclick = function () {
		lsc.post('/custom/loadCustomDeviceDsvData.do', { deviceInfoId: deviceInfoId }).then(show).then(function (r) { if (r.data) { text.value = r.data; draw(); } });
	};
	document.getElementById('saveBtn').onclick = function () {
		lsc.post('/custom/saveCustomDeviceDsv.do', { deviceInfoId: deviceInfoId, customDsv: lsc.base64(JSON.stringify(model())), initTree: 0 }).then(show);
	};
	document.getElementById('settingBtn').onclick = function () { lsc.post('/custom/getSettingList.do', { deviceInfoId: deviceInfoId, draw: 1 }).then(show); };
	document.getElementById('watchBtn').onclick = function () { lsc.post('/custom/deviceWatchList.do', { deviceInfoId: deviceInfoId }).then(show); };
	document.getElementById('loadBtn').onclick();
})();
</script>
</body>
</html>
