insert into admin_user (id, username, password, email) values (1, 'admin', 'admin', 'admin@localhost');
insert into admin_user_roles (admin_user_id, roles) values (1, 'POWER_ADMIN_USER');
