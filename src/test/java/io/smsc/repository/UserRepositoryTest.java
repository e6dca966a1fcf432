/*
 * A parameterized Spring Boot test, run once for each row of resources(): admin users at /users
 * and customer users at /customer-users. Every test creates its own records and callers, made
 * unique by a shared static counter, so tests can share one database. Callers are real admin users
 * posted by the seeded "admin" account. Each one's password is its name, and its authorities are
 * the row's prefix joined to rights such as READ or DELETE. REST checks go through MockMvc with
 * the security filter chain, while repository checks set the security context directly.
 */
package io.smsc.repository;

import static java.util.stream.Collectors.joining;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.Assume.assumeTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.junit4.rules.SpringClassRule;
import org.springframework.test.context.junit4.rules.SpringMethodRule;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Runs every guarded operation against both repositories, over REST with HTTP Basic and through
 * the repository beans, as admin users holding the resource's rights.
 */
@RunWith(Parameterized.class)
@SpringBootTest
public class UserRepositoryTest {

	/**
	 * The Parameterized runner takes the place of SpringRunner, so these two rules load the Spring
	 * context and inject fields instead.
	 */
	@ClassRule
	public static final SpringClassRule SPRING_CLASS_RULE = new SpringClassRule();

	@Rule
	public final SpringMethodRule springMethodRule = new SpringMethodRule();

	@Parameters(name = "{0}")
	public static Object[][] resources() {
		// Columns are: REST path, authority prefix, repository bean name, JSON added to create
		// bodies, JSON path read after a fetch, and its expected value. The customer row links
		// each user to customer 1, which setUp makes sure exists.
		return new Object[][] {
				{ "users", "ADMIN_USER", "AdminUserRepository", ",\"roles\":[\"ADMIN_USER\"]", "$.roles[0]", "ADMIN_USER" },
				{ "customer-users", "CUSTOMER_USER", "CustomerUserRepository", ",\"customer\":{\"id\":1}", "$.customer.name", "Acme" } };
	}

	@Parameter(0)
	public String path;

	@Parameter(1)
	public String rightsPrefix;

	@Parameter(2)
	public String repositoryName;

	@Parameter(3)
	public String extraFields;

	@Parameter(4)
	public String fetchedPath;

	@Parameter(5)
	public String fetchedValue;

	/**
	 * Static, so numbering carries on across methods and both rows; each ++sequence yields a new
	 * suffix, which the unique username column needs.
	 */
	private static int sequence;

	@Autowired
	private WebApplicationContext context;

	@Autowired
	private Filter springSecurityFilterChain;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	private MockMvc mvc;

	private PagingAndSortingRepository<Object, Long> repository;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		// Adding the filter chain makes MockMvc enforce HTTP Basic and authorization the way the
		// running server does.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(springSecurityFilterChain).build();
		// The bean name comes from the row; the raw cast lets one test body call either
		// repository.
		repository = (PagingAndSortingRepository<Object, Long>) context.getBean(repositoryName);
		// MERGE with KEY inserts or updates row 1, so running it before every test leaves one Acme
		// row instead of failing on a duplicate.
		jdbcTemplate.update("merge into customer (id, name) key (id) values (1, 'Acme')");
	}

	@After
	public void tearDown() {
		// Repository tests set the context by hand, so clearing it stops one test's rights
		// carrying over to the next test on the same thread.
		SecurityContextHolder.clearContext();
	}

	@Test
	public void listIsPagedAndSortedForReaders() throws Exception {
		String stem = "list" + ++sequence;
		create(stem + "a");
		create(stem + "b");
		// With stem list3, list3a and list3b both match; sorting descending with page size 1 puts
		// only list3b on page one, while totalElements still counts 2.
		perform(caller("READ"), get("/" + path).param("username", stem).param("sort", "username,desc").param("size", "1"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$._embedded['" + path + "'][0].username").value(stem + "b"))
				.andExpect(jsonPath("$.page.totalElements").value(2));
		// COUNT alone does not allow listing (403); an unknown user fails login (401), and so does
		// a request with no credentials.
		perform(caller("COUNT"), get("/" + path)).andExpect(status().isForbidden());
		perform("nobody", get("/" + path)).andExpect(status().isUnauthorized());
		mvc.perform(get("/" + path)).andExpect(status().isUnauthorized());
	}

	@Test
	public void filterIsCaseInsensitiveContainsOnFirstValueAndNeverByPassword() throws Exception {
		String stem = "Flt" + ++sequence;
		create(stem + "Admin");
		// With stem Flt5 this creates Flt5Admin and sysflt5, and the filter FLT5 must find both. A
		// match on "nomatch" or on the password would drop the count below 2.
		create("sys" + stem.toLowerCase());
		perform(caller("READ"), get("/" + path).param("username", stem.toUpperCase(), "nomatch").param("password", "nomatch"))
				.andExpect(jsonPath("$.page.totalElements").value(2));
	}

	@Test
	public void readOneFetchesAssociationsAndHidesPassword() throws Exception {
		String location = create("read" + ++sequence);
		// READ alone is enough, and the expected role or customer name shows the association came
		// back with the record.
		perform(caller("READ"), get(location))
				.andExpect(status().isOk())
				.andExpect(jsonPath(fetchedPath).value(fetchedValue))
				.andExpect(jsonPath("$.password").doesNotExist());
		// WRITE without READ cannot fetch a record.
		perform(caller("WRITE"), get(location)).andExpect(status().isForbidden());
	}

	@Test
	public void createNeedsCreateNotWrite() throws Exception {
		perform(caller("CREATE"), post("/" + path).content(body("new" + ++sequence))).andExpect(status().isCreated());
		perform(caller("WRITE"), post("/" + path).content(body("new" + ++sequence))).andExpect(status().isForbidden());
	}

	@Test
	public void updateNeedsWriteNotCreate() throws Exception {
		String name = "update" + ++sequence;
		String location = create(name);
		String writer = caller("READ", "WRITE");
		// PUT replaces the whole record and PATCH changes only the username; both answer 204.
		perform(writer, put(location).content(body(name + "put"))).andExpect(status().isNoContent());
		perform(writer, patch(location).content("{\"username\":\"" + name + "patch\"}")).andExpect(status().isNoContent());
		// CREATE does not allow changing an existing record.
		perform(caller("READ", "CREATE"), patch(location).content("{\"username\":\"x\"}")).andExpect(status().isForbidden());
		perform(writer, get(location)).andExpect(jsonPath("$.username").value(name + "patch"));
	}

	@Test
	public void deleteNeedsDelete() throws Exception {
		String location = create("delete" + ++sequence);
		perform(caller("READ", "WRITE"), delete(location)).andExpect(status().isForbidden());
		perform(caller("READ", "DELETE"), delete(location)).andExpect(status().isNoContent());
		// After the delete, even the admin gets 404.
		perform("admin", get(location)).andExpect(status().isNotFound());
	}

	@Test
	public void meGivesAnyLoggedInUserTheirOwnRecord() throws Exception {
		// Skipped for the customer-users row, because only /users is checked for the me search.
		assumeTrue(path.equals("users"));
		// A caller with no rights at all, since being logged in is enough for me.
		String name = caller();
		perform(name, get("/users/search/me")).andExpect(jsonPath("$.username").value(name));
	}

	@Test
	public void findersForServerCodeAreNotExported() throws Exception {
		// A 404 here means these finders are not offered as REST search resources, even to the
		// admin.
		perform("admin", get("/" + path + "/search/findByUsername").param("username", "admin")).andExpect(status().isNotFound());
		perform("admin", get("/" + path + "/search/findByEmail").param("email", "admin@localhost")).andExpect(status().isNotFound());
	}

	@Test
	public void countAndExistsNeedTheirOwnRightsNotRead() throws Exception {
		Long id = id(create("count" + ++sequence));
		authenticate("READ");
		// Direct calls are checked against the COUNT and EXISTS rights, and READ does not stand in
		// for them.
		assertThatThrownBy(repository::count).isInstanceOf(AccessDeniedException.class);
		assertThatThrownBy(() -> repository.exists(id)).isInstanceOf(AccessDeniedException.class);
		authenticate("COUNT", "EXISTS");
		// Positive because at least the record created above exists.
		assertThat(repository.count()).isPositive();
		assertThat(repository.exists(id)).isTrue();
	}

	@Test
	public void bulkSaveKeepsOnlyWhatTheCallerMayCreateOrWrite() throws Exception {
		Long id = id(create("bulk" + ++sequence));
		authenticate("READ", "CREATE");
		// The new instance has a null id, so isNew is true, while the fetched record has one.
		Object existing = repository.findOne(id), fresh = existing.getClass().newInstance();
		// Copied into an ArrayList so the list can grow or shrink; Arrays.asList alone gives a
		// fixed-size view.
		List<Object> entities = new ArrayList<>(Arrays.asList(existing, fresh));
		// With CREATE but no WRITE, only the new entity is saved and returned, and the existing
		// one is dropped without an error.
		assertThat(repository.save(entities)).containsExactly(fresh);
	}

	@Test
	public void bulkDeleteAndDeleteAllNeedDelete() throws Exception {
		Long id = id(create("bulkdelete" + ++sequence));
		authenticate("READ", "EXISTS");
		// Without DELETE, the bulk delete returns normally but leaves the record in place, whereas
		// deleteAll throws.
		repository.delete(new ArrayList<>(Arrays.asList(repository.findOne(id))));
		assertThat(repository.exists(id)).isTrue();
		assertThatThrownBy(repository::deleteAll).isInstanceOf(AccessDeniedException.class);
		authenticate("READ", "EXISTS", "DELETE");
		repository.delete(new ArrayList<>(Arrays.asList(repository.findOne(id))));
		assertThat(repository.exists(id)).isFalse();
	}

	/** Creates an admin user with role ADMIN_USER and the given rights on this resource; its password is its name. */
	private String caller(String... rights) throws Exception {
		String name = "caller" + ++sequence;
		// Rights READ and WRITE on the users row give "ADMIN_USER_READ","ADMIN_USER_WRITE"; no
		// rights gives an empty array.
		String authorities = Arrays.stream(rights).map(right -> "\"" + rightsPrefix + "_" + right + "\"").collect(joining(","));
		perform("admin", post("/users").content("{\"username\":\"" + name + "\",\"password\":\"" + name
				+ "\",\"roles\":[\"ADMIN_USER\"],\"authorities\":[" + authorities + "]}")).andExpect(status().isCreated());
		return name;
	}

	/** Creates a user of this resource as the seeded admin and returns its location. */
	private String create(String name) throws Exception {
		// The Location header holds the new record's URL, for example one ending in /users/42,
		// which id() parses.
		return perform("admin", post("/" + path).content(body(name))).andExpect(status().isCreated())
				.andReturn().getResponse().getHeader("Location");
	}

	private String body(String name) {
		return "{\"username\":\"" + name + "\",\"password\":\"" + name + "\"" + extraFields + "}";
	}

	private static Long id(String location) {
		// Takes what follows the last slash, so a location ending in /customer-users/7 gives 7.
		return Long.valueOf(location.substring(location.lastIndexOf('/') + 1));
	}

	/** Signs in, for direct repository calls, with role ADMIN_USER and the given rights on this resource. */
	private void authenticate(String... rights) {
		// Matches what login would grant: the role with its ROLE_ prefix, and each right as a
		// plain authority.
		String[] authorities = Stream.concat(Stream.of("ROLE_ADMIN_USER"), Arrays.stream(rights).map(right -> rightsPrefix + "_" + right))
				.toArray(String[]::new);
		// This token counts as already authenticated, so method security accepts it without a
		// password check.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("test", null, authorities));
	}

	/** Sends the request with HTTP Basic as the given user, whose password is its name. */
	private ResultActions perform(String user, MockHttpServletRequestBuilder request) throws Exception {
		// For user admin, this sends "admin:admin" encoded in Base64.
		String credentials = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		// Every request is marked as JSON, including GET and DELETE, which carry no body.
		return mvc.perform(request.header("Authorization", "Basic " + credentials).contentType(MediaType.APPLICATION_JSON));
	}
}
