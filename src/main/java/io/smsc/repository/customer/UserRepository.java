/*
 * Declares the Spring Data repository for customer users, published by Spring Data REST under
 * /customer-users and filterable through Querydsl query parameters. Each inherited method is
 * redeclared to add a Spring Security rule. POWER_ADMIN_USER always passes, while ADMIN_USER also
 * needs a CUSTOMER_USER_* authority. Reads eagerly fetch only the customer association and run in
 * the interface's read-only transaction, while every write method opens a writable one.
 */
package io.smsc.repository.customer;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.core.types.dsl.StringPath;

import io.smsc.model.customer.QUser;
import io.smsc.model.customer.User;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.EntityGraph;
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

@RepositoryRestResource(collectionResourceRel = "customer-users", path = "customer-users")
@Transactional(readOnly = true)
@Repository("CustomerUserRepository")
public interface UserRepository extends PagingAndSortingRepository<User, Long>, QueryDslPredicateExecutor<User>, QuerydslBinderCustomizer<QUser> {

	/**
	 * Turns each String query parameter into a case-insensitive substring match on its first
	 * value, so ?username=AN matches "anna" and "Dan". The password path is excluded so it cannot
	 * be filtered on.
	 */
	@Override
	default void customize(QuerydslBindings bindings, QUser root) {
		bindings.bind(String.class).first(
				(SingleValueBinding<StringPath, String>) StringExpression::containsIgnoreCase);
		bindings.excluding(root.password);
	}

	/**
	 * The rule is checked after loading, so a caller without CUSTOMER_USER_READ still triggers the
	 * query before being denied. The graph joins the owning customer into the same fetch.
	 */
	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PostAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	User findOne(Long id);

	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (#user?.isNew() and hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_CREATE')) or (!#user?.isNew() and hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_WRITE'))")
	@Override
	User save(@Param("user") User user);

	/**
	 * Deleting by id needs CUSTOMER_USER_DELETE.
	 */
	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_DELETE'))")
	@Override
	void delete(Long id);

	/**
	 * Has no security rule and no REST route, so only in-process callers can use it. It returns
	 * null when no username matches.
	 */
	@EntityGraph(attributePaths = { "customer" })
	@RestResource(exported = false)
	User findByUsername(@Param("username") String username);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Page<User> findAll(Pageable pageable);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Page<User> findAll(Predicate predicate, Pageable pageable);

	/**
	 * Post-checked like findOne(Long), unlike the collection reads, which are checked before
	 * querying.
	 */
	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PostAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	User findOne(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(Predicate predicate, Sort sort);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(Predicate predicate, OrderSpecifier<?>[] orderSpecifiers);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(OrderSpecifier<?>[] orderSpecifiers);

	/**
	 * Needs CUSTOMER_USER_COUNT; READ does not cover counting.
	 */
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_COUNT'))")
	long count(Predicate predicate);

	/**
	 * Needs CUSTOMER_USER_EXISTS, kept apart from READ.
	 */
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_EXISTS'))")
	boolean exists(Predicate predicate);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(Sort sort);

	/**
	 * Each element is checked separately, and disallowed ones are silently removed before saving.
	 * For example, with only CUSTOMER_USER_WRITE, new users in the batch are skipped while updates
	 * go through.
	 */
	@Transactional
	@PreFilter("hasRole('POWER_ADMIN_USER') or (filterObject.isNew() and hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_CREATE')) or (!filterObject.isNew() and hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_WRITE'))")
	@Override
	<S extends User> Iterable<S> save(Iterable<S> entities);

	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_EXISTS'))")
	boolean exists(Long id);

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll();

	@Override
	@EntityGraph(attributePaths = { "customer" })
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_READ'))")
	Iterable<User> findAll(Iterable<Long> identifiers);

	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_COUNT'))")
	long count();

	@Transactional
	@Override
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_DELETE'))")
	void delete(User entity);

	/**
	 * The rule has no filterObject term, so every element gets the same verdict. Either all given
	 * users are deleted or none are, without an exception.
	 */
	@Transactional
	@PreFilter("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_DELETE'))")
	@Override
	void delete(Iterable<? extends User> entities);

	/**
	 * Deletes every customer user, guarded by the same DELETE rule.
	 */
	@Transactional
	@PreAuthorize("hasRole('POWER_ADMIN_USER') or (hasRole('ADMIN_USER') and hasAuthority('CUSTOMER_USER_DELETE'))")
	@Override
	void deleteAll();

}
