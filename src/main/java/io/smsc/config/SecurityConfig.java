/*
 * Sets up login for every request: callers must send HTTP Basic credentials, which are checked
 * against admin users looked up by username in the repository. The loader turns each stored role
 * and authority string into a granted authority. It wraps them, with the user's database id, in a
 * principal that method-security expressions can read.
 */
package io.smsc.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import io.smsc.model.admin.User;
import io.smsc.repository.admin.UserRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * HTTP Basic login as an admin user; the repositories' annotations guard every call. Spring Boot
 * registers spring-security-data's SecurityEvaluationContextExtension, so me() can read principal?.id.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// With CSRF off, write requests need only Basic credentials and no CSRF token; any request
		// without valid credentials is answered with 401.
		http.csrf().disable().httpBasic().and().authorizeRequests().anyRequest().authenticated();
	}

	/**
	 * Roles become ROLE_ authorities, the user's authorities plain ones.
	 */
	@Bean
	public UserDetailsService userDetailsService(UserRepository userRepository) {
		return username -> {
			User user = userRepository.findByUsername(username);
			// UserDetailsService must throw for an unknown name rather than return null; the Basic
			// login then fails with 401.
			if (user == null) {
				throw new UsernameNotFoundException(username);
			}
			List<GrantedAuthority> authorities = new ArrayList<>();
			// For example, role ADMIN_USER and authority ADMIN_USER_READ become ROLE_ADMIN_USER
			// and ADMIN_USER_READ.
			user.getRoles().forEach(role -> authorities.add(new SimpleGrantedAuthority("ROLE_" + role)));
			user.getAuthorities().forEach(authority -> authorities.add(new SimpleGrantedAuthority(authority)));
			// Keeping the database id on the principal lets security expressions compare it with
			// entity ids without another lookup.
			return new UserPrincipal(user.getId(), user.getUsername(), user.getPassword(), authorities);
		};
	}

	/**
	 * Spring's User plus the id of the admin user it was loaded from; the constructor is
	 * package-private, so only code in this package builds one.
	 */
	public static class UserPrincipal extends org.springframework.security.core.userdetails.User {

		private final Long id;

		UserPrincipal(Long id, String username, String password, Collection<GrantedAuthority> authorities) {
			super(username, password, authorities);
			this.id = id;
		}

		public Long getId() {
			return id;
		}
	}
}
