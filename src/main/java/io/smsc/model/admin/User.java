/*
 * JPA entity for an administrator account, given the entity name AdminUser because JPA entity
 * names must be unique and the customer package also has a class called User. Username and email
 * are unique columns. The password can be written from JSON but is never written out. Each of the
 * four string sets is kept in its own collection table, and roles and authorities are what the
 * login turns into granted authorities.
 */
package io.smsc.model.admin;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

@Entity(name = "AdminUser")
public class User {

	@Id
	@GeneratedValue
	private Long id;

	@Column(unique = true)
	private String username;

	/**
	 * Jackson reads it from request bodies but leaves it out of every response; the repository
	 * test checks that $.password is absent.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;

	@Column(unique = true)
	private String email;

	private String salutation;

	/**
	 * Element collections are lazily loaded by default, so reading them outside an open
	 * persistence context can fail.
	 */
	@ElementCollection
	private Set<String> dashboards;

	@ElementCollection
	private Set<String> roles;

	@ElementCollection
	private Set<String> authorities;

	@ElementCollection
	private Set<String> groups;

	/**
	 * Kept out of JSON; the id is only set by the generator on persist, so null means the record
	 * has not been saved yet.
	 */
	@JsonIgnore
	public boolean isNew() {
		return id == null;
	}

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public Set<String> getDashboards() {
		return dashboards;
	}

	public void setDashboards(Set<String> dashboards) {
		this.dashboards = dashboards;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}

	public Set<String> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(Set<String> authorities) {
		this.authorities = authorities;
	}

	public Set<String> getGroups() {
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}
}
