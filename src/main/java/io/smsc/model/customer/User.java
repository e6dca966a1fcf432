/*
 * JPA entity for a customer-side login, named CustomerUser to keep it apart from the admin User
 * entity. Its username is unique, its password is write-only in JSON, and each user points at one
 * Customer.
 */
package io.smsc.model.customer;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

@Entity(name = "CustomerUser")
public class User {

	@Id
	@GeneratedValue
	private Long id;

	@Column(unique = true)
	private String username;

	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;

	/**
	 * Many users may share one customer; the repository test links to customer 1 by id and reads
	 * back its name.
	 */
	@ManyToOne
	private Customer customer;

	@JsonIgnore
	public boolean isNew() {
		return id == null;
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
