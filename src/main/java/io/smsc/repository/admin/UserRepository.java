/*
 * Declares the Spring Data repository for admin users, which Spring implements at runtime and
 * Spring Data REST publishes under /users, with query-string filtering through Querydsl. Each
 * inherited read, count, exists, save and delete method is redeclared only to attach a Spring
 * Security rule and, for reads, an entity graph. The POWER_ADMIN_USER role passes every rule,
 * while ADMIN_USER also needs the matching ADMIN_USER_* authority. Reads run in the read-only
 * transaction set on the interface, and every write method opts back into a writable one.
 */
package io.smsc.repository.admin;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;

import io.smsc.model.admin.QUser;
import io.smsc.model.admin.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;
import org.springframework.data.querydsl.binding.QuerydslBinderCustomizer;
import org.springframework.data.querydsl.binding.QuerydslBindings;
import org.springframework.data.querydsl.binding.SingleValueBinding;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.data.rest.core.annotation.RestResource;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.access.prepost.PreFilter;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@RepositoryRestResource(collectionResourceRel = "users", path = "users")
@Transactional(readOnly = true)
@Repository("AdminUserRepository")
public interface UserRepository extends PagingAndSortingRepository<User, Long>, QueryDslPredicateExecutor<User>, QuerydslBinderCustomizer<QUser> {

	/**
	 * Shapes how REST query parameters become a Querydsl predicate. Any String property is matched
	 * as a case-insensitive substring using the first value given, so ?username=jo matches "John"
	 * and "majo". The password path is excluded, so no request can filter users by password.
	 */
	@Override
	default void customize(QuerydslBindings bindings, QUser root) {
		bindings.bind(String.class).first(
				(SingleValueBinding<StringPath, String>) StringExpression::containsIgnoreCase);
		bindings.excluding(root.password);
	}

	/**
	 * The check runs after the query, so the user and its graph are loaded before a caller without
	 * ADMIN_USER_READ gets an access-denied error. The entity graph fetches dashboards, roles,
	 * authorities, groups and salutation together with the user.
	 */
	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PostAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	User findOne(Long id);

	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (#user?.isNew() and hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_CREATE')) or (!#user?.isNew() and hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_WRITE'))")
	@Override
	User save(@Param("user") User user);

	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_DELETE'))")
	@Override
	void delete(Long id);

	/**
	 * Has no security rule and no REST route, so it can be called only from code inside the
	 * application. It uses the same eager graph as findOne and returns null when no username
	 * matches.
	 */
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@RestResource(exported = false)
	User findByUsername(@Param("username") String username);

	/**
	 * Same access as findByUsername, keyed on email instead.
	 */
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@RestResource(exported = false)
	User findByEmail(@Param("email") String email);

	/**
	 * Selects the row whose id equals the current principal's id. Any authenticated user can
	 * therefore read their own record without ADMIN_USER_READ. It is not hidden from REST, so
	 * Spring Data REST offers it as a search resource. AdminUser is the JPQL entity name.
	 */
	@PreAuthorize("isAuthenticated()")
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@Query("select u from AdminUser u where u.id = ?#{ principal?.id }")
	User me();

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Page<User> findAll(Pageable pageable);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Page<User> findAll(Predicate predicate, Pageable pageable);

	/**
	 * Unlike the collection reads, this uses a post-check like findOne(Long), so the query runs
	 * before access is decided.
	 */
	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PostAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	User findOne(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(Predicate predicate, Sort sort);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(Predicate predicate, OrderSpecifier<?>[] orderSpecifiers);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(OrderSpecifier<?>[] orderSpecifiers);

	/**
	 * Counting needs its own ADMIN_USER_COUNT authority; READ alone does not grant it.
	 */
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_COUNT'))")
	long count(Predicate predicate);

	/**
	 * Existence checks need ADMIN_USER_EXISTS, separate from READ.
	 */
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_EXISTS'))")
	boolean exists(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(Sort sort);

	/**
	 * PreFilter tests each element on its own and drops the ones the caller may not save instead
	 * of failing the call. For example, given one new and one existing user, a caller holding only
	 * CREATE saves just the new one.
	 */
	@Transactional
	@PreFilter("hasRole('POWER_ADMIN_USER') or (filterObject.isNew() and hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_CREATE')) or (!filterObject.isNew() and hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_WRITE'))")
	@Override
	<S extends User> Iterable<S> save(Iterable<S> entities);

	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_EXISTS'))")
	boolean exists(Long id);

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll();

	@Override
	@EntityGraph(attributePaths = { "dashboards", "roles", "authorities", "groups", "salutation" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_READ'))")
	Iterable<User> findAll(Iterable<Long> identifiers);

	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_COUNT'))")
	long count();

	@Transactional
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_DELETE'))")
	void delete(User entity);

	/**
	 * The rule never refers to filterObject, so it gives the same answer for every element. Either
	 * the whole collection is deleted, or it is emptied and nothing is deleted, with no error
	 * raised.
	 */
	@Transactional
	@PreFilter("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_DELETE'))")
	@Override
	void delete(Iterable<? extends User> entities);

	/**
	 * Removes every admin user under the same DELETE rule as single deletes.
	 */
	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('ADMIN_USER_DELETE'))")
	@Override
	void deleteAll();

}
