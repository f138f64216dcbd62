/*
 * Collection pages (col/*.jsp): one plain form per endpoint. Each form lists the parameters the
 * controller reads; a ticked "b64" box sends the value as getParamBase64DecodedString expects it
 * (lsc.base64). Names ending in [] take comma-separated values. The answer is shown as text,
 * or as HTML for the fragment views.
 */
var col = (function () {

	function el(tag, attrs, text) {
		var e = document.createElement(tag);
		Object.keys(attrs || {}).forEach(function (k) { e.setAttribute(k, attrs[k]); });
		if (text != null) { e.textContent = text; }
		return e;
	}

	function body(rows) {
		var b = new URLSearchParams();
		rows.forEach(function (r) {
			var v = r.input.value;
			if (r.name.slice(-2) === '[]') {
				if (v !== '') { v.split(',').forEach(function (x) { b.append(r.name, r.b64.checked ? lsc.base64(x) : x); }); }
			} else if (v !== '' || !r.b64.checked) {
				b.append(r.name, r.b64.checked ? lsc.base64(v) : v);
			}
		});
		return b;
	}

	/** Sends the form; "view" endpoints (HTML fragments) are shown as HTML, downloads as a file. */
	function send(url, rows, out, kind, done) {
		if (kind === 'download') {
			var f = el('form', { method: 'POST', action: url });
			body(rows).forEach(function (v, k) { var i = el('input', { type: 'hidden', name: k }); i.value = v; f.appendChild(i); });
			document.body.appendChild(f);
			f.submit();
			f.remove();
			return;
		}
		fetch(url, { method: 'POST', body: body(rows), credentials: 'same-origin' }).then(function (r) {
			return r.text().then(function (t) { return { ok: r.ok, status: r.status, text: t }; });
		}).then(function (r) {
			if (kind === 'view') {
				out.innerHTML = r.text;
			} else {
				var t = r.text;
				try { t = JSON.stringify(JSON.parse(t), null, 1); } catch (e) { /* not JSON */ }
				out.textContent = (r.ok ? '' : r.status + ' ') + t;
			}
			if (done) { done(r); }
		}).catch(function (e) { out.textContent = String(e); });
	}

	/**
	 * One form per endpoint.
	 * @param box element to fill
	 * @param endpoints {url: [[name, b64 (1/0)], ...]}
	 * @param opts {values: {name: default}, kinds: {url: 'view'|'download'}, done: function(url, answer)}
	 */
	function forms(box, endpoints, opts) {
		opts = opts || {};
		Object.keys(endpoints).forEach(function (url) {
			var f = el('form', { 'class': 'endpoint', 'data-url': url });
			f.appendChild(el('b', null, url));
			var rows = [];
			endpoints[url].forEach(function (p) {
				var l = el('label', null, p[0] + ' ');
				var i = el('input', { type: 'text', name: p[0] });
				if (opts.values && opts.values[p[0]] != null) { i.value = opts.values[p[0]]; }
				var b = el('input', { type: 'checkbox', title: 'b64' });
				b.checked = !!p[1];
				l.appendChild(i);
				l.appendChild(b);
				f.appendChild(l);
				rows.push({ name: p[0], input: i, b64: b });
			});
			f.appendChild(el('button', { type: 'submit' }, 'Send'));
			var out = el('pre', { 'class': 'answer' });
			f.appendChild(out);
			f.addEventListener('submit', function (ev) {
				ev.preventDefault();
				send(url, rows, out, (opts.kinds || {})[url], opts.done ? function (r) { opts.done(url, r); } : null);
			});
			box.appendChild(f);
		});
	}

	/** Puts a value into every field of that name in the box (e.g. the selected device_id). */
	function fill(box, name, value) {
		box.querySelectorAll('input[name="' + name + '"]').forEach(function (i) { i.value = value; });
	}

	return { forms: forms, fill: fill, send: send };
})();
