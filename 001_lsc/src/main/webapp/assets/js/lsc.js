/*
 * Shared helpers of the LSC pages: JSON calls, Base64 parameters and the password encryption
 * that DigestUtil.decryptWithSessionKey reverses.
 */
var lsc = (function () {

	function utf8(text) {
		return new TextEncoder().encode(text);
	}

	function bytesToBase64(bytes) {
		var s = '';
		for (var i = 0; i < bytes.length; i++) {
			s += String.fromCharCode(bytes[i]);
		}
		return btoa(s);
	}

	/** Plain Base64 of the UTF-8 text (user_id of the account calls). */
	function b64(text) {
		return bytesToBase64(utf8(text));
	}

	/** Parameter value for BaseController.getParamBase64DecodedString. */
	function base64(text) {
		return btoa(encodeURIComponent(text == null ? '' : text));
	}

	/** Password bytes XOR session id bytes, Base64 encoded. */
	function encrypt(text, sessionId) {
		var data = utf8(text), key = utf8(sessionId), out = new Uint8Array(data.length);
		for (var i = 0; i < data.length; i++) {
			out[i] = data[i] ^ key[i % key.length];
		}
		return bytesToBase64(out);
	}

	/** POST form parameters, answer parsed as JSON. */
	function post(url, params) {
		var body = new URLSearchParams();
		Object.keys(params || {}).forEach(function (k) { body.append(k, params[k]); });
		return fetch(url, { method: 'POST', body: body, credentials: 'same-origin' })
			.then(function (r) {
				if (!r.ok) { throw new Error(r.status + ' ' + url); }
				return r.json();
			});
	}

	function sessionId() {
		return post('/admin/login/getSessionId.do').then(function (r) { return r.session_id; });
	}

	function message(msgid) {
		return post('/get/message.do', { msgid: msgid }).then(function (r) { return r.message; });
	}

	function text(id, value) {
		var e = document.getElementById(id);
		if (e) { e.textContent = value; }
	}

	return { b64: b64, base64: base64, encrypt: encrypt, post: post, sessionId: sessionId, message: message, text: text };
})();
