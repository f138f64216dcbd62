/*
 * Spring Security provider for form login. It takes the id and the encrypted credential from the
 * token, gets the session id from the web details, and decrypts and checks the password through
 * DigestUtil against the row AccountMgmtService returns. On success it builds an authenticated
 * token whose details carry the display name that LoginSuccessHandler later stores in the session.
 */
package com.selnolia.lsc.security;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

import com.selnolia.lsc.db.account.service.AccountMgmtService;
import com.selnolia.lsc.db.account.vo.UserMgmtVO;
import com.selnolia.lsc.utils.encrypt.DigestUtil;

/**
 * Form login check: the password arrives encrypted with the session id (as on the account
 * screen), is decrypted, hashed and compared with the stored account row.
 */
public class LoginAuthenticationProvider implements AuthenticationProvider {

	private static final Logger logger = LogManager.getLogger(LoginAuthenticationProvider.class);

	/**
	 * Each provider instance creates its own AccountMgmtService.
	 */
	private AccountMgmtService accountMgmtService = new AccountMgmtService();

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		String userId = authentication.getName();
		String sessionId = null;
		if (authentication.getDetails() instanceof WebAuthenticationDetails) {
			sessionId = ((WebAuthenticationDetails) authentication.getDetails()).getSessionId();
		}
		// Without WebAuthenticationDetails there is no session id, so decryptWithSessionKey
		// returns null and verifyPassword returns false: such logins are always rejected.
		String password = DigestUtil.decryptWithSessionKey(String.valueOf(authentication.getCredentials()), sessionId);

		UserMgmtVO user = accountMgmtService.selectUserWithPassword(userId);
		// An unknown id and a wrong password take the same branch and raise the same message, so
		// the response does not tell them apart.
		if (user == null || !DigestUtil.verifyPassword(password, user.getUserPassword(), user.getHashAlg())) {
			logger.info("login failed : " + userId);
			throw new BadCredentialsException("login failed");
		}

		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		// A user type of "0" maps to ROLE_ADMIN; any other value, null included, maps to
		// ROLE_USER.
		authorities.add(new SimpleGrantedAuthority("0".equals(user.getUserType()) ? "ROLE_ADMIN" : "ROLE_USER"));
		// The principal is the id from the stored row, not the typed name, and the credentials are
		// left null. The three-argument constructor marks the token authenticated.
		UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(user.getUserId(), null, authorities);
		// the display name, kept in the session by LoginSuccessHandler
		result.setDetails(user.getUserName() == null ? "" : user.getUserName());
		logger.info("login : " + userId);
		return result;
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// ProviderManager passes only username/password tokens and their subclasses to
		// authenticate and skips this provider for other types.
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}
}
