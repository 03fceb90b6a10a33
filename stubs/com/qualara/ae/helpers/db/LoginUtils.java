/* Plain stand-in for the maker's Kerberos sign-in, which is not rebuilt: it contacts nothing and signs no one in. */
package com.qualara.ae.helpers.db;

import java.security.Principal;
import java.util.Collections;

import javax.security.auth.Subject;

public class LoginUtils {
	/** A subject that holds the token as its public credential, for the connect to run as. */
	public static Subject getSubject(String token, String databaseType) {
		return new Subject(false, Collections.<Principal>emptySet(), Collections.singleton(token), Collections.emptySet());
	}
}
