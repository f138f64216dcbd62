package com.selnolia.lsc.web.col;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.selnolia.lsc.web.cmm.BaseController;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.springframework.stereotype.Controller;

@Controller
public class CollectController extends BaseController {

	/**
	 * Creates a JWT token signed with HMAC-SHA256 using the API key.
	 *
	 * @param applicationId application id put into the "appid" claim
	 * @param apiKey key used to sign the token
	 * @param httpMethod HTTP method of the request
	 * @param rawUrl URL of the request
	 * @param headers request headers
	 * @param requestBody request body
	 * @return the signed token
	 * @throws NoSuchAlgorithmException if SHA-256 is not available
	 */
	private String createJwtToken(String applicationId, String apiKey, String httpMethod, String rawUrl, String headers, String requestBody) throws NoSuchAlgorithmException {
		// This is seconds since the epoch, not milliseconds.
		long iat = Instant.now().getEpochSecond();
	    Algorithm algorithm = Algorithm.HMAC256(apiKey);
	    String token = JWT.create()
	        .withClaim("appid", applicationId)
	        .withClaim("iat", iat)
	        .withClaim("version", "v1")
	        .withClaim(
	            "checksum",
	            createChecksum(httpMethod, rawUrl, headers, requestBody)
	        )
	        .sign(algorithm);

	    return token;
	}

	/**
	 * Creates a Base64-encoded SHA-256 checksum of "METHOD|url|headers|body".
	 *
	 * @param httpMethod HTTP method of the request
	 * @param rawUrl URL of the request
	 * @param headers request headers
	 * @param requestBody request body
	 * @return the checksum
	 * @throws NoSuchAlgorithmException if SHA-256 is not available
	 */
	private String createChecksum(String httpMethod, String rawUrl, String headers, String requestBody) throws NoSuchAlgorithmException {

		StringBuilder dataStr = new StringBuilder();
		// The other side must rebuild this exact string. The method is uppercased and the URL
		// lowercased with Locale.ROOT, because a default locale such as Turkish changes letters
		// like "i". Headers and body go in unchanged, and a null one appears as "null".
		dataStr.append(httpMethod.toUpperCase(Locale.ROOT))
		.append("|")
		.append(rawUrl.toLowerCase(Locale.ROOT))
		.append("|")
		.append(headers)
		.append("|")
		.append(requestBody);

		byte[] checksum = null;
		MessageDigest md = null;

		md = MessageDigest.getInstance("SHA-256");
		// Fixing the bytes to UTF-8 keeps the digest independent of the platform charset.
		checksum = md.digest(dataStr.toString().getBytes(StandardCharsets.UTF_8));

		return Base64.encodeBase64String(checksum);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast to T is erased and never checked, so the original throwable propagates
		// unchanged. The return type only lets callers write "throw rethrow$(e)".
		throw (T) thrown;
	}
}
